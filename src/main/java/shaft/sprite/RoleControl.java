/*
 * Drives the player-controlled sprite each frame and keeps the server, follow state and target
 * selection in step with it. cycle reads a direction from setHandleDir or from keys 0 to 3, ends
 * following or chasing on manual movement, picks targets, checks exit contact, reports position,
 * then applies direction and moving flag to the sprite. processNotifyServer and sendPosition
 * throttle position messages using lastX, lastY and lastPostionTime, which only sendPosition
 * updates. The current target lives on GameRole.role.target, and changeTarget keeps the targeted
 * flags sent to old and new targets consistent. setSprite must be called before cycle, which
 * dereferences sprite.
 */
package shaft.sprite;

import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.GameSpriteManager;
import com.tordetix.core.world.GameTime;
import com.tordetix.core.world.Quest;

import java.io.IOException;

import shaft.mapview.SelectTarget;
import shaft.segment.OpCodeEx;
import shaft.world.GameConfigEx;

public class RoleControl {
	public GameSpriteEx sprite;

	/**
	 * Static initializers run in textual order, so the field initializer of selectTarget further
	 * down runs after this constructor and replaces the object assigned here.
	 */
	private RoleControl() {
		selectTarget = new SelectTarget();
	}

	public static RoleControl instance = new RoleControl();

	public GameSpriteEx getSprite() {
		return sprite;
	}

	public void setSprite(GameSpriteEx sprite) {
		this.sprite = sprite;
	}

	/**
	 * Last position sent to the server; sendPosition skips a send equal to it and
	 * processNotifyServer measures movement from it.
	 */
	public int lastX, lastY;

	public int positionLimit = 500;

	public static SelectTarget selectTarget = new SelectTarget();

	/**
	 * While true, processTargetSelect replaces the target with the nearest selectable sprite on
	 * every call; changeNextTarget and startForceTarget clear it.
	 */
	public static boolean autoSelect;

	/**
	 * autoSelect as saved by startForceTarget, restored by endForceTarget.
	 */
	private boolean autoSelectBack;

	/**
	 * Exit sprite currently overlapped; the collision command is sent only when this changes, so
	 * standing on an exit fires it once.
	 */
	public static GameSprite touchExit;

	/**
	 * 1 suppresses movement but keeps the chosen direction; 2 also keeps the sprite's current
	 * direction.
	 */
	public static byte cannotMove;
	
	/**
	 * -1 means no handle direction; any other value overrides the keyboard in cycle.
	 */
	private static byte pressedDir = -1;
	private static byte pressedOffDir = -1;
	public void cycle() {
		// In waypoint mode or while the script state is not -1, input is ignored and only the
		// position report runs.
		if (sprite.forceWayPointMode || GTLManager.state != -1) {
			//自动寻路中
			processNotifyServer(sprite.getMove(), sprite.getDir());
		} else {
			boolean newMoving = false;
			int newDir = sprite.getDir();

			if (pressedDir != -1) {
				newDir = pressedDir;
				sprite.offDir = pressedOffDir;
				newMoving = true;
			} else {
				//先取消偏移
				sprite.offDir = -1;

				// Keys are tested in the order 1, 2, 3, 0, so with several held down beats left,
				// left beats right and right beats up.
				if (UserAction.isKeyPressed(1, false)) {
					newDir = Const.DIR_DOWN;
					newMoving = true;
				} else if (UserAction.isKeyPressed(2, false)) {
					newDir = Const.DIR_LEFT;
					newMoving = true;
				} else if (UserAction.isKeyPressed(3, false)) {
					newDir = Const.DIR_RIGHT;
					newMoving = true;
				} else if (UserAction.isKeyPressed(0, false)) {
					newDir = Const.DIR_UP;
					newMoving = true;
				}
			}

			// Manual movement ends following; otherwise an idle follower re-chases the target's
			// live position to distance 20, or the stored followX/followY to distance 0 when the
			// target is gone.
			if (newMoving) {
				//只要有方向移动键按下，终止跟随
				RoleControl.followId = 0;
				followName = null;
			} else if (followId != 0 && !sprite.getMove()) {
				GameSprite followTarget = GameSpriteManager.getSprite(followId);
				if (followTarget != null) {
					sprite.chase.startChase(sprite.getX(), sprite.getY(), followTarget.getX(), followTarget.getY(), 20, sprite.getSpeed(), -1, null, true);
				} else {
					sprite.chase.startChase(sprite.getX(), sprite.getY(), followX, followY, 0, sprite.getSpeed(), -1, null, true);
				}
			}


			//摇杆操作自动打怪
			if (UserAction.isKeyPressed(4, true) && GameRole.role.target != null) {
				GameSprite spriteTarget = GameRole.role.target;
				spriteTarget.sendCommand(Const.GAME_COMMAND_SPRITE_COLLISION, new Integer(1));
			} else {
				if (sprite.getMove() || sprite.chase.chaseMode) {
					processTargetSelect();
				}
				//断线时，场景瞬间消失，这里还要处理，所以判断时用sprite.getMove()
				if (sprite.getMove()) {
					checkTouchExit();
				}

				// Manual movement breaks an active chase and restores the saved auto-select state
				// before the chase-stop command is sent.
				if (newMoving && sprite.chase.chaseMode) {
					sprite.chase.clearChase();
					endForceTarget();
					sprite.sendCommand(Const.GAME_COMMAND_SPRITE_CHASE_STOP, sprite.chase.chaseCallbackPara);
				}

				if (sprite.wayPointInfo.needHandle) {
					newMoving = true;
				}

				if (cannotMove == 1) {
					newMoving = false;
				} else if (cannotMove == 2) {
					newMoving = false;
					newDir = sprite.getDir();
				}

				processNotifyServer(newMoving, newDir);

				//修改方向，修改moveflag
				sprite.processAction(newDir, newMoving, false);
			}
		}
	}

	public static long followLostTime;

	public static int lastPostionTime;

	/**
	 * Sends only when sendPositionLimit has elapsed since the last send and the sprite is
	 * following or moved more than positionDistance on either axis: with defaults 2000 and 20,
	 * 2500 ms and dx 25 sends, dx 15 and dy 10 does not. Quest.setEventMask(2) runs whenever a
	 * send is decided, even if sendPosition then skips it.
	 */
	public void processNotifyServer(boolean newMoving, int newDir) {

		//判断时间
		if (GameTime.getTimeStamp() - lastPostionTime >= GameConfigEx.sendPositionLimit) {
			//判断距离
			int[] newPos = sprite.getPosition(0);
			int dx = Math.abs(newPos[1] - lastX);
			int dy = Math.abs(newPos[2] - lastY);

			boolean needSend = false;
			if (sprite.isFollowing || dx > GameConfigEx.positionDistance || dy > GameConfigEx.positionDistance)
				needSend = true;
			if (needSend) {
				// With a followOwner, the position is only sent if the map reports the sprite's
				// current tile as walkable.
				if (sprite.followOwner != null) {
					if (GameView.inst.mapData.canMove(sprite.getX(), sprite.getY(), false)) {
						sendPosition(newPos[1], newPos[2]);
					}
				} else {
					sendPosition(newPos[1], newPos[2]);
				}
				Quest.setEventMask(2);
			}
		}		
	}

	/**
	 * When another sprite is controlled, the role is moved to its position too. Coordinates are
	 * cast to short. lastX, lastY and the time stamp change only after the request succeeds, so on
	 * IOException the next passing check retries.
	 */
	public void sendPosition(int x, int y) {
		if (sprite != GameRole.role) {
			//主角总是和服务器同步，精度要求更高。
			GameRole.role.setPosition(x, y);
		}

		if (lastX != x || lastY != y) {
			UASegment segment = new UASegment(OpCodeEx.UNIT_MOVE_CLIENT);

			try {
				segment.writeShort((short) x);
				segment.writeShort((short) y);
				UAConnector.sendRequest(segment);
				
				lastPostionTime = GameTime.getTimeStamp();
				lastX = x;
				lastY = y;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * A missing target, or one farther than lostSelectDistance (default 160), is dropped and
	 * auto-select enabled. With auto-select on, the nearest target found, if its canSelect is
	 * true, replaces the current one; if none is found the target becomes null.
	 */
	public void processTargetSelect() {
		if (GameRole.role.target == null) {
			endForceTarget();
			autoSelect = true;
		} else { //判断是否Lost Target
			if (getTargetDistance() > GameConfigEx.lostSelectDistance) {
				endForceTarget();
				changeTarget(null);
				autoSelect = true;
			}
		}
		if (autoSelect) {
			GameSprite targetSprite = null;
			if (GameView.inst != null) {
				targetSprite = selectTarget.findNearTarget(true);
				if (targetSprite != null && !targetSprite.canSelect) {
					targetSprite = null;
				}
			}
			changeTarget(targetSprite);
		}
	}

	/**
	 * The old target receives the targeted command with 0 before being cleared.
	 */
	public void clearTarget() {
		if (GameRole.role.target != null) {
			GameRole.role.target.sendCommand(Const.GAME_COMMAND_SPRITE_TARGETED, new Integer(0));
			GameRole.role.target = null;
		}
		autoSelect = true;
	}

	/**
	 * No-op when the target is unchanged; otherwise the old target gets targeted 0 and the new one
	 * targeted 1.
	 */
	public void changeTarget(GameSprite newTarget) {
		if (newTarget != GameRole.role.target) {
			if (GameRole.role.target != null) {
				GameRole.role.target.sendCommand(Const.GAME_COMMAND_SPRITE_TARGETED, new Integer(0));
				GameRole.role.target = null;
			}
			if (newTarget != null) {
				newTarget.sendCommand(Const.GAME_COMMAND_SPRITE_TARGETED, new Integer(1));
			}
			GameRole.role.target = newTarget;
		}
	}

	/**
	 * Turning auto-select off keeps processTargetSelect from overriding this manual choice until
	 * the target is lost or cleared.
	 */
	public void changeNextTarget() {
		autoSelect = false;
		if (GameView.inst != null) {
			changeTarget(selectTarget.findNextTarget(GameRole.role.target));
		} else {
			changeTarget(null);
		}
	}

	/**
	 * Each sprite is cast to GameSpriteEx. For exits, the sprite position is tested against the 50
	 * by 40 box passed to MathUtil.rectIn around the exit; the first hit returns early. touchExit
	 * is reset when nothing overlaps, so re-entering fires again. Exceptions for one exit are
	 * swallowed and scanning continues.
	 */
	public void checkTouchExit() {
		for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
			GameSpriteEx gs = (GameSpriteEx) GameSpriteManager.gameSprites.elementAt(i);
			if (gs.getType() == Const.SPRITE_TYPE_EXIT) {
				try {
					if (MathUtil.rectIn(gs.getX() - 25, gs.getY() - 20, 50, 40, sprite.getX(), sprite.getY())) {
						if (gs != touchExit) {
							gs.sendCommand(Const.GAME_COMMAND_SPRITE_COLLISION, new Integer(0));
							touchExit = gs;
						}
						return;
					}
				} catch (Exception e) {
				}
			}
		}
		touchExit = null;
	}

	/**
	 * Requires a non-null target.
	 */
	public int getTargetDistance() {
		return MathUtil.distance(GameRole.role.target.getX(), GameRole.role.target.getY(), sprite.getX(), sprite.getY());
	}

	/**
	 * When a view exists, the sprite looked up by instance id is passed through checkTarget before
	 * becoming the target.
	 */
	public void SetTarget(int _instanceId) {
		GameSprite targetSprite = GameSpriteManager.getSprite(_instanceId);
		if (GameView.inst != null) {
			targetSprite = RoleControl.selectTarget.checkTarget(targetSprite);
		}
		changeTarget(targetSprite);
	}

	public static int followId;//正在跟随的id
	public static String followName;
	public static int followX, followY;

	/**
	 * Follows only a sprite on the same map and map instance, chasing to within 20; the server is
	 * told only when the chase started. Returns whether it started.
	 */
	public boolean startFollow(int followId) {
		boolean rtn = false;
		GameSprite target = GameSpriteManager.getSprite(followId);
		if (target != null
				&& target.getMapId() == GameRole.role.getMapId()
				&& target.getMapInstanceId() == GameRole.role.getMapInstanceId()) {
			RoleControl.followId = followId;
			followName = target.getName();
			followX = target.getX();
			followY = target.getY();
			rtn = sprite.chase.startChase(sprite.getX(), sprite.getY(), followX, followY, 20, sprite.getSpeed(), -1, null, true);
			if (rtn) {
				try {
					UASegment segment = new UASegment(OpCodeEx.FOLLOW_PLAYER_CLIENT);
					segment.writeInt(followId);
					UAConnector.sendRequest(segment);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rtn;
	}

	/**
	 * The unfollow request is sent only when asked and a follow is active; local follow state is
	 * always cleared.
	 */
	public void stopFollow(boolean send) {
		//取消跟随
		if (send && followId != 0) {
			UASegment segment = new UASegment(OpCodeEx.UNFOLLOW_PLAYER_CLIENT);
			UAConnector.sendRequest(segment);
		}
		followId = 0;
		followName = null;
	}

	/**
	 * A second call before endForceTarget saves false, so the original auto-select state is lost.
	 */
	public void startForceTarget() {
		autoSelectBack = autoSelect;
		autoSelect = false;
		forceTargetMode = true;
	}

	/**
	 * Restores auto-select only when forced mode was active; otherwise autoSelect is left
	 * unchanged.
	 */
	public void endForceTarget() {
		if (forceTargetMode) {
			autoSelect = autoSelectBack;
		}
		forceTargetMode = false;
	}

	private boolean forceTargetMode;

	/**
	 * Pass -1 as mainDir to release the handle; both values are narrowed to byte.
	 */
	public static void setHandleDir(int mainDir, int subDir) {
		pressedDir = (byte) mainDir;
		pressedOffDir = (byte) subDir;
	}
}
