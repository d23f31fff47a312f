/*
 * Holds the frames of one image resource built from raw bytes, either a single encoded image or
 * PIP data. Frames are served in one of two ways: through the pipImg delegate, or from packed
 * rectangles in tileRects over the img array. The tile route covers plain images and, outside
 * OpenGL mode, flattened merged PIPs. drawFrame settles the draw size from the explicit size, from
 * resize, or from setScale, then applies the anchor. It then draws either through a GL texture,
 * which bindTexture must create first, or with clipped image drawing that caches transformed
 * frames. bindTexture moves the tile images into a texture and drops img.
 */
package com.tordetix.core.image;

import com.tordetix.android.opengl.GLBitmap;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.android.opengl.GLTextureWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSet
{
	private GLTextureWrapper texture;
	private float scale = 1;
	/**
	 * Raw encoded bytes, kept only in OpenGL mode and handed to GLBitmap in bindTexture.
	 */
	private byte[] sourceData;
	
	/** 单块图片 */
	public Image[] img;

	/**
	 * When both are positive, this fixed size overrides scale in drawFrame and in getFrameWidth
	 * and getFrameHeight.
	 */
	int scaleWidth, scaleHeight;

	/** 帧数 */
	protected int tileNum;

	/** 帧的矩形区域。每个long值记录一个帧的X坐标、Y坐标、宽度和高度，
	 * 各占16bit，从高到低排列。X坐标的高2bit为所在图片的索引 */
	protected long[] tileRects;

	/** PIP格式图片 */
	public PipImage pipImg;

	/**
	 * Lazily built cache of transformed frame images, keyed by frame id and transform.
	 */
	Hashtable transBuffer;

	public ImageSet(byte[] data) throws IOException
	{
		// PNG 或 JPEG 数据直接作为单帧图片，其余按 PIP 格式解析
		if( (data[0] == (byte) 0x89 && data[1] == (byte) 0x50
				&& data[2] == (byte) 0x4e && data[3] == (byte) 0x47)
				|| (data[0] == (byte) 0xff && data[1] == (byte) 0xd8
						&& data[2] == (byte) 0xff && data[3] == (byte) 0xe0) ){
			Image img = Image.createImage(data, 0, data.length);
			if(Canvas.openglMode)sourceData = data;
			initSimpleFrameSet(img, img.getWidth(), img.getHeight(), 1, 1);
		}else{
			pipImg = new PipImage(new ByteArrayInputStream(data));
 
 			// Outside OpenGL mode, a merged PIP is flattened into img and tileRects and pipImg is
 			// dropped, so later draws take the tile path.
 			if (pipImg.isMergeImage() && !Canvas.openglMode)
 			{
 				initMergPip(pipImg);
 				pipImg = null;
 			}
		}
	}

	public void resize(int w, int h)
	{
		scaleWidth = w;
		scaleHeight = h;
	}
	
	public void setScale(int s)
	{
		// Converts a percent to a factor: setScale(150) stores 1.5, and getScale truncates 1.5*100
		// back to 150.
		scale = s/100.0f;
	}
	
	public int getScale(){
		return (int) (scale*100);
	}
	public void initSimpleFrameSet(Image img, int fw, int fh, int rows, int cols)
	{
		this.img = new Image[]
		{ img };

		// Frames are numbered row by row: with cols 3 and 32x16 tiles, frame 4 sits at x = 4%3*32
		// = 32 and y = 4/3*16 = 16.
		tileNum = rows * cols;
		tileRects = new long[tileNum];
		long tileX, tileY, tileWidth = fw, tileHeight = fh;

		for (int i = 0; i < tileNum; i++)
		{
			tileX = i % cols * tileWidth;
			tileY = i / cols * tileHeight;
			// The x field's top two bits stay zero here as long as x is below 0x4000, so each
			// frame refers to img[0].
			tileRects[i] = (tileX << 48) | (tileY << 32) | (tileWidth << 16)
					| tileHeight;
		}
	}

	public void drawFrame(Graphics g, int fid, int x, int y)
	{
		drawFrame(g, fid, x, y, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawFrame(Graphics g, int fid, int x, int y, int trans)
	{
		drawFrame(g, fid, x, y, trans, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int fid, int x, int y, int trans, boolean isMirror)
	{
		if(isMirror)
			drawFrame(g, fid, x, y, trans, Graphics.TOP | Graphics.RIGHT);
		else
			drawFrame(g, fid, x, y, trans, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawFrame(Graphics g, int fid, int x, int y, int trans, int anchor)
	{
		// A width and height of -1 mean the frame's own size, or the configured scaling in OpenGL
		// mode.
		drawFrame(g, fid, x, y, -1, -1,trans, anchor);
	}

	public void drawFrame(Graphics g, int fid, int x, int y, int w, int h, int trans, int anchor)
	{
		int mx = x, my = y;

		if (pipImg != null)
		{
			try
			{
				if(Canvas.openglMode)
				{
					// Outside OpenGL mode the -1 size passes to pipImg unchanged; any exception
					// from pipImg.draw is swallowed, so a bad frame draws nothing.
					if(w==-1&&h==-1&&scaleWidth>0&&scaleHeight>0)
					{
						w = scaleWidth;
						h = scaleHeight;
					}else if(w==-1&&h==-1&&scale!=1)
					{
						w = (int) (pipImg.getWidth(fid)*scale);
						h = (int) (pipImg.getHeight(fid)*scale);
					}
				}
				pipImg.draw(g, fid, x, y, w, h, trans, anchor);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			long rct = tileRects[fid];
			// The short casts sign-extend each 16-bit field, and the top two bits of x select the
			// source image: an x field of 0x4010 gives iid 1 and fx 16.
			int fx = (short) (rct >> 48);
			int iid = (fx >> 14) & 0x3;
			fx = fx & 0x3FFF;
			int fy = (short) (rct >> 32);
			int fw = (short) (rct >> 16);
			if (w == -1)
				w = fw;
			int fh = (short) rct;
			if (h == -1)
				h = fh;

			// In the MIDP transform numbering, values 4 to 7 swap the axes, so width and height
			// trade places when applying the anchor.
			if (trans < 4)
			{
				if ((anchor & Graphics.HCENTER) > 0)
				{
					// For example, HCENTER with w 40 at x 100 moves mx to 80.
					mx -= (w / 2);
				}
				else if ((anchor & Graphics.RIGHT) > 0)
				{
					mx -= w;
				}

				if ((anchor & Graphics.VCENTER) > 0)
				{
					my -= (h / 2);
				}
				else if ((anchor & Graphics.BOTTOM) > 0)
				{
					my -= (h);
				}
			}
			else
			{
				if ((anchor & Graphics.HCENTER) > 0)
				{
					mx -= (h / 2);
				}
				else if ((anchor & Graphics.RIGHT) > 0)
				{
					mx -= h;
				}

				if ((anchor & Graphics.VCENTER) > 0)
				{
					my -= (w / 2);
				}
				else if ((anchor & Graphics.BOTTOM) > 0)
				{
					my -= w;
				}
			}

			if(Canvas.openglMode)
			{
				GLGraphics gg = (GLGraphics)g;
				// A size equal to the frame's own size counts as "not given", and only then does
				// the configured size apply; the anchor offsets above were already computed from
				// the unscaled size.
				if(w==fw&&h==fh&&scaleWidth>0&&scaleHeight>0)
				{
					w = scaleWidth;
					h = scaleHeight;
				}else if(w==fw&&h==fh&&scale!=1)
				{
					w = (int) (texture.getAreaWidth(fid)*scale);
					h = (int) (texture.getAreaHeight(fid)*scale);
				}
				gg.drawTexture(texture, fid, trans, mx, my, w, h);
			}
			else
			{
				drawPNGFrame(g, img[iid], fid, fx, fy, fw, fh, trans, mx, my);
			}
		}
	}

	public int getFrameCount()
	{
		return pipImg != null ? pipImg.getFrameCount() : tileNum;
	}

	public int getBlockCount()
	{
		return pipImg != null ? pipImg.getBlockCount() : 0;
	}

	public int getFrameWidth(int frame)
	{
		// A negative frame gives 0; otherwise scaleWidth wins, then the scaled width, then the raw
		// width, which the tile path reads from bits 16 to 31.
		return frame<0?0:pipImg != null ? (scaleWidth>0?scaleWidth:scale!=1?(int) (pipImg.getWidth(frame)*scale):pipImg
				.getWidth(frame)) : (scaleWidth>0?scaleWidth:scale!=1?(int) ((tileRects[frame] >> 16
				& 0xFFFF)*scale):(int) (tileRects[frame] >> 16 & 0xFFFF));
	}

	public int getFrameHeight(int frame)
	{
		return frame<0?0:(pipImg != null ? (scaleHeight>0?scaleHeight:scale!=1?(int) (pipImg.getHeight(frame)*scale):pipImg
				.getHeight(frame)) : (scaleHeight>0?scaleHeight:scale!=1?(int) ((tileRects[frame] & 0xFFFF)*scale):(int) (tileRects[frame] & 0xFFFF)));
	}

	public void drawPNGFrame(Graphics g, Image image, int fid, int x_src, int y_src, int width, int height, int trans, int x_dest, int y_dest)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if(scale!=1)
		{
			// The clip limits drawing to the frame's destination rectangle (axes swapped when
			// trans is 4 or more), and the original clip is restored at the end.
			if(trans<4)g.clipRect(x_dest, y_dest, (int) (width*scale), (int) (height*scale));
			else g.clipRect(x_dest, y_dest, (int) (height*scale), (int) (width*scale));
		}else
		{
			if(trans<4)g.clipRect(x_dest, y_dest, width, height);
			else g.clipRect(x_dest, y_dest, height, width);
		}
		
		if (trans != 0)
		{
			if (transBuffer == null)
				transBuffer = new Hashtable();
			// The frame id sits above the low three transform bits: frame 5 with trans 2 gives key
			// 42.
			Integer key = new Integer((fid << 3) | (trans & 7));
			Image frameImg = (Image) transBuffer.get(key);
			if(frameImg == null)
			{
				frameImg =  Image.createImage(image, x_src, y_src, width, height, trans);
				transBuffer.put(key, frameImg);
			}
			g.drawImage(frameImg, x_dest, y_dest, Graphics.LEFT | Graphics.TOP, scale);
		}
		else
		{
			// The whole source image is drawn shifted so the frame's corner lands at the
			// destination, and the clip hides the rest.
			g.drawImage(image, x_dest - x_src, y_dest - y_src, Graphics.LEFT
					| Graphics.TOP, scale);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void initMergPip(PipImage pipImage)
	{
		this.img = pipImage.getMergeImage();
		int[] frameInfo = pipImage.getMergeFrameInfo();

		// frameInfo holds two ints per frame: x and y in the high and low halves of the first,
		// width and height in the second.
		this.tileNum = frameInfo.length >> 1;
		this.tileRects = new long[tileNum];

		long tileX, tileY, tileWidth,tileHeight;
		for (int i = 0; i < tileNum; i++)
		{
			tileX = (frameInfo[i << 1] >> 16) & 0xFFFF;
			tileY = frameInfo[i << 1] & 0xFFFF;
			tileWidth = (frameInfo[(i << 1) + 1] >> 16) & 0xFFFF;
			tileHeight = frameInfo[(i << 1) + 1] & 0xFFFF;
			tileRects[i] = (tileX << 48) | (tileY << 32) | (tileWidth << 16)
					| tileHeight;
		}
	}

	public void bindTexture(String pool,String fileName)
	{
		if(pipImg!=null)
		{
			pipImg.bindTexture(pool,fileName);
		}else
		{
			if(texture==null)
			{
				// Each image's offset within the texture is read from imagePos[iid] after
				// registration, so the registration must fill these inner arrays.
				int[][] imagePos = new int[img.length][];
				GLBitmap[] bmps = new GLBitmap[img.length];
				for(int i=0;i<img.length;i++)bmps[i] = new GLBitmap(img[i].getBitmap(),sourceData,true);
				texture = new GLTextureWrapper(GLTextureManager.registerDynamicImage(pool,fileName,bmps, imagePos),tileRects.length);
				for( int i=0;i<tileRects.length;i++)
				{
					long rct = tileRects[i];
					int fx = (short)(rct >> 48);
					int iid = (fx >> 14) & 0x3;
					fx = fx & 0x3FFF;
					int fy = (short) (rct >> 32);
					int fw = (short) (rct >> 16);
					int fh = (short) rct;
					// Areas are defined in tile order, so an area index equals the frame id that
					// drawTexture and getAreaWidth receive.
					texture.defineArea(imagePos[iid][0]+fx, imagePos[iid][1]+fy, fw, fh);
				}
				// Once img is dropped, the tile path can only draw through the texture.
				img = null;
			}
		}
	}
}
