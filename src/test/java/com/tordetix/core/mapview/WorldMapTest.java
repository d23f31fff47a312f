/*
 * Checks the map layer over the package stubs/content/1.pkg. It covers loading maps through the
 * world script and directly, painting tiles, mask and NPCs in the image-buffer, direct and GL
 * paths, y-sorting, collision and A* paths, anti-blocks and exits, the minimap, and camera and
 * zoom. Scripts are reached through run or the game_world VM. The static GameView, sprite and GTL
 * state is shared across tests, so setUp saves it and tearDown restores it. Pixels are compared as
 * RGB colours read back from an 800x480 bitmap.
 */
package com.tordetix.core.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.map.GamePackage;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VM;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameSpriteManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import launcher.GameRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import shaft._MIDlet;
import shaft._SysCall;
import shaft.android.XuanyuanActivity;
import shaft.sprite.GameExit;
import shaft.sprite.GameNpc;
import shaft.sprite.GameRole;
import shaft.world.GameConfigEx;
import shaft.world.GameViewEx;
import shaft.world.GameWorldEx;

/** The map jobs on the content package stubs/content/1.pkg (maps 16 "Meadow" and 17 "Hut") and game_world. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldMapTest {
	/**
	 * RGB colours that the painted map shows for each feature, compared without alpha.
	 */
	private static final int GRASS = 0x3a8a3a, FLOWER = 0xf0e040, TREE = 0x1e5a1e, FOUNTAIN = 0x40a0ff, FOUNTAIN2 = 0xa0e0ff;
	private GameWorldEx world;
	private _MIDlet midlet;
	private int[] view;

	/**
	 * The GameView statics are saved first so tearDown can restore them after each test has forced
	 * 800x480.
	 */
	@Before
	public void setUp() {
		Canvas.openglMode = false;
		GTLManager.clear();
		GameSpriteManager.clear();
		world = new GameWorldEx();
		midlet = new _MIDlet() {
			{
				gameWorld = world;
			}
		};
		GameView.inst = null;
		GameActivity.DEFAULT_ACTIVITY = Robolectric.buildActivity(XuanyuanActivity.class).get();
		// In the order viewWidth, viewHeight, showWidth, showHeight, viewX, viewY, which tearDown
		// restores by index.
		view = new int[] {GameView.viewWidth, GameView.viewHeight, GameView.showWidth, GameView.showHeight, GameView.viewX, GameView.viewY};
		GameView.viewWidth = GameView.showWidth = 800;
		GameView.viewHeight = GameView.showHeight = 480;
		MiniMap.miniMapShow = false;
	}

	/**
	 * Scale, GL mode, minimap settings, the saved view fields, sprites, scripts and the tick all
	 * return to their defaults, because later tests read them as statics.
	 */
	@After
	public void tearDown() {
		GameView.setScale(1);
		Canvas.openglMode = false;
		MiniMap.miniMapShow = false;
		GameConfigEx.miniMapScale = 100;
		GameView.viewWidth = view[0];
		GameView.viewHeight = view[1];
		GameView.showWidth = view[2];
		GameView.showHeight = view[3];
		GameView.viewX = view[4];
		GameView.viewY = view[5];
		GameView.inst = null;
		GameSpriteManager.clear();
		GTLManager.clear();
		GameMain.tick = 0;
	}

	private static byte[] content(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/content/" + name).toPath());
	}

	/**
	 * Loads a map directly, without the world script, and moves the camera onto the role.
	 */
	private GameRole load(int id, int x, int y) throws Exception {
		// The role is reused while it is still in the sprite list, so repeated loads in one test
		// move the same role.
		GameRole role = GameSpriteManager.gameSprites.contains(GameRole.role) ? GameRole.role : GameRole.createRole(1, "r");
		// A minimal GTL is enough when the world has no script yet.
		if (world.gameWorldGtl == null)
			world.gameWorldGtl = new GTL("w", "entry 0\n".getBytes(), null, (byte) 0);
		world.setNextMap(id, 0, x, y);
		world.gamePackage = new GamePackage(content("1.pkg"));
		world.loadMap();
		GameView.moveMap();
		return role;
	}

	/** Cycles the game as the game thread does until map id is current. */
	private void cycleUntil(int id) throws Exception {
		// Up to 300 cycles, 10 ms apart. It waits for the map id and for the view, since the view
		// can appear after the map.
		for (int i = 0; i < 300 && (world.currentMap == null || world.currentMap.id != id || world.gameView == null); i++) {
			midlet.cycle();
			Thread.sleep(10);
		}
		assertEquals(id, world.currentMap.id);
	}

	/**
	 * The view is cycled before painting so the frame reflects the current origin.
	 */
	private int[] paint() {
		world.gameView.cycle(GameView.viewX, GameView.viewY);
		Bitmap bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas c = new android.graphics.Canvas(bmp);
		// GL mode paints through GLGraphics, and the other paths through plain Graphics.
		Graphics g = Canvas.openglMode ? new GLGraphics(c, 800, 480) : new Graphics(c, 800, 480);
		GGui.getInstance().setGraphicContext(g);
		midlet.paint(g);
		int[] px = new int[800 * 480];
		bmp.getPixels(px, 0, 800, 0, 0, 800, 480);
		return px;
	}

	/**
	 * Row-major in an 800-wide frame, with alpha dropped.
	 */
	private static int at(int[] px, int x, int y) {
		return px[y * 800 + x] & 0xffffff;
	}

	/** Runs script lines as entry 0 of a VM with the game's system calls; returns what it returns. */
	private static int run(String lines) throws Exception {
		VM vm = new _SysCall(null);
		// Semicolons become line breaks and a ret is added, so a line such as "push 1;sys 20697 0"
		// is a complete entry. The return value is what execute gives back.
		vm.loadETF(("entry 0\n" + lines.replace(';', '\n') + "\nret\n").getBytes());
		return vm.execute(0);
	}

	@Test
	public void worldScriptLoadsTheFirstMapAndAnExitLeadsToTheOther() throws Exception {
		// The shipped world script is paired with a sprites library that only records taps in the
		// global tapped.
		Canvas.openglMode = true;
		// the world script as shipped, over a sprites library that does nothing
		byte[][] etf = {content("client/game_world.etf"), "func SpritesMapLoaded 1\nfunc SpritesCommand 3\nfunc SpritesTap 2\n push 1\n gstore tapped\n".getBytes()};
		for (int i = 0; i < 2; i++) {
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			GZIPOutputStream z = new GZIPOutputStream(gz);
			z.write(etf[i]);
			z.close();
			GameMain.resourceManager.addDataBaseAction(i == 0 ? "game_world.etf" : "sprites.etf", gz.toByteArray(), 1);
		}
		GameMain.resourceManager.addDataBaseAction("1.pkg", content("1.pkg"), 1);
		GameMain.resourceManager.addDataBaseAction("1_0.png", content("1_0.png"), 1);
		// sprStarted starts at 1 so the test can see the new world reset it to 0.
		VM.setGlobalValue("sprStarted", new Integer(1));
		VM.setGlobalValue("tapped", null);
		// Loading game_world runs it on the game cycle, and cycleUntil drives that until map 16 is
		// current.
		GTLManager.loadVMGame("game_world", (byte) 0);
		cycleUntil(16);
		assertEquals("a new world has the library set the role up again", 0, VM.getGlobalInt("sprStarted"));
		// a tap while a UI catches input is not the world's
		for (int catching = 1; catching >= 0; catching--) {
			// With a catching UI the tap must not reach the world, so tapped stays 0. With none it
			// becomes 1.
			GTLManager.unTransparentCount = catching;
			// The position packs x 400 in the high 16 bits and y 240 in the low ones.
			EventManager.addEvent(7, 400 << 16 | 240, false);
			EventManager.cycle();
			assertEquals(1 - catching, VM.getGlobalInt("tapped"));
		}
		assertEquals("Meadow", world.currentMap.name);
		assertTrue(GameView.inst instanceof GameViewEx);
		assertSame(GameView.inst, world.gameView);
		assertEquals(200, GameRole.role.getX());
		assertEquals(16, VM.getGlobalInt("wldMap"));
		MiniMap first = MapData.miniMap;
		assertEquals(120, first.imgWidth);

		// Exit 50's command takes the role to map 17.
		new GameExit(50).sendCommand(10900, new Integer(0));
		cycleUntil(17);
		assertEquals("Hut", world.currentMap.name);
		assertEquals(100, GameRole.role.getX());
		assertEquals(128, GameRole.role.getY());
		// Leaving the first view has to release its minimap texture.
		assertNull("the old view's minimap texture is released", first.miniMapImage);
		assertEquals(17, VM.getGlobalInt("wldMap"));

		// the same map again only moves the role
		GameView view = GameView.inst;
		VM.setGlobalValue("wldMap", null);
		// Map 17 is already loaded, so this only sets the role to (150, 140) and keeps the same
		// view object.
		run("push 17;push 0;push 150;push 140;push 4096;sys 20629 5");
		assertSame(view, GameView.inst);
		assertEquals(150, GameRole.role.getX());
		assertEquals(17, VM.getGlobalInt("wldMap"));
	}

	@Test
	public void tilesMaskAndNpcsLookTheSameInTheThreeBufferPaths() throws Exception {
		// Mode 0 uses the image buffer, mode 1 paints without it, and mode 2 uses GL. Each must
		// give the same pixels.
		for (int mode = 0; mode < 3; mode++) {
			Canvas.openglMode = mode == 2;
			load(16, 200, 300);
			// Set after loading, because each load makes a new map data.
			GameView.inst.mapData.useImageBuffer = mode == 0;
			int[] px = paint();
			// view origin 0,10
			assertEquals(GRASS, at(px, 40, 40));
			assertEquals("mask layer", FLOWER, at(px, 112, 102));
			assertEquals("mask is transparent around the flower", GRASS, at(px, 100, 100));
			assertEquals("layer 2 NPC", TREE, at(px, 150, 170));
			assertEquals("animated NPC", FOUNTAIN, at(px, 420, 285));
			assertEquals("multi-animation NPC", 0x8a5a2a, at(px, 720, 200));
			// Three more paints advance the fountain, and the fifth paint shows its next frame.
			for (int i = 0; i < 3; i++)
				paint();
			assertEquals("its next frame", FOUNTAIN2, at(paint(), 420, 285));
		}
	}

	@Test
	public void staticNpcsRepaintOverAnimatedOnesExceptOnTheGround() throws Exception {
		load(16, 200, 300);
		// an animated fountain under the rug (layer 0, listed first) and behind the tree (layer 2)
		world.currentMap.layerData[0].insertElementAt(new short[] {1, 300, 420, 0}, 0);
		// Element 3 of layer 2 is the fountain, moved to (150, 195), behind the tree.
		short[] fountain = (short[]) world.currentMap.layerData[2].elementAt(3);
		fountain[1] = 150;
		fountain[2] = 195;
		int[] px = paint();
		assertEquals("a ground NPC is left in the buffer", FOUNTAIN, at(px, 300, 400));
		assertEquals("the tree in front is repainted", TREE, at(px, 150, 175));
	}

	/**
	 * yOrder holds four ints per entry. The first is the type and the second the index. It returns
	 * the entry's position, or -1 when absent.
	 */
	private int order(GameView v, int type, int idx) {
		// Type 0 is a sprite, and the assertions below read types 100 + layer as map layers.
		for (int i = 0; i < v.yOrderCount; i += 4)
			if (v.yOrder[i] == type && v.yOrder[i + 1] == idx)
				return i;
		return -1;
	}

	@Test
	public void spritesSortByYWithLayerTwoAndBetweenGroundAndSky() throws Exception {
		// Loaded at y 190, above the tree's base at y 200.
		GameRole role = load(16, 150, 190);
		GameView v = GameView.inst;
		int me = GameSpriteManager.gameSprites.indexOf(role);
		v.cycle(GameView.viewX, GameView.viewY);
		// The role at y 190 is ordered before the tree's layer-2 entry.
		assertTrue("behind the tree at y 200", order(v, 0, me) < order(v, 102, 0));
		role.setPosition(150, 210);
		v.cycle(GameView.viewX, GameView.viewY);
		assertTrue("in front of it", order(v, 0, me) > order(v, 102, 0));
		role.setPosition(560, 300);
		v.cycle(GameView.viewX, GameView.viewY);
		assertTrue("under the canopy (layer 5) though lower", order(v, 0, me) < order(v, 105, 0));
		role.setPosition(300, 300);
		v.cycle(GameView.viewX, GameView.viewY);
		assertTrue("over the rug (layer 0) though higher", order(v, 0, me) > order(v, 100, 0));
	}

	@Test
	public void collisionBitsPathsAntiBlocksAndExits() throws Exception {
		load(16, 200, 300);
		MapData md = GameView.inst.mapData;
		// the pond (tiles 4-7, 12-15): no ground, sky passes
		assertFalse(md.canMove(192, 416, false));
		assertFalse(md.collisionMap(192, 416, 16, 8, MapData.CELL_MASK_SKY));
		// Moving by 40 on the ground is cut to 12 at the pond's edge, while the true flag lets the
		// full 40 through.
		assertEquals("ground stops before the pond", 12, world.collisionWorld(100, 392, 16, 8, 1, 40, 100, 392, false));
		assertEquals(40, world.collisionWorld(100, 392, 16, 8, 1, 40, 100, 392, true));
		// to the exit side around the wall (tile column 14, rows 4-18): through the gap at the top
		short[][] path = GameView.inst.searchPathAStar(12, 18, 55, 18, MapData.CELL_MASK_GROUND);
		// 99 is above any row of this path, so the minimum can only fall.
		int top = 99;
		for (int i = 0; i < path.length; i++)
			top = Math.min(top, path[i][1]);
		assertTrue(top < 8);
		assertEquals(55, path[path.length - 1][0]);
		// an NPC in the wall opens it (anti-block beyond cell 16), and its removal closes it again
		GameNpc gate = new GameNpc(60);
		// The anti-block data reaches past cell 16, which is why the wall cell at (456, 400)
		// opens.
		gate.antiData = new byte[] {0, -1, 2, 2};
		gate.setPosition(456, 400);
		assertFalse(md.canMove(456, 400, false));
		// Registering the gate opens its wall cell and the cell at (472, 390) next to it.
		GameView.inst.registerAntiBlock(gate);
		assertTrue(md.canMove(456, 400, false));
		assertTrue(md.canMove(472, 390, false));
		// Destroying the sprite also removes its anti-block.
		GameSpriteManager.doDestorySprite(gate);
		assertFalse(md.canMove(456, 400, false));
		// 20483: the exit's box
		new GameExit(61).setPosition(880, 300);
		// Exit 61 at (880, 300) contains (880, 290) but not (700, 290).
		assertEquals(1, run("push 880;push 290;sys 20483 2"));
		assertEquals(0, run("push 700;push 290;sys 20483 2"));
		// a search that fills its open nodes from the front: the open map with walls along row 36
		// and column 54, from the corner round behind the column
		for (int y = 0; y < 40; y++)
			java.util.Arrays.fill(md.mapCollisonData[y], (byte) 7);
		// The collision grid is rewritten in place. Row 36 and column 54 become walls, so a path
		// from the corner to (57, 21) must go around the column.
		for (int k = 22; k < 60; k++)
			md.mapCollisonData[36][k] = 0;
		for (int k = 4; k < 40; k++)
			md.mapCollisonData[k][54] = 0;
		// A path has to be found here, where the open nodes fill from the front.
		assertTrue(GameView.inst.searchPathAStar(0, 0, 57, 21, MapData.CELL_MASK_GROUND) != null);
	}

	@Test
	public void minimapShowsTheMapTheRoleFlickeringMarksAndTheWholeMapInGl() throws Exception {
		load(16, 200, 300);
		// Receiving the minimap image gives a 120-pixel-wide minimap.
		GameMain.resourceManager.recvResource("1_0.png", 1, content("1_0.png"));
		assertEquals(120, MapData.miniMap.imgWidth);
		// These calls change minimap settings, which the following queries and config read back.
		run("push 1;sys 20696 1;pop;push 25;sys 20699 1");
		assertEquals(1, run("sys 20697 0"));
		assertEquals("Meadow", VM.followPointer(run("sys 20698 0;keep")));
		assertEquals(240, run("sys 20700 0"));
		assertEquals(160, run("sys 20701 0"));
		int[] config = (int[]) VM.followPointer(run("sys 20691 0;keep"));
		assertEquals(725, config[1]);
		GameNpc npc = new GameNpc(70);
		npc.setPosition(880, 300);
		VM.setGlobalValue("npc", npc);
		// The NPC at (880, 300) gets a forced mark in red.
		run("gload npc;push 3;sys 20693 2;pop;gload npc;push 0xFF0000;sys 20694 2");
		GameMain.tick = 0;
		// At tick 0 the role's mark is drawn black.
		int[] px = paint();
		int pond = at(px, 745, 60);
		assertTrue("the pond is blue on the minimap", (pond & 0xff) > (pond >> 8 & 0xff));
		assertEquals("the role", 0, at(px, 750, 40));
		assertEquals("a forced mark keeps to the edge", 0xff0000, at(px, 792, 40));
		assertEquals(0x98c5ff, at(px, 724, 20));
		// At tick 5 the role's mark turns white.
		GameMain.tick = 5;
		assertEquals("flickers", 0xffffff, at(paint(), 750, 40));

		// The map is cleared so it can be loaded again in GL mode.
		world.clear();
		Canvas.openglMode = true;
		load(16, 200, 300);
		Bitmap bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		VM.setGlobalValue("g", new GLGraphics(new android.graphics.Canvas(bmp), 800, 480));
		// Draws the whole map into the 240x160 area at (40, 60). Each tile takes 8 pixels here, so
		// tile (1, 1) covers (48, 68) to (55, 75).
		run("gload g;push 40;push 60;push 40;push 60;push 240;push 160;sys 20702 7");
		assertEquals("tile 1,1 of the whole map", GRASS, bmp.getPixel(50, 70) & 0xffffff);
		// Tile (5, 13) starts at (40 + 5 * 8, 60 + 13 * 8) = (80, 164).
		assertEquals("the pond", 0x3060c0, bmp.getPixel(40 + 5 * 8, 60 + 13 * 8) & 0xffffff);
		assertEquals("outside it nothing", 0, bmp.getPixel(300, 70));
	}

	@Test
	public void cameraFollowsTheRoleCentresSmallMapsAndZooms() throws Exception {
		// The role at (900, 600) places the camera, and the query below reads it back.
		load(16, 900, 600);
		int[] view = (int[]) VM.followPointer(run("sys 20607 0;keep"));
		assertEquals(160, view[0]);
		assertEquals(160, view[1]);
		assertEquals(16, run("sys 20630 0"));
		GameNpc npc = new GameNpc(80);
		npc.faction = 1;
		npc.setPosition(700, 500);
		assertSame(npc, VM.followPointer(run("push 540;push 330;sys 22137 2;keep")));

		// The hut is smaller than the screen, so the view origin goes negative and the map is
		// drawn offset.
		load(17, 100, 128);
		// Screen pixel (208 + 40, 112 + 40) is 40 pixels inside the hut on each axis.
		assertEquals(-208, GameView.viewX);
		assertEquals(-112, GameView.viewY);
		int[] px = paint();
		assertEquals("the hut's floor", 0x9a7a50, at(px, 208 + 40, 112 + 40));
		assertEquals("nothing around it", 0, at(px, 100, 100));

		Canvas.openglMode = true;
		load(16, 480, 320);
		// A zoom of 200 halves the shown area to 800 * 100 / 200 = 400 wide. viewX = 480 - 400 / 2
		// = 280 centres the role.
		run("push 200;sys 104 1");
		assertEquals(400, GameView.showWidth);
		assertEquals(280, GameView.viewX);
		// Zoomed, a map offset from the view origin doubles on screen.
		assertEquals("the fountain twice as far from the corner", FOUNTAIN, at(paint(), (420 - 280) * 2, (290 - 150) * 2));
	}

	@Test
	public void aTapUnderZoomLandsUnderTheFinger() throws Exception {
		Canvas.openglMode = true;
		GameRole role = load(16, 480, 320);
		// At 150, screen coordinates divide by 1.5 to reach map offsets.
		run("push 150;sys 104 1");
		int vx = GameView.viewX, vy = GameView.viewY;
		GameNpc npc = new GameNpc(80);
		npc.faction = 1;
		npc.setPosition(vx + 400, vy + 200);
		// (600, 285) maps to (400, 190) from the origin, which lands on the NPC at (vx + 400, vy +
		// 200).
		assertSame(npc, VM.followPointer(run("push 600;push 285;sys 22137 2;keep")));
		// (300, 150) maps to (200, 100), so the role chases to (vx + 200, vy + 100).
		assertEquals(1, run("push 300;push 150;sys 22168 2"));
		// At most 200 cycles, ending once chasing stops.
		for (int i = 0; i < 200 && role.chase.chaseMode; i++)
			role.cycle();
		assertEquals(vx + 200, role.getX());
		assertEquals(vy + 100, role.getY());
		// A reset that drops the scripts (and the hud's zoom toggle) unzooms the map too.
		GameMain.resetType = 0;
		// With resetType 0, clear drops the scripts and returns the scale to 1.
		GameMain.clear();
		assertEquals(1f, GameView.scale, 0f);
	}
}
