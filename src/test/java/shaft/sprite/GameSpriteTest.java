/*
 * Exercises GameSpriteEx and its subclasses: server segments that create, move, update and remove
 * sprites, pathing on a small in-memory map, targeting, vehicles and horses, equipment and animate
 * caching, and the script system calls that drive them. setUp builds a fresh GameWorldEx behind an
 * anonymous _MIDlet and resets the static state the tests share. That state covers the sprite
 * manager, the view, config distances and caps, key and handle state, GTL state and the equip
 * cache cap. Map tests call loadMap first; script tests add worldScript and cache, which read
 * assets from stubs/content, and sys runs script snippets against the game's system calls.
 */
package shaft.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.map.GamePackage;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MapData;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VM;
import com.tordetix.core.sprite.GameSeparateAnimate;
import com.tordetix.core.sprite.GameSpriteVM;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.GameSpriteManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import launcher.GameRunner;
import shaft._MIDlet;
import shaft._SysCall;
import shaft.world.EquipManager;
import shaft.world.GameConfigEx;
import shaft.world.GameWorldEx;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSpriteTest {
	private GameWorldEx world;
	private _MIDlet midlet;

	@Before
	public void setUp() {
		world = new GameWorldEx();
		midlet = new _MIDlet() {
			{
				// The initializer block assigns world as the MIDlet is built, so the MIDlet and
				// the tests share one GameWorldEx.
				gameWorld = world;
			}
		};
		GameSpriteManager.clear();
		GameView.inst = null;
		// Auto-selection reaches 140 px and a target is lost beyond 160 px; the targeting test
		// relies on both.
		GameConfigEx.autoSelectDistance = 140;
		GameConfigEx.lostSelectDistance = 160;
		GameConfigEx.netplayerShowMaxCount = 20;
		GameConfigEx.positionDistance = 0;
		GameConfigEx.sendPositionLimit = 0;
		UserAction.clearKeyStates();
		RoleControl.setHandleDir(-1, -1);
		RoleControl.cannotMove = 0;
		GTLManager.state = GTLManager.STATE_IDLE;
		EquipManager.cacheMax = 100;
	}

	/** Map 0 of package 0: 10 x 6 tiles of 32 px (20 x 12 cells of 16 px), a wall on cell column 10, rows 0-9. */
	private void loadMap() throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		DataOutputStream out = new DataOutputStream(z);
		z.putNextEntry(new ZipEntry("package.dat"));
		out.writeShort(0); out.writeShort(32); out.writeShort(32); out.writeByte(0); out.writeUTF("");
		z.putNextEntry(new ZipEntry("0.map"));
		out.writeUTF("test"); out.writeShort(10); out.writeShort(6);
		// Sixty bytes, one per tile of the 10 x 6 map.
		out.write(new byte[60]);
		out.writeByte(7);
		for (int i = 0; i < 7; i++)
			out.writeShort(0);
		out.writeShort(0);
		z.putNextEntry(new ZipEntry("0.mc"));
		// Twelve rows of 20 collision bytes: 2 for open cells and 0 for the wall.
		for (int r = 0; r < 12; r++)
			for (int c = 0; c < 20; c++)
				out.writeByte(c == 10 && r < 10 ? 0 : 2);
		out.flush();
		z.close();
		world.gamePackage = new GamePackage(zip.toByteArray());
		world.loadMap();
	}

	private static boolean walkable(GameSpriteEx s) {
		MapData md = GameView.inst.mapData;
		// Pixel positions map to cells through getCellX/getCellY, and the array is indexed row
		// first.
		return (md.mapCollisonData[md.getCellY(s.getY())][md.getCellX(s.getX())] & MapData.CELL_MASK_GROUND) != 0;
	}

	@Test
	public void serverMoveWalksAtSpeedThenStopsAndMayGo() {
		GameNetPlayer p = new GameNetPlayer(5);
		p.setPosition(100, 100);
		p.setSpeed(10);
		// At speed 10 from y 100 toward 135, one cycle gives 110, and the next cycles give 120 and
		// 130 and then stop at 135 instead of overshooting; only once stopped may the player be
		// removed.
		MoveInfo.move(5, (short) 100, (short) 135, false);
		p.cycle();
		assertEquals(110, p.getY());
		assertTrue(p.getMove());
		assertFalse(p.canRemoved());
		for (int i = 0; i < 5; i++)
			p.cycle();
		assertEquals(135, p.getY());
		assertFalse(p.getMove());
		assertTrue(p.canRemoved());
	}

	@Test
	public void tapMoveGoesAroundTheWallAndEndsThere() throws IOException {
		loadMap();
		GameRole role = GameRole.createRole(1, "r");
		role.setShow(true);
		role.setPosition(56, 56);
		// x 168 is cell 10 (168/16) on row 3, inside the wall, so that chase is refused; x 264 is
		// cell 16 on the far side, reachable only below the wall through rows 10 and 11.
		assertFalse("a blocked point is refused", GameSpriteVM.vm_sprite_start_chase_position(role, 0, 168, 56, -1, null, false));
		assertTrue(GameSpriteVM.vm_sprite_start_chase_position(role, 0, 264, 56, -1, null, false));
		// Every step is checked, so a path that cut through the wall would fail at once.
		for (int i = 0; i < 200 && role.chase.chaseMode; i++) {
			role.cycle();
			assertTrue("stands on a walkable cell at " + role.getX() + "," + role.getY(), walkable(role));
		}
		assertFalse(role.chase.chaseMode);
		assertEquals(264, role.getX());
		assertEquals(56, role.getY());
		assertFalse(role.getMove());
	}

	@Test
	public void keyMoveStopsAtTheWallAndFollowerKeepsItsPlace() throws IOException {
		loadMap();
		GameSpriteEx s = new GameSpriteEx(2, 7);
		GameSpriteEx pet = new GameSpriteEx(33, 8);
		s.setCollision(true);
		s.setPosition(100, 60);
		pet.setPosition(100, 60);
		s.addFollower(pet);
		// With action 1 held from x 100, the sprite is expected to stop at 152, short of x 160
		// where wall column 10 begins.
		s.processAction(1, true, false);
		for (int i = 0; i < 30; i++) {
			s.cycle();
			pet.cycle();
		}
		assertEquals(152, s.getX());
		// After release the pet keeps following and settles at x 122, 30 px behind the leader on
		// the same row, no longer moving.
		s.processAction(1, false, false);
		for (int i = 0; i < 30; i++)
			pet.cycle();
		assertEquals(122, pet.getX());
		assertEquals(60, pet.getY());
		assertFalse(pet.getMove());
	}

	@Test
	public void forcedPathIsWalkedThroughToTheReturnPoint() {
		GameSpriteEx s = new GameSpriteEx(2, 9);
		// The first cycle is expected to advance x to 5, and the walk to end back at the origin
		// with force mode off.
		GameSpriteVM.setForceWayPoint(s, true, 5, 0, 0, new int[] {10, 0, 10, 10, 3});
		s.cycle();
		assertEquals(5, s.getX());
		for (int i = 0; i < 20; i++)
			s.cycle();
		assertFalse(s.forceWayPointMode);
		assertEquals(0, s.getX());
		assertEquals(0, s.getY());
		assertFalse(s.getMove());
	}

	@Test
	public void serverFaceAndEquipDressTheBodyAndUnequipPutsTheDefaultBack() throws IOException {
		ByteArrayOutputStream ak = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(ak);
		out.write(new byte[] {3, 0, 0, 0, 1, 0, 0, 6});
		for (int a = 0; a < 6; a++) {
			out.writeLong(0x0000000000100010L);
			out.write(new byte[] {1, 0, 0, 1});
		}
		out.writeByte(0);
		// Loaded parts wait in AnimateCache until processAnimateReadyQueue runs, so each check
		// below comes after a call to it.
		AnimateCache.recvBody("1.ak", PipAnimateSet.loadBodyFile("1.ak", ak.toByteArray()));
		for (int i = 3; i < 5; i++) {
			EquipmentSet ep = new EquipmentSet();
			ep.load(i + ".ep", new byte[] {0});
			AnimateCache.recvEquip(i + ".ep", ep);
		}
		GameNpc npc = new GameNpc(20);
		UASegment seg = new UASegment(0, new byte[] {0, 0, 0, (byte) 0xc0, 0, 1, 1, 0, 3});
		MoveInfo.update(seg, npc, false);
		AnimateCache.processAnimateReadyQueue();
		AnimatePlayer body = npc.getCurrentAnimatePlayer();
		assertEquals("1.ak", body.getAnimate().fileName);
		assertTrue(body.isEquiped("3"));
		npc.processAction(2, true, false);
		assertEquals(4, body.getAnimateIndex());
		assertTrue(body.isMirror());
		// With a default listed for part 3, unequip returns the file it removed and frees one
		// equip cache slot; the default then lands on the next queue run.
		npc.defaultEquip = new String[] {"3", "4.ep"};
		int cached = EquipManager.cacheCount;
		assertEquals("3.ep", npc.unequip("3"));
		assertEquals(cached - 1, EquipManager.cacheCount);
		assertFalse(body.isEquiped("3"));
		AnimateCache.processAnimateReadyQueue();
		assertEquals("3", body.getPartName("4.ep"));
		// The cap leaves room for one more cached equip; 5 is equipped at cache level -1 and 6 at
		// level 0, and 6 must still end up on the body.
		EquipManager.cacheMax = EquipManager.cacheCount + 1;
		npc.equipCacheLevel = -1;
		npc.equip("5", "5.ep");
		npc.equipCacheLevel = 0;
		npc.equip("6", "3.ep");
		AnimateCache.processAnimateReadyQueue();
		assertTrue(body.isEquiped("6"));
	}

	@Test
	public void npcAntiBlockOpensCellsWhereItStandsAndMapChangeStillLoads() throws IOException {
		loadMap();
		GameRole.createRole(1, "r");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(77); o.writeByte(2); o.writeShort(168); o.writeShort(16); o.writeShort(0);
		o.writeInt(0); o.writeShort(1); o.write(new byte[] {0, 0, 1, 2}); o.writeInt(0);
		// The shorts 168 and 16 put the NPC in cell (10,1), inside the wall; rows 1 and 2 of
		// column 10 are expected to become ground.
		MoveInfo.create(new UASegment(0x66b, b.toByteArray()));
		byte[][] cells = GameView.inst.mapData.mapCollisonData;
		assertEquals(MapData.CELL_MASK_GROUND, cells[1][10] & cells[2][10]);
		Object old = world.getCurrentMap();
		// Clearing GameView.inst before reloading checks that a second loadMap still builds a new
		// map object.
		GameView.inst = null;
		loadMap();
		assertNotSame(old, world.getCurrentMap());
	}

	@Test
	public void chaseFindsItsWayBackWhereCostsImprovedAfterBeingSet() throws IOException {
		loadMap();
		String[] grid = {"#.##.......#.#....##", "#.#...##.....#..#...", "##...###.#...##.#.#.", "..#...##...#...#..#.",
				"..####.....###.##...", "..##.#..#..#.#.##..#", "#.###....#..#.##....", "....###.###.......#."};
		byte[][] cells = GameView.inst.mapData.mapCollisonData;
		// Rows 0 to 7 follow the grid, with '.' open and '#' blocked, and rows 8 to 11 are all
		// blocked, so the route must wind through the maze.
		for (int r = 0; r < 12; r++)
			for (int c = 0; c < 20; c++)
				cells[r][c] = (byte) (r < 8 && grid[r].charAt(c) == '.' ? 2 : 0);
		GameSpriteEx s = new GameSpriteEx(2, 4);
		s.setPosition(248, 24);
		// The chase runs from cell (15,1) to cell (1,5), both open in the grid.
		assertTrue(s.chase.startChase(248, 24, 24, 88, 0, 8, -1, null, false));
		for (int i = 0; i < 100 && s.chase.chaseMode; i++)
			s.cycle();
		assertEquals(24, s.getX());
		assertEquals(88, s.getY());
	}

	/** A segment of that opcode: Byte, Short, Integer and String values in order. */
	private static UASegment seg(int type, Object... v) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (Object x : v) {
			// The boxed type picks the width: an int literal is an Integer and writes four bytes,
			// so callers cast to byte or short. Anything else is cast to String, so any other type
			// throws ClassCastException.
			if (x instanceof Byte) o.writeByte((Byte) x);
			else if (x instanceof Short) o.writeShort((Short) x);
			else if (x instanceof Integer) o.writeInt((Integer) x);
			else o.writeUTF((String) x);
		}
		return new UASegment(type, b.toByteArray());
	}

	private static void cache(String... names) throws IOException {
		for (String n : names)
			AnimateCache.recvBody(n, PipAnimateSet.loadBodyFile(n, Files.readAllBytes(new File("stubs/content/" + n).toPath())));
	}

	/** The world script as the game joins it: the content's sprites library under a GameCommand that hands on. */
	private void worldScript() throws Exception {
		// The sprites library object is not kept; the game_world script below reaches it by name
		// through lib sprites.
		new GTL("sprites", Files.readAllBytes(new File("stubs/content/client/sprites.etf").toPath()), null, (byte) 2);
		world.gameWorldGtl = new GTL("game_world", ("lib sprites\nfunc GameCommand 3\n load 0\n load 1\n load 2\n"
				+ " call SpritesCommand\n ret\n").getBytes("UTF-8"), null, (byte) 0);
	}

	@Test
	public void serverListsKeepInStepPastTheRoleAndUnknownTypesAndMoveJumpUpdateRemove() throws IOException {
		GameRole role = GameRole.createRole(1, "r");
		// The list holds the role (id 1, named me), sprite 30 and NPC 31. The role keeps the name
		// r while 30 and 31 still parse, so the role's entry is read past without being applied.
		midlet.segmentHandle(seg(0x66C, (byte) 3, 1, (byte) 0, (short) 10, (short) 10, (byte) 1, (byte) 1, 0x100, "me",
				30, (byte) 100, (short) 50, (short) 60, (byte) 5, (byte) 5, 0,
				31, (byte) 2, (short) 70, (short) 80, (byte) 9, (byte) 0, 0, (byte) 0, (byte) 0, 0x100, "Npc"));
		assertSame(role, GameSpriteManager.getSprite(1));
		assertEquals("r", role.getName());
		assertEquals(100, GameSpriteManager.getSprite(30).getType());
		GameNpc npc = (GameNpc) GameSpriteManager.getSprite(31);
		assertEquals("Npc", npc.getName());
		midlet.segmentHandle(seg(0x668, (byte) 1, 31, (short) 78, (short) 80));
		// Sprite 30 jumps to x 200 at once, while NPC 31 walks from x 70 toward 78: it is at 74
		// after one cycle and reaches 78 after the next.
		midlet.segmentHandle(seg(0x696, 30, (short) 200, (short) 60));
		assertEquals(200, GameSpriteManager.getSprite(30).getX());
		npc.cycle();
		assertEquals(74, npc.getX());
		midlet.segmentHandle(seg(0x66E, 31, 1 << 12, (short) 9));
		midlet.segmentHandle(seg(0x670, 31, (byte) 200, (byte) 7));
		assertEquals(200, npc.hp);
		npc.cycle();
		assertEquals(78, npc.getX());
		RoleControl.followId = 31;
		midlet.segmentHandle(seg(0x699));
		assertEquals(0, RoleControl.followId);
		midlet.segmentHandle(seg(0x66A, (byte) 2, 30, 31));
		// Removal takes effect on the manager's cycle, not when the segment is handled.
		GameSpriteManager.cycle();
		assertNull(GameSpriteManager.getSprite(31));
		assertSame(role, GameSpriteManager.getSprite(1));
	}

	@Test
	public void playersPastTheCapAreSkippedAndKeptOnesGoOutOfViewTillTheyComeBack() throws IOException {
		loadMap();
		GameRole.createRole(1, "r");
		GameConfigEx.netplayerShowMaxCount = 1;
		GameNetPlayer a = new GameNetPlayer(2);
		GameNetPlayer b = new GameNetPlayer(3);
		// With the cap at 1, the view cycle keeps player 2 and skips player 3.
		GameView.inst.cycle(0, 0);
		assertFalse(a.beSkiped);
		assertTrue(b.beSkiped);
		a.keep = true;
		// keep lets player 2 survive the clear, hidden and out of view, while player 3 is dropped;
		// a later update for 2 shows it again.
		world.clearAllGameSprites();
		assertTrue(a.isOutView());
		assertFalse(a.getShow());
		assertNull(GameSpriteManager.getSprite(3));
		midlet.segmentHandle(seg(0x66E, 2, 1 << 2, (short) 0, 0));
		assertTrue(a.getShow());
	}

	@Test
	public void scriptRingsTheTargetMarksTheTapAndTheChaseEndsAtTheSprite() throws Exception {
		loadMap();
		worldScript();
		cache("1.ak", "9.ak", "10.ak");
		GameSeparateAnimate.animates.clear();
		GameRole role = GameRole.createRole(1, "r");
		role.setPosition(40, 40);
		// The script's map-loaded hook sets the player cap to 5 and gives the role the body 1.ak.
		world.gameWorldGtl.getVM().callback("SpritesMapLoaded", new int[] {16});
		AnimateCache.processAnimateReadyQueue();
		assertEquals(5, GameConfigEx.netplayerShowMaxCount);
		assertEquals("1.ak", role.getCurrentAnimatePlayer().getAnimate().fileName);
		GameNpc npc = new GameNpc(8);
		npc.setPosition(120, 40);
		npc.faction = 1;
		RoleControl.instance.changeTarget(npc);
		assertNotNull(npc.getAnimatePlayer("mark"));
		RoleControl.instance.changeTarget(null);
		assertNull(npc.getAnimatePlayer("mark"));
		// Taps are given in view coordinates, so map points subtract GameView.viewX/viewY. Tapping
		// open ground at (40,100) returns 1 and adds one separate animate, which is gone within 40
		// cycles.
		assertEquals(1, world.gameWorldGtl.getVM().callback("SpritesTap", new int[] {40 - GameView.viewX, 100 - GameView.viewY}));
		assertEquals(1, GameSeparateAnimate.animates.size());
		Image img = Image.createImage(200, 200);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 200, 200);
		g.setClip(0, 0, 1, 1);
		GameView.viewWidth = 200;
		GameView.viewHeight = 200;
		GameSeparateAnimate.drawAnimate(g);
		assertEquals(0xFFFFFF, pixel(img, 40 - GameView.viewX, 96 - GameView.viewY));
		for (int i = 0; i < 40; i++)
			GameSeparateAnimate.cycle();
		assertEquals(0, GameSeparateAnimate.animates.size());
		// A tap at (120,30), next to the NPC at (120,40), starts a chase that ends within 40 px of
		// it.
		assertEquals(1, world.gameWorldGtl.getVM().callback("SpritesTap", new int[] {120 - GameView.viewX, 30 - GameView.viewY}));
		for (int i = 0; i < 40 && role.chase.chaseMode; i++)
			role.cycle();
		assertFalse(role.chase.chaseMode);
		assertTrue(Math.abs(role.getX() - 120) <= 40 && Math.abs(role.getY() - 40) <= 40);
	}

	/** Runs code as a script function of the game's system calls, with args as its locals. */
	private static int sys(String code, int... args) throws IOException {
		// The code becomes function F with args.length locals and is loaded into a fresh _SysCall;
		// F's return value is the result.
		VM vm = new _SysCall(null);
		vm.loadETF(("func F " + args.length + "\n" + code + "\n ret\n").getBytes("UTF-8"));
		return vm.callback("F", args);
	}

	private static GameNpc foe(int id, int x, int y) {
		GameNpc n = new GameNpc(id);
		n.faction = 1;
		n.setPosition(x, y);
		return n;
	}

	@Test
	public void roleBoardsTheCartThatCarriesItRidesAHorseAndTheStickAndKeysSteerIt() throws Exception {
		loadMap();
		worldScript();
		cache("1.ak", "5.ak", "6.ak");
		GameRole role = GameRole.createRole(1, "r");
		role.setPosition(40, 40);
		midlet.segmentHandle(seg(0x66B, 40, (byte) 35, (short) 60, (short) 40, (byte) 1, (byte) 1,
				(byte) 0, (byte) 1, (byte) 2, 1 << 6, (short) 6));
		AnimateCache.processAnimateReadyQueue();
		GameVehicle cart = (GameVehicle) GameSpriteManager.getSprite(40);
		// realize turns the cart and the role into script handles, passed as F's locals 0 and 1.
		int hc = VM.realize(null, cart);
		int hr = VM.realize(null, role);
		// After this call the cart is the controlled sprite, and moving it to x 120 carries the
		// role to 120 as well.
		sys(" load 0\n load 1\n push 0\n push 0\n sys 20688 4", hc, hr);
		assertSame(cart, RoleControl.instance.sprite);
		midlet.segmentHandle(seg(0x66E, 40, 3 << 18, 99, -1, (byte) 2));
		assertEquals(2, cart.weaponType);
		assertEquals(1, sys(" sys 21031 0"));
		assertEquals(1, sys(" load 0\n load 1\n sys 22168 2", 120 - GameView.viewX, 40 - GameView.viewY));
		for (int i = 0; i < 30 && cart.chase.chaseMode; i++)
			cart.cycle();
		assertEquals(120, cart.getX());
		assertEquals(120, role.getX());
		// The call on the role's handle gives control back to the role and clears its vehicle.
		sys(" load 0\n sys 20689 1", hr);
		assertSame(role, RoleControl.instance.sprite);
		assertNull(role.vehicle);
		sys(" str \"5.ak\"\n push 1\n sys 21033 2");
		AnimateCache.processAnimateReadyQueue();
		assertEquals("5.ak", role.horse.getCurrentAnimatePlayer().getAnimate().fileName);
		assertEquals(1, role.rideState);
		sys(" sys 21040 0");
		assertNull(role.horse);
		int[] box = {16, 336, 128, 128};
		System.arraycopy(box, 0, GameConfigEx.handleBoxArea, 0, 4);
		// With the stick area set, a touch at (150,400) moves the role 4 px in x over two cycles,
		// from 120 to 124.
		midlet.handleDir(150, 400);
		role.cycle();
		role.cycle();
		assertEquals(124, role.getX());
		midlet.pointReleased(150, 400);
		// After release, key -2 goes through flushKeyCache and moves the role 4 px in both x and y
		// over two cycles.
		UserAction.keyPressed(-2);
		UserAction.flushKeyCache();
		role.cycle();
		role.cycle();
		assertEquals(128, role.getX());
		assertEquals(44, role.getY());
		sys(" str \"5.ak\"\n push 1\n sys 21033 2");
		AnimateCache.processAnimateReadyQueue();
		// Mounted again, the tap at (200,44) puts the horse itself in motion.
		assertEquals(1, sys(" load 0\n load 1\n sys 22168 2", 200 - GameView.viewX, 44 - GameView.viewY));
		role.cycle();
		assertTrue(role.horse.getMove());
	}

	@Test
	public void targetIsAutoSelectedWhileWalkingSteppedForcedClearedSetAndLostFarAway() throws Exception {
		loadMap();
		GameRole role = GameRole.createRole(1, "r");
		role.setPosition(40, 40);
		// a is 60 px from the role and b is 80 px, both within 140, so walking picks the nearer a
		// first.
		GameNpc a = foe(5, 100, 40);
		GameNpc b = foe(6, 40, 120);
		RoleControl.setHandleDir(1, -1);
		role.cycle();
		role.cycle();
		assertSame(a, role.target);
		assertEquals(56, sys(" sys 20599 0"));
		sys(" sys 20611 0");
		assertSame(b, role.target);
		// With 22167 given 1, the chosen target holds through a cycle; once it is given 0 and
		// 20605 is given 0, auto-selection picks a again.
		sys(" push 1\n sys 22167 1");
		role.cycle();
		assertSame(b, role.target);
		sys(" push 0\n sys 22167 1\n push 0\n sys 20605 1");
		role.cycle();
		assertSame(a, role.target);
		sys(" sys 20609 0");
		assertNull(role.target);
		sys(" push 6\n sys 20610 1");
		assertSame(b, role.target);
		// At (40,400), b is more than 160 px away, beyond lostSelectDistance, so it is dropped and
		// a is picked again.
		b.setPosition(40, 400);
		role.cycle();
		assertSame(a, role.target);
	}

	@Test
	public void followChaseTrackAndGatherTime() throws Exception {
		loadMap();
		GameRole role = GameRole.createRole(1, "r");
		role.setPosition(40, 40);
		GameNetPlayer p = new GameNetPlayer(9);
		p.setPosition(120, 40);
		// The role follows player 9 and is expected to close to within 20 px of its x 120 in 30
		// cycles.
		assertEquals(1, sys(" push 9\n sys 21045 1"));
		assertEquals(9, sys(" sys 21046 0"));
		for (int i = 0; i < 30; i++)
			role.cycle();
		assertTrue(Math.abs(role.getX() - 120) <= 20);
		sys(" sys 21048 0");
		assertEquals(0, RoleControl.followId);
		// While the flag set by 20995 is 1, a tap move at (10,10) is refused with 0.
		sys(" push 1\n sys 20995 1");
		assertEquals(0, sys(" push 10\n push 10\n sys 22168 2"));
		sys(" push 0\n sys 20995 1");
		// This call sends the role to exactly (40,100).
		assertEquals(1, sys(" push 0\n push 40\n push 100\n push 8\n push 0\n push 0\n sys 22172 6"));
		for (int i = 0; i < 40 && role.chase.chaseMode; i++)
			role.cycle();
		assertEquals(40, role.getX());
		assertEquals(100, role.getY());
		int set = VM.realize(null,
				PipAnimateSet.loadBodyFile("9.ak", Files.readAllBytes(new File("stubs/content/9.ak").toPath())));
		// The tracker built with the 9.ak set is on p at once and gone after 30 manager cycles.
		sys(" load 0\n push 0\n push 0\n push 0\n push 10\n load 1\n push 0\n push 0\n push 0\n sys 20997 9",
				VM.realize(null, p), set);
		assertTrue(p.hasTracker);
		for (int i = 0; i < 30; i++)
			GameSpriteManager.cycle();
		assertFalse(p.hasTracker);
		// The 3000 written when sprite 11 is created comes back from 20512.
		MoveInfo.create(seg(0x66B, 11, (byte) 7, (short) 0, (short) 0, (byte) 1, (byte) 1, (short) 0, 3000, 0));
		assertEquals(3000, sys(" load 0\n sys 20512 1", VM.realize(null, GameSpriteManager.getSprite(11))));
	}

	private static byte[] content(String name) throws IOException {
		return Files.readAllBytes(new File("stubs/content/" + name).toPath());
	}

	private static int pixel(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so results compare as 0xRRGGBB.
		return p[0] & 0xFFFFFF;
	}

	@Test
	public void ctnTakesItsImageByNameIsSharedAndTheWeaponAndHeadAreaDraw() throws IOException {
		AnimateCache.recvImage("npc3.png", new ImageSet(content("npc3.png")));
		AnimateCache.recvImage("npc3_mark.png", new ImageSet(content("npc3_mark.png")));
		AnimateCache.recvAnimate("3.ctn", content("3.ctn"));
		GameNpc a = new GameNpc(20);
		GameNpc b = new GameNpc(21);
		MoveInfo.update(seg(0, 1 << 16, 3), a, false);
		MoveInfo.update(seg(0, 1 << 16, 3), b, false);
		AnimateCache.processAnimateReadyQueue();
		// Two NPCs given the same animate share one object, and AnimateCache counts two owners;
		// destroying one drops the count to 1.
		assertSame(a.getCurrentAnimatePlayer().getAnimate(), b.getCurrentAnimatePlayer().getAnimate());
		assertEquals(2, AnimateCache.getOwnerCount("3.ctn"));
		GameSpriteManager.doDestorySprite(a);
		assertEquals(1, AnimateCache.getOwnerCount("3.ctn"));
		cache("1.ak");
		EquipmentSet ep = new EquipmentSet();
		ep.load("33.ep", content("33.ep"));
		AnimateCache.recvEquip("33.ep", ep);
		GameRole role = GameRole.createRole(1, "r");
		role.requestAnimate("body", "1.ak");
		role.equip("1", "33.ep");
		AnimateCache.processAnimateReadyQueue();
		Image img = Image.createImage(40, 50);
		Graphics g = img.getGraphics();
		// The body is drawn with 33.ep equipped, and the two probes expect two different colours
		// from the stub images; the head icon is checked the same way.
		role.drawSprite(g, 15, 41, true);
		assertEquals(0x3060E0, pixel(img, 10, 30));
		assertEquals(0xC03030, pixel(img, 22, 25));
		img = Image.createImage(30, 30);
		role.drawHeadIcon(img.getGraphics(), 5, 5, false);
		assertEquals(0x3060E0, pixel(img, 10, 10));
		assertEquals(0xFFFFFF, pixel(img, 10, 22));
	}

	@Test
	public void scriptCreatesLooksUpAndDestroysSprites() throws IOException {
		GameRole role = GameRole.createRole(1, "r");
		// The chain returns 3 and leaves sprite 50 following the role; pop, dup and swap arrange
		// the stack between calls.
		assertEquals(3, sys(" push 2\n push 50\n sys 22169 2\n push 3\n sys 20631 2\n pop\n push 50\n sys 20652 1\n"
				+ " dup\n sys 20651 0\n swap\n sys 20684 2\n pop\n sys 20632 1"));
		GameSpriteEx s = (GameSpriteEx) GameSpriteManager.getSprite(50);
		assertSame(role, s.followOwner);
		GameNpc n = new GameNpc(51);
		n.questId = 7;
		// The result 7 matches the questId set on NPC 51.
		assertEquals(7, sys(" push 7\n sys 22135 1\n sys 22136 1"));
		// Sprite 50 is looked up by id and destroyed, after which the manager no longer holds it.
		sys(" push 50\n sys 20652 1\n sys 22170 1");
		assertNull(GameSpriteManager.getSprite(50));
	}
}
