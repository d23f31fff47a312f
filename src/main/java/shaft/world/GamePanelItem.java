/*
 * A rectangular panel element that keeps an ordered list of drawable entries and draws them
 * clipped to its bounds, relative to its own x and y. Each entry pairs a payload with a kind code
 * and a packed int of parameters. cycle() moves the panel along a byte track or a fixed direction,
 * fires a timed script callback, and turns key and touch input into script callbacks. setCd starts
 * a cooldown whose start time and length are shared by draw() and the DATA_TYPE_CDTIME entries, so
 * draw() shows the darkening overlay.
 */
package shaft.world;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameSpriteManager;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shaft._MIDlet;

public class GamePanelItem {
	public static final byte CONFIG_LAYER		= 0;
	public static final byte CONFIG_CANTOUCH	= 1;
	public static final byte CONFIG_CORLOR	= 2;
	public static final byte CONFIG_3DCOLOR	= 3;
	public static final byte CONFIG_3DSTRING	= 4;
	public static final byte DATA_TYPE_STRING	= 0;
	public static final byte DATA_TYPE_IMAGE	= 1;
	public static final byte DATA_TYPE_IMAGESET	= 2;
	public static final byte DATA_TYPE_ANIMATE	= 3;

	public static final byte DATA_TYPE_LINE	= 4;
	public static final byte DATA_TYPE_RECT	= 5;
	public static final byte DATA_TYPE_FILL_RECT	= 6;
	public static final byte DATA_TYPE_ALPHA_RECT	= 7;
	public static final byte DATA_TYPE_HEAD_ICON	= 8;
	public static final byte DATA_TYPE_NUMBER	= 9;
	public static final byte DATA_TYPE_IMAGESETS	= 10;
	public static final byte DATA_TYPE_CDTIME	= 11;
	private static final byte ITEM_ACTION = 0;
		private static final byte ITEM_SELECTED = 1;
		private static final byte ITEM_UNSELECTED = 2;
	public int id;
	public int x;
	public int y;
	public int w;
	public int h;
	public int keyCode = -1;
	private boolean keyClear = true;
	public Vector dataList = new Vector();
	public int moveDir = -1;
	public int moveSpeed;
	public int callTick = -1;
	public int[] config;
	public boolean show;

	private boolean selected = false;

	public int layer;

	public byte[] moveTrack;
	
	public GamePanelItem(int id, int[] config) {
		this.id = id;
		this.config = config;
		layer = config[CONFIG_LAYER];
	}
	
	public void setPanelItem(int x, int y, int w, int h, int keyCode, int callTick) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		// a key code packed into the high byte means the key state is not cleared on press
		if((keyCode | 0xff000000) == 0xff000000) {
			this.keyCode = keyCode >> 24;
			this.keyClear = false;
		} else {
			this.keyCode = keyCode;
		}
		this.callTick = callTick;
	}
	
	public void setMove(int dir, int speed, byte[] track) {
		moveDir = dir;
		moveSpeed = speed;
		moveTrack = track;
		// Resets the step index so a new track plays from its first pair.
		moveTick = 0;
	}
	
	public void addItemData(Object data, int x, int y, byte type, int subData) {
		GamePanelItemData gpid = new GamePanelItemData();
		gpid.data = data;
		gpid.x = x;
		gpid.y = y;
		gpid.type = type;
		gpid.subData = subData;
		dataList.addElement(gpid);
	}
	
	public int getItemDataCount() {
		return dataList.size();
	}
	
	public void removeItemData(int index) {
		dataList.removeElementAt(index);
	}
	
	public void draw(Graphics g) {
		// A hidden or empty panel draws nothing and leaves the clip untouched.
		if(!show || dataList.size() == 0) return;
		// Only the clip origin is clamped to 0; the width and height are not reduced.
		int clipX = x>0?x:0;
		int clipY = y>0?y:0;
		g.setClip(clipX, clipY, w, h);
		GamePanelItemData gpid;
		boolean haveCD = false;
		for(int i = 0; i < dataList.size(); i++) {
			gpid = (GamePanelItemData)dataList.elementAt(i);
			// An entry whose payload does not match its kind throws here and is skipped, so the
			// rest still draw.
			try {
				drawData(g, gpid);
				if(gpid.type == DATA_TYPE_CDTIME) {
					haveCD = true;
				}
			} catch(Exception e) {
				continue;
			}
		}
		// Without a CDTIME entry the cooldown covers the whole panel. Example: cdTime 1000,
		// cdTimeDis 200, 300 ms elapsed gives showDis = 500*h/1000 = h/2, darkening the lower
		// half. It ends once 800 ms have passed, and both fields reset to 0.
		if(!haveCD && cdTime > 0) {
			int disTime = (int) (System.currentTimeMillis() - lastCdTime);
			if(disTime >= cdTime - cdTimeDis) {
				cdTime = cdTimeDis = 0;
				return;
			}
			int showDis = (cdTimeDis + disTime ) * h / cdTime;
			GraphicsUtil.fillAlphaRect(g, 0x88000000, x, y + showDis, w, h - showDis);
		}
	}

	/**
	 * Entry offsets add to the panel position. Some kinds pack a second value into the high 16
	 * bits of x or y and use only the low 16 bits as the offset.
	 */
	private void drawData(Graphics g, GamePanelItemData gpid) {
		int lx, ly;
		Object data = gpid.data;
		lx = x + gpid.x;
		ly = y + gpid.y;
		switch (gpid.type) {
			case DATA_TYPE_FILL_RECT:
				int[] rect = (int[]) data;
				g.setColor(gpid.subData);
				g.fillRect(lx, ly, rect[0], rect[1]);
				break;
			case DATA_TYPE_RECT:
				rect = (int[]) data;
				g.setColor(gpid.subData);
				g.drawRect(lx, ly, rect[0], rect[1]);
				break;	
			case DATA_TYPE_LINE:
				rect = (int[]) data;
				g.setColor(gpid.subData);
				g.drawLine(rect[0] + lx, rect[1] + ly, rect[2] + lx, rect[3] + ly);
				break;
			case DATA_TYPE_ALPHA_RECT:
				rect = (int[]) data;
				GraphicsUtil.fillAlphaRect(g, gpid.subData, lx, ly, rect[0], rect[1]);
				break;
			case DATA_TYPE_NUMBER:
				GraphicsUtil.drawImageNumber(g, ((Integer) data).intValue(), lx, ly, gpid.subData, false);
				break;
			case DATA_TYPE_IMAGE:
				g.drawImage((Image) data, lx, ly, gpid.subData);
				break;
			case DATA_TYPE_IMAGESET:
				if(gpid.subData < 0) {
					break;
				}
				// subData packs the scale in bits 24-31, the transform in bits 16-23 and the frame
				// index in the low 16 bits. A negative subData was already skipped above.
				int trans =  (gpid.subData >> 16) & 0xff;
				int s = gpid.subData>>24;
				ImageSet is = (ImageSet) data;
				int oldS = is.getScale();
				if(s > 0) {
					is.setScale(s);
				}
				int h = is.getFrameHeight(gpid.subData & 0xffff);
				int w = is.getFrameWidth(gpid.subData & 0xffff);
				int ow = -1;
				int currentScale = is.getScale();
				// When the scaled frame is 2 px wide or less, its width is read at scale 100. If
				// that is still 2 or less, resize(ow, h) is applied for this draw and undone with
				// resize(0, 0) afterwards. Otherwise the previous scale is restored.
				if(currentScale != 100 && w <= 2) {
					is.setScale(100);
					ow = is.getFrameWidth(gpid.subData & 0xffff);
					if(ow <= 2) {
						is.resize(ow, h);
					} else {
						is.setScale(currentScale);
					}
				}
				is.drawFrame(g, gpid.subData & 0xffff, lx, ly, trans);
				if(ow >= 0 && ow <= 2) {
					is.setScale(currentScale);
					is.resize(0, 0);
				}
				// Restores the scale that the image set had before this entry changed it.
				if(s > 0) {
					((ImageSet) data).setScale(oldS);
				}
				break;
			case DATA_TYPE_IMAGESETS:
				if(gpid.subData < 0) {
					break;
				}
				// The high 16 bits of x give the tile count along a row, and the high 16 bits of y
				// give it down a column. A row count wins over a column count.
				lx = x + (gpid.x & 0xffff);
				ly = y + (gpid.y & 0xffff);
				if((gpid.x >> 16) > 0) {
					is = (ImageSet) data;
					h = is.getFrameHeight(gpid.subData & 0xffff);
					w = is.getFrameWidth(gpid.subData & 0xffff);
					currentScale = is.getScale();
					ow = -1;
					if(currentScale != 100 && w <= 2) {
						is.setScale(100);
						ow = is.getFrameWidth(gpid.subData & 0xffff);
						if(ow <= 2) {
							is.resize(ow, h);
						} else {
							is.setScale(currentScale);
						}
					}
					GraphicsUtil.drawSpellRow(g, lx, ly, gpid.x >> 16, (ImageSet) data, gpid.subData & 0xffff, gpid.subData >> 16);
					if(ow >= 0 && ow <= 2) {
						is.setScale(currentScale);
						is.resize(0, 0);
					}
				} else if((gpid.y >> 16) > 0) {
					GraphicsUtil.drawSpellCol(g, lx, ly, gpid.y >> 16, (ImageSet) data, gpid.subData & 0xffff, gpid.subData >> 16);
				}
				break;
			case DATA_TYPE_CDTIME:
				// Same countdown as the panel-wide overlay in draw(), but sized by rect[0] by
				// rect[1] at the entry's offset.
				if(cdTime > 0) {
					int disTime = (int) (System.currentTimeMillis() - lastCdTime);
					if(disTime >= cdTime - cdTimeDis) {
						cdTime = cdTimeDis = 0;
						break;
					}
					rect = (int[]) data;
					int showDis = (cdTimeDis + disTime ) * rect[1] / cdTime;
					GraphicsUtil.fillAlphaRect(g, 0x88000000, lx, ly + showDis, rect[0], rect[1] - showDis);
					
				}
				break;
			case DATA_TYPE_STRING:
				// The high 16 bits of subData give the font size, and 0 keeps the current font.
				// The low 16 bits give the anchor. Colours and the 3D flag come from config.
				int size = gpid.subData >> 16;
				int anchor = gpid.subData & 0xffff;
				if (size == 0) {
					if(config[CONFIG_3DSTRING] != 0) {
						GraphicsUtil.drawMixedText(g, (String) data, lx, ly, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], true, anchor);
					} else {
						GraphicsUtil.drawMixedText(g, (String) data, lx, ly, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], false, anchor);
					}
					return;
				}
				Font oldFont = g.getFont();
				// Face 0 and style 0 are the MIDP system face and plain style. The old font is
				// restored after drawing.
				g.setFont(Font.getFont(0, 0, size));
				if(config[CONFIG_3DSTRING] != 0) {
					GraphicsUtil.drawMixedText(g, (String) data, lx, ly, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], true, anchor);
				} else {
					GraphicsUtil.drawMixedText(g, (String) data, lx, ly, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], false, anchor);
				}
				g.setFont(oldFont);
				return;
			case DATA_TYPE_ANIMATE:
				AnimatePlayer ap = (AnimatePlayer) data;
				lx = x + (gpid.x & 0xffff);
				ly = y + (gpid.y & 0xffff);
				// A positive high half of x temporarily sets the shared static animation scale,
				// which goes back to 100 after the draw.
				int scale = gpid.x >> 16;
				if(scale > 0) {
					PipAnimateSet.animateScale  = scale;
				}
				ap.draw(g, lx, ly);
				if(scale > 0) {
					PipAnimateSet.animateScale = 100;
				}
				// Each draw advances the animation one frame and wraps to 0 at its length, so the
				// speed follows the draw rate.
				ap.frame++;
				if (ap.frame >= ap.getAnimateLength()) {
					ap.frame = 0;
				}
				break;
			case DATA_TYPE_HEAD_ICON:
				GameSprite gs = GameSpriteManager.getSprite((Integer) data);
				if(gs != null) {
					lx = x + (gpid.x & 0xffff);
					ly = y + (gpid.y & 0xffff);
					scale = gpid.x >> 16;
					// subData 1 selects the flag passed to drawHeadIcon; any other value passes
					// false.
					gs.drawHeadIcon(g, lx, ly, gpid.subData == 1);
				}
				break;
		}

	}

	/*
	 * 按键 触屏 CALLBACK事件 clickFlag
	 */
	public void cycle() {
		if(!show) {
			return;
		}
		
		// A track takes precedence over moveDir. Each tick subtracts one (dx, dy) pair, so a
		// 6-byte track moves for 3 ticks and is then dropped.
		if(moveTrack != null) {
			if(moveTick < moveTrack.length / 2) {
				x -= moveTrack[moveTick * 2];
				y -= moveTrack[moveTick * 2 + 1];
				moveTick ++;
			} else {
				moveTrack = null;
			}
		}else if (moveDir != -1) {
			switch (moveDir) {
				case Const.DIR_DOWN:
					y += moveSpeed;
					break;
				case Const.DIR_RIGHT:
					x += moveSpeed;
					break;
				case Const.DIR_LEFT:
					x -= moveSpeed;
					break;
				case Const.DIR_UP:
					y -= moveSpeed;
					break;
			}
		}
		// The counter fires the callback with the panel id once it reaches callTick. callTick 0
		// therefore fires on every cycle, and -1 disables it.
		if (callTick >= 0) {
			currentCallTick++;
			if (currentCallTick >= callTick) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.callFunctionId, new int[] { id });
				currentCallTick = 0;
			}
		}
		// While the shared unTransparentCount is positive, panels with a layer under 100 skip all
		// key and touch handling.
		if(GTLManager.unTransparentCount > 0 && config[CONFIG_LAYER] < 100) return;
		// keyCode >= 0 waits for that key. -2 only clears key states. -3 fires on any key. -4
		// fires on any key and also clears.
		if (keyCode >= 0) {
			if (UserAction.isKeyPressed(keyCode, keyClear)) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.keyFunctionId, new int[] { id, keyCode, });
				return;
			}
		} else if (keyCode == -2) {
			// 表示所有按键取消
			if(UserAction.keyFlagCache == 0 || UserAction.keyChecker != 0) {
				UserAction.clearKeyStates();
			}
		} else if (keyCode == -3) {
			// 表示任意按键按下
			if (UserAction.isAnyKeyPressed()) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.keyFunctionId, new int[] { id, keyCode, });
				return;
			}
		} else if (keyCode == -4) {
			// 表示任意按键按下同时取消所有按键
			if (UserAction.isAnyKeyPressed()) {
				if(UserAction.keyFlagCache == 0 || UserAction.keyChecker != 0) {
					UserAction.clearKeyStates();
				}
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.keyFunctionId, new int[] { id, keyCode, });
				return;
			}
		}
		// A flag with its top bit clear holds a pending touch: x in bits 0-14 and y in bits 15-29.
		// Integer.MIN_VALUE marks it consumed. The hit test uses strict bounds, so the edges miss.
		if (config[CONFIG_CANTOUCH] == 1 && UserAction.pointPressedFlag1>>31 == 0) {
			int data = UserAction.pointPressedFlag1 & 0x3fffffff;
			int touchX = data & 0x7fff;
			int touchY = data >> 15;
			// Bits of GameMain.oldTouchState are set for every pending touch and masked back off
			// only when this panel is hit.
			GameMain.oldTouchState |= 8;
			GameMain.oldTouchState |= 0x40;
			if (touchX > x && touchX < (x + w) && touchY > y && touchY < (y + h)) {
				UserAction.pointPressedFlag1 = Integer.MIN_VALUE;
				// Press callbacks pass id | 0x10000 to distinguish them from the plain-id release
				// inside the panel.
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[] { id | 0x10000, });
				selected = true;
				GameMain.oldTouchState &= 0x77;
			}
		}
		if (config[CONFIG_CANTOUCH] == 1 && UserAction.pointPressedFlag>>31 == 0) {
			int data = UserAction.pointPressedFlag & 0x3fffffff;
			int touchX = data & 0x7fff;
			int touchY = data >> 15;
			GameMain.oldTouchState |= 1;
			GameMain.oldTouchState |= 0x40;
			if (touchX > x && touchX < (x + w) && touchY > y && touchY < (y + h) && !_MIDlet.needClearPressed) {
				UserAction.pointPressedFlag = Integer.MIN_VALUE;
				EventManager.removeEvent(Const.EVENT_POINT_PRESSED);
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[] { id | 0x10000, });
				selected = true;
				GameMain.oldTouchState &= 0x7e;
			}
		}
		if (config[CONFIG_CANTOUCH] == 1 && UserAction.pointDraggedFlag>>31 == 0) {
			int data = UserAction.pointDraggedFlag & 0x3fffffff;
			int touchX = data & 0x7fff;
			int touchY = data >> 15;
			GameMain.oldTouchState |= 0x42;
			GameMain.oldTouchState |= 0x10;
			// A drag inside the panel is consumed without a script callback.
			if (touchX > x && touchX < (x + w) && touchY > y && touchY < (y + h) && !_MIDlet.needClearPressed) {
				UserAction.pointDraggedFlag = Integer.MIN_VALUE;
				EventManager.removeEvent(Const.EVENT_POINT_DRAGGED);
				GameMain.oldTouchState &= 0x7d;
				GameMain.oldTouchState &= 0x6f;
			}
		}
		if (config[CONFIG_CANTOUCH] == 1 && UserAction.pointReleaseFlag1>>31 == 0) {
			int data = UserAction.pointReleaseFlag1 & 0x3fffffff;
			int touchX = data & 0x7fff;
			int touchY = data >> 15;
			GameMain.oldTouchState |= 0x60;
			if (touchX > x && touchX < (x + w) && touchY > y && touchY < (y + h)) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[] { id, });
				UserAction.pointReleaseFlag1 = Integer.MIN_VALUE;
				GameMain.oldTouchState &= 0x5f;
			}
			// Every pending release, hit or not, also reports id | 0x20000 and drops the selected
			// state.
			GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[] { id | 0x20000, });
			selected = false;
		}

		if (config[CONFIG_CANTOUCH] == 1 && UserAction.pointReleaseFlag>>31 == 0) {
			int data = UserAction.pointReleaseFlag & 0x3fffffff;
			int touchX = data & 0x7fff;
			int touchY = data >> 15;
			GameMain.oldTouchState |= 0x44;
			if (!_MIDlet.needClearPressed && touchX > x && touchX < (x + w) && touchY > y && touchY < (y + h)) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[] { id, });
				UserAction.pointReleaseFlag = Integer.MIN_VALUE;
				EventManager.removeEvent(Const.EVENT_POINT_RELEASED);
				GameMain.oldTouchState &= 0x7b;
			}
			GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[] { id | 0x20000, });
			selected = false;
		}
	}

	/**
	 * Cooldown length, initial elapsed offset and start time, all in milliseconds, read by draw()
	 * and by CDTIME entries.
	 */
	private int cdTime;
	private int cdTimeDis;
	private long lastCdTime = 0;
	/**
	 * dis counts as time already elapsed. For example, setCd(1000, 400) starts the overlay 40%
	 * into the cooldown, and it ends 600 ms later.
	 */
	public void setCd(int cd, int dis) {
		cdTime = cd;
		cdTimeDis = dis;
		lastCdTime = System.currentTimeMillis();
	}
	
	private int moveTick  = 0;
	/**
	 * Counts cycle() calls toward callTick. It is not reset when setPanelItem changes callTick.
	 */
	private long currentCallTick = 0;

	public void setData(int position, Object data) {
		// Throws for an index outside dataList; the entry's kind is not changed, so the new data
		// must match it.
		GamePanelItemData gpid = (GamePanelItemData) dataList.elementAt(position);
		gpid.data = data;
	}

	public void setSubData(int position, int subData) {
		GamePanelItemData gpid = (GamePanelItemData) dataList.elementAt(position);
		gpid.subData = subData;
	}
	
	public void setDataPosition(int position, int x, int y) {
		GamePanelItemData gpid = (GamePanelItemData) dataList.elementAt(position);
		gpid.x = x;
		gpid.y = y;
	}
}
