/*
 * Builds a depth-ordered list of the map NPCs and sprites that are visible, draws them in that
 * order, picks the sprite under a pointer, and renders a scaled minimap. updateYOrder refills the
 * shared yOrder array and box scratch array each update, and drawYOrder walks yOrder afterwards,
 * so the sorting done there sets the draw order. The static motion, when set, is advanced in
 * updateYOrder and replaces the view origin in draw. The static boxMouse rectangle is overwritten
 * by both sprite picking and the exit test.
 */
package shaft.world;

import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.IYorder;
import com.tordetix.core.mapview.MapData;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.world.GameSpriteManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shaft.sprite.GameExit;
import shaft.sprite.GameNetPlayer;
import shaft.sprite.GameNpc;
import shaft.sprite.GameSpriteEx;
import shaft.sprite.RoleControl;

public class GameViewEx extends GameView {
	public static Image battleBackImg;

	public GameViewEx(GameMap map) {
		super(map);
	}

	/**
	 * Entries are added in three passes: layers 0 and 1, then sprites, then layers 2 and up. The
	 * sort key adds one map height per layer above 2 and subtracts one per layer below it, so with
	 * height 1000 a layer-3 NPC at y 50 gets key 1050 and a layer-2 sprite at y 900 gets key 900.
	 */
	@Override
	protected void updateYOrder() {
		// each entry is four shorts: type (0 = sprite, 100 + layer = map npc), index, sort key, x
		int yOrderPoint = 0;
		GameMap tmpMap = mapData.map;
		for (int i = 0; i < 2; i++) {
			int count = tmpMap.layerData[i].size();
			for (int j = 0; j < count; j++) {
				short[] data = (short[]) tmpMap.layerData[i].elementAt(j);
				if (mapNPCInScreen(data)) {
					short x = data[1];
					short y = data[2];
					yOrder[yOrderPoint++] = (short) (100 + i);
					yOrder[yOrderPoint++] = (short) j;
					yOrder[yOrderPoint++] = (short) (y + tmpMap.height * (i - 2));
					yOrder[yOrderPoint++] = x;
				}
			}
		}
		// Only entries from here on are sorted, so layers 0 and 1 keep their insertion order and
		// come first in the array.
		int landStart = yOrderPoint;
		int count = GameSpriteManager.gameSprites.size();
		int showPlayerCount = 0;
		for (int i = 0; i < count; i++) {
			IYorder iYorder = (IYorder) GameSpriteManager.gameSprites.elementAt(i);
			if (iYorder instanceof GameNetPlayer) {
				showPlayerCount++;
				// Net players are counted in list order before the on-screen test, so with a limit
				// of 2 the third net player is flagged and left out even when the first two are
				// off screen.
				if (showPlayerCount > GameConfigEx.netplayerShowMaxCount) {
					((GameNetPlayer) iYorder).beSkiped = true;
					continue;
				}
			}
			box = iYorder.getAnimateBox(box);
			if (MathUtil.rectIntersect(box[0], box[1], box[2], box[3], viewX, viewY, showWidth, showHeight)) {
				yOrder[yOrderPoint++] = 0;
				// The index is the sprite's position in gameSprites now; drawYOrder checks it
				// against the list size before use.
				yOrder[yOrderPoint++] = (short) i;
				yOrder[yOrderPoint++] = (short) (iYorder.getY() + tmpMap.height * (iYorder.getLayerIndex() - 2));
				yOrder[yOrderPoint++] = (short) iYorder.getX();
			}
		}
		for (int i = 2; i < tmpMap.layerData.length; i++) {
			count = tmpMap.layerData[i].size();
			for (int j = 0; j < count; j++) {
				short[] data = (short[]) tmpMap.layerData[i].elementAt(j);
				if (mapNPCInScreen(data)) {
					short x = data[1];
					short y = data[2];
					yOrder[yOrderPoint++] = (short) (100 + i);
					yOrder[yOrderPoint++] = (short) j;
					yOrder[yOrderPoint++] = (short) (y + tmpMap.height * (i - 2));
					yOrder[yOrderPoint++] = x;
				}
			}
		}
		yOrderCount = yOrderPoint;
		// Shifting by 2 turns short counts into entry counts: landStart 12 is entry 3.
		sort(yOrder, landStart >> 2, (yOrderCount - landStart) >> 2);
		if (motion != null) {
			motion.calculate();
		}
	}

	private static int[] boxMouse = new int[4];

	/**
	 * Returns the selectable sprite whose box holds the point and whose box centre is nearest, or
	 * null. A strict less-than keeps the earlier sprite on a tie, and centres 1000 or more away
	 * never win.
	 */
	public GameSpriteEx getMouseSelectSprite(int x, int y) {
		// x, y are on the screen: divided by the view scale, plus the view origin, on the map.
		int realX = (int) (x / GameView.scale) + GameView.viewX;
		int realY = (int) (y / GameView.scale) + GameView.viewY;
		GameSpriteEx rtn = null;
		int minDistance = 1000;
		for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
			GameSpriteEx gameSprite = (GameSpriteEx) GameSpriteManager.gameSprites.elementAt(i);
			if (RoleControl.selectTarget.checkTarget(gameSprite) == null) {
				continue;
			}
			boxMouse = gameSprite.getAnimateBox(boxMouse);
			int[] edgeBox = gameSprite.getEdgeBox();
			if (edgeBox != null) {
				boxMouse = edgeBox;
			}
			if (gameSprite instanceof GameNpc) {
				for (int j = 0; j < gameSprite.animates.size(); j++) {
					AnimatePlayer ap = (AnimatePlayer) gameSprite.animates.elementAt(j);
					String apName = ap.getAnimateName();
					// For these three animations the top moves up 45 while the height grows by 45,
					// so only the upper edge changes: y 100, height 60 becomes y 55, height 105,
					// with the bottom still at 160.
					if (apName.equals("Deamon_0") || apName.equals("Deamon_1") || apName.equals("Deamon_2")) {
						boxMouse[1] -= 45;
						boxMouse[3] += 45;
						break;
					}
				}
				// The box grows upward by one text line to cover the head text.
				if (gameSprite.headStringShow) {
					boxMouse[1] -= GraphicsUtil.LINE_HEIGHT;
					boxMouse[3] += GraphicsUtil.LINE_HEIGHT;
				}
			}
			if (MathUtil.rectIn(realX, realY, boxMouse)) {
				int distance = MathUtil.distance(boxMouse[0] + boxMouse[2] / 2, boxMouse[1] + boxMouse[3] / 2, realX, realY);
				if (distance < minDistance) {
					minDistance = distance;
					rtn = gameSprite;
				}
			}
		}
		return rtn;
	}

	/**
	 * Takes map coordinates, not screen ones, and returns true on the first exit whose box holds
	 * the point.
	 */
	public static boolean positionIsExit(int x, int y) {
		for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
			GameSpriteEx exit = (GameSpriteEx) GameSpriteManager.gameSprites.elementAt(i);
			if (exit instanceof GameExit) {
				boxMouse = exit.getAnimateBox(boxMouse);
				if (MathUtil.rectIn(x, y, boxMouse)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void drawYOrder(Graphics g, int viewX, int viewY) {
		int aniSetId = 0;

		// A new vector each draw, filled with the box of every sprite drawn this pass.
		mapNpcDirtyData = new Vector<>();
		for (int i = 0; i < yOrderCount; i += 4) {
			short type = yOrder[i];
			short idx = yOrder[i + 1];
			switch (type) {
			case 0: {
				// Guards against the sprite list having shrunk since updateYOrder stored the
				// index.
				if (idx < GameSpriteManager.gameSprites.size()) {
					IYorder iYorder = (IYorder) GameSpriteManager.gameSprites.elementAt(idx);
					iYorder.drawYorder(g, viewX, viewY);
					box = iYorder.getAnimateBox(box);
					addMapNpcDirtyData(box, viewX, viewY);
				}
			}
				break;
			default: // npc
			{
				final int layerIndex = type - 100;
				short[] data = (short[]) mapData.map.layerData[layerIndex].elementAt(idx);
				int animateId = data[0];
				// An animate id of -1 means data[3] indexes multiAnimNPCs instead of the animate
				// set.
				if (animateId == -1) {
					short[][] cData = (short[][]) mapData.map.multiAnimNPCs.elementAt(data[3]);
					drawMultiAnimNPC(layerIndex, cData, box, g, viewX, viewY);
				} else {
					// The animate box is relative, so the NPC's position in data[1] and data[2] is
					// added.
					MapData.mapNpcAnimateSet[aniSetId].getAnimateBox(box, animateId);
					box[0] += data[1];
					box[1] += data[2];
					drawSingleAnimNPC(layerIndex, aniSetId, data, box, g, viewX, viewY);
				}
			}
			}
		}
	}

	/**
	 * While a motion runs, its position is used in place of the caller's view origin.
	 */
	@Override
	public void draw(Graphics g, int viewX, int viewY) {
		if (motion != null) {
			super.draw(g, motion.viewX, motion.viewY);
		} else
			super.draw(g, viewX, viewY);
	}

	public static GameViewMotion motion;
	GLGraphics mapTopBatch, mapBottomBatch;

	public void drawMiniMap(Graphics g, int viewX, int viewY, int clipX, int clipY, int clipW, int clipH) {
		// Outside OpenGL mode nothing is drawn.
		if (Canvas.openglMode) {
			// The tile batches are built once, on first use, with top rows in mapTopBatch and bottom
			// rows in mapBottomBatch.
			if (mapTopBatch == null) {
				mapTopBatch = new GLGraphics();
				mapBottomBatch = new GLGraphics();
				int endX = mapData.tileXCount;
				int endY = mapData.tileYCount;
				for (int i = 0; i < endY; i++) {
					if (i >= endY) {
						break;
					}
					int[] lineData = mapData.mapDataBuffer[i];
					for (int j = 0; j < endX; j++) {
						if (j >= endX) {
							break;
						}
						int x = j * mapData.tileWidth;
						int y = i * mapData.tileHeight;
						// Rows split at endY / 2: with 9 rows, rows 0 to 3 go to the top batch and
						// 4 to 8 to the bottom.
						if (i < endY / 2) {
							drawMapTile(mapTopBatch, x, y, j, lineData);
						} else {
							drawMapTile(mapBottomBatch, x, y, j, lineData);
						}
					}
				}
			}
			// miniMapScale is a percentage: 25 gives 0.25.
			float scale = GameConfigEx.miniMapScale / 100f;
			GLGraphics gg = (GLGraphics) g;
			int oclipX = gg.getClipX();
			int oclipY = gg.getClipY();
			int oclipW = gg.getClipWidth();
			int oclipH = gg.getClipHeight();
			// Clip and view offset are divided by the scale so that after setScale they land on
			// the requested screen area: width 100 at 0.25 becomes 400.
			gg.setClip((int) (clipX / scale), (int) (clipY / scale), (int) (clipW / scale), (int) (clipH / scale));
			float oldScale = gg.getScale();
			gg.setScale(scale);

			int transViewX = (int) (viewX / scale);
			int transViewY = (int) (viewY / scale);

			gg.translate(transViewX, transViewY);
			gg.drawBatch(mapTopBatch);
			gg.drawBatch(mapBottomBatch);

			// Every NPC on every layer is drawn, without the on-screen test, at zero view offset
			// since translate already places them.
			for (int i = 0; i < mapData.map.layerData.length; i++) {
				int count = mapData.map.layerData[i].size();
				for (int j = 0; j < count; j++) {
					short[] data = (short[]) mapData.map.layerData[i].elementAt(j);
					int animateId = data[0];
					if (animateId == -1) {
						short[][] cData = (short[][]) mapData.map.multiAnimNPCs.elementAt(data[3]);
						drawMultiAnimNPC(i, cData, box, g, 0, 0);
					} else {
						MapData.mapNpcAnimateSet[0].getAnimateBox(box, animateId);
						box[0] += data[1];
						box[1] += data[2];
						drawSingleAnimNPC(i, 0, data, box, g, 0, 0);
					}
				}
			}
			// Translation, scale and clip are undone so later drawing is unaffected.
			gg.translate(-transViewX, -transViewY);
			gg.setScale(oldScale);
			gg.setClip(oclipX, oclipY, oclipW, oclipH);
		}
	}

}
