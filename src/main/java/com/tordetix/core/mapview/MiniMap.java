/*
 * Loads a minimap picture for the world's current map and, in OpenGL mode, registers it as a
 * dynamic texture; subclasses draw it in drawMiniMap. The constructor stores itself in a static
 * field and tries to load at once. If the resource is missing, a file request is sent, and
 * setMiniMapFile later passes the bytes to the most recently built instance.
 */
package com.tordetix.core.mapview;

import android.graphics.Bitmap;

import com.tordetix.android.opengl.GLBitmap;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.android.opengl.GLTextureWrapper;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.util.UAUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MiniMap {

	protected GLTextureWrapper miniMapTexture;
	//minimap picture name
	protected String miniMapName;
	protected Image miniMapImage = null;
	protected int imgHeight;
	protected int imgWidth;
	public static boolean miniMapShow = false;
	private static MiniMap inst;

	public MiniMap(){
		inst = this;
		loadMiniMap();
	}

	public static String getMinimapFileName(){
		// Splits the map id into its high bits and its low four bits, so id 0x23 gives 2_3.png.
		return String.valueOf(GameMIDlet.inst.getWorld().currentMap.id >> 4)+ "_" + String.valueOf(GameMIDlet.inst.getWorld().currentMap.id & 0xf)+".png";
	}

	public static void setMiniMapFile(byte[] data){
		inst.createMapImage(data);
	}

	

	public void cycle(){
	}

	protected void loadMiniMap(){
		if(miniMapImage == null && GameMIDlet.inst.getWorld() != null && GameMIDlet.inst.getWorld().currentMap != null){
			String fileName = getMinimapFileName();
			byte[] bytes = GameMain.resourceManager.findResource(fileName);
			if(bytes==null){
				UAUtil.sendGetFile(fileName);
			} else {			
				createMapImage(bytes);
			}
		}
	}
	public void destroy(){
		if(Canvas.openglMode&&miniMapImage!=null){
			GLTextureManager.unregisterDynamicImage("map", miniMapName);
			miniMapImage = null;
		}
	}

	protected void createMapImage(byte[] bytes){
		// The old texture is unregistered first so that the previous minimap does not stay
		// registered under the map group.
		if(Canvas.openglMode)
			destroy();
		miniMapImage = Image.createImage(bytes, 0, bytes.length,Bitmap.Config.ARGB_8888);
		imgWidth = miniMapImage.getWidth();
		imgHeight = miniMapImage.getHeight();

		if(Canvas.openglMode){
			// registerDynamicImage fills pos[0] with the area's four values, which defineArea then
			// uses.
			int[][] pos = new int[1][];

			miniMapName =getMinimapFileName();
			miniMapTexture = new GLTextureWrapper(GLTextureManager.registerDynamicImage("map", 
					getMinimapFileName(), new GLBitmap[]{new GLBitmap(miniMapImage.getBitmap(), bytes)}, pos), 1);
			miniMapTexture.defineArea(pos[0][0], pos[0][1], pos[0][2], pos[0][3]);
		}
	}

	public abstract void drawMiniMap(Graphics g);
}
