/*
 * Holds one world sprite's state and drives it through two calls per frame: cycle moves it, and
 * cycleSprite advances its animations and records its box for y ordering. draw then paints the
 * attached players from behind, then the body, then the attached players in front. Animation and
 * equipment files are requested by key in requestingAnimates and arrive later through
 * animateReady. Each file held is released to AnimateCache when it is replaced, removed, taken
 * off, or at destroy. The inner Chase shares wayPointInfo with plain way point walking and fills
 * it with path points. scratchBox is reused by several methods, so its contents only last until
 * the next of them.
 */
package com.tordetix.core.sprite;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.animate.IAnimateOwner;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.image.PipAnimateSetExtension;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.IYorder;
import com.tordetix.core.mapview.MapData;
import com.tordetix.core.script.VM;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.GameSpriteManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every sprite in the game world: position, direction, speed and state, its animation
 * players and equipment, movement (direction keys, way points, chase, forced way points,
 * followers) and the commands it sends to its script VM.
 * <p>
 * Movement: each cycle does one of, in this order: a forced way point step
 * (forceWayPointList at forceWayPointSpeed, through walls), a chase step (chase), a way point
 * step (wayPointInfo), or, while the move flag is set, a step of speed pixels in dir (and in
 * offDir when that is another direction), stopped by the map when collision is on. Speeds are
 * pixels per cycle. Sprites start shown with speed 4 on layer 2.
 * </p>
 * <p>
 * Animations: requestAnimate(key, file) and equip(part, file) go through AnimateCache; when the
 * file is ready the sprite gets animateReady. A PipAnimateSet becomes the AnimatePlayer of that
 * key in animateTable (body is "body"); an EquipmentSet is put on the "body" player under its
 * part name. The body plays the action picked from the six way point animate indices (stop and
 * move by default 0 and 1) in animateDir. animates holds the attached players, placed by their
 * anchor (Const.SPRITE_ANCHOR_*) on the animate box and drawn behind the body when their order is
 * Const.DRAW_ORDER_BACK, in front otherwise.
 * </p>
 * <p>
 * Head strings: setHeadStringConfig takes {type, dx, dy}; with Const.HEAD_STRING_TYPE_ABSOLUTE
 * the lines stand over the point (x + dx, y + dy), with the other types over the top centre of
 * the animate box moved by (dx, dy). Without lines added by addHeadString the name is shown.
 * </p>
 */
public class GameSprite extends Sprite implements IYorder, IAnimateOwner {
	/** Foot box used for map collision: FOOT_WIDTH wide, FOOT_HEIGHT high, bottom centre at x, y. */
	private static final int FOOT_WIDTH = 16;
	private static final int FOOT_HEIGHT = 8;
	/** Box of a sprite that has no animation yet: DEFAULT_BOX square, bottom centre at x, y. */
	private static final int DEFAULT_BOX = 32;
	private static final int HEAD_ICON_SIZE = 22;

	public int x;
	public int y;
	public int dir;
	/**
	 * Pixels per step. setSpeed also passes a new value to wayPointInfo and chase; writing the
	 * field directly does not.
	 */
	public short speed = 4;
	public int state;
	public int hp;
	public int mp;
	public short level;
	/** Second direction of a joystick move, -1 for none. */
	public byte offDir = -1;
	public int mapId;
	public int mapInstanceId;
	public boolean canSelect = true;
	public boolean canAttack;
	public boolean die;
	public boolean showing = true;
	public boolean headStringShow;
	/** True while this sprite follows another (followOwner). */
	public boolean isFollowing;
	/**
	 * Offset of the head area inside the body frame. drawHeadIcon shifts the body by it so that
	 * point lands at the icon's top left.
	 */
	public int headAreaX;
	public int headAreaY;
	/**
	 * Passed to calulateDir when an always chase turns the sprite to face its target.
	 */
	public boolean dir4;
	public VM vm;
	public GameSprite followOwner;
	/**
	 * Attached players. They are cycled with the body and dropped once a play-once animation ends.
	 */
	public Vector animates = new Vector();
	/**
	 * Key to AnimatePlayer. Only the "body" entry is drawn as the sprite and put on actions.
	 */
	public Hashtable animateTable = new Hashtable();
	/**
	 * Key (animation key or part name) to the file still awaited from AnimateCache. animateReady
	 * empties it.
	 */
	public Hashtable requestingAnimates = new Hashtable();
	public Hashtable status = new Hashtable();
	public Vector forceWayPointList = new Vector();
	public boolean forceWayPointMode;
	public int forceWayPointSpeed;
	public int[] leavingPosition;
	public int moveAnimateIndex = Const.ANIMATE_RUN_NOWEAPON;
	public int stopAnimateIndex = Const.ANIMATE_STAND_NOWEAPON;
	public int chaseMoveAnimateIndex = Const.ANIMATE_RUN_NOWEAPON;
	public int chaseStopAnimateIndex = Const.ANIMATE_STAND_NOWEAPON;
	/**
	 * Chosen instead of the stop index while wayPointInfo.pending is set.
	 */
	public int pendingStopAnimateIndex = Const.ANIMATE_STAND_NOWEAPON;
	public int chasePendingStopAnimateIndex = Const.ANIMATE_STAND_NOWEAPON;
	public WayPointInfo wayPointInfo;
	public Chase chase;

	private int type;
	private int instanceId;
	private String name;
	/**
	 * Facing shown by the body. It can differ from dir, since processAction only copies dir into
	 * it on a change or when forced.
	 */
	private int animateDir;
	private boolean moving;
	private boolean collision;
	private boolean outView;
	/**
	 * Compared against LAYER_SKYFLOOR_INDEX to choose sky or ground cells for collision and paths.
	 */
	private int layerIndex = GameConfig.LAYER_LAND_INDEX;
	/**
	 * Sprites that walk to formation places behind this one. Each one's followOwner points back
	 * here.
	 */
	private Vector followers = new Vector();
	/** part name -> .ep file name, and part name -> EquipmentSet once loaded */
	private Hashtable equipFiles = new Hashtable();
	private Hashtable equipSets = new Hashtable();
	/** each line Object[]{String, Integer color, ImageSet, int[] frames} */
	private Vector headStrings = new Vector();
	private int[] headStringConfig;
	/**
	 * Filled by updateYorder each cycleSprite, so it holds the box of the latest frame.
	 */
	private int[] dirtyBox = new int[4];
	/**
	 * Shared by step, drawAnimate and queueHeadStrings, and overwritten by each.
	 */
	private int[] scratchBox = new int[4];

	public GameSprite(int type, int instanceId) {
		this.type = type;
		this.instanceId = instanceId;
		// Uses the MIDlet's factory when there is one. A plain WayPointInfo lets sprites be built
		// before the MIDlet exists.
		wayPointInfo = GameMIDlet.inst != null ? GameMIDlet.inst.createWayPointInfo() : new WayPointInfo();
		chase = new Chase();
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	/** Only records the direction; animateChanged shows it. */
	public void setAnimateDir(int dir) {
		animateDir = dir;
	}

	public int getType() {
		return type;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public int getMapInstanceId() {
		return mapInstanceId;
	}

	public void setMapInstanceId(int id) {
		mapInstanceId = id;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = (short) speed;
		// Both walkers get the new speed, so a path under way changes pace at once.
		wayPointInfo.updateSpeed(speed);
		chase.updateSpeed(speed);
	}

	public int getLayerIndex() {
		return layerIndex;
	}

	public void setLayerIndex(int index) {
		layerIndex = index;
	}

	public boolean getMove() {
		return moving;
	}

	/** Sets the move flag only; the animation follows on the next animateChanged. */
	public void setMove(boolean moving) {
		this.moving = moving;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if (headStringShow) {
			// The head lines are cleared and the script asked to add them again, so a shown name
			// follows the change.
			refreshHeadString();
		}
	}

	public boolean getShow() {
		return showing;
	}

	public void setShow(boolean show) {
		showing = show;
	}

	public boolean isOutView() {
		return outView;
	}

	public void setOutView(boolean outView) {
		this.outView = outView;
	}

	public void setCollision(boolean collision) {
		this.collision = collision;
	}

	/** On the sky floor layer or above; such sprites walk on the sky bit of the collision grid. */
	public boolean isInSky() {
		return layerIndex >= GameConfig.LAYER_SKYFLOOR_INDEX;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns {dir, x, y} of formation place index: place 0 is this sprite's own position, the
	 * others follow Const.FOLLOW_DIS_MATRIX as (distance behind, distance to the side).
	 */
	public int[] getPosition(int index) {
		// An index past the table takes its last pair. The *2 turns the pair index into an array
		// offset: with a table of 8 entries, index 6 becomes min(6, 3) * 2 = 6.
		int i = Math.min(index, Const.FOLLOW_DIS_MATRIX.length / 2 - 1) * 2;
		// A dir outside 0..3 uses the first back vector.
		int d = dir >= 0 && dir < 4 ? dir * 2 : 0;
		int bx = Const.BACK_MATRIX[d];
		int by = Const.BACK_MATRIX[d + 1];
		int back = Const.FOLLOW_DIS_MATRIX[i];
		int side = Const.FOLLOW_DIS_MATRIX[i + 1];
		// Rotates (back, side) by the back vector (bx, by). With bx 0, by -1, back 20 and side 10,
		// the place is (x + 10, y - 20).
		return new int[] {dir, x + bx * back - by * side, y + by * back + bx * side};
	}

	/** The box {x, y, w, h} of the current body frame on the map. */
	public int[] getAnimateBox(int[] box) {
		AnimatePlayer ap = getCurrentAnimatePlayer();
		PipAnimateSet set = ap != null ? ap.getAnimate() : null;
		// With no body yet the default box stands on the sprite's feet: at (100, 200) it is {84,
		// 168, 32, 32}.
		if (set == null) {
			box[0] = x - DEFAULT_BOX / 2;
			box[1] = y - DEFAULT_BOX;
			box[2] = DEFAULT_BOX;
			box[3] = DEFAULT_BOX;
			return box;
		}
		// The player gives the box relative to its frame, which is then moved by the map position
		// and the player's own offset.
		box = ap.getAnimateBox(box, ap.getAnimateIndex());
		box[0] += x + ap.offx;
		box[1] += y + ap.offy;
		return box;
	}

	/** whole: the animate box; else the foot box used against the map. */
	public int[] getCollisionBox(int[] box, boolean whole) {
		if (whole) {
			return getAnimateBox(box);
		}
		// The foot box at (100, 200) is {92, 192, 16, 8}.
		box[0] = x - FOOT_WIDTH / 2;
		box[1] = y - FOOT_HEIGHT;
		box[2] = FOOT_WIDTH;
		box[3] = FOOT_HEIGHT;
		return box;
	}

	/** The animate box taken by the last updateYorder. */
	public int[] getDirtyBox() {
		return dirtyBox;
	}

	public void updateYorder() {
		getAnimateBox(dirtyBox);
	}

	public byte[] getAntiBlock() {
		return null;
	}

	/** Movement of one cycle; cycleSprite advances the animations. */
	public void cycle() {
		if (forceWayPointMode) {
			// An emptied list leaves forced mode through clearForceWayPoint, which also stops the
			// move animation.
			if (forceWayPointList.size() == 0) {
				chase.clearForceWayPoint();
			} else {
				int[] p = (int[]) forceWayPointList.elementAt(0);
				// stepTo returns true once the point is reached. Only then is the point dropped,
				// so the next point starts on the next cycle.
				if (WayPointInfo.stepTo(this, p[0], p[1], forceWayPointSpeed)) {
					forceWayPointList.removeElementAt(0);
				}
			}
		} else if (chase.chaseMode) {
			chase.cycleChase();
		} else if (!wayPointInfo.cycle(this) && moving) {
			step(dir);
			// A diagonal makes two steps of full speed each, one per axis, so it covers speed
			// pixels on both.
			if (offDir >= 0 && offDir != dir) {
				step(offDir);
			}
		}
	}

	private void step(int d) {
		// Directions outside 0..3 are ignored, so a negative dir leaves the sprite still.
		if (d < 0 || d > 3) {
			return;
		}
		int s = speed;
		if (collision) {
			int[] b = getCollisionBox(scratchBox, false);
			// collisionWorld returns the distance the map allows in that direction, and that value
			// replaces speed as the step length.
			s = GameMIDlet.inst.getWorld().collisionWorld(b[0], b[1], b[2], b[3], d, s, b[0], b[1], isInSky());
		}
		// MOVE_MATRIX holds one (dx, dy) pair per direction, scaled by the step length.
		setPosition(x + Const.MOVE_MATRIX[d * 2] * s, y + Const.MOVE_MATRIX[d * 2 + 1] * s);
	}

	/**
	 * Advances every animation one tick. A body that ended a play-once animation goes
	 * back to its action and GAME_COMMAND_SPRITE_ANIMATE_PLAY_END is sent; attached players that
	 * ended one are dropped.
	 */
	public void cycleSprite() {
		Enumeration e = animateTable.elements();
		while (e.hasMoreElements()) {
			((AnimatePlayer) e.nextElement()).cycle();
		}
		AnimatePlayer body = getCurrentAnimatePlayer();
		if (body != null && body.isEnd() && body.getPlayType() == Const.ANIMATE_PLAY_TYPE_ONCE) {
			// The same action is restarted on ALWAYS play. animateChanged then switches to the
			// action of the current move state.
			body.setAnimate(body.getAnimateIndex(), Const.ANIMATE_PLAY_TYPE_ALWAYS, Const.NO_CALL_BACK, null, null);
			animateChanged();
			// The name is the animateTable key of the body, which is "body".
			sendCommand(Const.GAME_COMMAND_SPRITE_ANIMATE_PLAY_END, getCurrentAnimatePlayerName());
		}
		// Walking backward lets removeElementAt drop an entry without skipping the next one.
		for (int i = animates.size() - 1; i >= 0; i--) {
			AnimatePlayer ap = (AnimatePlayer) animates.elementAt(i);
			ap.cycle();
			if (ap.isEnd() && ap.getPlayType() == Const.ANIMATE_PLAY_TYPE_ONCE) {
				animates.removeElementAt(i);
			}
		}
		// Runs after the animations advanced, so the dirty box matches the frame about to be
		// drawn.
		updateYorder();
	}

	public void draw(Graphics g, int offX, int offY) {
		// outView skips all drawing, while showing only hides the body and attached players; head
		// strings depend on both.
		if (outView) {
			return;
		}
		drawAnimate(g, offX, offY, true);
		drawSprite(g, offX, offY);
		drawAnimate(g, offX, offY, false);
	}

	public void drawYorder(Graphics g, int offX, int offY) {
		draw(g, offX, offY);
	}

	/** Draws the attached players behind the body (back true) or in front of it. */
	public void drawAnimate(Graphics g, int offX, int offY, boolean back) {
		if (!showing) {
			return;
		}
		for (int i = 0; i < animates.size(); i++) {
			AnimatePlayer ap = (AnimatePlayer) animates.elementAt(i);
			if ((ap.getOrder() == Const.DRAW_ORDER_BACK) == back) {
				int anchor = ap.getAnchor();
				// The box is recomputed for each player, because the loop body reuses scratchBox.
				int[] b = getAnimateBox(scratchBox);
				int ax = x;
				int ay = y;
				// With no horizontal anchor bit the player is placed at x, and with no vertical
				// bit at y. A head anchor takes the box's centre across and its top.
				if ((anchor & Const.SPRITE_ANCHOR_BOX_LEFT) != 0) {
					ax = b[0];
				} else if ((anchor & Const.SPRITE_ANCHOR_BOX_RIGHT) != 0) {
					ax = b[0] + b[2];
				} else if ((anchor & (Const.SPRITE_ANCHOR_BOX_HCENTER | Const.SPRITE_ANCHOR_HEAD)) != 0) {
					ax = b[0] + b[2] / 2;
				}
				if ((anchor & (Const.SPRITE_ANCHOR_BOX_TOP | Const.SPRITE_ANCHOR_HEAD)) != 0) {
					ay = b[1];
				} else if ((anchor & (Const.SPRITE_ANCHOR_BOX_BOTTOM | Const.SPRITE_ANCHOR_BOX_BOTTOM_DEEP
						| Const.SPRITE_ANCHOR_BOX_BOTTOM_BATTLE)) != 0) {
					ay = b[1] + b[3];
				} else if ((anchor & Const.SPRITE_ANCHOR_BOX_VCENTER) != 0) {
					ay = b[1] + b[3] / 2;
				}
				ap.draw(g, ax - offX, ay - offY);
			}
		}
	}

	/** Draws the body at its map position less the view offset, and queues the head strings. */
	public void drawSprite(Graphics g, int offX, int offY) {
		drawSprite(g, offX, offY, false);
		// Head strings are only queued into GameView.pendingItem here, not drawn.
		if (headStringShow && showing) {
			queueHeadStrings(offX, offY);
		}
	}

	/** atPoint: (x, y) is the screen point to draw at (a hook of another sprite); else the view offset. */
	public void drawSprite(Graphics g, int x, int y, boolean atPoint) {
		AnimatePlayer ap = getCurrentAnimatePlayer();
		if (ap != null && showing) {
			// On map drawing the screen point is the map position less the view offset.
			ap.draw(g, atPoint ? x : this.x - x, atPoint ? y : this.y - y);
		}
	}

	/** Draws the head area of the body (HEAD_ICON_SIZE square) with its top left at x, y. */
	public void drawHeadIcon(Graphics g, int x, int y, boolean mirror) {
		AnimatePlayer ap = getCurrentAnimatePlayer();
		if (ap != null) {
			// Mirror and clip are saved and restored, so the icon leaves the body player and the
			// graphics as they were.
			boolean oldMirror = ap.isMirror();
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			ap.setMirror(mirror);
			g.setClip(x, y, HEAD_ICON_SIZE, HEAD_ICON_SIZE);
			// Shifting by headAreaX/Y and the player's offset puts the head area at (x, y) inside
			// the icon clip.
			ap.draw(g, x - headAreaX - ap.offx, y - headAreaY - ap.offy);
			ap.setMirror(oldMirror);
			g.setClip(cx, cy, cw, ch);
		}
	}

	public void destroy() {
		// The script hears of the destruction first, while the sprite still holds its players.
		sendCommand(Const.GAME_COMMAND_SPRITE_DESTROY, null);
		chase.chaseMode = false;
		wayPointInfo.clear();
		forceWayPointList.removeAllElements();
		forceWayPointMode = false;
		Enumeration e = animateTable.elements();
		while (e.hasMoreElements()) {
			PipAnimateSet set = ((AnimatePlayer) e.nextElement()).getAnimate();
			if (set != null) {
				// Every file held by a player or an equipment part is released before the tables
				// are cleared.
				AnimateCache.releaseAnimate(this, set.fileName, false);
			}
		}
		e = equipFiles.elements();
		while (e.hasMoreElements()) {
			AnimateCache.releaseAnimate(this, (String) e.nextElement(), false);
		}
		animateTable.clear();
		equipFiles.clear();
		equipSets.clear();
		requestingAnimates.clear();
		animates.removeAllElements();
	}

	/** A sprite waiting for removal first walks its way points out (a chase does not hold it). */
	public boolean canRemoved() {
		// Removal is allowed during a chase, or once wayPointInfo has nothing left to handle.
		return chase.chaseMode || !wayPointInfo.needHandle;
	}

	/**
	 * Sets direction and move flag; on a change (or when forced) the animation follows. Returns
	 * whether anything changed.
	 */
	public boolean processAction(int newDir, boolean newMoving, boolean forceUpdateAni) {
		// The change test uses the old values, so it must come before they are overwritten.
		boolean changed = newDir != dir || newMoving != moving;
		dir = newDir;
		moving = newMoving;
		if (changed || forceUpdateAni) {
			// The body's facing only follows dir on a change or when forced; otherwise animateDir
			// keeps its value.
			animateDir = newDir;
			animateChanged();
		}
		return changed;
	}

	/** Hook run when a chase ends at its target, after the sprite stopped. */
	public void endChase() {
	}

	/** Calls the VM's "GameCommand" callback with {this, command, data}. */
	public void sendCommand(int command, Object data) {
		if (vm != null) {
			// The sprite and the data both go to the script as heap handles; null data is also
			// wrapped.
			int[] params = {VM.makeTempObject(this), command, VM.makeTempObject(data)};
			vm.callback(Const.CALLBACK_GAME_COMMAND, params);
		}
	}

	public void requestAnimate(String key, String fileName) {
		requestingAnimates.put(key, fileName);
		AnimateCache.requestAnimate(this, fileName);
	}

	/** AnimateCache hands over a requested file: installs it under every key waiting for it. */
	public void animateReady(String animateName, Object animate) {
		// Matching keys are collected first, so requestingAnimates is not changed while it is
		// being enumerated.
		Vector keys = new Vector();
		Enumeration e = requestingAnimates.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			if (animateName.equals(requestingAnimates.get(key))) {
				keys.addElement(key);
			}
		}
		if (keys.size() == 0) {
			// no longer wanted (unequipped or replaced meanwhile), unless a second notice
			if (!equipFiles.contains(animateName) && !playsFile(animateName)) {
				AnimateCache.releaseAnimate(this, animateName, false);
			}
			return;
		}
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			// The key is cleared before install, so a second notice for the same file falls into
			// the no-keys branch.
			requestingAnimates.remove(key);
			if (animate instanceof EquipmentSet) {
				// The set is kept in equipSets so a body that arrives later can still wear it.
				equipSets.put(key, animate);
				AnimatePlayer body = (AnimatePlayer) animateTable.get("body");
				if (body != null) {
					body.equip(key, (EquipmentSet) animate);
				}
			} else if (animate instanceof PipAnimateSet) {
				AnimatePlayer old = (AnimatePlayer) animateTable.get(key);
				AnimatePlayer ap = new AnimatePlayer(key, (PipAnimateSet) animate);
				animateTable.put(key, ap);
				// The old file is only released when it differs, so a player rebuilt from the same
				// file keeps it held.
				if (old != null && old.getAnimate() != null && !animateName.equals(old.getAnimate().fileName)) {
					AnimateCache.releaseAnimate(this, old.getAnimate().fileName, false);
				}
				if (key.equals("body")) {
					// A new body puts on every part already loaded.
					Enumeration parts = equipSets.keys();
					while (parts.hasMoreElements()) {
						String part = (String) parts.nextElement();
						ap.equip(part, (EquipmentSet) equipSets.get(part));
					}
				}
				// The new player starts on the action of the current move state and facing.
				ap.setAction(actionIndex(), animateDir);
				animateOK(key);
			}
		}
	}

	private boolean playsFile(String fileName) {
		Enumeration e = animateTable.elements();
		while (e.hasMoreElements()) {
			PipAnimateSet set = ((AnimatePlayer) e.nextElement()).getAnimate();
			if (set != null && fileName.equals(set.fileName)) {
				return true;
			}
		}
		return false;
	}

	/** Run after an animation player was installed under animateKey: tells the script. */
	public void animateOK(String animateKey) {
		sendCommand(Const.GAME_COMMAND_SPRITE_ANIMATE_OK, animateKey);
	}

	/** Puts the body on the action of the current move state, in animateDir. */
	public void animateChanged() {
		AnimatePlayer ap = getCurrentAnimatePlayer();
		if (ap != null) {
			ap.setAction(actionIndex(), animateDir);
		}
	}

	private int actionIndex() {
		boolean c = chase.chaseMode;
		// Moving takes precedence over a pending stop, and a pending stop over standing. Each has
		// a chase variant while chaseMode is set.
		if (moving) {
			return c ? chaseMoveAnimateIndex : moveAnimateIndex;
		}
		if (wayPointInfo.pending) {
			return c ? chasePendingStopAnimateIndex : pendingStopAnimateIndex;
		}
		return c ? chaseStopAnimateIndex : stopAnimateIndex;
	}

	public boolean hasAnimate(String name) {
		return getAnimatePlayer(name) != null;
	}

	public void showAnimate(String name) {
		AnimatePlayer ap = getAnimatePlayer(name);
		if (ap != null) {
			ap.setShown(true);
		}
	}

	public void hideAnimate(String name) {
		AnimatePlayer ap = getAnimatePlayer(name);
		if (ap != null) {
			ap.setShown(false);
		}
	}

	/** Drops the player of that key (releasing its file) or the attached player of that name. */
	public void removeAnimate(String name) {
		AnimatePlayer ap = (AnimatePlayer) animateTable.remove(name);
		if (ap != null) {
			if (ap.getAnimate() != null) {
				AnimateCache.releaseAnimate(this, ap.getAnimate().fileName, false);
			}
		} else {
			animates.removeElement(getAnimatePlayer(name));
		}
	}

	/** The player of that key in animateTable, else the attached player of that name. */
	public AnimatePlayer getAnimatePlayer(String name) {
		AnimatePlayer ap = (AnimatePlayer) animateTable.get(name);
		// The ap == null condition stops the search at the first attached player with that name.
		for (int i = 0; ap == null && i < animates.size(); i++) {
			AnimatePlayer a = (AnimatePlayer) animates.elementAt(i);
			if (name.equals(a.getAnimateName())) {
				ap = a;
			}
		}
		return ap;
	}

	public AnimatePlayer getCurrentAnimatePlayer() {
		return (AnimatePlayer) animateTable.get("body");
	}

	/** The animateTable key of the current player, or null. */
	public String getCurrentAnimatePlayerName() {
		AnimatePlayer ap = getCurrentAnimatePlayer();
		Enumeration e = animateTable.keys();
		// With no body, ap is null and the loop does not run, so null is returned.
		while (ap != null && e.hasMoreElements()) {
			Object key = e.nextElement();
			if (animateTable.get(key) == ap) {
				return (String) key;
			}
		}
		return null;
	}

	public PipAnimateSetExtension getExtension(String name) {
		AnimatePlayer ap = getCurrentAnimatePlayer();
		return ap != null && ap.getAnimate() != null ? ap.getAnimate().getExtension(name) : null;
	}

	/** Puts the .ep file on the part (replacing what the part wore) once it is loaded. */
	public void equip(String equipPartName, String equipFileName) {
		// takeOff runs first so the file the part wore before is released.
		takeOff(equipPartName);
		equipFiles.put(equipPartName, equipFileName);
		requestingAnimates.put(equipPartName, equipFileName);
		AnimateCache.requestAnimate(this, equipFileName);
	}

	/** Takes the part off and returns its .ep file name, or null when it wore nothing. */
	public String unequip(String equipPartName) {
		return takeOff(equipPartName);
	}

	private String takeOff(String equipPartName) {
		String file = (String) equipFiles.remove(equipPartName);
		// A request still open for the part is dropped, so animateReady finds no key for the old
		// file.
		requestingAnimates.remove(equipPartName);
		equipSets.remove(equipPartName);
		AnimatePlayer body = (AnimatePlayer) animateTable.get("body");
		if (body != null) {
			body.unequip(equipPartName);
		}
		if (file != null) {
			AnimateCache.releaseAnimate(this, file, false);
		}
		return file;
	}

	public void setHeadStringShow(boolean show) {
		// Only turning display on clears the lines and asks the script for them; turning it off
		// keeps them.
		if (show && !headStringShow) {
			headStringShow = true;
			refreshHeadString();
		} else {
			headStringShow = show;
		}
	}

	public void setHeadStringConfig(int[] config) {
		headStringConfig = config;
	}

	/** Adds a line over the head: optional frames of image in a row, then str in color. */
	public void addHeadString(String str, int color, ImageSet image, int[] imageIndex) {
		headStrings.addElement(new Object[] {str, new Integer(color), image, imageIndex});
	}

	/** Clears the lines and asks the script to add them again. */
	private void refreshHeadString() {
		headStrings.removeAllElements();
		sendCommand(Const.GAME_COMMAND_SPRITE_REFRESH_HEAD_STRING, null);
	}

	private void queueHeadStrings(int offX, int offY) {
		int[] c = headStringConfig;
		int hx;
		int hy;
		// A config needs at least three entries; a shorter one counts as none.
		if (c != null && c.length > 2 && c[0] == Const.HEAD_STRING_TYPE_ABSOLUTE) {
			hx = x + c[1];
			hy = y + c[2];
		} else {
			int[] b = getAnimateBox(scratchBox);
			// With box {84, 168, 32, 32} and config {type, 0, -4}: hx = 84 + 16 + 0 = 100 and hy =
			// 168 - 4 = 164.
			hx = b[0] + b[2] / 2 + (c != null && c.length > 2 ? c[1] : 0);
			hy = b[1] + (c != null && c.length > 2 ? c[2] : 0);
		}
		hx -= offX;
		hy -= offY;
		boolean sky = isInSky();
		Vector lines = headStrings;
		// The name line is built fresh on each draw and is never stored in headStrings.
		if (lines.size() == 0 && name != null) {
			lines = new Vector();
			lines.addElement(new Object[] {name, new Integer(Const.CL_WHITE), null, null});
		}
		// Lines are stacked upward from the last one, so the line added last sits lowest.
		for (int i = lines.size() - 1; i >= 0; i--) {
			Object[] line = (Object[]) lines.elementAt(i);
			String str = (String) line[0];
			if (str != null && str.length() > 0) {
				GameView.pendingItem.addString(str, hx, hy, ((Integer) line[1]).intValue(), sky);
				hy -= GraphicsUtil.LINE_HEIGHT;
			}
			ImageSet image = (ImageSet) line[2];
			int[] frames = (int[]) line[3];
			if (image != null && frames != null) {
				int w = 0;
				int h = 0;
				for (int j = 0; j < frames.length; j++) {
					w += image.getFrameWidth(frames[j]);
					h = Math.max(h, image.getFrameHeight(frames[j]));
				}
				// The frame row is centred: widths 10 and 14 give w 24, so it starts at hx - 12.
				int fx = hx - w / 2;
				for (int j = 0; j < frames.length; j++) {
					GameView.pendingItem.addImage(image, frames[j], fx, hy - h, sky);
					fx += image.getFrameWidth(frames[j]);
				}
				// The next line goes above the tallest frame of this row.
				hy -= h;
			}
		}
	}

	public void addFollower(GameSprite sprite) {
		// A sprite that follows another owner is first taken from that owner's list, so it has
		// only one owner.
		if (sprite.followOwner != null && sprite.followOwner != this) {
			sprite.followOwner.removeFollower(sprite);
		}
		if (!followers.contains(sprite)) {
			followers.addElement(sprite);
		}
		sprite.followOwner = this;
		sprite.isFollowing = true;
	}

	public void removeFollower(GameSprite sprite) {
		followers.removeElement(sprite);
		if (sprite.followOwner == this) {
			sprite.followOwner = null;
			sprite.isFollowing = false;
		}
	}

	public void removeAllFollowers() {
		while (followers.size() > 0) {
			removeFollower((GameSprite) followers.elementAt(0));
		}
	}

	/** Sends each follower walking, at this sprite's speed, to its formation place (getPosition). */
	public void setFollowersPosition() {
		for (int i = 0; i < followers.size(); i++) {
			GameSprite f = (GameSprite) followers.elementAt(i);
			// Places start at 1 because place 0 is this sprite's own position.
			int[] p = getPosition(i + 1);
			// Clearing first makes each call replace a follower's target rather than queue another
			// one.
			f.wayPointInfo.clear();
			f.wayPointInfo.addWayPoint(p[1], p[2], false, 0, 0, speed, Const.NO_CALL_BACK);
		}
	}

	/** See WayPointInfo.addWayPoint. */
	public void addWayPoint(int x, int y, boolean pendingStop, int pendingTicks, int callbackData, int speed, int callback) {
		wayPointInfo.addWayPoint(x, y, pendingStop, pendingTicks, callbackData, speed, callback);
	}

	/**
	 * The chase of this sprite: puts the path found on the map's collision grid to a point, or to
	 * the position a target sprite had at the start, into wayPointInfo and walks it. It ends
	 * (endChase, then GAME_COMMAND_SPRITE_CHASE_END with the callback parameters) within
	 * chaseDistanceAllow of the target (the target sprite's current position when there is one)
	 * or at the path's end. An always chase after a sprite does not end: it waits near the target
	 * and sets out again when the target has moved away.
	 */
	public class Chase {
		public boolean chaseMode;
		public int chaseDistanceAllow;
		public int[] chaseCallbackPara;
		private int speed;
		private int targetId = -1;
		private int toX;
		private int toY;
		private boolean always;

		/** Returns false (and does not chase) when no path leads to the target. */
		public boolean startChase(int fromX, int fromY, int toX, int toY, int distanceAllow, int speed,
				int targetInstanceId, int[] callbackPara, boolean always) {
			clearChase();
			this.speed = speed;
			// If no path is found, wayPointInfo has been cleared and chaseMode stays false.
			if (!plan(fromX, fromY, toX, toY)) {
				return false;
			}
			this.toX = toX;
			this.toY = toY;
			chaseDistanceAllow = distanceAllow;
			targetId = targetInstanceId;
			chaseCallbackPara = callbackPara;
			this.always = always;
			chaseMode = true;
			// Runs after chaseMode is set, so the chase animation indices are used.
			animateChanged();
			sendCommand(Const.GAME_COMMAND_SPRITE_START_CHASE, callbackPara);
			return true;
		}

		private boolean plan(int fromX, int fromY, int toX, int toY) {
			wayPointInfo.clear();
			GameView view = GameView.inst;
			if (view != null && view.mapData != null && view.mapData.mapCollisonData != null) {
				MapData md = view.mapData;
				int fx = md.getCellX(fromX);
				int fy = md.getCellY(fromY);
				int tx = md.getCellX(toX);
				int ty = md.getCellY(toY);
				// When start and target share a cell, only the exact target point is walked.
				if (fx != tx || fy != ty) {
					short[][] path = view.searchPathAStar(fx, fy, tx, ty,
							isInSky() ? MapData.CELL_MASK_SKY : MapData.CELL_MASK_GROUND);
					if (path == null) {
						return false;
					}
					// The last cell is skipped because the exact target is added after the loop.
					// Each cell becomes its centre: with 16 pixel tiles, cell 3 gives 3 * 16 + 8 =
					// 56.
					for (int i = 0; i < path.length - 1; i++) {
						wayPointInfo.addWayPoint(path[i][0] * md.pathTileWidth + md.pathTileWidth / 2,
								path[i][1] * md.pathTileHeight + md.pathTileHeight / 2, false, 0, 0, speed,
								Const.NO_CALL_BACK);
					}
				}
			}
			wayPointInfo.addWayPoint(toX, toY, false, 0, 0, speed, Const.NO_CALL_BACK);
			return true;
		}

		void cycleChase() {
			// The target is looked up on every cycle. Once it is gone, the fixed point from
			// startChase is used.
			GameSprite target = targetId != -1 ? GameSpriteManager.getSprite(targetId) : null;
			int tx = target != null ? target.getX() : toX;
			int ty = target != null ? target.getY() : toY;
			if (MathUtil.distance(x, y, tx, ty) > chaseDistanceAllow) {
				// Outside the allowed distance the sprite keeps walking while points remain.
				if (wayPointInfo.cycle(GameSprite.this)) {
					return;
				}
				// An always chase whose path ran out re-plans from where the sprite stands. When
				// no path is found, the sprite stands still.
				if (always && target != null) {
					if (!plan(x, y, tx, ty)) {
						processAction(dir, false, false);
					}
					return;
				}
			}
			wayPointInfo.clear();
			if (always && target != null) {
				// Within reach, an always chase only turns to face the target and stands, waiting
				// for it to move away.
				processAction(MathUtil.calulateDir(x, y, tx, ty, dir4), false, false);
				return;
			}
			// chaseMode is cleared before processAction, so the forced update picks the plain stop
			// index.
			chaseMode = false;
			processAction(dir, false, true);
			endChase();
			sendCommand(Const.GAME_COMMAND_SPRITE_CHASE_END, chaseCallbackPara);
		}

		/** Stops a running chase where the sprite stands; its callback parameters stay readable. */
		public void clearChase() {
			if (chaseMode) {
				chaseMode = false;
				wayPointInfo.clear();
				processAction(dir, false, true);
			}
		}

		/** Leaves forced way point mode, dropping the points left. */
		public void clearForceWayPoint() {
			forceWayPointList.removeAllElements();
			if (forceWayPointMode) {
				forceWayPointMode = false;
				processAction(dir, false, true);
			}
		}

		/** The speed of the path walked now and of later re-planned ones. */
		public void updateSpeed(int speed) {
			this.speed = speed;
			// wayPointInfo only gets the speed while a chase runs, since otherwise its points are
			// not the chase's.
			if (chaseMode) {
				wayPointInfo.updateSpeed(speed);
			}
		}
	}
}
