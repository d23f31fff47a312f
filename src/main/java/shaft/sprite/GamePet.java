/*
 * Pet sprite drawn only while it is on the role's map and map instance; destroying it unlinks it
 * from the sprite that owns it.
 */
package shaft.sprite;

import com.tordetix.core.util.Const;
import com.tordetix.core.world.GameSpriteManager;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * 精灵对象：如：宠物，载具，时装等。
 * 
 */
public class GamePet extends GameSpriteEx {

	public GamePet(int instanceId) {
		super(Const.SPRITE_TYPE_PET, instanceId);
	}

	@Override
	public void draw(Graphics g, int OffX, int OffY) {
		if ((GameRole.role != null)
				&& (GameRole.role.getMapId() == getMapId())
				&& (GameRole.role.getMapInstanceId() == getMapInstanceId())) {
			super.draw(g, OffX, OffY);
		}
	}

	/**
	 * 对象销毁时调用的方法。 销毁此角色及其相关的资源。
	 * 
	 */
	@Override
	public void destroy() {
		super.destroy();
		// Only the first owner found is unlinked. setPet(null) also drops the pet from that
		// owner's followers and sends the set-pet command with null.
		for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
			GameSpriteEx gameSprite = (GameSpriteEx) GameSpriteManager.gameSprites
					.elementAt(i);
			GamePet p = gameSprite.getPet();
			if (p == this) {
				gameSprite.setPet(null);
				break;
			}
		}
	}
}
