/*
 * Another player's sprite, marked 0xFF00 (green in RGB) on the mini map. It is drawn only when it
 * is on the role's map and map instance, and clearAllGameSprites hides it instead of destroying it
 * when keep is set.
 */
package shaft.sprite;

import com.tordetix.core.util.Const;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * 非主角的其它玩家。
 * 
 */
public class GameNetPlayer extends GameSpriteEx {
	public boolean keep;
	public boolean beSkiped;

	/**
	 * 构造函数。
	 * 
	 * @param instanceId
	 *            实例索引。
	 */
	public GameNetPlayer(int instanceId) {
		super(Const.SPRITE_TYPE_PLAYER, instanceId);
		inMiniMapColor = 0xFF00;
		inMiniMapFlickerColor = 0xFFFFFF;
		headAreaX = -12;
		headAreaY = -55;
	}

	@Override
	public void cycle() {
		super.cycle();
		if (vehicle != null) {
		}
	}// cycle()

	/**
	 * 绘制，仅在与主角处于同一地图时绘制。
	 * 
	 * @param OffX
	 *            绘制起点X坐标偏移量。
	 * @param OffY
	 *            绘制起点Y坐标偏移量。
	 */
	@Override
	public void draw(Graphics g, int OffX, int OffY) {
		if ((GameRole.role != null)
				&& (GameRole.role.getMapId() == getMapId())
				&& (GameRole.role.getMapInstanceId() == getMapInstanceId())) {
			super.draw(g, OffX, OffY);
		}
	}

	@Override
	public boolean canRemoved() {
		// A tracked player stays. Otherwise it can be removed once it stands at realX/realY or is
		// dead.
		return (super.canRemoved() && !hasTracker && ((getX() == realX && getY() == realY) || die));
	}
}
