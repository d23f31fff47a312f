/*
 * The player's own sprite, stored in the static role field by createRole, which replaces any
 * earlier role. The constructor registers itself with RoleControl.instance, so that controller
 * must exist before createRole runs. cycle does nothing while the role is hidden and runs role
 * control only outside a vehicle. Moving the role recenters the mini map.
 */
package shaft.sprite;

import com.tordetix.core.mapview.MapData;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;

import shaft.mapview.MiniMapEx;

/**
 * 该类代表游戏中的玩家角色。
 */
public class GameRole extends GameSpriteEx {

	public static GameRole role;

	public GameSprite target;

	public static GameRole createRole(int instanceId, String name) {
		role = new GameRole(instanceId);
		// Failures in setName or setCollision are swallowed, and the role is stored and returned
		// anyway.
		try {
			role.setName(name);
			role.setCollision(true);
		} catch (Exception ex) {
		}
		return role;
	}

	/**
	 * 构造函数。
	 * 
	 * @param instanceId
	 *            实例索引。
	 */
	protected GameRole(int instanceId) {
		super(Const.SPRITE_TYPE_ROLE, instanceId);
		RoleControl.instance.setSprite(this);
		miniMapState = MiniMapEx.STATE_FLICKER;
		inMiniMapColor = 0;
		inMiniMapFlickerColor = 0xFFFFFF;
		canSelect = false;
		headAreaX = -12;
		headAreaY = -55;
	} // GameRole(int)

	/**
	 * 回调函数。
	 * <p>
	 * 显示时执行精灵循环；未乘坐载具时执行角色控制循环。
	 * </p>
	 */
	@Override
	public void cycle() {
		if (!showing) {
			return;
		}
		super.cycle();
		if (vehicle == null)
			RoleControl.instance.cycle();
	}// cycle()

	@Override
	public void setPosition(int x, int y) {
		super.setPosition(x, y);
		((MiniMapEx) MapData.miniMap).makeRoleCenter();
	}

	@Override
	public void endChase() {
		RoleControl.instance.endForceTarget();
		RoleControl.instance.checkTouchExit();
	}
}
