/*
 * Drives the script VM and its UI stack with small text scripts, plus content scripts read from
 * stubs/content. The small scripts are gzipped and handed to the resource manager as the server
 * would send them. @Before builds the MIDlet at 800x480, runs its two thread start hooks and
 * resets the shared static state: opened GTLs, the log, the debug index and every global these
 * scripts write. Tests open scripts and feed input through UserAction, the GUI input queue or
 * Main's Android handlers. They run GTLManager, EventManager or Main cycles, then check globals,
 * logs or pixels.
 */
package shaft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tordetix.android.GameActivity;
import com.tordetix.core.entry.GameEntry;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.script.DebugVMExcutor;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VM;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import launcher.GameRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import shaft.android.XuanyuanActivity;
import shaft.world.GameConfigEx;
import shaft.world.GamePanelItem;
import shaft.world.GameViewEx;
import shaft.world.GameWorldEx;

/** The script UI jobs through the program's classes, with the content scripts of stubs/content. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptUiTest
{
	/** GameMain with its cycle reachable. */
	static class Main extends GameMain
	{
		/**
		 * Built on the MIDlet so tests can feed Android key and touch events through GameMain's
		 * own handlers.
		 */
		Main(GameEntry entry)
		{
			super(entry);
		}

		/**
		 * One game cycle on the calling thread, so a test decides exactly how many cycles run.
		 */
		void step()
		{
			cycle();
		}
	}

	/**
	 * A new instance per test; several tests reach its world and its input handlers.
	 */
	_MIDlet midlet;

	@Before
	public void start() throws Exception
	{
		// The activity is only built, never set up, and is set as the default before the MIDlet is
		// created.
		GameActivity.DEFAULT_ACTIVITY = Robolectric.buildActivity(XuanyuanActivity.class).get();
		midlet = new _MIDlet();
		GameView.viewWidth = 800;
		GameView.viewHeight = 480;
		// Both start hooks run on the test thread, the before hook first.
		midlet.gameThreadStartBefore();
		midlet.gameThreadStartAfter();
		// The GTL table, the log and the VM globals are static, so without these resets one test's
		// scripts and counts would still be present in the next.
		GTLManager.clear();
		GameMIDlet.log.removeAllElements();
		GameMain.debugTestIndex = 0;
		String[] globals = { "Q", "M", "F", "V", "C", "D", "Seq", "Touch", "Hit_low", "CV", "W", "H", "S", "HCount", "HImg", "PImg", "Hit_top", "Hit_glass", "N" };
		for (int i = 0; i < globals.length; i++)
		{
			VMExcutor.setGlobalValue(globals[i], null);
		}
	}

	/** The script arrives as from the server: stored, and handed to GTLManager. */
	static void serve(String name, String etf) throws Exception
	{
		// Compressed with GZIP, as in PlatformTest's delivery of platform.etf, then stored under
		// name.etf where openUI and loadVMGame find it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(etf.getBytes("UTF-8"));
		gz.close();
		GameMain.resourceManager.recvResource(name + ".etf", 1, bos.toByteArray());
	}

	static GTL open(String name, String etf) throws Exception
	{
		serve(name, etf);
		// openUI returns a key, which is turned here into the opened GTL.
		return GTLManager.getVMGameByVMKey(GTLManager.openUI(name, null));
	}

	static int g(String name)
	{
		// Reads a VM global as an int; the tests check scripts by what they leave in these
		// globals.
		return VMExcutor.getGlobalInt(name);
	}

	static GTL content(String name) throws Exception
	{
		// Unlike serve, the file's bytes go straight into a GTL, with no GZIP and no resource
		// manager. Registering it under a fresh key lets GTLManager find it, and running entry 0
		// by hand starts it.
		GTL gtl = new GTL(name, Files.readAllBytes(new File("stubs/content/" + name + ".etf").toPath()), null, (byte) 1);
		gtl.vmKey = new Integer(GTLManager.makeKey());
		GTLManager.openedGTLs.put(gtl.vmKey, gtl);
		gtl.gtvm.execute(0);
		return gtl;
	}

	static int ui() throws Exception
	{
		// Realizes the ui.pip image set in the VM and returns the int handle that scripts receive,
		// either as the PImg global or as a callback argument.
		return VM.realize(null, new ImageSet(Files.readAllBytes(new File("stubs/content/ui.pip").toPath())));
	}

	static int[] pixels(Image img)
	{
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < px.length; i++)
		{
			// Alpha is dropped so every comparison uses 0xRRGGBB.
			px[i] &= 0xFFFFFF;
		}
		return px;
	}

	@Test
	public void librariesFirstEntriesAndCallbacksByNameAndId() throws Exception
	{
		// Three scripts form a chain in which g names library a and a names b. Quad doubles its
		// argument twice through Twice, so g's entry 0 stores Quad(3) = 3*2*2 = 12 in Q.
		serve("b", "func Twice 1\n load 0\n push 2\n mul\n ret\n");
		serve("a", "lib b\nfunc Quad 1\n load 0\n call Twice\n call Twice\n ret\n");
		serve("g", "lib a\nentry 0\n push 3\n call Quad\n gstore Q\n gload varModel\n push 0\n ne\n gstore M\n"
				+ " fid Dir\n sys 20742 1\n pop\nentry 4\n gload F\n push 1\n add\n gstore F\n"
				+ "func RevcFile 3\n load 1\n gstore V\nfunc GameCommand 3\n load 1\n gstore C\n"
				+ "func Dir 2\n load 0\n gstore D\n");
		// Loading g loads its libraries first, as the order of openedGTLs shows: b, then a, then
		// g.
		GTL gtl = GTLManager.getVMGameByVMKey(GTLManager.loadVMGame("g", (byte) 0));
		Object[] stack = GTLManager.openedGTLs.values();
		assertEquals("b a g", ((GTL) stack[0]).vmId + " " + ((GTL) stack[1]).vmId + " " + gtl.vmId);
		assertEquals(12, g("Q"));
		// M is 1 because the script stores whether varModel differs from 0.
		assertEquals(1, g("M"));
		// Drawing runs g's entry 4, which adds 1 to F.
		GTLManager.drawAll(Image.createImage(8, 8).getGraphics());
		assertEquals(1, g("F"));
		GameWorldEx world = (GameWorldEx) midlet.getWorld();
		// With g as the world's GTL, received resources reach RevcFile and commands reach
		// GameCommand. Both store their second argument (load 1), so V gets 7 and C gets 10122.
		world.gameWorldGtl = gtl;
		GameMain.resourceManager.recvResource("note.txt", 7, new byte[1]);
		assertEquals(7, g("V"));
		world.sendCommand(10122, null);
		assertEquals(10122, g("C"));
		// The joystick calls the world VM back by the id the script handed over.
		GameConfigEx.handleBoxArea = new int[] { 0, 0, 100, 100 };
		// With a handle box set, handleDir makes the joystick call Dir, the function the script
		// handed over with fid; Dir stores its first argument in D.
		midlet.handleDir(90, 50);
		assertEquals(1, g("D"));
	}

	@Test
	public void eventsReachListenersWithTheirParams() throws Exception
	{
		// Seq collects the event types in base 16; event 3 logs its param (the UI's name).
		GTL ears = open("ears", "entry 0\n push 2\n sys 1 1\n push 3\n sys 1 1\n push 4\n sys 1 1\n push 6\n sys 1 1\n"
				+ " push 7\n sys 1 1\n push 10\n sys 1 1\n push 11\n sys 1 1\n"
				+ "entry 6\n sys 3 0\n dup\n gload Seq\n push 16\n mul\n add\n gstore Seq\n dup\n push 3\n eq\n"
				+ " jz p\n sys 4 0\n sys 22171 1\n pop\np:\n push 6\n eq\n jz end\n sys 4 0\n gstore Touch\nend:\n"
				+ "func Name\n str \"late\"\n ret\n");
		// Name returns a pointer to the script's own constant "late", kept so the test can check
		// after the events that the constant survives. The pushes before each sys 1 in ears are
		// the types it listens to. Entry 6 computes Seq*16+type, so every event appends one hex
		// digit; for type 6 it stores the param in Touch.
		int name = ears.gtvm.callback("Name", null);
		// These cycles handle whatever opening ears raised before Seq is zeroed, so only the
		// events of the late load are counted.
		GTLManager.cycle();
		EventManager.cycle();
		VMExcutor.setGlobalValue("Seq", new Integer(0));
		// Heap size now, compared once the event params have been freed.
		int heap = DebugVMExcutor.getDynamicHeapSize();
		int key = GTLManager.loadVMGame("late", (byte) 0);
		// late.etf has not arrived yet, so the load waits in the requesting state.
		assertEquals(GTLManager.STATE_REQUESTING_VMUI, GTLManager.state);
		EventManager.cycle();
		// Once it arrives, late opens at the next GTLManager cycle, and the following EventManager
		// cycle delivers its events.
		serve("late", "entry 4\n");
		GTLManager.cycle();
		EventManager.cycle();
		// 0x342 means types 3, 4 and 2 in that order: 0 → 3 → 0x34 → 0x342.
		assertEquals(0x342, g("Seq"));
		assertEquals("late", GameMIDlet.log.lastElement());
		assertEquals(heap, DebugVMExcutor.getDynamicHeapSize());
		// The param was the script's own constant "late": freed once, the constant stays.
		assertEquals("late", VM.followPointer(name));
		// Downloaded, it still becomes the game VM it was asked as.
		assertEquals(0, GTLManager.getVMGameByVMKey(key).vmType);

		// Type 2 no longer reaches ears, so the second count holds only what the input below
		// raises.
		EventManager.unreg(2, ears);
		VMExcutor.setGlobalValue("Seq", new Integer(0));
		Main main = new Main(midlet);
		// A press and release at (30, 40), then a back key down and up, handled over two cycles,
		// give 0xAB67: types 10, 11, 6 and 7. Type 6's param is the packed position 30<<16|40 =
		// 1966120.
		UserAction.pointerPressed(30, 40);
		UserAction.pointerReleased(30, 40);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		main.step();
		main.step();
		assertEquals(0xAB67, g("Seq"));
		assertEquals(30 << 16 | 40, g("Touch"));
	}

	/** A UI with attributes attr whose widget 1 (w x w, 0 = the screen) has colour and counts input in Hit_name. */
	static GTL ui(String name, int attr, int w, int colour) throws Exception
	{
		// The values pushed before sys 32 include widget id 1, the size w twice and the callback
		// In. In adds 1 to Hit_<name> each time it runs.
		return open(name, "entry 0\n push " + attr + "\n sys 20 1\n pop\n push 1\n push 0\n push 0\n push 0\n push " + w
				+ "\n push " + w + "\n fid In\n sys 32 7\n push " + colour + "\n sys 22104 2\n"
				+ "func In 4\n gload Hit_" + name + "\n push 1\n add\n gstore Hit_" + name + "\n");
	}

	static int drawAll(int x, int y)
	{
		// Draws the whole UI stack into a fresh 100x100 image and returns one RGB pixel, indexed
		// y*100+x.
		Image screen = Image.createImage(100, 100);
		GTLManager.drawAll(screen.getGraphics());
		return pixels(screen)[y * 100 + x];
	}

	@Test
	public void uiStackDrawsInputsClosesAndCaches() throws Exception
	{
		GTL low = ui("low", 0, 0, 0x0000FF);
		GTL glass = ui("glass", GTL.ATTR_TRANSPARENT | GTL.ATTR_CATCH_INPUT, 10, 0x00FF00);
		// Both UIs count here: low because it is opaque, glass because it catches input. With
		// glass alone left, the count further down is 1.
		assertEquals(2, GTLManager.unTransparentCount);
		assertFalse(GTLManager.isAllTransparent(false));
		// (5, 5) lies in glass's 10x10 widget; (50, 50) lies only under low's full-screen one.
		assertEquals(0x00FF00, drawAll(5, 5));
		assertEquals(0x0000FF, drawAll(50, 50));
		// The glass catches the press it has no widget for, so the UI below never sees it.
		GGui.getInstance().getInputManager().gatherInput(144, 50, 50);
		GTLManager.cycle();
		assertEquals(0, g("Hit_low"));
		ui("top", 0, 0, 0xFF0000);
		assertEquals(0xFF0000, drawAll(5, 5));
		GTL solo = ui("solo", GTL.ATTR_TRANSPARENT | GTL.ATTR_SINGLETON, 10, 0);
		// Opening the singleton solo again closes the first copy; the four left open are low,
		// glass, top and the new solo.
		ui("solo", GTL.ATTR_TRANSPARENT | GTL.ATTR_SINGLETON, 10, 0);
		assertTrue(solo.isClosed());
		assertEquals(4, GTLManager.openedGTLs.size());
		// Raising low over top makes its blue show at (5, 5) again.
		GTLManager.setToTop("low");
		assertEquals(0x0000FF, drawAll(5, 5));
		// Everything above the glass closes and goes at the next cycle.
		GTLManager.closeAllUI(glass, 1);
		// The close takes effect in this cycle; low, raised above glass, goes too, which leaves
		// glass alone.
		GTLManager.cycle();
		assertEquals(1, GTLManager.openedGTLs.size());
		assertTrue(low.isClosed());
		assertEquals(1, GTLManager.unTransparentCount);
		// It stops catching input (20): input passes, also after it closes.
		VMExcutor v = new VMExcutor(glass);
		v.loadETF("entry 0\n push 1\n sys 20 1\n".getBytes());
		v.execute(0);
		assertTrue(GTLManager.isAllTransparent(true));
		GTLManager.removeVMGame("glass");
		assertTrue(GTLManager.isAllTransparent(true));
		// A hidden opaque UI raised and removed leaves no count behind.
		ui("hid", GTL.ATTR_HIDDEN, 0, 0);
		GTLManager.setToTop("hid");
		GTLManager.removeVMGame("hid");
		assertTrue(GTLManager.isAllTransparent(true));

		// A pending load gives up after 60 s.
		GTLManager.loadVMGame("never", (byte) 1);
		// The pending load is reached by reflection and its start time moved back 60001 ms, 1 ms
		// past 60 s, so the next cycle drops it and GTLManager returns to idle.
		java.lang.reflect.Field f = GTLManager.class.getDeclaredField("loadingVMID");
		f.setAccessible(true);
		((com.tordetix.core.script.LoadingGTLParam) ((java.util.Hashtable) f.get(null)).get("never")).loadingStartTime -= 60001;
		GTLManager.cycle();
		assertEquals(GTLManager.STATE_IDLE, GTLManager.state);

		// A cached script (system call 21) is used in place of a newer copy.
		String c = "entry 0\n str \"c\"\n sys 21 1\n pop\n push 1\n gstore CV\n";
		open("c", c);
		open("c", c);
		// Same name with push 2 in place of push 1; CV still being 1 shows the cached copy ran.
		open("c", c.replace("push 1", "push 2"));
		assertEquals(1, g("CV"));
	}

	static void touch(Main main, int action, int x, int y)
	{
		// One event at (x, y) followed by one cycle, so each touch is handled before the next
		// arrives.
		main.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		main.step();
	}

	@Test
	public void aTapAWidgetTakesNeverReachesTheWorld() throws Exception
	{
		// ears listens for type 7, and its listener adds 1 to Seq for every event it receives.
		open("ears", "entry 0\n push 7\n sys 1 1\nentry 6\n gload Seq\n push 1\n add\n gstore Seq\n");
		ui("top", GTL.ATTR_TRANSPARENT, 10, 0);
		Main main = new Main(midlet);
		touch(main, MotionEvent.ACTION_DOWN, 5, 5);
		touch(main, MotionEvent.ACTION_UP, 5, 5);
		touch(main, MotionEvent.ACTION_DOWN, 50, 50);
		touch(main, MotionEvent.ACTION_UP, 50, 50);
		main.step();
		// In runs on both the press and the release inside top's widget, hence 2. Only the tap at
		// (50, 50), outside any widget, reaches the world, as one event.
		assertEquals(2, g("Hit_top"));
		assertEquals(1, g("Seq"));
	}

	@Test
	public void aWidgetThatClosesItsUiOnThePressKeepsTheReleaseFromTheWorld() throws Exception
	{
		open("ears", "entry 0\n push 7\n sys 1 1\nentry 6\n gload Seq\n push 1\n add\n gstore Seq\n");
		ui("hud", GTL.ATTR_TRANSPARENT, 10, 0);
		// shut's In compares its second argument (load 1) with the press code 144, and on a match
		// runs sys 18 to close shut.
		open("shut", "entry 0\n push 1\n sys 20 1\n pop\n push 1\n push 0\n push 0\n push 0\n push 10\n push 10\n"
				+ " fid In\n sys 32 7\n pop\nfunc In 4\n load 1\n push 144\n eq\n jz e\n push 0\n sys 18 1\ne:\n");
		Main main = new Main(midlet);
		touch(main, MotionEvent.ACTION_DOWN, 5, 5);
		touch(main, MotionEvent.ACTION_UP, 5, 5);
		main.step();
		// Only ears and hud remain, and Seq 0 shows that the release following the closing press
		// never reached the world.
		assertEquals(2, GTLManager.openedGTLs.size());
		assertEquals(0, g("Seq"));
	}

	@Test
	public void aPressGoesToTheFirstUiFromTheTopWithAWidgetUnderIt() throws Exception
	{
		ui("low", 0, 0, 0);
		ui("glass", GTL.ATTR_TRANSPARENT, 10, 0);
		int[] taps = { 5, 50 };
		for (int i = 0; i < taps.length; i++)
		{
			// Each tap is a press (144) followed by a release (160) at the same point.
			GGui.getInstance().getInputManager().gatherInput(144, taps[i], taps[i]);
			GGui.getInstance().getInputManager().gatherInput(160, taps[i], taps[i]);
		}
		GTLManager.cycle();
		// The tap at (5, 5) goes to glass's widget and the tap at (50, 50) falls through to low;
		// each UI gets one tap, which In counts twice.
		assertEquals(2, g("Hit_glass"));
		assertEquals(2, g("Hit_low"));
	}

	@Test
	public void aSingletonOpenedAgainIsDestroyedOnce() throws Exception
	{
		// An EventManager cycle before ears opens, so ears only sees events raised afterwards.
		EventManager.cycle();
		open("ears", "entry 0\n push 1\n sys 1 1\nentry 6\n gload Seq\n push 1\n add\n gstore Seq\n");
		serve("solo", "entry 0\n push 9\n sys 20 1\nentry 1\n gload N\n push 1\n add\n gstore N\n");
		GTLManager.openUI("solo", null);
		// The UI above opens solo again in its first cycle, before the old solo's turn.
		open("again", "entry 0\n push 1\n sys 20 1\nentry 1\n gload D\n jnz e\n push 1\n gstore D\n"
				+ " str \"solo\"\n push 0\n sys 16 2\ne:\n");
		// again's entry 1 reopens solo only while D is unset, and then sets D, so solo is opened a
		// second time exactly once.
		GTLManager.cycle();
		EventManager.cycle();
		// ears counts type 1 events and exactly one arrives; N 0 shows the old solo's entry 1
		// never ran.
		assertEquals(1, g("Seq"));
		assertEquals(0, g("N"));
	}

	@Test
	public void aCancelledGestureEndsWithoutATap() throws Exception
	{
		Main main = new Main(midlet);
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 60, 70, 0));
		// MIN_VALUE in pointReleaseFlag shows no release was recorded for the gesture cancelled at
		// (60, 70).
		assertEquals(Integer.MIN_VALUE, UserAction.pointReleaseFlag);
	}

	@Test
	public void aLibraryFunctionMakesItsWidgetsForItsCaller() throws Exception
	{
		serve("kit", "func Box 0\n push 1\n push 0\n push 0\n push 0\n push 10\n push 10\n push 0\n sys 32 7\n"
				+ " push 0xFF0000\n sys 22104 2\n");
		// Box's code lives in kit but is called from user's entry 0; the red widget it makes is
		// drawn at (5, 5) as part of the stack.
		open("user", "lib kit\nentry 0\n call Box\n");
		assertEquals(0xFF0000, drawAll(5, 5));
	}

	@Test
	public void paintersShowEachPainterWithItsFocusAndSelectedLooks() throws Exception
	{
		// PImg must hold the image set before painters runs its entry 0.
		VMExcutor.setGlobalValue("PImg", new Integer(ui()));
		GTL p = content("painters");
		// Box 13 (BackColor) at (602, 48), box 19 (PainterEx) at (206, 332).
		int[] px = paint(p);
		// (652, 98) and (607, 53) are the points (50, 50) and (5, 5) inside box 13, which sits at
		// (602, 48).
		assertEquals(0x3C6E50, px[98 * 800 + 652]);
		assertEquals(0x303840, px[53 * 800 + 607]);
		// Draw order in box 19: fill, rings over it, rects, then the corner picture.
		assertEquals("2a4a8a ffffff 4080ff 40c040 d03030", look(px));
		// The press on box 19 changes the first three sampled colours. The release restores the
		// second and third and gives the first a third colour; the last two never change.
		GGui.getInstance().getInputManager().gatherInput(144, 306, 400);
		p.cycleUI();
		assertEquals("8a2a5a ff4040 ffc0c0 40c040 d03030", look(paint(p)));
		GGui.getInstance().getInputManager().gatherInput(160, 306, 400);
		p.cycleUI();
		assertEquals("8a6a2a ffffff 4080ff 40c040 d03030", look(paint(p)));
		// Close, top left.
		GGui.getInstance().getInputManager().gatherInput(144, 20, 20);
		GGui.getInstance().getInputManager().gatherInput(160, 20, 20);
		p.cycleUI();
		assertTrue(p.isClosed());
	}

	static int[] paint(GTL gtl)
	{
		Image screen = Image.createImage(800, 480);
		gtl.draw(screen.getGraphics());
		return pixels(screen);
	}

	static String look(int[] px)
	{
		// Five fixed points around box 19: (306, 432), (206, 392), (207, 392), (236, 367) and
		// (210, 336).
		int[] at = { 432 * 800 + 306, 392 * 800 + 206, 392 * 800 + 207, 367 * 800 + 236, 336 * 800 + 210 };
		String s = "";
		for (int i = 0; i < at.length; i++)
		{
			// OR-ing in 0x1000000 and dropping the first digit pads to six hex digits: 0x0000FF
			// becomes "10000ff", then "0000ff".
			s += (i > 0 ? " " : "") + Integer.toHexString(0x1000000 | px[at[i]]).substring(1);
		}
		return s;
	}

	@Test
	public void fontsTextLevelsImageSetsAndNumberImages() throws Exception
	{
		GTL t = open("fonts", "func Go 1\n str \"Abc\"\n push 16\n sys 22053 2\n gstore W\n push 16\n sys 22054 1\n gstore H\n"
				+ " push 16\n sys 22055 1\n pop\n load 0\n push 200\n sys 22057 2\n pop\n load 0\n sys 22058 1\n gstore S\n"
				+ " load 0\n push 100\n sys 22057 2\n pop\n load 0\n sys 66 1\n pop\n push 2\n sys 20485 1\n pop\n"
				+ " sys 6 0\n push 20\n sys 22051 2\n");
		Graphics frame = Image.createImage(8, 8).getGraphics();
		// The frame image becomes the GUI's graphics context, so the font Go leaves on it can be
		// read back.
		GGui.getInstance().setGraphicContext(frame);
		// Go receives the ui() handle as its argument 0, which the later load 0 calls use.
		t.gtvm.callback("Go", new int[] { ui() });
		assertEquals(Font.getFont(0, 0, 20).getHeight(), frame.getFont().getHeight());
		Font f = Font.getFont(0, 0, 16);
		assertEquals(f.stringWidth("Abc"), g("W"));
		assertEquals(f.getHeight(), g("H"));
		// CHAR_HEIGHT equalling the size-16 height shows that Go also changed GraphicsUtil's
		// global character height.
		assertEquals(f.getHeight(), GraphicsUtil.CHAR_HEIGHT);
		assertEquals(200, g("S"));
		// 90 in digit bars: the 9 is 22 px high, the 0 only 4.
		Image img = Image.createImage(40, 40);
		// x 3 lies in the 9 and x 11 in the 0. At row 5 only the 22 px high 9 is coloured, while
		// the 0's 4 px include row 20 but not row 5. White is the blank image.
		GraphicsUtil.drawImageNumber(img.getGraphics(), 90, 0, 0, 8, false);
		int[] px = pixels(img);
		assertEquals(0x80E0FF, px[5 * 40 + 3]);
		assertEquals(0xFFFFFF, px[5 * 40 + 11]);
		assertEquals(0x80E0FF, px[20 * 40 + 11]);
		// Level 2 draws the text alone; level 0 outlines it in the back colour.
		assertFalse(outlined());
		// At level 0 the red back colour appears around the white H.
		GameConfig.draw3DStringLevel = 0;
		assertTrue(outlined());
	}

	static boolean outlined()
	{
		Image img = Image.createImage(40, 40);
		// White text on a red back colour; any pure red pixel in the image means an outline was
		// drawn.
		GraphicsUtil.draw3DString(img.getGraphics(), "H", 10, 10, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.LEFT);
		int[] px = pixels(img);
		for (int i = 0; i < px.length; i++)
		{
			if (px[i] == 0xFF0000)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void hudPanelItemsDrawInTheirRangesAndCallTheHudBack() throws Exception
	{
		GameWorldEx world = (GameWorldEx) midlet.getWorld();
		serve("world", "func Stop\n sys 20990 0\n");
		// world holds only Stop, which the test calls later to end the camera motion.
		world.gameWorldGtl = GTLManager.getVMGameByVMKey(GTLManager.loadVMGame("world", (byte) 0));
		GTL hud = content("hud");
		// The first log line is the device model, which hud's opening writes.
		assertEquals(GameConfig.getModel(), GameMIDlet.log.firstElement());
		Image screen = Image.createImage(800, 200);
		// draw(g, 0, 100) and draw(g, 100, 200) draw different ranges: (562, 40) is white in the
		// first and purple in the second.
		world.gamePanel.draw(screen.getGraphics(), 0, 100);
		assertEquals(0x2E7D32, pixels(screen)[130 * 800 + 12]);
		assertEquals(0xFFFFFF, pixels(screen)[40 * 800 + 562]);
		world.gamePanel.draw(screen.getGraphics(), 100, 200);
		assertEquals(0x6A1B9A, pixels(screen)[40 * 800 + 562]);
		// Log: pressed by a finger, by a second finger and by its key ('5').
		UserAction.pointerPressed(600, 30);
		world.gamePanel.cycle(100, 200);
		UserAction.pointerReleased(600, 30);
		world.gamePanel.cycle(100, 200);
		UserAction.pointerPressed1(600, 30);
		UserAction.pointerReleased1(600, 30);
		world.gamePanel.cycle(100, 200);
		UserAction.keyPressed('5');
		UserAction.flushKeyCache();
		world.gamePanel.cycle(100, 200);
		// HCount holds one count for each of the three press paths above.
		assertEquals(3, g("HCount"));
		assertEquals("hud: log pressed", GameMIDlet.log.lastElement());
		// Camera: a motion from the view origin, ended by 20990, calls CamDone.
		UserAction.pointerPressed(20, 110);
		UserAction.pointerReleased(20, 110);
		world.gamePanel.cycle(0, 100);
		assertEquals("hud: camera moves", GameMIDlet.log.lastElement());
		// The motion starts from the view's current position.
		assertEquals(GameView.viewX, GameViewEx.motion.viewX);
		world.gameWorldGtl.gtvm.callback("Stop", null);
		assertNull(GameViewEx.motion);
		assertEquals("hud: camera back", GameMIDlet.log.lastElement());
		// A new track plays from its first step; both items of one id go at once.
		GamePanelItem a = new GamePanelItem(7, new int[5]), b = new GamePanelItem(7, new int[5]);
		world.gamePanel.addItem(a);
		world.gamePanel.addItem(b);
		// a runs the {-10, 0} track for two cycles, then gets {-5, 0}; x = 15 after one more cycle
		// is the value that shows the new track started at its first step.
		a.setMove(-1, 0, new byte[] {-10, 0});
		a.cycle();
		a.cycle();
		a.setMove(-1, 0, new byte[] {-5, 0});
		a.cycle();
		assertEquals(15, a.x);
		// Removal is by id, so both a and b go because both have id 7.
		world.gamePanel.removeItem(7);
		assertNull(world.gamePanel.getItem(7));
		// The Painters button opens the UI painters.
		serve("painters", "entry 0\n");
		GGui.getInstance().getInputManager().gatherInput(144, 20, 20);
		// hud's cycle handles the press at (20, 20) on its Painters button, which opens painters
		// from the script served just above.
		hud.cycleUI();
		GTL painters = GTLManager.getVMGame("painters");
		assertNotNull(painters);
		// The release goes to the UI now on top; the button only loses its selected look.
		GGui.getInstance().getInputManager().gatherInput(160, 20, 20);
		painters.cycleUI();
		assertFalse(GGui.getInstance().getClientWidgetByVmAddr(hud, 1).isSelected());
	}

	@Test
	public void debugModeByKeysOrTapsShowsLogHeapAndTimes() throws Exception
	{
		Main main = new Main(midlet);
		// Seven key downs in this order turn debug mode on and set the script global varDebugModel
		// to 1.
		int[] keys = { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3 };
		for (int i = 0; i < keys.length; i++)
		{
			main.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
		}
		assertTrue(GameMain.debugMode);
		assertEquals(1, g("varDebugModel"));
		GameMIDlet.addLog("log line");
		Image screen = Image.createImage(800, 480);
		midlet.paintDebugInfo(screen.getGraphics());
		int[] px = pixels(screen);
		// Counts rows with any white pixel in columns 10 to 59, that is, rows where debug text was
		// drawn. More than 2*CHAR_HEIGHT such rows are required, against up to five lines of text.
		int rows = 0;
		for (int y = 0; y < 480; y++)
		{
			for (int x = 10; x < 60; x++)
			{
				if (px[y * 800 + x] == 0xFFFFFF)
				{
					rows++;
					break;
				}
			}
		}
		// The log line and the four lines of heap, net flow, paint and cycle time.
		assertTrue(rows > 4 * GraphicsUtil.CHAR_HEIGHT / 2);
		// Seven releases at (10, 10) turn debug mode off again.
		for (int i = 0; i < 7; i++)
		{
			midlet.pointReleased(10, 10);
		}
		assertFalse(GameMain.debugMode);
	}
}
