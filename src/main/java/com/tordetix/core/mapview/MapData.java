/*
 * Holds the view-side data for one GameMap: tile sizes, a blurred tile buffer built from landform
 * images, a collision grid at twice the tile resolution in each axis, and an off-screen background
 * image for non-OpenGL drawing. The constructor runs rebuildViewData, which fills these in a fixed
 * order. The collision queries then read mapCollisonData, whose cells hold bit flags tested
 * against the CELL_MASK values. The minimap and NPC animation set are static, so every instance
 * shares them, and each new MapData replaces the minimap and reloads the animations.
 */
package com.tordetix.core.mapview;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.map.GamePackage;
import com.tordetix.core.map.LandformImage;
import com.tordetix.core.util.MathUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapData {

	/**
	 * Bit flags in each collision cell. A cell passes a test when it has any of the requested mask
	 * bits set; a zero result means blocked.
	 */
	public static final byte CELL_MASK_SIGHT = 0x0001;
	public static final byte CELL_MASK_GROUND = 0x0002;
	public static final byte CELL_MASK_SKY = 0x0004;

	public static MiniMap miniMap;

	/**
	 * Set by each constructor so that rebuildViewData reloads the static NPC animations once, then
	 * cleared.
	 */
	public static boolean mapNpcAnimateNeedLoad = true;
	public static PipAnimateSet[] mapNpcAnimateSet = null;

	public int tileXCount;
	public int tileYCount;

	public int pathTileXCount;
	public int pathTileYCount;

	public int pathTileWidth;
	public int pathTileHeight;

	public GameMap map;

	public int tileWidth;
	public int tileHeight;

	public int bgCellW;
	public int bgCellH;
	public int bgWidth;
	public int bgHeight;

	public int[][] mapDataBuffer = null;
	/**
	 * True while mapDataBuffer has been dropped or not yet built; it keeps releaseMapDataBuffer
	 * and rebuildMapDataBuffer from repeating their work.
	 */
	public boolean mapDataBufferReleased = true;
	public byte[][] mapCollisonData = null;
	public byte[] rawCollisionData = null;
	public LandformImage[] landformImages = null;
	public boolean useImageBuffer = true;
	public boolean isFirstBgImage = true;
	public Image bgImg = null;
	
	/**
	 * Each tile splits into 2x2 collision cells: 32-pixel tiles give 16-pixel cells, and 20 tiles
	 * across give 40 cells.
	 */
	private static final byte PATH_SHIFT = 1; 
	
	public Graphics bgGraphics;

	public MapData(GameMap map){
		this.map = map;
		miniMap = GameMIDlet.inst.createMiniMap();
		mapNpcAnimateNeedLoad = true;
		rebuildViewData();
	}

	public int getTileX(int x){
		return x/tileWidth;
	}

	public int getTileY(int y){
		return y/tileHeight;
	}

	public int getCellX(int x){
		return x/pathTileWidth;
	}

	public int getCellY(int y){
		return y/pathTileHeight;
	}

	/**
	 * Falls back to the view size when no map is attached.
	 */
	public int getMapHeight(){
		if(map != null)
		return map.height;
		else
			return GameView.viewHeight;
	}

	public int getMapWidth(){
		if(map != null)
		return map.width;
		else 
			return GameView.viewWidth;
	}
	
	
	public void rebuildViewData(){
		try {
			tileWidth = map.owner.blurTileWidth;
			tileHeight = map.owner.blurTileHeight;
			
			landformImages = map.owner.loadAllLandformImage();
			
			makeMapDataBuffer();
			mapDataBufferReleased = false;
			if(mapNpcAnimateNeedLoad){
				mapNpcAnimateSet = null;
				mapNpcAnimateSet = map.owner.loadNPCAnimates();
				mapNpcAnimateNeedLoad = false;
			}			
			tileXCount = map.mapData[0].length;
			tileYCount = map.mapData.length;
			// These must be set before rebuildMapCollisionData, which sizes the grid from
			// pathTileXCount and pathTileYCount.
			pathTileWidth = tileWidth >> PATH_SHIFT;
			pathTileHeight = tileHeight >> PATH_SHIFT;
			pathTileXCount = tileXCount << PATH_SHIFT;
			pathTileYCount = tileYCount << PATH_SHIFT;
			rebuildMapCollisionData();
			rebuildImageBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 移动碰撞的计算
	 * @param x 人物所在地图的坐标x
	 * @param y 人物所在地图的坐标y
	 * @param w 人物的宽度
	 * @param h 人物的高度
	 * @param direct 人物的方向:由GameRole提供的下面的字段标记
	 *  DIR_NONE = -1;<br/>
		DIR_N = 0;<br/>
		DIR_NE = 1;<br/>
		DIR_E = 2;<br/>
		DIR_SE = 3;<br/>
		DIR_S = 4;<br/>
		DIR_SW = 5;<br/>
		DIR_W = 6;<br/>
		DIR_NW = 7;<br/>
	 * @param oldX 人物原来的地图坐标x
	 * @param oldY 人物原来的地图坐标y
	 * @param currentResult 如果该处不可移动，返回原来的result
	 * @return 如果该处可移动，返回比result小或等于的result（因为碰撞后面需要继续测试，所以需要使result比之前得的结果小,
	 * 			如果根本不用测试，那么result的值返回后，不会减少，所以根据得到的结果进行的测试也会再次进行，而且代码的可读性大大增加）<br/>
	 * 			注意：这时返回的result，表示在origin的基础上，该result可以移动到的最远地方，说明结果
	 * 			
	 */
	public int collisionMap(int x,int y, int w, int h, int direct, int oldX, int oldY, int currentResult, byte mask){
		int result = currentResult;
		if(GameView.inst == null || map == null) return result;

		int startX = getCellX((short)x);
		int startY = getCellY((short)y);
		// The end cell skips an exact boundary: with 16-pixel cells, x=10 and w=20 give x+w=30,
		// which is cell 1 plus 1 for the remainder. Cells 0 to 2 are scanned, and rectIntersect
		// then skips cell 2, which starts at 32.
		int endX = getCellX((short)(x+w)) + ((x+w)%pathTileWidth==0?0:1);
		int endY = getCellY((short)(y+h)) + ((y+h)%pathTileHeight==0?0:1);

		if(startX<0)startX=0;
		if(startY<0)startY=0;
		if(endX>=pathTileXCount)endX = (pathTileXCount-1);
		if(endY>=pathTileYCount)endY = (pathTileYCount-1);

		for (int i=startY; i <= endY; i++){
			for (int j=startX; i <= endY && j <= endX; j++){
				int oldResult = result;
				int tx = j * pathTileWidth;
				int ty = i * pathTileHeight;
				int tw = pathTileWidth;
				int th = pathTileHeight;
				//未碰撞上的话，result保持原来的
				if(!MathUtil.rectIntersect(tx, ty, tw, th, x, y, w, h)) continue;
				//能碰撞上，且该处不可行走时，重新计算result
				if((mapCollisonData[i][j] & mask )== 0){
					result = MathUtil.calculateDistance(tx, ty, tw, th, oldX, oldY, w, h, direct);
				}
				// Taking the minimum means the result never grows across cells, so a later free
				// cell cannot undo an earlier block.
				result = Math.min(result,oldResult);
			}
		}
		return result;
	}

	public void rebuildImageBuffer(){
		if(!Canvas.openglMode && useImageBuffer){
			// With a 240-pixel view and 32-pixel tiles, 240/32=7 plus 1 is 8, and the 16-pixel
			// remainder adds one more. The buffer is then 9 tiles, or 288 pixels, wide.
			bgCellW = GameView.viewWidth / tileWidth + 1;
			bgCellH = GameView.viewHeight / tileHeight + 1;

			if(GameView.viewWidth % tileWidth != 0){
				bgCellW+=1;
			}
			if(GameView.viewHeight % tileHeight != 0){
				bgCellH+=1;
			}

			bgWidth = bgCellW * tileWidth;
			bgHeight = bgCellH * tileHeight;
				bgImg = null;
				bgImg = Image.createImage(bgWidth,bgHeight);
				bgGraphics = bgImg.getGraphics();

			isFirstBgImage = true;
		}
	}

	public void rebuildMapCollisionData(){
		try {
			if(map.owner!=null){

				int mapID = GameMIDlet.inst.getWorld().playerNextMap;

				//地图碰撞数据id只用后四位
				mapID = mapID&0x0f;

				rawCollisionData = (byte[])map.owner.getFileFromPackage(String.valueOf(mapID)+".mc");
			}
			// When owner is null, the previously loaded raw data is parsed again at the current
			// grid size.
			mapCollisonData = GamePackage.loadCollision(rawCollisionData, pathTileYCount, pathTileXCount);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseMapDataBuffer(){
		if(!mapDataBufferReleased){
			mapDataBufferReleased = true;
			mapDataBuffer = null;
			System.gc();
		}
	}

	/**
	 * Rebuilding also sets isFirstBgImage so that the background is treated as a first image
	 * again.
	 */
	public void rebuildMapDataBuffer(){
		if(mapDataBufferReleased){
			makeMapDataBuffer();
			mapDataBufferReleased = false;
			isFirstBgImage = true;
		}
	}

	/**
	 * Checks only the ground bit of the single cell holding the point; points outside the grid
	 * count as blocked.
	 */
	public boolean canMove(int x, int y, boolean fly){
		byte mask = CELL_MASK_GROUND;

		int testx = getCellX(x);
		int testy = getCellY(y);
		if(testx<0 || testx >= mapCollisonData[0].length ) return false;
		if(testy<0 || testy >= mapCollisonData.length ) return false;
		return (mapCollisonData[testy][testx] & mask )!=0;
	}

	private void makeMapDataBuffer(){
		mapDataBuffer = map.createBlurMapBuffer(landformImages);
	}

	/**
	 * Arguments are in cell units with exclusive ends, clipped to the grid; setting the ground bit
	 * makes every covered cell walkable.
	 */
	public void eraseCollision(int tx, int ty, int tw, int th){
		int xstart= tx;
		int ystart= ty;
		int xend=tx+tw;
		int yend=ty+th;
		if(xstart<0){
			xstart=0;
		}
		if(ystart<0){
			ystart=0;
		}
		if(xend>pathTileXCount){
			xend=pathTileXCount;
		}
		if(yend>pathTileYCount){
			yend=pathTileYCount;
		}
		for(int m=xstart; m<xend;m++){
			for (int n=ystart;n<yend;n++){
				mapCollisonData[n][m]|=CELL_MASK_GROUND;
			}
		}
	}

	/**
	 * Returns true when blocked: when the rectangle leaves the map's pixel bounds, or when any
	 * covered cell has none of the mask bits. The end uses x+w-1, so with 16-pixel cells x=16 and
	 * w=16 cover only cell 1.
	 */
	public boolean collisionMap(int x, int y, int w, int h, byte mask){
		if(x<0 || y<0 || x+w>map.width || y+h>map.height) return true;
		int startX = getCellX(x);
		int startY = getCellY(y);
		int endX = getCellX(x+w-1);
		int endY = getCellY(y+h-1);

		for (int i=startY; i <= endY ; i++){
			for (int j=startX; j <= endX; j++){
				int tx = j;
				int ty = i;
				if((mapCollisonData[ty][tx] & mask )==0) return true;
			}
		}
		return false;
	}
}
