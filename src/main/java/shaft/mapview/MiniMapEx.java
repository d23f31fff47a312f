/*
 * Draws a clipped, role-centered window onto the mini-map image, then sprite markers and a border
 * on top. All layout comes from the static miniMapConfig array, which every instance shares.
 * rebuildMiniMap runs after the image is created or the config is replaced. It bakes in alpha
 * outside OpenGL mode, fits the window size to the image, pins the window to the right edge of the
 * view, and recenters. makeRoleCenter sets imgX/imgY, the image position that drawMiniMap,
 * drawPoint and drawIcon all offset by. Each sprite's miniMapState picks a dot, a flickering dot,
 * or an icon, either culled at the window edge or clamped inside it.
 */
package shaft.mapview;

import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MiniMap;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.world.GameSpriteManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shaft.sprite.GameNetPlayer;
import shaft.sprite.GameRole;
import shaft.sprite.GameSpriteEx;
import shaft.sprite.RoleControl;
import shaft.util.GraphicsUtilEx;

public class MiniMapEx extends MiniMap {
	/**
	 * The private constants are indices into miniMapConfig; the STATE_ values are compared with
	 * each sprite's miniMapState.
	 */
	private static final byte MINI_MAP_SCALE = 6;
	private static final byte MINI_MAP_POINT_SIZE = 5;
	private static final byte MINI_MAP_SHOW_HEIGHT = 4;
	private static final byte MINI_MAP_SHOW_WIDTH = 3;
	private static final byte MINI_MAP_SHOW_Y = 2;
	private static final byte MINI_MAP_SHOW_X = 1;
	public static final byte MINI_MAP_CONIFG_ALPHA = 0;
	public static final byte STATE_UNSHOW = 0;
	public static final byte STATE_SHOW = 1;
	public static final byte STATE_FLICKER = 2;
	public static final byte STATE_FORCE = 3;
	public static final byte STATE_FORCE_ICON = 4;
	public static final byte STATE_ICON = 5;
	public int[] getConfig() {
		return miniMapConfig;
	}

	/**
	 * Stores the caller's array itself rather than a copy; rebuildMiniMap then overwrites its
	 * width, height and X entries.
	 */
	public void setConfig(int[] config) {
		miniMapConfig = config;
		rebuildMiniMap();
	}

	/**
	 * Defaults by index: alpha 175, X 5, Y 5, width 70, height 70, point size 4, and a scale shift
	 * of 3 (world coordinates divided by 8).
	 */
	public static int[] miniMapConfig = new int[] { 175 , 5 , 5 , 70 , 70, 4 , 3};
	
	
	/**
	 * Screen position of the map image's top-left corner, set by makeRoleCenter.
	 */
	protected int imgX;
	protected int imgY;
	
	protected void createMapImage(byte[] mapData) {
		super.createMapImage(mapData);
		rebuildMiniMap();
	}

	
	public void rebuildMiniMap() {
		if (miniMapImage != null) {
			// Alpha is baked into the image only for values 1 to 254 and only outside OpenGL mode;
			// in OpenGL mode it is applied when the texture is drawn.
			if (miniMapConfig[MINI_MAP_CONIFG_ALPHA] > 0 && miniMapConfig[MINI_MAP_CONIFG_ALPHA] < 255 && !Canvas.openglMode) {
				miniMapImage = GraphicsUtilEx.createAlphaImage(miniMapImage, miniMapConfig[MINI_MAP_CONIFG_ALPHA]);
			}
			// The window is the smaller of the image size and 70 on each axis.
			if (miniMapImage.getWidth() < 70)
				miniMapConfig[MINI_MAP_SHOW_WIDTH] = miniMapImage.getWidth();
			else
				miniMapConfig[MINI_MAP_SHOW_WIDTH] = 70;
			if (miniMapImage.getHeight() < 70)
				miniMapConfig[MINI_MAP_SHOW_HEIGHT] = miniMapImage.getHeight();
			else
				miniMapConfig[MINI_MAP_SHOW_HEIGHT] = 70;
			// Right-aligns the window 5 pixels from the view edge; for example, a view width of
			// 240 and a window width of 70 give X 165.
			miniMapConfig[MINI_MAP_SHOW_X] = GameView.viewWidth
					- miniMapConfig[MINI_MAP_SHOW_WIDTH] - 5;
			makeRoleCenter();
		}
	}

	public void drawMiniMap(Graphics g) {
		if (!miniMapShow)
			return;
		// Recenters only while the role moves or chases, so an idle role keeps the last offset.
		if (RoleControl.instance.getSprite() != null && (RoleControl.instance.getSprite().getMove() || RoleControl.instance.getSprite().chase.chaseMode))
			makeRoleCenter();
		
		// Alpha 0 hides the map image, but sprites and the border are still drawn.
		if (miniMapImage != null && miniMapConfig[MINI_MAP_CONIFG_ALPHA] > 0) {
			g.setClip(miniMapConfig[MINI_MAP_SHOW_X],
					miniMapConfig[MINI_MAP_SHOW_Y],
					miniMapConfig[MINI_MAP_SHOW_WIDTH],
					miniMapConfig[MINI_MAP_SHOW_HEIGHT]);
			// Packs alpha into the top byte with white RGB; for example, 175 gives 0xAFFFFFFF.
			if (Canvas.openglMode)
				((GLGraphics)g).drawTexture(miniMapTexture, 0, 0, imgX, imgY, (miniMapConfig[MINI_MAP_CONIFG_ALPHA]<<24)|0x00ffffff);
			else
				g.drawImage(miniMapImage, imgX, imgY, Graphics.LEFT|Graphics.TOP);
		}
		drawSpriteInMiniMap(g);
		// The clip is restored before drawing the border, because the border lies one pixel
		// outside the window.
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);

		g.setColor(0x0098c5ff);
		// With x-1 and width+1, drawRect outlines a one-pixel ring just around the window.
		g.drawRect(miniMapConfig[MINI_MAP_SHOW_X] - 1,
				miniMapConfig[MINI_MAP_SHOW_Y] - 1,
				miniMapConfig[MINI_MAP_SHOW_WIDTH] + 1,
				miniMapConfig[MINI_MAP_SHOW_HEIGHT] + 1);
	}

	private void drawSpriteInMiniMap(Graphics g) {
		// The size is read once. If a lookup or cast throws, the whole sprite pass ends instead of
		// skipping that sprite.
		int size = GameSpriteManager.gameSprites.size();
		for (int i = 0; i < size; i++) {
			GameSpriteEx sprite = null;
			try {
				sprite = (GameSpriteEx) GameSpriteManager.gameSprites
						.elementAt(i);
			} catch (Exception e) {
				return;
			}
			if (sprite.miniMapState <= 0)
				continue;
			// net players are only shown when they are in the role's map instance
			if ((sprite.getMapId() != GameRole.role.getMapId() || sprite.getMapInstanceId() != GameRole.role.getMapInstanceId())
					&& (sprite instanceof GameNetPlayer))
				continue;
			// STATE_FORCE and STATE_FORCE_ICON clamp the marker inside the window; the other
			// states drop markers that fall outside it. Unknown states draw nothing.
			switch(sprite.miniMapState){
			case STATE_ICON:
				drawIcon( g, sprite.inMiniMapIcon , sprite.inMiniMapIconIndex , sprite.getX() , sprite.getY() , false);
				break;
			case STATE_FORCE:
				drawPoint( g, sprite.getX() , sprite.getY() , sprite.inMiniMapColor , -1, true );
				break;
			case STATE_FLICKER:
				drawPoint( g, sprite.getX() , sprite.getY() , sprite.inMiniMapColor , sprite.inMiniMapFlickerColor, false );
				break;
			case STATE_SHOW:
				drawPoint( g, sprite.getX() , sprite.getY() , sprite.inMiniMapColor , -1, false );
				break;
			case STATE_FORCE_ICON:
				drawIcon( g, sprite.inMiniMapIcon , sprite.inMiniMapIconIndex , sprite.getX() , sprite.getY() , true);
				break;
			}
		}


	}
	
	/**
	 * Clamps so the element lies fully inside the window; for example, with X 165, width 70 and
	 * size 4, an x of 300 becomes 231.
	 */
	private int[] calcForcePosition( int x , int y , int width , int height ){
		if(x < miniMapConfig[MINI_MAP_SHOW_X])
			x = miniMapConfig[MINI_MAP_SHOW_X];
		else if( x > miniMapConfig[MINI_MAP_SHOW_X] + miniMapConfig[MINI_MAP_SHOW_WIDTH] - width)
			x = miniMapConfig[MINI_MAP_SHOW_X] + miniMapConfig[MINI_MAP_SHOW_WIDTH] - width;
		
		if(y < miniMapConfig[MINI_MAP_SHOW_Y])
			y = miniMapConfig[MINI_MAP_SHOW_Y];
		else if( y > miniMapConfig[MINI_MAP_SHOW_Y] + miniMapConfig[MINI_MAP_SHOW_HEIGHT] - height)
			y = miniMapConfig[MINI_MAP_SHOW_Y] + miniMapConfig[MINI_MAP_SHOW_HEIGHT] - height;
		return new int[]{x,y};
	}
	
	private void drawPoint( Graphics g , int x , int y , int col , int flickerColor , boolean forceDraw){
		// Converts world coordinates to screen coordinates and centers the dot; for example, x 800
		// with shift 3 gives 100, and adding imgX 100 and subtracting 2 gives 198.
		x = (x >> miniMapConfig[MINI_MAP_SCALE]) + imgX - (miniMapConfig[MINI_MAP_POINT_SIZE]>>1);
		y = (y >> miniMapConfig[MINI_MAP_SCALE]) + imgY - (miniMapConfig[MINI_MAP_POINT_SIZE]>>1);
		if(forceDraw ){
			int[] c = calcForcePosition( x , y , miniMapConfig[MINI_MAP_POINT_SIZE] , miniMapConfig[MINI_MAP_POINT_SIZE]);
			x = c[0];
			y = c[1];
		}else if( outOfMiniMap( x , y , miniMapConfig[MINI_MAP_POINT_SIZE] , miniMapConfig[MINI_MAP_POINT_SIZE]))
			return;
		g.setColor(col);
		// A flicker color of -1 means no flicker; otherwise it shows for ticks 5 to 7 of every 8.
		if(flickerColor != -1 && GameMain.tick % 8 > 4)
			g.setColor(flickerColor);
		g.fillRect(x, y, miniMapConfig[MINI_MAP_POINT_SIZE], miniMapConfig[MINI_MAP_POINT_SIZE] );
	}
	
	private void drawIcon( Graphics g , Object icon, int iconIndex, int x , int y , boolean forceDraw){
		if(icon == null)
			return;
		
		Image image = null;
		ImageSet imageSet = null;
		AnimatePlayer animPlayer = null;
		int width , height;
		// For an AnimatePlayer, entries 2 and 3 of the returned box give the size, and entries 0
		// and 1 give an offset subtracted after placement.
		int[] temp = new int[4];
		if(icon instanceof ImageSet){
			imageSet = (ImageSet)icon;
			width = imageSet.getFrameWidth(iconIndex);
			height = imageSet.getFrameHeight(iconIndex);
		}else if(icon instanceof AnimatePlayer){
			animPlayer = (AnimatePlayer)icon;
			temp = animPlayer.getAnimateBox(temp, iconIndex);
			width = temp[2];
			height = temp[3];
		}else if(icon instanceof Image){
			image = (Image)icon;
			width = image.getWidth();
			height = image.getHeight();
		}
		else
			return ;
		
		x = (x >> miniMapConfig[MINI_MAP_SCALE]) + imgX - (width>>1);
		y = (y >> miniMapConfig[MINI_MAP_SCALE]) + imgY - (height>>1);
		if(forceDraw ){
			int[] c = calcForcePosition( x , y , width , height);
			x = c[0];
			y = c[1];
		}else if( outOfMiniMap( x , y , width , height))
			return;
		if(icon instanceof AnimatePlayer){
			x -= temp[0];
			y -= temp[1];
		}
		if(image != null)
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		else if(imageSet != null)
			imageSet.drawFrame(g, iconIndex, x, y);
		else if(animPlayer != null)
			animPlayer.draw(g, x, y);
	}
	
	/**
	 * A start before the window's left or top edge is rejected. On the right and bottom, a start
	 * up to the window's far edge plus the element's size is accepted, and the clip cuts off the
	 * overhang.
	 */
	private boolean outOfMiniMap( int x , int y , int width , int height){
		if (x < miniMapConfig[MINI_MAP_SHOW_X]
				|| x > miniMapConfig[MINI_MAP_SHOW_X]
						+ miniMapConfig[MINI_MAP_SHOW_WIDTH] + width
				|| y < miniMapConfig[MINI_MAP_SHOW_Y]
				|| y > miniMapConfig[MINI_MAP_SHOW_Y]
						+ miniMapConfig[MINI_MAP_SHOW_HEIGHT] + height)
			return true;
		return false;
	}

	/**
	 * Puts the role's map pixel at the window's center; for example, half-width 35 plus startX 165
	 * minus 100 gives 100. It then clamps so the image never leaves a gap at either edge of the
	 * window.
	 */
	public void makeRoleCenter() {
		int startX = miniMapConfig[MINI_MAP_SHOW_X];
		int startY = miniMapConfig[MINI_MAP_SHOW_Y];
		
		GameSprite theGameRole = RoleControl.instance.getSprite();
		if(theGameRole != null){
			imgX = (miniMapConfig[MINI_MAP_SHOW_WIDTH]>> 1)
					+ startX - (theGameRole.getX() >> miniMapConfig[MINI_MAP_SCALE]);
			imgY = (miniMapConfig[MINI_MAP_SHOW_HEIGHT]>> 1)
					+ startY - (theGameRole.getY() >> miniMapConfig[MINI_MAP_SCALE]);
			if (imgX > startX)
				imgX = startX;
			else if (imgX + imgWidth < miniMapConfig[MINI_MAP_SHOW_WIDTH]
					+ startX)
				imgX = miniMapConfig[MINI_MAP_SHOW_WIDTH] + startX - imgWidth;

			if (imgY > startY)
				imgY = startY;
			else if (imgY + imgHeight < miniMapConfig[MINI_MAP_SHOW_HEIGHT]
					+ startY)
				imgY = miniMapConfig[MINI_MAP_SHOW_HEIGHT] + startY - imgHeight;
		}
	}
}
