/*
 * Carries other sprites on numbered hook points, kept in spriteList, and keeps them tied to the
 * vehicle. carrierUp records a rider and attaches it to the current animation; if none is loaded
 * yet, animateOK later attaches every recorded rider whose vehicle is still null. When the local
 * role rides the main hook, the vehicle takes over role control and runs it each cycle.
 * carrierDown, destroy and the direction sync in processAction all walk the same table.
 */
package shaft.sprite;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.util.Const;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class GameVehicle extends GameSpriteEx {

	public static final byte HOOK_MAIN = 0;
	public static final byte HOOK_SUB = 1;

	public static final byte CONTROL_NULL = 0;
	public static final byte CONTROL_USER = 1;
	public static final byte CONTROL_SYS = 2;
	private Hashtable spriteList = new Hashtable();// <挂点, GameSpriteEx>
	public boolean hookRoleMain = false;// 角色在主挂点
	public byte controlType = CONTROL_SYS;

	public GameVehicle(int instanceId) {
		super(Const.SPRITE_TYPE_VEHICLE, instanceId);
		setCollision(true);
	}

	public void cycle() {
		super.cycle();
		// With system control only target selection runs; with user control the full role control
		// cycle drives the vehicle.
		if (hookRoleMain && controlType == CONTROL_SYS) {
			RoleControl.instance.processTargetSelect();
		}
		if (hookRoleMain && controlType == CONTROL_USER) {
			RoleControl.instance.cycle();
		}
	}

	public void carrierUp(GameSpriteEx sprite, int hookId) {
		// A rider not known here (yet) is not carried.
		if (sprite == null)
			return;
		spriteList.put(new Integer(hookId), sprite);
		carrierUpDo(sprite, hookId);
	}

	private void carrierUpDo(GameSpriteEx sprite, int hookId) {
//		得到当前的动画样本
		AnimatePlayer ap = getCurrentAnimatePlayer();
		if (ap != null) {
			// The equip key is the animation name plus the hook id, the same key carrierDown later
			// unequips with.
			ap.equip(getCurrentAnimatePlayerName() + "_" + hookId, hookId, sprite);
			sprite.vehicle = this;
			sprite.rideState = rideState;// 使用载体状态
			if (sprite == GameRole.role) {
//				如果实体是角色自身
				if (hookId == HOOK_MAIN) {
					hookRoleMain = true;
				}
//				控制主角
				RoleControl.instance.setSprite(this);
				GameRole.role.state = GameSpriteEx.STATE_VEHICLE;
			}
			// Riders get command 10040 with 2 when attached and with 1 when taken down.
			sprite.sendCommand(10040, new Integer(2));
		}
	}

	public void carrierDown(int hookId) {
		// -1 is what getOwnerHook returns for a sprite on no hook.
		if (hookId == -1)
			return;
		GameSpriteEx sprite = (GameSpriteEx) spriteList.remove(new Integer(hookId));
		if (sprite != null) {
			sprite.vehicle = null;
			sprite.rideState = 0;
			sprite.sendCommand(10040, new Integer(1));
		}
		AnimatePlayer ap = getCurrentAnimatePlayer();
		if (ap != null) {
			if (hookId != -1) {
				ap.unequip(getCurrentAnimatePlayerName() + "_" + hookId);
			}
		}
		// Handing control back to the role and resetting its state undoes what carrierUpDo set for
		// it.
		if (sprite == GameRole.role) {
			hookRoleMain = false;
			RoleControl.instance.setSprite(GameRole.role);
			GameRole.role.state = GameSpriteEx.STATE_NORMAL;
		}
	}

	public void carrierDown(GameSpriteEx sprite) {
		int hookId = getOwnerHook(sprite);
		carrierDown(hookId);
	}

	public void animateOK(String key) {
		super.animateOK(key);
		// 重新挂上尚未挂载的精灵
		Enumeration keys = spriteList.keys();
		while (keys.hasMoreElements()) {
			Integer hookId = (Integer) keys.nextElement();
			GameSpriteEx sprite = (GameSpriteEx) spriteList.get(hookId);
			if (sprite.vehicle == null) {
				carrierUpDo(sprite, hookId.intValue());
			}
		}

	}

	public void draw(Graphics g, int cx, int cy) {
		// Drawn only when on the same map and map instance as the local role; setShow applies the
		// same rule.
		if (GameRole.role != null && GameRole.role.getMapId() == getMapId() && GameRole.role.getMapInstanceId() == getMapInstanceId()) {
			super.draw(g, cx, cy);
		}
	}

	public int getOwnerHook(GameSpriteEx sprite) {
		Enumeration keys = spriteList.keys();
		while (keys.hasMoreElements()) {
			Integer hookId = (Integer) keys.nextElement();
			GameSpriteEx spriteA = (GameSpriteEx) spriteList.get(hookId);
			if (sprite == spriteA)
				return hookId.intValue();
		}
		return -1;
	}

	/**
	 * 让挂乘精灵保持与载体方向一致
	 */
	public boolean processAction(int dir, boolean newMoving, boolean forceUpdateAni) {
		boolean rtn = super.processAction(dir, newMoving, forceUpdateAni);
		if (rtn) {
			Enumeration keys = spriteList.keys();
			while (keys.hasMoreElements()) {
				Integer hookId = (Integer) keys.nextElement();
				GameSpriteEx spriteA = (GameSpriteEx) spriteList.get(hookId);
				// Riders turn with the vehicle but get false for newMoving, so they do not start
				// moving on their own.
				spriteA.processAction(dir, false, false);
			}
		}
		return rtn;
	}

	//	载体消除时，挂载精灵也被卸下
	public void destroy() {
		super.destroy();
		Enumeration keys = spriteList.keys();
		while (keys.hasMoreElements()) {
			Integer hookId = (Integer) keys.nextElement();
			GameSpriteEx spriteA = (GameSpriteEx) spriteList.get(hookId);
			carrierDown(spriteA);
		}
	}

	public void setShow(boolean isShow) {
		if (isShow && GameRole.role != null && mapId == GameRole.role.getMapId() && mapInstanceId == GameRole.role.getMapInstanceId()) {
			super.setShow(isShow);
		} else {
			super.setShow(false);
		}
	}
}
