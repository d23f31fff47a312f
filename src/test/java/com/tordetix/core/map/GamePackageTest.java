/*
 * Builds a zip package in memory and checks how GamePackage reads it. The zip holds a header
 * entry, a 3-tile sheet, map 3 with its collision bytes, a PIP image of two frames and an NPC set
 * drawing from it. The first test checks map fields, the packed tile words and collision cells.
 * The second draws the NPC frame into a bitmap and checks which pixels it covers, plain and
 * mirrored. start() swaps in a fresh buffer, so each entry's bytes are taken from bos before the
 * next start().
 */
package com.tordetix.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.tordetix.core.image.PipAnimateSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Graphics;

import launcher.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamePackageTest {
	private ByteArrayOutputStream bos;
	private DataOutputStream out;

	/**
	 * Each call replaces both bos and out, so the previous entry must already be put into the zip.
	 */
	private DataOutputStream start() {
		bos = new ByteArrayOutputStream();
		return out = new DataOutputStream(bos);
	}

	/**
	 * The left half of the columns gets leftColor and the rest rightColor. For w = 4, columns 0
	 * and 1 are left.
	 */
	private static byte[] png(int w, int h, int leftColor, int rightColor) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, x < w / 2 ? leftColor : rightColor);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	private void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
	}

	/** Package 18, 4x4 tiles, two landform sets from a 3-tile sheet, map 3 of 2x1 tiles, an NPC set whose PIP image is an entry. */
	private GamePackage pkg() throws IOException {
		ByteArrayOutputStream zbos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zbos);
		// The two 4s are tile width and height; the map's size in pixels is checked against them.
		start().writeShort(18); out.writeShort(4); out.writeShort(4);
		out.writeByte(2); out.writeUTF("t.png"); out.writeUTF("t.png"); out.writeUTF("n.ctn");
		put(zip, "package.dat", bos.toByteArray());
		// 12 by 4 holds three 4x4 tiles, so a tile frame of 7 is out of range.
		put(zip, "t.png", png(12, 4, 0xffff0000, 0xff00ff00));
		start().writeUTF("town"); out.writeShort(2); out.writeShort(1);
		out.write(new byte[] {2, 0, 2, 1, 1, 0, 0});
		out.write(new byte[] {2, 0, 0, 7, 0, 1, 2});
		out.writeByte(7);
		for (int l = 0; l < 7; l++) {
			// Only layer 2 gets an element, the shorts 0, 5, 6, 0. The test reads 5 from it.
			out.writeShort(l == 2 ? 1 : 0);
			if (l == 2)
				for (int i = 0; i < 4; i++) out.writeShort(new short[] {0, 5, 6, 0}[i]);
		}
		// One multi-animation NPC whose last short is 3, as the test reads back.
		out.writeShort(1); out.writeShort(1);
		for (int i = 0; i < 4; i++) out.writeShort(i);
		put(zip, "3.map", bos.toByteArray());
		put(zip, "3.mc", new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
		// PIP: merged, one 4x2 sheet red|green, frames left and right halves
		start().writeByte(1); out.writeByte(1);
		byte[] sheet = png(4, 2, 0xffff0000, 0xff00ff00);
		out.writeInt(sheet.length); out.write(sheet);
		out.writeShort(2);
		for (int f = 0; f < 2; f++) {
			out.writeByte(0); out.writeShort(f * 2); out.writeShort(0); out.writeShort(2); out.writeShort(2);
		}
		put(zip, "n.pip", bos.toByteArray());
		// NPC set: one frame = the right half at (0, 0); animate 0 shows it
		start().writeByte(1); out.writeByte(1); out.writeUTF("n.pip"); out.writeInt(0);
		out.writeByte(0); out.writeShort(1);
		out.writeByte(1); out.writeByte(0); out.writeByte(0); out.writeShort(1); out.writeShort(0); out.writeShort(0); out.writeByte(0);
		out.writeShort(1); out.writeShort(0); out.writeShort(0); out.writeShort(2); out.writeShort(2);
		out.writeByte(1); out.writeShort(0); out.writeByte(1);
		out.writeByte(0);
		put(zip, "n.ctn", bos.toByteArray());
		zip.close();
		// The whole zip is held as one byte array.
		return new GamePackage(zbos.toByteArray());
	}

	@Test
	public void mapsTilesAndCollisionComeFromTheirEntries() throws IOException {
		GamePackage p = pkg();
		GameMap map = p.loadMap(3);
		// The id combines package and map number: 18 * 16 + 3 = 291.
		assertEquals(18 * 16 + 3, map.id);
		// 2 by 1 tiles of 4 pixels give 8 by 4 pixels.
		assertEquals(8, map.width);
		assertEquals(4, map.height);
		assertEquals(5, ((short[]) map.layerData[2].elementAt(0))[1]);
		assertEquals(3, ((short[][]) map.multiAnimNPCs.elementAt(0))[0][3]);
		// tile 0 keeps both layers; tile 1 loses frame 7 (the sheet has 3) and its second layer moves up
		int[][] words = map.createBlurMapBuffer(p.loadAllLandformImage());
		assertEquals((2 << 27) | (2 << 22) | (1 << 18) | (1 << 11), words[0][0]);
		assertEquals((1 << 27) | (3 << 22), words[0][1]);
		// The 8 collision bytes form 2 rows of 4 cells, row-major, so row 1, column 2 is byte 1 *
		// 4 + 2 = 6.
		byte[][] cells = GamePackage.loadCollision((byte[]) p.getFileFromPackage("3.mc"), 2, 4);
		assertEquals(6, cells[1][2]);
		try {
			// There is no 4.map entry, so loading fails with IOException.
			p.loadMap(4);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void npcSetTakesItsImageFromThePackageAndDrawsMirrored() throws IOException {
		PipAnimateSet npc = pkg().loadNPCAnimates()[0];
		Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(new android.graphics.Canvas(bmp), 20, 20);
		// The frame is the sheet's green right half, drawn with its corner at the anchor (10, 10).
		// So (11, 11) is green and (9, 11), left of it, stays empty.
		npc.drawAnimateFrame(g, 0, 0, 10, 10);
		assertEquals(0xff00ff00, bmp.getPixel(11, 11));
		assertEquals(0, bmp.getPixel(9, 11));
		// Mirrored, the frame flips to the left of the anchor x: at (10, 5) it covers columns 8
		// and 9, so (8, 6) is green and (10, 6) is empty.
		npc.setMirror(true);
		npc.drawAnimateFrame(g, 0, 0, 10, 5);
		assertEquals(0xff00ff00, bmp.getPixel(8, 6));
		assertEquals(0, bmp.getPixel(10, 6));
	}
}
