/*
 * Runs the base system calls of a script VM against engine code. syscall switches on the call id.
 * It unwraps object arguments from heap handles with followPointer, calls the engine, and wraps
 * object results with makeTempObject so the script always gets an int back. The owner given to the
 * constructor is taken as a GTL in every call, and events, widgets, attributes and closing are all
 * tied to that GTL. Calls that return nothing give 0, and an id the switch does not know throws.
 */
package com.tordetix.core.script;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.sprite.GameSpriteVM;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameConfig;

import javax.microedition.lcdui.Form;

/**
 * A VM owned by a GTL, with the base system calls (ids below 0x5000). Each reaches engine code
 * that only scripts call; arguments and results are ints, objects go as heap handles.
 * <pre>
 *  1 regEvent(type)            2 unregEvent(type)          3 eventType()      4 eventParam()
 *  5 removeEvent(type)         6 graphics() -> handle of the current Graphics
 *  7 box(int) -> handle of an Integer (panel numbers and other data Java reads as Integer)
 * 16 openUI(name, param) -> vm key                         17 loadVMGame(name) -> vm key (game VM)
 * 18 closeVM(key; 0 = this)   19 vmParam() -> handle       20 setAttributes(GTL.ATTR_* bits)
 * 21 cacheVm(name): keep that script's ETF once loaded     22 closeAllUI(type; 1 = those above this)
 * 23 setToTop(name)           24 removeVMGame(name)
 * 32 widget(addr, parentAddr (0 = canvas unit), x, y, w, h, function id for its input) -> addr
 * 33 form(title) -> handle of a web page Form (filled by 22257)
 * 48 segment(opcode) -> handle 49 writeInt(seg, v)         50 writeString(seg, str)
 * 51 readInt(seg)             52 readString(seg) -> handle 53 send(seg)       54 connect() -> 1/0
 * 55 resetClient(type): 0 closes the connection and drops the scripts, 1 keeps both
 * 64 requestResource(name)    65 imageSet(name) -> handle, 0 (and a request) while not at hand
 * 66 numberImage(imageSet): the digits GraphicsUtil.drawImageNumber draws
 * 80 syncVersion(zip)         81 recvSyncResource(seg) -> handle of its int[5]
 * 96 spriteAnimate(sprite, key, file): GameSprite.requestAnimate    97 spritePlayer(sprite, key) -> handle
 * 98 animatePlayer(name, animate set) -> handle of a new AnimatePlayer
 * 99 attachAnimate(sprite, player, anchor, order) -> key        100 playStandalone(player, x, y,
 *    playType, tick, lastCheck 1/0) -> key (screen point)      101 headString(sprite, str, color)
 * 102 forceWayPoint(sprite, hasReturn 1/0, speed, returnX, returnY, int[] x,y list)  103 spritePos(sprite) -> int[2]
 * 104 zoom(percent): GameView.setScale (GL mode only)
 * </pre>
 */
public class VMExcutor extends VM
{
	/**
	 * syscall casts this to GTL before looking at the call id, so only toString works with an
	 * owner of another type.
	 */
	protected Object owner;

	public VMExcutor(Object owner)
	{
		this.owner = owner;
	}

	public String toString()
	{
		return owner instanceof GTL ? ((GTL) owner).vmId : "script";
	}

	protected int syscall(short funcID, int[] params) throws Exception
	{
		// The cast comes before the switch, so even calls that never use gtl need a GTL owner.
		GTL gtl = (GTL) owner;
		switch (funcID)
		{
		case 1:
			EventManager.regEvent(params[0], gtl);
			break;
		case 2:
			EventManager.unreg(params[0], gtl);
			break;
		case 3:
			// Plain ints such as the event type and parameter go straight back to the script
			// without a handle.
			return EventManager.getEventType();
		case 4:
			return EventManager.getEventParam();
		case 5:
			EventManager.removeEvent(params[0]);
			break;
		case 6:
			// Object results always reach the script as makeTempObject handles, never as the
			// objects themselves.
			return makeTempObject(GGui.getInstance().getGraphicContext());
		case 7:
			return makeTempObject(new Integer(params[0]));
		case 16:
			// The first handle must point to a String for the cast. The second goes through as
			// whatever object it points to. The int key from GTLManager is returned as it is.
			return GTLManager.openUI((String) followPointer(params[0]), followPointer(params[1]));
		case 17:
			// The second argument of loadVMGame is always the fixed byte 0 here.
			return GTLManager.loadVMGame((String) followPointer(params[0]), (byte) 0);
		case 18:
			// Because 0 means the calling VM closes itself through its own GTL, a script can never
			// name another VM by key 0.
			if (params[0] == 0)
			{
				gtl.close();
			}
			else
			{
				GTLManager.closeVM(params[0]);
			}
			break;
		case 19:
			return makeTempObject(GTLManager.getVMParam(gtl.vmId));
		case 20:
			gtl.setAttributes(params[0]);
			break;
		case 21:
			// The followed object itself is the key, so the table works as a set: caching the same
			// name twice leaves one entry.
			GameConfig.needCacheVm.put(followPointer(params[0]), "");
			break;
		case 22:
			// The calling GTL is passed along so closeAllUI can pick the UIs relative to this VM.
			GTLManager.closeAllUI(gtl, params[0]);
			break;
		case 23:
			GTLManager.setToTop((String) followPointer(params[0]));
			break;
		case 24:
			GTLManager.removeVMGame((String) followPointer(params[0]));
			break;
		case 32:
			GGui.getInstance().addClientWidget(gtl, params[0], params[1], params[2], params[3],
					params[4], params[5], params[6]);
			// The script's own address comes back as the widget id, so the script can go on using
			// the address it chose.
			return params[0];
		case 33:
			return makeTempObject(new Form((String) followPointer(params[0])));
		case 48:
			// A new segment on each call. The script keeps the handle, fills it with calls 49 and
			// 50, and passes it to 53 to send.
			return makeTempObject(new UASegment(params[0]));
		case 49:
			((UASegment) followPointer(params[0])).writeInt(params[1]);
			break;
		case 50:
			((UASegment) followPointer(params[0])).writeString((String) followPointer(params[1]));
			break;
		case 51:
			// Reads take values in the order the segment holds them, so a script must read ints
			// and strings in the order they were written.
			return ((UASegment) followPointer(params[0])).readInt();
		case 52:
			return makeTempObject(((UASegment) followPointer(params[0])).readString());
		case 53:
			UAConnector.sendRequest((UASegment) followPointer(params[0]));
			break;
		case 54:
			// The boolean result of connect becomes 1 or 0 for the script.
			return UAConnector.connect() ? 1 : 0;
		case 55:
			GameMain.resetClient(params[0]);
			break;
		case 64:
			GameMain.resourceManager.requestResource((String) followPointer(params[0]));
			break;
		case 65:
		{
			String name = (String) followPointer(params[0]);
			// The resource manager is asked first. On a miss the same name is requested and 0
			// returned, so a script calls again later until it gets a handle.
			byte[] data = GameMain.resourceManager.findResource(name);
			if (data == null)
			{
				GameMain.resourceManager.requestResource(name);
				return 0;
			}
			// Each hit builds a new ImageSet from the bytes, so two calls for the same name give
			// two different sets.
			return makeTempObject(new ImageSet(data));
		}
		case 66:
			// Only the reference is stored, in a global, and it serves every later number drawing.
			GameConfig.numberImage = (ImageSet) followPointer(params[0]);
			break;
		case 96:
			((GameSprite) followPointer(params[0])).requestAnimate((String) followPointer(params[1]),
					(String) followPointer(params[2]));
			break;
		case 97:
			return makeTempObject(((GameSprite) followPointer(params[0])).getAnimatePlayer((String) followPointer(params[1])));
		case 98:
			return makeTempObject(new AnimatePlayer((String) followPointer(params[0]), (PipAnimateSet) followPointer(params[1])));
		case 99:
			return GameSpriteVM.playAttachAnimate((GameSprite) followPointer(params[0]),
					(AnimatePlayer) followPointer(params[1]), params[2], params[3]);
		case 100:
			// Only 1 turns lastCheck on; any other value reads as false.
			return GameSpriteVM.playStandalone((AnimatePlayer) followPointer(params[0]), params[1], params[2],
					params[3], params[4], params[5] == 1);
		case 101:
			GameSpriteVM.addHeadString((GameSprite) followPointer(params[0]), (String) followPointer(params[1]),
					params[2], null, null);
			break;
		case 102:
			// params[5] is the handle of an int array of points, not the array itself.
			GameSpriteVM.setForceWayPoint((GameSprite) followPointer(params[0]), params[1] == 1, params[2],
					params[3], params[4], (int[]) followPointer(params[5]));
			break;
		case 103:
			return makeTempObject(GameSpriteVM.getPos((GameSprite) followPointer(params[0])));
		case 104:
			// The percent becomes a float factor: 150 gives 1.5f. The division is done in float,
			// so 50 gives 0.5f rather than 0.
			GameView.setScale(params[0] / 100f);
			break;
		// Cases 80 and 81 sit after 104 in the source; their order in the switch does not matter.
		case 80:
			GameMain.resourceManager.syncVersion(params[0] == 1);
			break;
		case 81:
			return makeTempObject(GameMain.resourceManager.recvSyncResource((UASegment) followPointer(params[0])));
		default:
			// An id outside the cases aborts the call with an exception naming the id.
			throw new Exception("unknown system call " + funcID);
		}
		// Calls that produce no value all end here and give the script 0.
		return 0;
	}
}
