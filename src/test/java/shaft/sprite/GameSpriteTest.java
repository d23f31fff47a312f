package shaft.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.map.GamePackage;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MapData;
import com.tordetix.core.sprite.GameSpriteVM;
import com.tordetix.core.world.GameSpriteManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import launcher.GameRunner;
import shaft._MIDlet;
import shaft.world.GameWorldEx;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSpriteTest {
	private GameWorldEx world;

	@Before
	public void setUp() {
		world = new GameWorldEx();
		new _MIDlet() {
			{
				gameWorld = world;
			}
		};
		GameSpriteManager.clear();
		GameView.inst = null;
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
		out.write(new byte[60]);
		out.writeByte(7);
		for (int i = 0; i < 7; i++)
			out.writeShort(0);
		out.writeShort(0);
		z.putNextEntry(new ZipEntry("0.mc"));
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
		return (md.mapCollisonData[md.getCellY(s.getY())][md.getCellX(s.getX())] & MapData.CELL_MASK_GROUND) != 0;
	}

	@Test
	public void serverMoveWalksAtSpeedThenStopsAndMayGo() {
		GameNetPlayer p = new GameNetPlayer(5);
		p.setPosition(100, 100);
		p.setSpeed(10);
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
		assertFalse("a blocked point is refused", GameSpriteVM.vm_sprite_start_chase_position(role, 0, 168, 56, -1, null, false));
		assertTrue(GameSpriteVM.vm_sprite_start_chase_position(role, 0, 264, 56, -1, null, false));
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
		s.processAction(1, true, false);
		for (int i = 0; i < 30; i++) {
			s.cycle();
			pet.cycle();
		}
		assertEquals(152, s.getX());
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
		npc.defaultEquip = new String[] {"3", "4.ep"};
		assertEquals("3.ep", npc.unequip("3"));
		assertFalse(body.isEquiped("3"));
		AnimateCache.processAnimateReadyQueue();
		assertEquals("3", body.getPartName("4.ep"));
	}

	@Test
	public void npcAntiBlockOpensCellsWhereItStandsAndMapChangeStillLoads() throws IOException {
		loadMap();
		GameRole.createRole(1, "r");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(77); o.writeByte(2); o.writeShort(168); o.writeShort(16); o.writeShort(0);
		o.writeInt(0); o.writeShort(1); o.write(new byte[] {0, 0, 1, 2}); o.writeInt(0);
		MoveInfo.create(new UASegment(0x66b, b.toByteArray()));
		byte[][] cells = GameView.inst.mapData.mapCollisonData;
		assertEquals(MapData.CELL_MASK_GROUND, cells[1][10] & cells[2][10]);
		Object old = world.getCurrentMap();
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
		for (int r = 0; r < 12; r++)
			for (int c = 0; c < 20; c++)
				cells[r][c] = (byte) (r < 8 && grid[r].charAt(c) == '.' ? 2 : 0);
		GameSpriteEx s = new GameSpriteEx(2, 4);
		s.setPosition(248, 24);
		assertTrue(s.chase.startChase(248, 24, 24, 88, 0, 8, -1, null, false));
		for (int i = 0; i < 100 && s.chase.chaseMode; i++)
			s.cycle();
		assertEquals(24, s.getX());
		assertEquals(88, s.getY());
	}
}
