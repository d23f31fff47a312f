/*
 * Base for the sprites of this program. The two-argument constructor adds each instance to
 * GameSpriteManager.gameSprites, which SelectTarget and clearAllGameSprites scan. A sprite may
 * ride a GameHorse, which then takes over drawing and action handling, or sit in a vehicle, which
 * hides it. Equipment goes through EquipManager, and defaultEquip pairs refill parts after an
 * animation loads or a part is removed. cycle also manages head names near the role and a timed
 * special-animation command.
 */
package shaft.sprite;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.EdgeExtension;
import com.tordetix.core.image.HeadExtension;
import com.tordetix.core.image.PipAnimateSetExtension;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.util.Random;
import com.tordetix.core.world.GameSpriteManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import shaft.util.ConstEx;
import shaft.world.EquipManager;
import shaft.world.GameConfigEx;

/**
 * 游戏对象。
 * <p>
 * <b>说明：</b><br>
 * <ul>
 * <li>所有生成在游戏世界中的对象都是该类的实例。</li>
 * </ul>
 * </p>
 */
public class GameSpriteEx extends GameSprite {
	/**
	 * Of these state values, only STATE_TRANSFORMED changes what getCurrentAnimatePlayer returns:
	 * it switches to the "trans" animation.
	 */
	public static final byte STATE_NORMAL = 0;
	public static final byte STATE_VEHICLE = 2;
	public static final byte STATE_TRANSFORMED = 3;
	public static final byte STATE_RIDE = 1;
	/**
	 * Flat pairs such as {"hat","hat_0"}: an even index holds a part name and the next index holds
	 * its file.
	 */
	public String[] defaultEquip;
	public int defaultAnimateIndex;
	public int inMiniMapColor;
	public int inMiniMapFlickerColor;
	public int weaponType = 255;
	/**
	 * Added to the distance to the role when SelectTarget ranks candidates; a larger value makes
	 * the sprite less likely to be picked.
	 */
	public int decDistance;
	public int realX;
	public int realY;
	public byte miniMapState;
	public Object inMiniMapIcon;
	public int inMiniMapIconIndex;
	public int battleState;
	public short chaseStopDist = 48;
	public int faction;
	public int equipCacheLevel;
	public boolean hasTracker;
	public byte showHeadingStyle;
	public byte attackFollow;
	/** 特殊动画检查间隔（毫秒），不大于0时不检查 */
	public int specialAnimateCheckTime = -1;
	/**
	 * 0 means the timer has not started yet; the first cycle with a positive interval stamps the
	 * time instead of firing.
	 */
	private long lastCheckSpecialTime;
	private static Random specialRand = new Random(System.currentTimeMillis());
	public byte rideState;
	public GameHorse horse;
	/**
	 * While this is set, draw shows nothing for this sprite, and for the role RoleControl's cycle
	 * is skipped.
	 */
	public GameVehicle vehicle;

	/**
	 * Each call makes a new GameHorse and requests its "body" animation with key ak. When that
	 * animation loads, GameHorse.animateOK equips this sprite and copies rideState back.
	 */
	public void upHorse(String ak, byte rideState) {
		horse = new GameHorse(this);

		horse.rideState = rideState;
		horse.requestAnimate("body", ak);
	}

	public void downHorse() {
		rideState = 0;
		horse = null;
	}

	/**
	 * With a shown horse, the rider's action is updated with moving false and its move flag is
	 * only ever set true here. The horse's result is returned.
	 */
	@Override
	public boolean processAction(int newDir, boolean newMoving,
			boolean forceUpdateAni) {
		boolean processAction = true;
		if (horse != null && horse.getShow()) {
			super.processAction(newDir, false, forceUpdateAni);
			if (newMoving)
				 setMove(newMoving);
			processAction = horse.processAction(newDir, newMoving, false);
		} else {
			processAction = super.processAction(newDir, newMoving,
					forceUpdateAni);
		}
		return processAction;
	}

	public GamePet pet;

	public void setPet(GamePet pet) {
		// The old pet leaves the followers only when a different pet replaces it; the set-pet
		// command is sent on every call, including for null or the same pet.
		if (this.pet != null && this.pet != pet) {
			removeFollower(this.pet);
		}
		this.pet = pet;

		sendCommand(ConstEx.GAME_COMMAND_SPRITE_SET_PET, pet);
	}

	public GamePet getPet() {
		return pet;
	}

	/**
	 * 构造函数
	 * 
	 * @param instanceId
	 *            实例索引。
	 */
	public GameSpriteEx(int type, int instanceId) {
		// GameMIDlet.inst must already exist; the VM is taken only when the world has a
		// gameWorldGtl.
		super(type, instanceId);

		if (GameMIDlet.inst.getWorld().gameWorldGtl != null) {
			vm = GameMIDlet.inst.getWorld().gameWorldGtl.getVM();
		}
		GameSpriteManager.addSprite(this);
	}

	/**
	 * This constructor leaves the sprite unregistered with no vm set, so the caller must supply
	 * one, as GameHorse does.
	 */
	public GameSpriteEx(int type) {
		super(type, 0);
	}

	/**
	 * 移除当前地图中除主角及保留的其它玩家以外的所有精灵。
	 */
	public static void clearAllGameSprites() {
		// Sprites are collected first and destroyed in a second loop, so the scan runs over an
		// unchanged list. Every PLAYER sprite is cast to GameNetPlayer. Kept players are hidden,
		// and the role's target is cleared afterwards.
		Vector needRemove = new Vector();
		for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
			GameSprite gameSprite = (GameSprite) GameSpriteManager.gameSprites
					.elementAt(i);
			int type = gameSprite.getType();
			if (type == Const.SPRITE_TYPE_PLAYER
					&& ((GameNetPlayer) gameSprite).keep) {
				gameSprite.setOutView(true);
				gameSprite.setShow(false);
			} else if (type != Const.SPRITE_TYPE_ROLE) {
				needRemove.addElement(gameSprite);

			}
		}
		for (int i = 0; i < needRemove.size(); i++) {
			GameSprite gs = (GameSprite) needRemove.elementAt(i);
			GameSpriteManager.doDestorySprite(gs);

		}
		if (GameRole.role != null) {
			RoleControl.instance.clearTarget();
		}
	}

	@Override
	public AnimatePlayer getCurrentAnimatePlayer() {
		if (state == GameSpriteEx.STATE_TRANSFORMED) {
			return (AnimatePlayer) animateTable.get("trans");
		} else {
			return (AnimatePlayer) animateTable.get("body");
		}
	}

	@Override
	public void drawHeadIcon(Graphics g, int x, int y, boolean mirror) {
		// The clip is narrowed to the head box, or to 22 by 22 at headAreaX/Y when there is no
		// HEAD extension. Frames loop on GameMain.tick, so tick 25 with 8 frames draws frame 1.
		// The mirror setting and the full-view clip are restored afterwards.
		AnimatePlayer ap = getCurrentAnimatePlayer();
		if (ap != null) {
			boolean oldValue = ap.isMirror();
			ap.setMirror(mirror);
			if (headExtension != null) {
				g.setClip(x, y, headExtension.headWidth,
						headExtension.headHeight);

				ap.getAnimate().setHookPainter(ap.getEquipments());
				ap.getAnimate().drawAnimateFrame(
						g,
						headExtension.headAnimateIndex,
						GameMain.tick
								% ap.getAnimate().getAnimateLength(
										headExtension.headAnimateIndex),
						x - headExtension.headX, y - headExtension.headY);

			} else {
				g.setClip(x, y, 22, 22);

				ap.getAnimate().setHookPainter(ap.getEquipments());
				ap.getAnimate().drawAnimateFrame(
						g,
						0,
						GameMain.tick
								% ap.getAnimate().getAnimateLength(0),
						x - headAreaX, y - headAreaY);
			}

			ap.setMirror(oldValue);
			g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);

		}

	}

	private HeadExtension headExtension;

	public void readHeadExtension() {
		PipAnimateSetExtension pse = this.getExtension("HEAD");
		if (pse != null) {
			headExtension = (HeadExtension) pse;
		} else {
			headExtension = null;
		}

	}

	@Override
	public int[] getDirtyBox() {
		return null;
	}

	@Override
	public void updateYorder() {

	}

	public boolean inEdge(EdgeExtension ee, int x, int y) {
		// An edge applies while the animate index is in [begin, end), where -1 leaves that side
		// open. With beginY 10 and dy 12, row 2 is checked, and the point hits when beginX[2] <=
		// dx < endX[2].
		AnimatePlayer ap = getCurrentAnimatePlayer();
		int index = ap.getAnimateIndex();
		int dx = x - (getX() + ap.offx);
		int dy = y - (getY() + ap.offy);

		for (int edgeIndex = 0; edgeIndex < ee.edges.length; edgeIndex++) {
			EdgeExtension.Edge eg = ee.edges[edgeIndex];
			if ((index < eg.beginAnimateIndex && eg.beginAnimateIndex != -1)
					|| (index >= eg.endAnimateIndex && eg.endAnimateIndex != -1)) {

			} else {
				if (dy < eg.beginY || dy >= eg.beginY + eg.height) {
					continue;
				} else
				if (dx < eg.beginX[dy - eg.beginY] || dx >= eg.endX[dy - eg.beginY]) {
					continue;
				} else {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Only the first edge active for the current animate index is used. For example, beginX {3,1}
	 * and endX {9,7} give left 1 and width 8. The box holds x, y, width and height in world
	 * coordinates, and is null when left >= right.
	 */
	public int[] getEdgeBox() {
		PipAnimateSetExtension pse = this.getExtension("EDGE");
		if (pse != null) {
			EdgeExtension ee = (EdgeExtension) pse;
			if (ee.edges == null || ee.edges.length <= 0) {
				return null;
			}
			AnimatePlayer ap = getCurrentAnimatePlayer();
			int index = ap.getAnimateIndex();

			for (int edgeIndex = 0; edgeIndex < ee.edges.length; edgeIndex++) {
				EdgeExtension.Edge eg = ee.edges[edgeIndex];
				if ((index < eg.beginAnimateIndex && eg.beginAnimateIndex != -1)
						|| (index >= eg.endAnimateIndex && eg.endAnimateIndex != -1)) {
				} else {
					int[] box = new int[4];
					int left = 1000;
					int right = -1000;
					for (int j = 0; j < eg.beginX.length; j++) {
						if (eg.beginX[j] < left) {
							left = eg.beginX[j];
						}
						if (eg.endX[j] > right) {
							right = eg.endX[j];
						}
					}
					if (left >= right) {
						return null;
					}
					box[0] = getX() + ap.offx + left;
					box[1] = getY() + ap.offy + eg.beginY;
					box[2] = right - left;
					box[3] = eg.height;
					return box;
				}

			}
		}
		return null;
	}

	@Override
	public void cycle() {
		try {
			super.cycle();
			if (horse != null) {
				horse.cycle();
			}
			cycleSprite();
			if (getMove()) {
				setFollowersPosition();
			}
			// 自动显示角色头顶字符串
			if ((GameConfigEx.autoShowSpriteName || this instanceof GameExit)
					&& GameRole.role != null
					&& this != GameRole.role.target) {
				if (getType() != Const.SPRITE_TYPE_ROLE) {// 不显示玩家的头顶字符串
					if (showHeadingStyle == 0) {
						// Inside autoShowSpriteNameDistance on both axes, only selectable sprites
						// or exits get their name turned on; beyond it the name is turned off. The
						// role's current target is left alone.
						if (Math.abs(getX()
								- RoleControl.instance.sprite.getX()) < GameConfigEx.autoShowSpriteNameDistance
								&& Math.abs(getY()
										- RoleControl.instance.sprite.getY()) < GameConfigEx.autoShowSpriteNameDistance) {
							if (RoleControl.selectTarget.checkTarget(this) != null
									|| this instanceof GameExit) {
								setHeadStringShow(true);
							}
						} else {
							setHeadStringShow(false);
						}
					}
				}
			}

			// With an interval of 5000, the first cycle stamps the time. Later cycles send the
			// special-animate command with a random value once more than 5000 ms have passed, then
			// restart the wait.
			if (specialAnimateCheckTime > 0) {
				if (lastCheckSpecialTime == 0) {
					lastCheckSpecialTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - lastCheckSpecialTime > specialAnimateCheckTime) {
					lastCheckSpecialTime = System.currentTimeMillis();
					sendCommand(ConstEx.GAME_COMMAND_SPRITE_SPECIAL_ANIMATE,
							new Integer(specialRand.nextInt(100)));
				}
			}
		} catch (Exception e) {
		}
	}// cycle()

	/**
	 * 绘制精灵，播放精灵动画。
	 */
	@Override
	public void draw(Graphics g, int OffX, int OffY) {
		// 骑马时，由坐骑绘制
		if (horse != null && horse.getShow()) {
			// The horse copies the rider's position and direction each frame because it is drawn
			// in the rider's place.
			horse.x = x;
			horse.y = y;
			horse.dir = dir;
			horse.draw(g, OffX, OffY);
			return;
			// 镜头范围外，或乘坐载具，精灵不显示
		} else if (isOutView() || vehicle != null) {
			return;
		}
		// Draws the true-flag animation layer, then the sprite, then the false-flag layer; draw
		// errors are swallowed.
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		try {
			this.drawAnimate(g, OffX, OffY, true);
			this.drawSprite(g, OffX, OffY);
			this.drawAnimate(g, OffX, OffY, false);
		} catch (Exception e) {
		}
	}

	@Override
	public void drawYorder(Graphics g, int OffX, int OffY) {
		draw(g, OffX, OffY);
	}

	/**
	 * 对象销毁时调用的方法。 销毁此角色及其相关的资源。
	 * 
	 */
	@Override
	public void destroy() {
		super.destroy();
		// No destroyed sprite stays the role's target.
		if (GameRole.role != null && GameRole.role.target == this) {
			RoleControl.instance.clearTarget();
		}
	}

	/**
	 * 
	 * 设置精灵状态，状态有：普通、骑乘、载具、变形
	 * 
	 * @param state
	 */
	public void setState(int state) {
		this.state = state;

	}

	@Override
	public void setHeadStringShow(boolean show) {
		// Style 0 passes the value through, style 2 can only turn the name on, and any other style
		// ignores the call.
		if (showHeadingStyle == 0) {

			super.setHeadStringShow(show);
		} else if (showHeadingStyle == 2) {
			if (show) {
				super.setHeadStringShow(true);
			}
		}
	}

	@Override
	public void equip(String equipPartName, String equipFileName) {
		// The part is equipped only when EquipManager.add accepts the file at this sprite's
		// equipCacheLevel.
		if (EquipManager.add(equipFileName, equipCacheLevel)) {
			super.equip(equipPartName, equipFileName);

		}

	}

	@Override
	public String unequip(String equipPartName) {
		// The removed file is released from EquipManager. A listed default for the part is then
		// equipped through super.equip, which bypasses EquipManager.add. The removed name is
		// returned either way.
		String fileName = super.unequip(equipPartName);
		if (fileName != null) {
			EquipManager.remove(fileName);
		}
		if (defaultEquip != null) {
			for (int i = 0; i < defaultEquip.length; i = i + 2) {
				if (equipPartName.equals(defaultEquip[i])) {
					super.equip(equipPartName, defaultEquip[i + 1]);
					return fileName;
				}
			}
			return fileName;
		}
		return fileName;
	}

	public String getPartName(String epName) {
		AnimatePlayer bodyAp = (AnimatePlayer) animateTable.get("body");

		if (bodyAp != null) {
			return bodyAp.getPartName(epName);
		} else {
			return null;
		}
	}

	@Override
	public void animateOK(String animateKey) {
		if (defaultEquip != null) {
			AnimatePlayer ap = (AnimatePlayer) animateTable.get("body");
			if (ap != null) {
				// Pairs are walked from last to first. A default is equipped only for a part that
				// is not equipped and has no animate request pending.
				for (int i = defaultEquip.length - 2; i >= 0; i = i - 2) {
					if (!ap.isEquiped(defaultEquip[i])
							&& !requestingAnimates.containsKey("" + defaultEquip[i])) {
						super.equip(defaultEquip[i], defaultEquip[i + 1]);
					}
				}
			}
		}
		readHeadExtension();
		super.animateOK(animateKey);
	}

	@Override
	public boolean canRemoved() {
		return super.canRemoved() && !hasTracker;
	}

	@Override
	public void setSpeed(int speed) {
		// Speed is cut to a short and also pushed to wayPointInfo and chase, so they move at the
		// same speed.
		this.speed = (short) speed;
		wayPointInfo.updateSpeed(speed);
		chase.updateSpeed(speed);
	}

	public static int[] vm_game_build_random_pos_list(int orgX, int orgY,
			int minOffset, int maxOffset, int count) {
		// Builds count x,y pairs, for example {x0,y0,x1,y1} when count is 2. Each coordinate gets
		// its own offset from the origin, equal to minOffset plus getNextRnd(0, maxOffset -
		// minOffset).
		int[] result = new int[count * 2];
		int s = maxOffset - minOffset;
		for (int i = 0; i < count; i++) {
			result[i << 1] = MathUtil.getNextRnd(0, s) + minOffset + orgX;
			result[(i << 1) + 1] = MathUtil.getNextRnd(0, s) + minOffset
					+ orgY;
		}
		return result;
	}

}
