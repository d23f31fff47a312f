/*
 * Adds the game's own system calls to the script virtual machine's executor. A script passes a
 * function id and an int array of parameters. syscall sends ids below 0x5000 to the base executor
 * and handles higher ids in one switch. Object arguments arrive as handles that followPointer
 * turns back into Java objects, and objects handed back are wrapped by makeTempObject so the
 * script gets a handle; numbers and ids are returned directly, and flags come back as 1 or 0. The
 * cases read and write shared static state: the player role and its control, the world, the map
 * view, the mini map, the shortcut panel, font metrics and the resource manager. Any id without a
 * case, and any case that breaks out of the switch, returns 0.
 */
package shaft;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.gui.GWidget;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MapData;
import com.tordetix.core.mapview.MiniMap;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.sprite.GameSpriteVM;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.KeyMaker;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.GameSpriteManager;
import com.tordetix.core.world.GameWorld;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import shaft.android.XuanyuanActivity;
import shaft.gui.BackgroundBackColor;
import shaft.gui.BackgroundBorder;
import shaft.gui.BackgroundClipPic;
import shaft.gui.BackgroundCorner;
import shaft.gui.BackgroundDrawImageNumber;
import shaft.gui.BackgroundDrawText;
import shaft.gui.BackgroundPainterEx;
import shaft.gui.BackgroundPic;
import shaft.gui.BackgroundTabWindow;
import shaft.gui.BackgroundTwinkle;
import shaft.mapview.MiniMapEx;
import shaft.sprite.GameGather;
import shaft.sprite.GameNpc;
import shaft.sprite.GameRole;
import shaft.sprite.GameSpriteEx;
import shaft.sprite.GameTrack;
import shaft.sprite.GameVehicle;
import shaft.sprite.RoleControl;
import shaft.util.ConstEx;
import shaft.world.EquipManager;
import shaft.world.GameConfigEx;
import shaft.world.GamePanel;
import shaft.world.GamePanelItem;
import shaft.world.GameViewEx;
import shaft.world.GameViewMotion;
import shaft.world.GameWorldEx;

/**
 * Bound to the owner object given to the base constructor. The widget, input and login cases cast
 * this.owner to GTL, so those ids only work when the owner is a GTL.
 */
public class _SysCall extends VMExcutor {

	public _SysCall(Object owner) {
		super(owner);
	}

	/**
	 * The result is always an int: a plain value, 1 or 0 for a flag, or a handle made by
	 * makeTempObject. Parameters are positional, and params[0] is usually the handle of the
	 * sprite, item or widget being worked on. Exceptions raised by any case, including failed
	 * casts of resolved handles, propagate to the caller as the throws clause allows.
	 */
	protected int syscall(short funcID, int[] params) throws Exception {
		// Scratch variables for the widget cases; every widget case assigns both before use, so
		// nothing carries over between calls.
		GWidget widget;
		BackgroundPainterEx painter;
		// ids below 0x5000 are handled by the base executor
		if (funcID < 0x5000)
			return super.syscall(funcID, params);

		// Ids 20481 to 21062 cover config, role, sprite, mini map and panel calls. Ids 22032 to
		// 22125 set up widget background painters, fonts and images. Ids from 22135 up handle NPC
		// lookup, role movement, sprite creation, storage and platform calls.
		switch (funcID) {
		case 20481:
			// The config arrives as an int array handle and is passed to the extended config
			// store.
			GameConfigEx.setConfig((int[]) followPointer(params[0]));
			break;
		case 20482:
			EquipManager.cacheMax = params[0];
			break;
		case 20483:
			// Exit test at the point (params[0], params[1]), returned as 1 or 0.
			return GameViewEx.positionIsExit(params[0], params[1]) ? 1 : 0;
		case 20484:
			// Sends the role sprite's current coordinates as read at this moment, not a target or
			// a last known position.
			RoleControl.instance.sendPosition(RoleControl.instance.sprite.getX(),
					RoleControl.instance.sprite.getY());
			break;
		case 20485:
			GameConfig.draw3DStringLevel = params[0];
			break;
		case 20493: {
			// The world is cast to the extended world type. The flag is on only when params[0] is
			// exactly 1, so a value of 2 turns it off.
			GameWorldEx world = (GameWorldEx) _MIDlet.inst.getWorld();
			world.setGtl(params[0] == 1);
		}
			break;
		case 20497:
			// The five ints are passed straight through, and the built list comes back as a
			// handle.
			return makeTempObject(GameSpriteEx.vm_game_build_random_pos_list(params[0], params[1], params[2],
					params[3], params[4]));
		case 20498:
			// Each call makes a new key generator. The script keeps the handle and passes it to
			// 20499 to draw keys.
			return makeTempObject(new KeyMaker());
		case 20499:
			// The handle must resolve to a KeyMaker from 20498, because it is used without a null
			// check. The next key is returned as a plain int.
			return ((KeyMaker) followPointer(params[0])).nextKey();
		case 20501: {
			AnimatePlayer animate = (AnimatePlayer) followPointer(params[0]);
			// Returns a handle to the animation the player holds, or 0 when the handle resolves to
			// null.
			if (animate != null)
				return makeTempObject(animate.getAnimate());
		}
			break;
		case 20502: {
			PipAnimateSet animate = (PipAnimateSet) followPointer(params[0]);
			// A null set returns 0, the same value as a set with no animations.
			if (animate != null)
				return animate.getAnimateCount();
		}
			break;
		case 20512: {
			GameGather gather = (GameGather) followPointer(params[0]);
			// The gather time is returned as is; a null gather gives 0.
			if (gather != null)
				return gather.gatherTime;
		}
			break;
		case 20592:
			// Handle of the role's current target, or 0 when it has none.
			if (GameRole.role.target != null)
				return makeTempObject(GameRole.role.target);
			break;
		case 20599:
			// With no target the call returns 0, the same value a target at distance zero would
			// give.
			if (GameRole.role.target != null)
				return RoleControl.instance.getTargetDistance();
			break;
		case 20605:
			// With a target that is not the role's own pet, params[0] == 0 turns auto-select on
			// and any other value turns it off. With no target, or with the pet as target,
			// auto-select is forced on whatever params[0] holds. Example: an enemy is targeted and
			// params[0] = 1, so autoSelect becomes false.
			if (GameRole.role.target != null
					&& GameRole.role.target != GameRole.role.pet)
				RoleControl.autoSelect = params[0] == 0;
			else
				RoleControl.autoSelect = true;
			break;
		case 20607: {
			// The view origin and scale are returned as a fresh array {viewX, viewY, scale in
			// percent}; a screen point is at map point screen * 100 / percent + origin. Later
			// scrolling does not update it.
			int[] ret = new int[3];
			ret[0] = GameView.viewX;
			ret[1] = GameView.viewY;
			// The scale is truncated to whole percent: 1.5 gives 150 and 0.333 gives 33.
			ret[2] = (int) (GameView.scale * 100);
			return makeTempObject(ret);
		}
		case 20609:
			RoleControl.instance.clearTarget();
			break;
		case 20610:
			// params[0] is handed as given to the role control's SetTarget.
			RoleControl.instance.SetTarget(params[0]);
			break;
		case 20611:
			// Cycles the role control to its next target; no parameters are read.
			RoleControl.instance.changeNextTarget();
			break;
		case 20629: {
			GameWorld world = GameMIDlet.inst.getWorld();
			// The first four params go to the world as the next map and entry point. params[2] and
			// params[3] are used below as the x and y of the role.
			world.setNextMap(params[0], params[1], params[2], params[3]);
			// lastX and lastY both 0 count as unset, so only then does the entry point become the
			// role's last position. A real last position of (0, 0) is treated the same way.
			if (RoleControl.instance.lastX == 0 && RoleControl.instance.lastY == 0) {
				RoleControl.instance.lastX = params[2];
				RoleControl.instance.lastY = params[3];
			}
			if (world.getCurrentMap() != null && world.getCurrentMap().id == params[0]) {
				// already on the requested map: only move the role
				GameRole.role.setPosition(params[2], params[3]);
				// Instead of a map load, a path-finding command carrying the map id is sent to the
				// world.
				world.sendCommand(ConstEx.GAME_COMMAND_SPRITE_FIND_PATH, new Integer(params[0]));
				break;
			}
			// Each package holds sixteen map ids, because the package name is the id shifted right
			// by 4. Ids 32 to 47 all request "2.pkg", for example. params[4] is passed on with the
			// request.
			GameMain.resourceManager.requestResource(String.valueOf(params[0] >> 4) + ".pkg", params[4]);
			// Both the world's view and the static GameView.inst are cleared, so nothing keeps
			// drawing the old map while the new one loads; the old view's resources go first.
			if (world.gameView != null)
				world.gameView.destroy();
			world.gameView = null;
			GameView.inst = null;
		}
			break;
		case 20630: {
			GameMap currentMap = GameMIDlet.inst.getWorld().getCurrentMap();
			// Returns -1 when no map is loaded, otherwise the map's id.
			return currentMap == null ? -1 : currentMap.id;
		}
		case 20631: {
			GameSprite sprite = (GameSprite) followPointer(params[0]);
			// The layer index is applied only when the handle resolves.
			if (sprite != null)
				sprite.setLayerIndex(params[1]);
		}
			break;
		case 20632: {
			GameSprite sprite = (GameSprite) followPointer(params[0]);
			// A null sprite returns 0, the same value as a sprite on layer 0.
			if (sprite != null)
				return sprite.getLayerIndex();
		}
			break;
		case 20635:
			// The flag is true only for params[0] == 1, and the answer comes back as 1 or 0.
			return GTLManager.isAllTransparent(params[0] == 1) ? 1 : 0;
		case 20645:
			// Only asks the runtime to collect garbage; nothing is freed directly here.
			System.gc();
			break;
		case 20651:
			return makeTempObject(GameRole.role);
		case 20652:
			// Looks the sprite up by the id in params[0] and returns a handle to whatever the
			// manager returns.
			return makeTempObject(GameSpriteManager.getSprite(params[0]));
		case 20677: {
			// Builds a role from an id and a name, then replaces the static GameRole.role. Every
			// later case that reads GameRole.role then works on this new role.
			GameRole role = GameRole.createRole(params[0], (String) followPointer(params[1]));
			GameRole.role = role;
			return makeTempObject(role);
		}
		case 20684: {
			GameSprite owner = (GameSprite) followPointer(params[0]);
			GameSprite sprite = (GameSprite) followPointer(params[1]);
			// The owner handle must resolve, because it is used without a null check.
			owner.addFollower(sprite);
		}
			break;
		case 20685: {
			GameSprite owner = (GameSprite) followPointer(params[0]);
			GameSprite sprite = (GameSprite) followPointer(params[1]);
			// Reverse of 20684: the sprite is removed from the owner's followers, and the owner
			// must resolve.
			owner.removeFollower(sprite);
		}
			break;
		case 20686: {
			GameSprite sprite = (GameSprite) followPointer(params[0]);
			// Detaches the sprite from whatever owner it follows. Nothing happens when the sprite
			// is null or follows no one.
			if (sprite != null && sprite.followOwner != null)
				sprite.followOwner.removeFollower(sprite);
		}
			break;
		case 20688: {
			GameVehicle vehicle = (GameVehicle) followPointer(params[0]);
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[1]);
			// Puts the sprite onto the vehicle using params[3]. Both handles must resolve.
			vehicle.carrierUp(sprite, params[3]);
		}
			break;
		case 20689: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			// The sprite must resolve. It is taken off its vehicle only when it is riding one.
			if (sprite.vehicle != null)
				sprite.vehicle.carrierDown(sprite);
		}
			break;
		case 20690: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null) {
				// Finds the sprite's animation player by the name in params[1] and returns its
				// animation's hook count. The result is 0 when the sprite or the player is
				// missing.
				AnimatePlayer ap = sprite.getAnimatePlayer((String) followPointer(params[1]));
				if (ap != null)
					return ap.getAnimate().hookCount;
			}
		}
			break;
		case 20691:
			// With a live mini map its own config is returned. Otherwise the static
			// MiniMapEx.miniMapConfig is returned, the same field 20692 writes while no mini map
			// exists.
			return MapData.miniMap != null ? makeTempObject(((MiniMapEx) MapData.miniMap).getConfig())
					: makeTempObject(MiniMapEx.miniMapConfig);
		case 20692:
			// Mirrors 20691: the config goes to the live mini map if there is one, else to the
			// static config.
			if (MapData.miniMap != null)
				((MiniMapEx) MapData.miniMap).setConfig((int[]) followPointer(params[0]));
			else
				MiniMapEx.miniMapConfig = (int[]) followPointer(params[0]);
			break;
		case 20693: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				sprite.miniMapState = (byte) params[1];
		}
			break;
		case 20694: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null) {
				// The normal and flicker colours both get params[1].
				sprite.inMiniMapColor = params[1];
				sprite.inMiniMapFlickerColor = params[1];
			}
		}
			break;
		case 20695: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null) {
				// Stores the icon object and the index into it from params[2].
				sprite.inMiniMapIcon = followPointer(params[1]);
				sprite.inMiniMapIconIndex = params[2];
			}
		}
			break;
		case 20696:
			// The mini map is shown only for exactly 1; 20697 reads the flag back as 1 or 0.
			MiniMap.miniMapShow = params[0] == 1;
			break;
		case 20697:
			return MiniMap.miniMapShow ? 1 : 0;
		case 20698: {
			// A missing world or map returns 0.
			GameWorld world = GameMIDlet.inst.getWorld();
			if (world != null && world.currentMap != null)
				return makeTempObject(world.currentMap.name);
		}
			break;
		case 20699:
			// Percentage used by 20700 and 20701 to scale the map size.
			GameConfigEx.miniMapScale = params[0];
			break;
		case 20700: {
			GameViewEx viewEx = (GameViewEx) GameViewEx.inst;
			// The width is the map width times miniMapScale percent, with integer division: a
			// width of 1000 at scale 15 gives 150. With no view or no map data the call returns 0.
			if (viewEx != null && viewEx.mapData != null)
				return viewEx.mapData.map.width * GameConfigEx.miniMapScale / 100;
		}
			break;
		case 20701: {
			GameViewEx viewEx = (GameViewEx) GameViewEx.inst;
			if (viewEx != null && viewEx.mapData != null)
				return viewEx.mapData.map.height * GameConfigEx.miniMapScale / 100;
		}
			break;
		case 20702: {
			GameViewEx viewEx = (GameViewEx) GameViewEx.inst;
			if (viewEx != null)
				viewEx.drawMiniMap((Graphics) followPointer(params[0]), params[1], params[2], params[3],
						params[4], params[5], params[6]);
		}
			break;
		case 20737: {
			// Adds the resolved item to the world's panel, cast to the extended world type.
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			((GameWorldEx) _MIDlet.inst.getWorld()).gamePanel.addItem(item);
		}
			break;
		case 20738: {
			// Removes the resolved item object from the world's panel.
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			((GameWorldEx) _MIDlet.inst.getWorld()).gamePanel.removeItem(item);
		}
			break;
		case 20739:
			// Fetches the panel item for params[0] and returns its handle.
			return makeTempObject(((GameWorldEx) _MIDlet.inst.getWorld()).gamePanel.getItem(params[0]));
		case 20740:
			// Three function ids stored as statics on GamePanel for key, touch and call handling.
			GamePanel.keyFunctionId = params[0];
			GamePanel.touchFunctionId = params[1];
			GamePanel.callFunctionId = params[2];
			break;
		case 20741:
			((GameWorldEx) _MIDlet.inst.getWorld()).gamePanel.clear();
			break;
		case 20742:
			// Stores the function id the application object uses for its call handling.
			_MIDlet.handleCallFunctionId = params[0];
			break;
		case 20743:
			// Resets the role's handle direction to (-1, -1).
			RoleControl.setHandleDir(-1, -1);
			break;
		case 20752: {
			int[] config = (int[]) followPointer(params[1]);
			((GameWorldEx) _MIDlet.inst.getWorld()).gamePanel.removeItem(params[0]);
			return makeTempObject(new GamePanelItem(params[0], config));
		}
		case 20753: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			// Cases 20753 to 20763 work on the item in params[0], which must resolve because none
			// of them checks it for null.
			item.setPanelItem(params[1], params[2], params[3], params[4], params[5], params[6]);
		}
			break;
		case 20754: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			// Visible only for exactly 1, and read back as 1 or 0 by 20763.
			item.show = params[1] == 1;
		}
			break;
		case 20755: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			// params[4] is narrowed to a byte before it is stored with the data object and the
			// other ints.
			item.addItemData(followPointer(params[1]), params[2], params[3], (byte) params[4], params[5]);
		}
			break;
		case 20756: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			// Cooldown values from params[1] and params[2].
			item.setCd(params[1], params[2]);
		}
			break;
		case 20757: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			// Sets the data object from params[2] in the slot given by params[1].
			item.setData(params[1], followPointer(params[2]));
		}
			break;
		case 20758: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			item.setSubData(params[1], params[2]);
		}
			break;
		case 20759: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			item.setDataPosition(params[1], params[2], params[3]);
		}
			break;
		case 20760: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			// params[3] is a byte array handle; the two ints come first.
			item.setMove(params[1], params[2], (byte[]) followPointer(params[3]));
		}
			break;
		case 20761:
			// The count is returned directly.
			return ((GamePanelItem) followPointer(params[0])).getItemDataCount();
		case 20762:
			((GamePanelItem) followPointer(params[0])).removeItemData(params[1]);
			break;
		case 20763: {
			GamePanelItem item = (GamePanelItem) followPointer(params[0]);
			return item.show ? 1 : 0;
		}
		case 20764:
			// Panel-wide visibility, separate from each item's own show flag.
			GamePanel.show = params[0] == 1;
			break;
		case 20990:
			// Ends the current view motion if there is one; the static reference itself is left in
			// place.
			if (GameViewEx.motion != null)
				GameViewEx.motion.end();
			break;
		case 20991:
			// Three int arrays and an int build the motion, and this executor is passed in too.
			// The new motion replaces the static GameViewEx.motion reference; 20990 is the call
			// that ends a motion.
			GameViewEx.motion = new GameViewMotion((int[]) followPointer(params[0]),
					(int[]) followPointer(params[1]), (int[]) followPointer(params[2]), params[3], this);
			break;
		case 20993:
			((GameSpriteEx) followPointer(params[0])).defaultEquip = (String[]) followPointer(params[1]);
			break;
		case 20995:
			// Narrowed to a byte, which 22168 tests for being above zero. A value of 200 becomes
			// -56, which 22168 treats as free to move.
			RoleControl.cannotMove = (byte) params[0];
			break;
		case 20996: {
			GameSprite sprite = (GameSprite) followPointer(params[0]);
			// The sprite must resolve; the int array configures its head string.
			sprite.setHeadStringConfig((int[]) followPointer(params[1]));
		}
			break;
		case 20997: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				new GameTrack(sprite, params[1], params[2], params[3] == 1, params[4],
						(PipAnimateSet) followPointer(params[5]), params[6],
						(int[]) followPointer(params[7]), params[8]);
		}
			break;
		case 20998: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			// Cases 20998 to 21006 read or write sprite fields through handles that must resolve,
			// as none of them is checked for null.
			sprite.setState(params[1]);
		}
			break;
		case 20999: {
			GameSprite sprite = (GameSprite) followPointer(params[0]);
			return sprite.state;
		}
		case 21000: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			sprite.battleState = params[1];
		}
			break;
		case 21001: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			return sprite.battleState;
		}
		case 21002: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			return sprite.faction;
		}
		case 21003: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			sprite.faction = params[1];
		}
			break;
		case 21004: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			return sprite.attackFollow;
		}
		case 21006: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			// Handle of the sprite's pet, or 0 if the pet is null.
			return makeTempObject(sprite.getPet());
		}
		case 21008: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				sprite.equipCacheLevel = params[1];
		}
			break;
		case 21013: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				return sprite.die ? 1 : 0;
		}
			break;
		case 21014: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				sprite.die = params[1] == 1;
		}
			break;
		case 21015: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				sprite.removeAnimate((String) followPointer(params[1]));
		}
			break;
		case 21027: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			// Cases 21027 to 21030 use the handle without a null check.
			sprite.weaponType = params[1];
		}
			break;
		case 21028: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			return sprite.weaponType;
		}
		case 21029: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			// The ride state is narrowed to a byte, so only the low eight bits of params[1] are
			// kept.
			sprite.rideState = (byte) params[1];
		}
			break;
		case 21030: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			return sprite.rideState;
		}
		case 21031:
			if (GameRole.role.vehicle != null)
				return GameRole.role.vehicle.hookRoleMain ? 1 : 2;
			break;
		case 21032:
			if (GameRole.role.vehicle != null)
				return makeTempObject(GameRole.role.vehicle);
			break;
		case 21033:
			// Mounts the role with the name in params[0] and a byte from params[1].
			GameRole.role.upHorse((String) followPointer(params[0]), (byte) params[1]);
			break;
		case 21040:
			// Dismounts the global role; no parameters are read.
			GameRole.role.downHorse();
			break;
		case 21041: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				sprite.defaultAnimateIndex = params[1];
		}
			// falls through
		case 21042: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				return sprite.defaultAnimateIndex;
		}
			// falls through
		case 21043: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				sprite.specialAnimateCheckTime = params[1];
		}
			break;
		case 21045:
			// Starts following the id in params[0] and reports success as 1 or 0.
			return RoleControl.instance.startFollow(params[0]) ? 1 : 0;
		case 21046:
			// Id of the sprite currently followed, read straight from the static field.
			return RoleControl.followId;
		case 21047:
			// The followed name is returned as a handle.
			return makeTempObject(RoleControl.followName);
		case 21048:
			// Stops following, passing true to stopFollow.
			RoleControl.instance.stopFollow(true);
			break;
		case 21056: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				return sprite.realX;
		}
			break;
		case 21057: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				return sprite.realY;
		}
			break;
		case 21058: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			// Cases 21058 and 21059 read and write decDistance, and a null sprite gives 0 or does
			// nothing.
			if (sprite != null)
				return sprite.decDistance;
		}
			break;
		case 21059: {
			GameSpriteEx sprite = (GameSpriteEx) followPointer(params[0]);
			if (sprite != null)
				sprite.decDistance = params[1];
		}
			break;
		case 21061: {
			GameNpc sprite = (GameNpc) followPointer(params[0]);
			// The resolved handle is cast to the NPC type, so any other sprite type fails the
			// cast. The value is stored only when it resolves.
			if (sprite != null)
				sprite.attackInstanceId = params[1];
		}
			break;
		case 21062: {
			GameNpc sprite = (GameNpc) followPointer(params[0]);
			if (sprite != null)
				return sprite.attackInstanceId;
		}
			break;
		case 22032: {
			// Widget cases look the widget up by its script address inside this executor's GTL
			// owner. An unknown address leaves widget null, and then the case does nothing.
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			ImageSet img = (ImageSet) followPointer(params[1]);
			int index = params[2];
			int focusedIndex = params[3];
			int[] colors = (int[]) followPointer(params[4]);
			String text = (String) followPointer(params[5]);
			int insetColor = params[6];
			int backColor = params[7];
			int focusedColor = params[8];
			int focuedBackColor = params[9];
			boolean is3D = false;
			// 3D drawing is on only when params[10] is exactly 1.
			if (params[10] == 1)
				is3D = true;
			if (widget != null) {
				// Each widget case attaches a new BackgroundPainterEx when the widget has none,
				// and creates the sub-painter it needs on first use. Calls can therefore come in
				// any order, and later calls update the same objects.
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundTabWindow == null)
					painter.backGroundTabWindow = new BackgroundTabWindow();
				// Sets the tab window's image set, both indexes, colour array, text and four
				// colours in one call.
				painter.backGroundTabWindow.setImage(img, index, focusedIndex,
						colors, text, insetColor, backColor, focusedColor,
						focuedBackColor, is3D);
			}
		}
			break;
		case 22033: {
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			boolean isDrawQuality = (params[1] == 1 ? true : false);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundPic == null)
					painter.backGroundPic = new BackgroundPic();
				ImageSet imgSet = (ImageSet) followPointer(params[2]);

				// params[3] to params[6] are narrowed to short, so values outside -32768 to 32767
				// wrap: 40000 becomes -25536.
				short imgIndex = (short) params[3];

				short imgTran = (short) params[4];

				short offsetX = (short) params[5];

				short offsetY = (short) params[6];

				// The quality flag from params[1] is passed with the image set and its index,
				// transform and offsets.
				painter.backGroundPic.setQualityBackPic(imgSet, isDrawQuality, imgIndex,
						imgTran, offsetX, offsetY);
			}
		}
			break;
		case 22034: {
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			boolean drawTabRect = (params[1] == 1 ? true : false);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundTabWindow == null)
					painter.backGroundTabWindow = new BackgroundTabWindow();
				// Only toggles tab drawing on the tab window sub-painter and leaves its image
				// settings alone.
				painter.backGroundTabWindow.setIsDrawTab(drawTabRect);
			}
		}
			break;
		case 22035:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				short clipPicIndex =(short) params[2];
				short wayIndex =(short) params[3];
				short needEdge =(short) params[4];
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundClipPic == null)
					painter.backGroundClipPic = new BackgroundClipPic();
				// Sets the clip picture for the normal state; 22048 sets the selected one.
				painter.backGroundClipPic.setClipPicPro(imgClip, clipPicIndex,
						wayIndex, needEdge);
			}
			break;
		case 22036:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				//图集
				short cornerIndex = (short) params[2];
				short index = (short) params[3];
				short offset = (short) params[4];
				// 偏移
				short offsetY = (short) params[5];
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundCorner == null)
					painter.backGroundCorner = new BackgroundCorner();
				// Normal-state corner resources; 22049 sets the selected-state ones.
				painter.backGroundCorner.setCornerRes(imgClip, cornerIndex,
						index, offset, offsetY);
			}
			break;
		case 22037:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				//图集
				short imgIndex = (short) params[2];
				// 图索引
				short backColumnIndex = (short) params[3];
				short  leftOffset= (short) params[4];
				short rightOffset = (short) params[5];
				short topOffset = (short) params[6];
				short bottomOffset = (short) params[7];
				
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundBorder == null)
					painter.backGroundBorder = new BackgroundBorder();
				// Border drawn from images, with four edge offsets narrowed to short.
				painter.backGroundBorder.setBorderInPic(imgClip, imgIndex,
						backColumnIndex, leftOffset, rightOffset, topOffset,
						bottomOffset);
			}
			break;
		case 22038:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				int[] lineColorArr = (int[]) followPointer(params[1]);
				//颜色数组
				int[] selectColorArr = (int[]) followPointer(params[2]);
				short leftOffset = (short) params[3];
				short rightOffset = (short) params[4];
				short topOffset = (short) params[5];
				short bottomOffset = (short) params[6];
				// Priority is on only for exactly 1.
				boolean isPrior = (params[7] == 1 ? true : false);
				
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundBorder == null)
					painter.backGroundBorder = new BackgroundBorder();
				// Border drawn as lines from two colour arrays. It shares the border sub-painter
				// with 22037, 22039 and 22046.
				painter.backGroundBorder.setBorderInLine(lineColorArr,
						selectColorArr, leftOffset, rightOffset, topOffset,
						bottomOffset, isPrior);
			}
			break;
		case 22039:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				boolean  bBorderPaint= (params[1] == 1 ? true : false);
				
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundBorder == null)
					painter.backGroundBorder = new BackgroundBorder();
				// Switches border painting on or off on the border sub-painter.
				painter.backGroundBorder.setBorderPaint(bBorderPaint);
			}
			break;
		case 22040:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				//图集
				short imgIndex = (short) params[2];
				// 图片
				short imgTran = (short) params[3];
				short drawX= (short) params[4];
				// 偏移
				short drawY= (short) params[5];
				// 偏移
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// An image index of -1 leaves the picture sub-painter untouched and does not even
				// create it. Any other index sets the back picture.
				if (imgIndex != -1) {
					if (painter.backGroundPic == null)
						painter.backGroundPic = new BackgroundPic();
					painter.backGroundPic.setBackPic(imgClip, imgIndex, imgTran,
							drawX, drawY);
				}
			}
			break;
		case 22041: {
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			boolean isTwinkle = (params[1] == 1 ? true : false);
			int[] colors = null;
			int[] twinkleColorArr = null;
			short interval = 0;
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundTwinkle == null)
					painter.backGroundTwinkle = new BackgroundTwinkle();
				//颜色数组
				if (isTwinkle) {
					colors = (int[]) followPointer(params[2]);
					twinkleColorArr = (int[]) followPointer(params[3]);
					interval =(short) params[4];
					painter.backGroundTwinkle.setTwinkleColor(isTwinkle, colors,
							twinkleColorArr, interval);

				} else
					painter.backGroundTwinkle.setTwinkleColor(isTwinkle, colors,
							twinkleColorArr, interval);

			}
		}
			break;
		case 22042: {
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			boolean isBkgPainted = (params[1] == 1 ? true : false);
			boolean isDefColor = (params[2] == 1 ? true : false);
			int backDefaultColor =  params[3];
			int backSelectedColor =  params[4];
			int offsetX = params[5];
			int offsetY = params[6];
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundBackColor == null)
					painter.backGroundBackColor = new BackgroundBackColor();
				// Painted and default-colour flags are each true only for exactly 1, and both
				// colours and offsets are passed on.
				painter.backGroundBackColor.setBackColor(isBkgPainted,
						isDefColor, backDefaultColor, backSelectedColor,
						offsetX, offsetY);
			}
		}
			break;
		case 22043: {
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			boolean isDefaultColor = (params[1] == 1 ? true : false);
			int defaultBackColor =  params[2];
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundBackColor == null)
					painter.backGroundBackColor = new BackgroundBackColor();
				// Sets only the mode colour on the back colour sub-painter.
				painter.backGroundBackColor.setBackModeColor(isDefaultColor,
						defaultBackColor);
			}
		}
			break;
		case 22044:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Selection is on only when params[4] is exactly 1. The string comes from
				// params[1], ints from params[2], params[3] and params[5] to params[7].
				boolean SelectedText = false;
				if (params[4] == 1)
					SelectedText = true;
				if (painter.backGroundDrawText == null)
					painter.backGroundDrawText = new BackgroundDrawText();
				painter.backGroundDrawText.setTextProperty(
						(String) followPointer(params[1]), params[2], params[3],
						SelectedText, params[5], params[6], params[7]);
			}
			break;
		case 22045:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				ImageSet image = (ImageSet) followPointer(params[1]);
				if (painter.backGroundDrawImageNumber == null)
					painter.backGroundDrawImageNumber = new BackgroundDrawImageNumber();
				// Four ints after the image set are passed straight to the number painter.
				painter.backGroundDrawImageNumber.setImageNumber(image,
						params[2], params[3], params[4], params[5]);
			}
			break;
		case 22046:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				boolean lineIsPaint = (params[1] == 1 ? true : false);
				int[] lineColors = (int[]) followPointer(params[2]);
				int[] lineLeftPixEdge = (int[]) followPointer(params[3]);
				int[] lineRightPixEdge = (int[]) followPointer(params[4]);
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundBorder == null)
					painter.backGroundBorder = new BackgroundBorder();
				// Line painting is on only for exactly 1, with colour and left and right edge
				// arrays.
				painter.backGroundBorder.setLinesPro(lineIsPaint, lineColors,
						lineLeftPixEdge, lineRightPixEdge);
			}
			break;
		case 22047:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				// Unlike the other widget cases, this one never creates a painter; with none
				// attached it does nothing.
				if (painter != null)
					painter.setTwinklePainted(params[1] != 0);
			}
			break;
		case 22048:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				//图集
				short clipPicIndex = (short) params[2];
				// 图索引
				short wayIndex = (short) params[3];
				short needEdge = (short) params[4];
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundClipPic == null)
					painter.backGroundClipPic = new BackgroundClipPic();
				painter.backGroundClipPic.setSelectedClipPicPro(imgClip,
						clipPicIndex, wayIndex, needEdge);
			}
			break;
		case 22049:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				//图集
				short cornerIndex = (short) params[2];
				// 图索引
				short index = (short) params[3];
				short offset = (short) params[4];
				// 偏移
				short offsetY = (short) params[5];
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				if (painter.backGroundCorner == null)
					painter.backGroundCorner = new BackgroundCorner();
				painter.backGroundCorner.setSelectedCornerRes(imgClip,
						cornerIndex, index, offset, offsetY);
			}
			break;
		case 22050:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				//图集
				short imgIndex = (short) params[2];
				// 图片
				short backFocusIndex = (short) params[3];
				// 图片
				short imgTran = (short) params[4];
				short drawX = (short) params[5];
				// 偏移
				short drawY = (short) params[6];
				// 偏移
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// As in 22040, an index of -1 skips the picture entirely. Here a focus index comes
				// along with the normal one.
				if (imgIndex != -1) {
					if (painter.backGroundPic == null)
						painter.backGroundPic = new BackgroundPic();
					painter.backGroundPic.setBackPics(imgClip, imgIndex,
							backFocusIndex, imgTran, drawX, drawY);
				}
			}
			break;
		case 22051: {
			Graphics g = (Graphics) followPointer(params[0]);
			// Face and style 0 are the system face and plain style; params[1] is the size constant
			// for the Graphics handle.
			g.setFont(Font.getFont(0, 0, params[1]));
		}
			break;
		case 22052:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet imgClip = (ImageSet) followPointer(params[1]);
				//图集
				short backFocusIndex = (short) params[2];
				// 图索引
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// A focus index of -1 leaves the picture sub-painter untouched.
				if (backFocusIndex != -1) {
					if (painter.backGroundPic == null)
						painter.backGroundPic = new BackgroundPic();
					painter.backGroundPic.setBackFocusPic(imgClip,
							backFocusIndex);
				}
			}
			break;
		case 22053: {
			String str = (String) followPointer(params[0]);
			// Pixel width of the string in a system plain font of size params[1]. A null string
			// returns 0.
			if (str != null)
				return Font.getFont(0, 0, params[1]).stringWidth(str);
		}
			break;
		case 22054:
			// Line height of a system plain font of the size in params[0].
			return Font.getFont(0, 0, params[0]).getHeight();
		case 22055:
			GraphicsUtil.font = Font.getFont(0, 0, params[0]);
			// The shared text metrics follow the new font. Line height equals character height, so
			// lines have no added gap. CHAR_WIDTH is the width of the one-character string below.
			GraphicsUtil.CHAR_HEIGHT = GraphicsUtil.font.getHeight();
			GraphicsUtil.LINE_HEIGHT = GraphicsUtil.CHAR_HEIGHT;
			GraphicsUtil.CHAR_WIDTH = GraphicsUtil.font.stringWidth("\u56fd");
			break;
		case 22056: {
			ImageSet img = (ImageSet) followPointer(params[0]);
			// The image set must resolve, and the two ints are passed to resize.
			img.resize(params[1], params[2]);
		}
			break;
		case 22057: {
			ImageSet img = (ImageSet) followPointer(params[0]);
			img.setScale(params[1]);
		}
			break;
		case 22058: {
			ImageSet img = (ImageSet) followPointer(params[0]);
			// The scale is returned as the int the set reports.
			return img.getScale();
		}
		case 22102: {
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			int[] arr = (int[]) followPointer(params[1]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Sets the border colours and also turns border painting on, so no separate 22110
				// call is needed.
				painter.setMultiBorderColor(arr);
				painter.setBorderPainted(true);
			}
		}
			break;
		case 22103:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				int offsetX = params[1];
				int offsetY = params[2];
				ImageSet image = (ImageSet) followPointer(params[3]);
				int index = params[4];
				boolean clipX = (params[5] == 1 ? true : false);
				boolean clipY = (params[6] == 1 ? true : false);
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Sets the clip mode, offset and back image on the painter itself, not on a
				// sub-painter.
				painter.setPaintBackWay(clipX, clipY);
				painter.setBackOffSet(offsetX, offsetY);
				painter.setBackImage(image, index);
				painter.setPaintBackWay(clipX, clipY);
			}
			break;
		case 22104:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				int col = params[1];
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Sets the colour and also turns background painting on, unlike 22117, which sets
				// only the colour.
				painter.setBkgColor(col);
				painter.setBkgPainted(true);
			}
			break;
		case 22105:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				ImageSet image = (ImageSet) followPointer(params[1]);
				int index = params[2];
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Corner image set and index, stored on the painter itself.
				painter.SetCornerImage(image, index);
			}
			break;
		case 22106:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				int[] offXs = (int[]) followPointer(params[1]);
				int[] offYs = (int[]) followPointer(params[2]);
				int[] imageWidths = (int[]) followPointer(params[3]);
				int[] imageHeights = (int[]) followPointer(params[4]);
				ImageSet image = (ImageSet) followPointer(params[5]);
				int[] indexs = (int[]) followPointer(params[6]);
				boolean bCol = (params[7] == 1 ? true : false);
				boolean bRow = (params[8] == 1 ? true : false);
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Sets the back image set with parallel arrays of indexes, offsets and sizes.
				// Their lengths are not checked here.
				painter.setBackImages(image, indexs, offXs, offYs, imageWidths,
						imageHeights);
				painter.setPaintBackWay(bCol, bRow);
			}
			break;
		case 22107: {
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			int[] arr = (int[]) followPointer(params[1]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Sets the selection colour array on the painter itself.
				painter.setMultiSelectColor(arr);
			}
		}
			break;
		case 22108:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				// Only makes sure a painter is attached; nothing else is set.
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
			}
			break;
		case 22110:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Border painting is on only for exactly 1.
				painter.setBorderPainted(params[1] == 1);
			}
			break;
		case 22112:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Background painting is on only for exactly 1.
				painter.setBkgPainted(params[1] == 1);
			}
			break;
		case 22114:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Top corner drawing is on only for exactly 1.
				painter.setIsDrawTopCorner(params[1] == 1);
			}
			break;
		case 22116:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				// Same as 22108: only attaches a painter if the widget has none.
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
			}
			break;
		case 22117:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Colour only; the painted flag keeps whatever value it has.
				painter.setBkgColor(params[1]);
			}
			break;
		case 22118:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// Corner offset from params[1] and params[2].
				painter.SetCornerOffSet(params[1], params[2]);
			}
			break;
		case 22119:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// The focus colour also switches focus background painting on.
				painter.setFocusBkgColor(params[1]);
				painter.setFocusBkgPainted(true);
			}
			break;
		case 22120:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// The mode colour also switches mode painting on.
				painter.setModeColor(params[1]);
				painter.setModePainted(true);
			}
			break;
		case 22121:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				int[] arrInt = (int[]) followPointer(params[1]);
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				// The clip array is stored on the painter.
				painter.setClip(arrInt);
			}
			break;
		case 22124:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				int[] rectClip = (int[]) followPointer(params[1]);
				int[] rectColor = (int[]) followPointer(params[2]);
				// The clip rectangle and colour arrays are passed together.
				painter.setRect(rectClip, rectColor);
			}
			break;
		case 22125:
			widget = GGui.getInstance().getClientWidgetByVmAddr((GTL) this.owner, params[0]);
			if (widget != null) {
				painter = (BackgroundPainterEx)widget.getBackgroundPainter();
				if (painter == null) {
					painter = new BackgroundPainterEx();
					widget.setBackgroundPainter(painter);
				}
				short width = (short) params[1];
				short height = (short) params[2];
				// Width and height are narrowed to short before they are set.
				painter.setBackPicProperty(width, height);
			}
			break;
		case 22135: {
			// Linear scan of all sprites. The first NPC whose questId equals params[0] is
			// returned, so when two share a quest id the earlier one in the manager's vector wins.
			// No match returns 0.
			int count = GameSpriteManager.gameSprites.size();
			for (int i = 0; i < count; i++) {
				GameSprite sprite = (GameSprite) GameSpriteManager.gameSprites.elementAt(i);
				if (sprite instanceof GameNpc && ((GameNpc) sprite).questId == params[0])
					return makeTempObject(sprite);
			}
		}
			break;
		case 22136: {
			GameNpc npc = (GameNpc) followPointer(params[0]);
			// A null NPC returns 0, the same value as quest id 0.
			if (npc != null)
				return npc.questId;
		}
			break;
		case 22137:
			// The extended view must exist, since it is not checked. The two params are the point
			// tested for a sprite, and a handle to the result is returned.
			return makeTempObject(((GameViewEx) GameViewEx.inst).getMouseSelectSprite(params[0], params[1]));
		case 22167:
			// Exactly 1 starts force-target mode, and any other value ends it.
			if (params[0] == 1)
				RoleControl.instance.startForceTarget();
			else
				RoleControl.instance.endForceTarget();
			break;
		case 22168: {
			// the role moves its vehicle when riding
			GameSprite sprite = GameRole.role;
			// Force-target mode is switched off before every move attempt, even when cannotMove
			// then blocks the move.
			RoleControl.instance.endForceTarget();
			if (GameRole.role.vehicle != null)
				sprite = GameRole.role.vehicle;
			// params are screen coordinates and become map coordinates: divided by the view scale,
			// plus the view origin. When cannotMove is positive the call returns 0 without trying to
			// move.
			return RoleControl.cannotMove > 0 ? 0
					: GameSpriteVM.vm_sprite_start_chase_position(sprite, 0,
							(int) (params[0] / GameView.scale) + GameView.viewX,
							(int) (params[1] / GameView.scale) + GameView.viewY, -1, null, false) ? 1 : 0;
		}
		case 22169:
			// Makes a new sprite from the two ints and returns its handle.
			return makeTempObject(new GameSpriteEx(params[0], params[1]));
		case 22170:
			// Passes the resolved sprite to the manager to be destroyed.
			GameSpriteManager.doDestorySprite((GameSprite) followPointer(params[0]));
			break;
		case 22171:
			// Appends the string to the application log.
			_MIDlet.addLog((String) followPointer(params[0]));
			break;
		case 22172: {
			GameSprite sprite = GameRole.role;
			// Same role-or-vehicle choice as 22168. Here the coordinates are already map
			// coordinates, passed as is, with no cannotMove check and no change to force-target
			// mode.
			if (GameRole.role.vehicle != null)
				sprite = GameRole.role.vehicle;
			return GameSpriteVM.vm_sprite_start_chase_position(sprite, params[0], params[1], params[2],
					params[3], (int[]) followPointer(params[4]), params[5] == 1) ? 1 : 0;
		}
		case 22173: {
			GameSprite sprite = GameRole.role;
			if (GameRole.role.vehicle != null)
				sprite = GameRole.role.vehicle;
			// Force-target mode is switched on before the chase toward the sprite handle in
			// params[2].
			RoleControl.instance.startForceTarget();
			return GameSpriteVM.startChaseSprite(sprite, params[0], params[1],
					(GameSprite) followPointer(params[2]), (int[]) followPointer(params[3]), params[4] == 1)
					? 1 : 0;
		}
		case 22174:
			// Texture sizes are only recorded in OpenGL mode; otherwise the call does nothing.
			if(Canvas.openglMode)
				GLTextureManager.setTextureSize((String) followPointer(params[0]), params[1],params[2]);
			break;
		case 22175:
			// OpenGL mode flag as 1 or 0; 22265 returns the same value.
			return Canvas.openglMode ? 1 : 0;
		case 22176:return 11;
		case 22177:
		{
			return makeTempObject(GameActivity.getPhoneNumber());
		}
		case 22178:
		{
			String key = (String) followPointer(params[0]);
			byte[] sendArray = (byte[]) followPointer(params[1]);
			// Queues a database action with a string key, a byte array and an int on the resource
			// manager.
			GameMain.resourceManager.addDataBaseAction(key, sendArray, params[2]);
			break;
		}
		case 22179:
		{
			// Asks the resource manager to save its data store.
			GameMain.resourceManager.saveDataDb();
			break;
		}
		case 22180:{
			String transfer = (String)followPointer(params[0]);
			// getBytes uses the platform's default charset, and 22181 decodes with the same
			// default, so the two calls round-trip on one device.
			return makeTempObject(transfer.getBytes());
		}
		case 22181:{
			byte [] body = (byte[]) followPointer(params[0]) ;
			// The byte array must resolve; it becomes a new string returned as a handle.
			return makeTempObject(new String(body));
		}
		case 22192:{
			// Reports whether the owning GTL catches input, as 1 or 0.
			return ((GTL) this.owner).isCatchInput()?1:0;
		}
		case 22255: {
			// Passes the owner's script VM and a start flag, true only for exactly 1, to the
			// default activity.
			boolean isStart = params[0] == 1 ? true : false;
			((XuanyuanActivity) XuanyuanActivity.DEFAULT_ACTIVITY).loginOther(
					((GTL) this.owner).gtvm, isStart);
			break;
		}
		case 22257: {
			// The form must resolve; it gets a URL and a loading message from two string handles.
			Form form = (Form) followPointer(params[0]);
			form.setUrl((String) followPointer(params[1]));
			form.setLoadMsg((String) followPointer(params[2]));
		}
			break;
		case 22259:
			((XuanyuanActivity) XuanyuanActivity.DEFAULT_ACTIVITY).showComAlert((String)followPointer(params[0]), (String)followPointer(params[1]));
			break;
		case 22260:
			// Returns 1 when the activity's static pay flag is set, otherwise 0.
			if (XuanyuanActivity.YINLIAN_PAY)
				return 1;
			break;
		case 22261:
			((XuanyuanActivity) XuanyuanActivity.DEFAULT_ACTIVITY).pay((String)followPointer(params[0]));
			break;
		case 22262:
			((XuanyuanActivity) XuanyuanActivity.DEFAULT_ACTIVITY).chargeOther((String)followPointer(params[0]), params[1]);
			break;
		case 22265: {
			if (Canvas.openglMode)
				return 1;
			break;
		}
		default:
			break;
		}
		// Every case that breaks out of the switch, and every unhandled id from 0x5000 up, returns
		// 0.
		return 0;
	}
}
