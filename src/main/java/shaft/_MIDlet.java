/*
 * Runs the client's top-level loop, painting and touch input on top of the GameMIDlet base. Each
 * tick, cycle advances the scripted UI, network segments, world, camera and animations and sends a
 * periodic alive report. paint draws the map view, panel and mini map under the scripted UI and
 * the rest above it. Touches are split among an on-screen soft keyboard drawn below the view, a
 * virtual direction stick that reports to a script callback, and drag-to-pan of the camera. The
 * static fields pressedX, pressedY and needClearPressed carry one gesture from press through drag
 * to release, so those handlers rely on that call order. segmentHandle decodes server segments for
 * unit movement, creation, removal and stat updates and hands them to MoveInfo.
 */
package shaft;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.io.SegmentManager;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.io.UASocketConnection;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MapData;
import com.tordetix.core.mapview.MiniMap;
import com.tordetix.core.script.DebugVMExcutor;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.sprite.GameSeparateAnimate;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.sprite.WayPointInfo;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.Log;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.util.UAUtil;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.GameTime;
import com.tordetix.core.world.GameWorld;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import shaft.mapview.MiniMapEx;
import shaft.segment.OpCodeEx;
import shaft.sprite.MoveInfo;
import shaft.sprite.RoleControl;
import shaft.world.GameConfigEx;
import shaft.world.GameViewEx;
import shaft.world.GameViewMotion;
import shaft.world.GameWorldEx;

/**
 * The factory overrides supply the extended view, mini map, way point and script executor types,
 * so the base engine builds these subclasses.
 */
public class _MIDlet extends GameMIDlet {
	public static final boolean openGL = true;
	
	/**
	 * Size in pixels of one soft-keyboard cell; three rows of KEYBOARD_PER_H make 159, the
	 * keyBoardHeight set for the N5800 model. KEYBOARD_TIP_Y is the upward offset of the enlarged
	 * tip drawn over the selected key.
	 */
	public static final int KEYBOARD_PER_W = 60;
	public static final int KEYBOARD_PER_H = 53;
	public static final int KEYBOARD_TIP_Y = -75;

	/**
	 * Loaded on the first paintKeyBoard call; it stays null if loading fails, so each later paint
	 * tries again.
	 */
	public static ImageSet keyBoardImg = null;

	/**
	 * Point of the current press, reset to -1 on release; pointDragged measures both the pan
	 * threshold and the camera shift against it.
	 */
	public static int pressedX = -1;
	public static int pressedY = -1;
	/**
	 * Set by handleDir once the stick is engaged and cleared on release; while true, drags keep
	 * steering and the release only resets the stick instead of acting as a tap.
	 */
	public static boolean needClearPressed = false;
	/**
	 * Reset after each toggle and by any release elsewhere, so this byte counter stays small.
	 */
	public static byte debugModePointCount = 0;//进入调试模式的触屏计数
	
	/**
	 * Each script executor is a _SysCall bound to the given call object.
	 */
	public VMExcutor createVMExcutor(Object callObject) {
		return new _SysCall(callObject);
	}

	/**
	 * Publishes client configuration as script globals before the game thread starts, so scripts
	 * can read them from their first run.
	 */
	public void gameThreadStartBefore() {

		VMExcutor.setGlobalValue("varModel", GameConfigEx.getModel());
		VMExcutor.setGlobalValue("varVersion", GameConfigEx.getClientVersion());
		VMExcutor.setGlobalValue("varUIModel", GameConfigEx.getUIModel());
		VMExcutor.setGlobalValue("varChannelCode", GameConfigEx.getChannelCode());
		VMExcutor.setGlobalValue("varJVMCode", GameConfigEx.getJVMCode());
		VMExcutor.setGlobalValue("varRevision", "TORSARIA");
		
		// 初始化一些全局变量
		GameMain.debugMode = false;
	
		// Touch state is cleared so no input from before startup reaches the first tick.
		GameConfig.compressHk = true;
		UserAction.clearTouchStates();

		// Only the N5800 UI model turns on the soft keyboard; its height 159 equals three rows of
		// 53, and updateViewSize is called after the flag and height are set.
		if (GameConfig.getUIModel().equals("N5800")) {
			GameConfig.keyBoard = true;
			GameConfig.keyBoardHeight = 159;
			GameMain.inst.updateViewSize();
		}
	}

	/**
	 * Loads resource info, then creates and initialises the world, then opens the first scripted
	 * UI, in that order.
	 */
	public void gameThreadStartAfter() {
		GameMain.resourceManager.loadResourceInfo();
		gameWorld = new GameWorldEx();
		gameWorld.init();
		GTLManager.openUI("game_init", null);
	}

	public GameView createGameView(GameMap currentMap) {
		return new GameViewEx(currentMap);
	}

	/**
	 * Each tick: the panel's 100 to 200 pass cycles first, then scripts and received segments,
	 * then the world, camera move, the panel's 0 to 100 pass and the map view, then the alive
	 * report and all client, special and separate animations. Nothing runs until gameWorld is set
	 * in gameThreadStartAfter, and any exception only ends the rest of that tick after printing
	 * its trace.
	 */
	public void cycle() {
		if (gameWorld != null) {
			try {
				long now = System.currentTimeMillis();
				// The world is fetched through the base instance each tick rather than from the
				// field, and every use below checks it and its view for null.
				GameWorldEx world = (GameWorldEx)GameMIDlet.inst.getWorld();
				if(world != null && world.gameView != null) {
					world.gamePanel.cycle(100, 200);
				}

				GTLManager.cycle();
				SegmentManager.cycle();
				if (world != null) {
					world.cycle();
					GameView.moveMap();

					if(world.gameView != null) {
						// Pairs with paint, which draws the 0 to 100 range beneath the scripted UI
						// and the 100 to 200 range above it.
						world.gamePanel.cycle(0, 100);
						world.gameView.cycle(GameView.viewX, GameView.viewY);
					}
				}
				//向服务器申报状态
				if(UAConnector.connection != null && now > reportAliveTime + REPORT_ALIVE_INTERVAL &&
						world != null && world.gameWorldGtl != null) {
					// Sent only while a connection and world script exist and more than
					// REPORT_ALIVE_INTERVAL, 15000 ms, has passed; reportAliveTime starts at 0, so
					// the first report goes out on the first tick that meets the other conditions.
					UASegment segment = new UASegment(0x66);
					segment.writeInt(GameTime.getServerTime());
					UAConnector.sendRequest(segment);
					reportAliveTime = now;	
				}
				
				int idx;
				if (GameConfigEx.clientAnimates != null) {
					for (idx = 0; idx < GameConfigEx.clientAnimates.length; idx++) {
						GameConfigEx.clientAnimates[idx].cycle();
					}
				}
				if (GameConfigEx.specialAnimates != null) {
					// Unlike clientAnimates, this array may hold null slots, which are skipped.
					for (idx = 0; idx < GameConfigEx.specialAnimates.length;	idx++) {
						if (GameConfigEx.specialAnimates[idx] != null) {
							GameConfigEx.specialAnimates[idx].cycle();
						}
					}
				}	
				
				GameSeparateAnimate.cycle();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public WayPointInfo createWayPointInfo() {
		return new WayPointInfo();
	}
	
	/**
	 * Draws only in debug mode: log lines from the top, the last error twelve text rows above the
	 * bottom, and VM heap, net flow, paint and cycle times on rows eight to five. Out of debug
	 * mode the stored error is cleared, so an error raised then is never shown later. Every
	 * Throwable is swallowed so the overlay cannot break the frame.
	 */
	public void	paintDebugInfo(Graphics g) {
		try {
			if (GameMain.debugMode) {
				g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
				if (GameMain.systemError != null) {
					GraphicsUtil.draw3DString(g, GameMain.systemError, 10,
							GameView.viewHeight - (GraphicsUtil.CHAR_HEIGHT*12),
							0xffffff, 0x000000, Graphics.LEFT | Graphics.TOP);
				}

				if (log.size() > 0) {
					for (int i = 0; i < log.size(); i++) {
						GraphicsUtil.draw3DString(g, (String) log.elementAt(i),
								10, i*GraphicsUtil.CHAR_HEIGHT+5, 0xffffff, 0x000000,
								Graphics.LEFT | Graphics.TOP);
					}
				}
				
				GraphicsUtil.draw3DString(g, " V: "+DebugVMExcutor.getDynamicHeapSize(), 10,
						GameView.viewHeight - (GraphicsUtil.CHAR_HEIGHT*8), 0xffffff, 0x000000,
						Graphics.LEFT | Graphics.TOP);
				GraphicsUtil.draw3DString(g, " F: "+UASocketConnection.netFlow, 10,
						GameView.viewHeight - (GraphicsUtil.CHAR_HEIGHT*7), 0xffffff, 0x000000,
						Graphics.LEFT | Graphics.TOP);
				GraphicsUtil.draw3DString(g, " P: "+GameMain.lastPaintTime, 10,
						GameView.viewHeight - (GraphicsUtil.CHAR_HEIGHT*6), 0xffffff, 0x000000,
						Graphics.LEFT | Graphics.TOP);
				GraphicsUtil.draw3DString(g, " C: "+GameMain.lastCycleTime, 10,
						GameView.viewHeight - (GraphicsUtil.CHAR_HEIGHT*5), 0xffffff, 0x000000,
						Graphics.LEFT | Graphics.TOP);
				
			} else {
				GameMain.systemError = null;
			}
		} catch (Throwable t) {

		}
	}

	protected GameWorldEx gameWorld;

	/**
	 * Milliseconds between alive reports sent by cycle.
	 */
	public static final long REPORT_ALIVE_INTERVAL = 15000;
	public long reportAliveTime;

	/**
	 * The map view, lower panel pass and mini map are drawn only while no scripted UI is opaque.
	 * The clip is then reset to the full view before the scripted UI, the upper panel pass and
	 * separate animations. The keyboard is painted even before the world exists.
	 */
	public void paint(Graphics g) {
		if (gameWorld != null) {
			GameWorldEx world = (GameWorldEx)GameMIDlet.inst.getWorld();
			if (GTLManager.isAllTransparent(false)) {
				if(world != null && world.gameView != null) {
					world.gameView.draw(g, GameView.viewX, GameView.viewY);
					world.gamePanel.draw(g, 0, 100);
					MapData.miniMap.drawMiniMap(g);
				}
			}

			g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
			GTLManager.drawAll(g);
			if(world != null && world.gameView != null) {
				world.gamePanel.draw(g, 100, 200);
			}
			
			GameSeparateAnimate.drawAnimate(g);
			
		}
		if (GameConfig.keyBoard) {
			paintKeyBoard(g);
		}
	}

	/**
	 * Script function id that handleDir, pointDragged and pointReleased call back with stick data,
	 * or with -1,-1 when the stick is released.
	 */
	public static int handleCallFunctionId;
	/**
	 * Code of the soft key under the finger, from getKeyBoardKey, or -1; paintKeyBoard draws a
	 * raised tip over that key.
	 */
	public int currentKeyBoardIndex;

	/**
	 * Draws the keyboard below the view: a row of three double-width keys, then 1 to 5 and *, then
	 * 6 to 9, 0 and #. Each key's tip is tied to the code getKeyBoardKey returns for that cell, so
	 * the two must change together.
	 */
	public void paintKeyBoard(Graphics g) {
		if (keyBoardImg == null) {
			try {
				keyBoardImg = new ImageSet(
						GameMain.resourceManager.findResource("keyBoard.pip"));
			} catch (IOException e) {
				return;
			}
		}
		int x =  0, y = GameView.viewHeight, w = GameView.viewWidth, h = KEYBOARD_PER_H*3;
		// The clip starts KEYBOARD_TIP_Y above the keyboard; with viewHeight 320 it covers y 245
		// to 479, so tips drawn 75 px higher stay visible.
		g.setClip(x, y+KEYBOARD_TIP_Y, w, KEYBOARD_PER_H*3-KEYBOARD_TIP_Y);
		g.setColor(0);
		// Three nested rectangles, each inset 2 px, form a bordered panel.
		g.fillRect(x, y, w, h);
		g.setColor(0x383838);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(0x212121);
		g.fillRect(x + 4, y + 4, w - 8, h - 8);
		
		g.setColor(0xffffff);
		// Offsets that centre one line of text in a cell 53 high and in a double-width cell of 120
		// holding two characters.
		int stringDisH = (KEYBOARD_PER_H-GraphicsUtil.CHAR_HEIGHT)/2;
		int stringDisW = (KEYBOARD_PER_W*2-GraphicsUtil.CHAR_WIDTH*2)/2;

		int drawX = x + stringDisW, drawY = y + stringDisH-3;
		keyBoardImg.drawFrame(g, 0, x+6, y+5);
		g.drawString("左键", drawX, drawY, 20);
		if(currentKeyBoardIndex == 9) {
			keyBoardImg.drawFrame(g, 3, x+26, y+5+KEYBOARD_TIP_Y);
			g.drawString("左键", drawX + 20, drawY + KEYBOARD_TIP_Y + 5, 20);
		}
		drawX += KEYBOARD_PER_W*2;
		keyBoardImg.drawFrame(g, 0, x+6+KEYBOARD_PER_W*2, y+5);
		g.drawString("中键", drawX, drawY , 20);
		if(currentKeyBoardIndex == 4) {
			keyBoardImg.drawFrame(g, 3, x+6+KEYBOARD_PER_W*2, y+5+KEYBOARD_TIP_Y);
			g.drawString("中键", drawX , drawY +KEYBOARD_TIP_Y + 5, 20);			
		}

		drawX += KEYBOARD_PER_W*2;
		keyBoardImg.drawFrame(g, 0, x+6+KEYBOARD_PER_W*4, y+5);
		g.drawString("右键", drawX, drawY , 20);
		if(currentKeyBoardIndex == 10) {
			keyBoardImg.drawFrame(g, 3, x-14+KEYBOARD_PER_W*4, y+5+KEYBOARD_TIP_Y);
			g.drawString("右键", drawX - 20, drawY + KEYBOARD_TIP_Y +5, 20);
		}
		
		//第二行
		y += KEYBOARD_PER_H;
		drawX = 25-3;
		drawY = y + stringDisH-3;
		int i;
		// Codes 12 to 16 are the digits 1 to 5; for i=2 the cell at x 126 shows 3 and uses code
		// 14.
		for (i = 0; i < 5; i++ ) {
			keyBoardImg.drawFrame(g, 1, i*KEYBOARD_PER_W + x+6, y+5);
			g.drawString(""+(i+1), i*KEYBOARD_PER_W + 22, drawY, 20);
			if(currentKeyBoardIndex == i+12) {
				keyBoardImg.drawFrame(g, 2, i*KEYBOARD_PER_W + x+6, y+5+KEYBOARD_TIP_Y);
				g.drawString(""+(i+1), i*KEYBOARD_PER_W + 22 + 6, 
						drawY + KEYBOARD_TIP_Y + 5, 20);
			}
		
		}
		keyBoardImg.drawFrame(g, 1, i*KEYBOARD_PER_W + x+6, y+5);
		g.drawString("*", i*KEYBOARD_PER_W + 22, drawY, 20);
		if(currentKeyBoardIndex == 22) {
			keyBoardImg.drawFrame(g, 2, i*KEYBOARD_PER_W + x+6, y+5+KEYBOARD_TIP_Y);
			g.drawString("*", i*KEYBOARD_PER_W + 22 + 6, 
					drawY + KEYBOARD_TIP_Y + 5, 20);
		}
		
		//第三行
		y += KEYBOARD_PER_H;
		drawX = 25-3;
		drawY = y + stringDisH-3;
		// Codes 17 to 20 are the digits 6 to 9; i ends at 4, which places 0 in the fifth cell.
		for (i = 0; i < 4; i++ ) {
			keyBoardImg.drawFrame(g, 1, i*KEYBOARD_PER_W + x+6, y+5);
			g.drawString(""+(i+6), i*KEYBOARD_PER_W + 22, drawY, 20);
			if(currentKeyBoardIndex == i+17) {
				keyBoardImg.drawFrame(g, 2, i*KEYBOARD_PER_W + x+6, y+5+KEYBOARD_TIP_Y);
				g.drawString(""+(i+6), i*KEYBOARD_PER_W + 22 + 6, 
						drawY + KEYBOARD_TIP_Y + 5, 20);
			}
		}
		//0与#
		keyBoardImg.drawFrame(g, 1, i*KEYBOARD_PER_W + x+6, y+5);
		// Zero uses code 11 and # uses 21, matching getKeyBoardKey's fifth and sixth cells of this
		// row.
		g.drawString("0", i*KEYBOARD_PER_W + 22, drawY, 20);		
		if(currentKeyBoardIndex == 11) {
			keyBoardImg.drawFrame(g, 2, (i)*KEYBOARD_PER_W + x+6, y+5+KEYBOARD_TIP_Y);
			g.drawString("0", (i)*KEYBOARD_PER_W + 22 + 6, 
					drawY + KEYBOARD_TIP_Y + 5, 20);
		}
		i++;
		keyBoardImg.drawFrame(g, 1, i*KEYBOARD_PER_W + x+6, y+5);
		g.drawString("#", i*KEYBOARD_PER_W + 22, drawY, 20);
		if(currentKeyBoardIndex == 21) {
			keyBoardImg.drawFrame(g, 2, i*KEYBOARD_PER_W + x+6, y+5+KEYBOARD_TIP_Y);
			g.drawString("#", i*KEYBOARD_PER_W + 22 + 6, 
					drawY + KEYBOARD_TIP_Y + 5, 20);
		}
	}
	/**
	 * Left empty; setup happens in gameThreadStartBefore and gameThreadStartAfter.
	 */
	public void init() {
	}

	public GameWorld getWorld() {
		return gameWorld;
	}

	/**
	 * A drag does one of three things, in this priority: keeps steering an engaged stick, engages
	 * the stick when it enters the stick box, or pans the camera. Clearing the drag or press flag
	 * and removing the matching event keeps a stick drag from also reaching generic touch
	 * handling.
	 */
	public void pointDragged(int x, int y) {
		if(needClearPressed) {
			if (GameConfigEx.showDirHandler && GameView.inst!=null) {
				handleDir(x, y);
			} else {
				// With the handler hidden mid-gesture, the stick is reset and the script is told
				// -1,-1.
				RoleControl.setHandleDir(-1, -1);
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(handleCallFunctionId, 
						new int[] {-1,-1});
			}
			UserAction.pointDraggedFlag = Integer.MIN_VALUE;
			EventManager.removeEvent(Const.EVENT_POINT_DRAGGED);
			return;
		}
		if (GameConfigEx.showDirHandler
				&& GTLManager.unTransparentCount <= 0
				&& GameView.inst!=null) {
			if (MathUtil.rectIn(x, y, GameConfigEx.handleBoxAreaNew)) {
				handleDir(x, y);
				UserAction.pointPressedFlag = Integer.MIN_VALUE;
				EventManager.removeEvent(Const.EVENT_POINT_PRESSED);
				return;
			} 
		}
		// A drag onto a soft key moves the highlight to that key.
		int index = getKeyBoardKey(x, y);
		if(index >= 0)
			currentKeyBoardIndex = index;
		if (GameConfigEx.canMoveView) {
			// Panning runs only when no scripted camera motion, one with a vm, is active and no
			// scripted UI is opaque.
			if ((GameViewEx.motion == null || GameViewEx.motion.vm == null)
					&& GTLManager.unTransparentCount <= 0) {
				if (x > 5 && y > 5 && x < GameView.viewWidth && y < GameView.viewHeight) {
					// A drag must first move more than 20 px from the press point; once a user pan
					// motion exists every drag updates it.
					if (Math.abs(x - pressedX) > 20 || Math.abs(y - pressedY) > 20
							|| GameViewEx.motion != null && GameViewEx.motion.vm == null) {
						// The view shifts opposite to the finger and is clamped to the map: with
						// viewX 300, a press at x 100 dragged to 150 gives 250, and any result
						// below 0 becomes 0.
						int viewX = GameView.viewX - (x - pressedX);
						int viewY = GameView.viewY - (y - pressedY);
						if (viewX < 0) {
							viewX = 0;
						} else if (viewX > GameView.inst.mapData.getMapWidth()
								- GameView.viewWidth) {
							viewX = GameView.inst.mapData.getMapWidth()
									- GameView.viewWidth;
						}
						if (viewY < 0) {
							viewY = 0;
						} else if (viewY > GameView.inst.mapData.getMapHeight()
								- GameView.viewHeight) {
							viewY = GameView.inst.mapData.getMapHeight()
									- GameView.viewHeight;
						}
						// A single-step motion with no vm marks a user pan, which pointReleased
						// ends.
						GameViewEx.motion = new GameViewMotion(new int[] {viewX}, new int[] {viewY}, 
								new int[]{1}, 0, null);
						EventManager.removeEvent(Const.EVENT_POINT_DRAGGED);
					}
				} else {
					// Dragging into the 5 px margin at the top or left, or past the view, cancels
					// the pan.
					GameViewEx.motion = null;
					EventManager.removeEvent(Const.EVENT_POINT_DRAGGED);
				}
			}
		}
	}
	
	public void pointDragged2(int x, int y) {
		
	}
	
	/**
	 * Stores the press point for drag measurement; a press on a soft key only selects it,
	 * otherwise a press inside the stick box engages the stick.
	 */
	public void pointPressed(int x, int y) {
		pressedX = x;
		pressedY = y;
		int index = getKeyBoardKey(x, y);
		if(index >= 0) {
			currentKeyBoardIndex = index;
		} else {
			if (GameConfigEx.showDirHandler
					&& GTLManager.unTransparentCount <= 0
					&& GameView.inst!=null) {
				if (MathUtil.rectIn(x, y, GameConfigEx.handleBoxAreaNew)) {
					handleDir(x, y);
				}
			}
		    // While the stick is engaged the press is hidden from generic touch handling.
		    if(needClearPressed) {
		    	UserAction.pointPressedFlag = Integer.MIN_VALUE;
		    }
		}
	}
	
	/**
	 * Handles a press from a second touch point; it only engages the stick and clears
	 * pointPressedFlag1 rather than the first-touch flag.
	 */
	public void pointPressed2(int x, int y) {
		if (GameConfigEx.showDirHandler
				&& GTLManager.unTransparentCount <= 0
				&& GameView.inst!=null) {
			if (MathUtil.rectIn(x, y, GameConfigEx.handleBoxAreaNew)) {
				handleDir(x, y);
				UserAction.pointPressedFlag1 = Integer.MIN_VALUE;
			}
		}
	}
	
	/**
	 * Turns a touch into a stick direction, marks the stick engaged, tells RoleControl, and sends
	 * the script either the clamped stick position or the direction pair.
	 */
	public void handleDir(int x, int y) {		
		int centerX = -1;
		int centerY = -1;
		// In OpenGL mode, unless the global UseOldHander is 1, handleBoxArea[0] and [1] are the
		// centre itself; otherwise the centre is the middle of the box. In both cases
		// handleBoxArea[2] serves as the radius.
		if (Canvas.openglMode && (VMExcutor.getGlobalInt("UseOldHander") != 1)) {
			centerX = GameConfigEx.handleBoxArea[0];
			centerY = GameConfigEx.handleBoxArea[1];
		} else {
			centerX = GameConfigEx.handleBoxArea[0]
									+ GameConfigEx.handleBoxArea[2]/2;
			centerY = GameConfigEx.handleBoxArea[1]
									+ GameConfigEx.handleBoxArea[3]/2;
		}
		
		int dx = x - centerX;
		int dy = y - centerY;
		int dir = Const.DIR_NONE;
		int subDir = Const.DIR_NONE;
		int r = GameConfigEx.handleBoxArea[2];
		int dis = MathUtil.distance(centerX, centerY, x, y);
		int stickX = x, stickY = y;
		// A touch outside radius r is pulled back onto the circle along the same line. For
		// example, centre (100,100), r=40, touch (200,100): dis=100, stickX=100*40/100+100=140. When
		// dis is 0 and r is not negative, the division is skipped.
		if (dis > r) {
			stickX = (dx * r) / dis + centerX;
			stickY = (dy * r) / dis + centerY;
		}
		// Screen y grows downward, so a positive dy maps to dir 0 and a negative one to dir 3. A
		// diagonal keeps the horizontal dir and puts the vertical one in subDir.
		if (dx > 0) {
			if (dy > 0) {
				// 第四象限
				int tan = dy * 100 / dx;
				// The slope is scaled by 100; 41 and 241 lie near tan 22.5 and 67.5 degrees,
				// splitting each quadrant into straight and diagonal sectors. Example: dx 50, dy
				// 30 gives 60, so dir RIGHT with subDir DOWN.
				if (tan < 41)
					dir = Const.DIR_RIGHT;
				else if (tan > 241)
					dir = Const.DIR_DOWN;
				else {
					dir = Const.DIR_RIGHT;
					subDir = Const.DIR_DOWN;
				}
			} else if (dy == 0)
				dir = Const.DIR_RIGHT;
			else {
				// 第一象限
				int tan = -dy * 100 / dx;
				if (tan < 41)
					dir = Const.DIR_RIGHT;
				else if (tan > 241)
					dir = Const.DIR_UP;
				else {
					dir = Const.DIR_RIGHT;
					subDir = Const.DIR_UP;
				}
			}
		} else if (dx == 0) {
			// A touch exactly at the centre, with dy 0, counts as up.
			if (dy > 0)
				dir = Const.DIR_DOWN;
			else
				dir = Const.DIR_UP;
		} else {
			if (dy > 0) {
				// 第三象限
				int tan = dy * 100 / -dx;
				if (tan < 41)
					dir = Const.DIR_LEFT;
				else if (tan > 241)
					dir = Const.DIR_DOWN;
				else {
					dir = Const.DIR_LEFT;
					subDir = Const.DIR_DOWN;
				}
			} else if (dy == 0) {
				dir = Const.DIR_LEFT;
			} else {
				// 第二象限
				int tan = dy*100 / dx;
				// Both dx and dy are negative here, so dy*100/dx is already positive.
				if (tan < 41)
					dir = Const.DIR_LEFT;
				else if (tan > 241)
					dir = Const.DIR_UP;
				else {
					dir = Const.DIR_LEFT;
					subDir = Const.DIR_UP;
				}
			}
		}
		// Set before the callback so later drag and release events treat this gesture as a stick
		// gesture.
		needClearPressed = true;
		RoleControl.setHandleDir(dir, subDir);
		
		if (Canvas.openglMode && (VMExcutor.getGlobalInt("UseOldHander") != 1)) {
			GameMIDlet.inst.getWorld().gameWorldGtl.getVM()
			.callback(handleCallFunctionId, new int[] { stickX , stickY });
		} else {
			GameMIDlet.inst.getWorld().gameWorldGtl.getVM()
			.callback(handleCallFunctionId, new int[] { dir, subDir });
		}
	}

	/**
	 * A release ends a user pan if one is active; otherwise it ends an engaged stick, sending
	 * -1,-1 and skipping tap handling; otherwise it fires the soft key if released on the key that
	 * was pressed or dragged to.
	 */
	public void pointReleased(int x, int y) {
		int index;
		pressedX = -1;
		pressedY = -1;
		if (GameConfigEx.canMoveView && GameViewEx.motion != null 
				&& GameViewEx.motion.vm == null) {
			GameViewEx.motion.end();
			UserAction.clearTouchStates();
		} else {
			if (needClearPressed) {
				UserAction.pointReleaseFlag = Integer.MIN_VALUE;
				EventManager.removeEvent(Const.EVENT_POINT_RELEASED);
				RoleControl.setHandleDir(-1, -1);
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM()
				.callback(handleCallFunctionId, new int[] { -1, -1 });
				needClearPressed = false;
				return;
			}
			index = getKeyBoardKey(x, y);
			// Releasing on a different key, or off the keyboard, cancels the selection.
			if(index > 0 && index == currentKeyBoardIndex) {
				UserAction.sendKeyPressed(index);
			} else {
				currentKeyBoardIndex = -1;
				if(gameWorld == null || gameWorld.currentMap == null) {
					//未进入地图时, 连续点击左上角切换调试模式
					if(x > 0 && x < 100 &&
							y < 100) {
						// Before a map is loaded, seven releases in a row inside the top-left 100
						// by 100 area toggle debug mode and mirror it to the script global
						// varDebugModel; a release elsewhere resets the count.
						debugModePointCount++;
						if(debugModePointCount > 6) {
							GameMain.debugMode = !GameMain.debugMode;
							VMExcutor.setGlobalValue("varDebugModel", 
									new Integer(GameMain.debugMode?1:0));
							debugModePointCount = 0;
						}
					} else {
						debugModePointCount = 0;
					}
				} else {
					debugModePointCount = 0;
				}
			}
		}
	}
	
	public void pointReleased2(int x, int y) {
		
	}

	/**
	 * Maps a point below the view to a key code, or returns -1 when the keyboard is off or the
	 * point is above it. Row one splits at 120 and 240 px into 9, 4 and 10; row two gives 12 to 16
	 * for cells 0 to 4 and 22 for cell 5; row three gives 17 to 20, then 11 and 21. Example: x 130
	 * in row two is cell 2, code 14.
	 */
	public int getKeyBoardKey(int x, int y) {
		int rtn = -1;
		if (!GameConfig.keyBoard) {
			return rtn;
		}
		if ( y >= GameView.viewHeight) {
			if (y < GameView.viewHeight + KEYBOARD_PER_H) {
				if (x < KEYBOARD_PER_W * 2) {
					rtn = 9;
				} else if (x < KEYBOARD_PER_W * 2 * 2) {
					rtn = 4;
				} else {
					rtn = 10;
				}
			} else if (y < GameView.viewHeight + (KEYBOARD_PER_H * 2)) {
				rtn = x /KEYBOARD_PER_W;
				if (rtn == 5) {
					rtn = 22;
				} else {
					rtn += 12;
				}
			} else {
				rtn = x / KEYBOARD_PER_W;
				if (rtn == 5) {
					rtn = 21;
				} else if (rtn == 4) {
					rtn = 11;
				} else {
					rtn += 17;
				}
			}
		}
		return rtn;
	}

	/**
	 * Decodes server segments by type; every branch except the error notice and the two file
	 * replies sets handled. Reads follow each type's field order, so a layout change must be
	 * mirrored here.
	 */
	public void segmentHandle(UASegment segment) {
		// 收到错误通知
		switch (segment.type) {
		// An error notice is logged with its opcode, code and message, and reset is called on the
		// segment after reading.
		case -1:
			int opCode = segment.readInt();
			int errCode = segment.readShort();
			String message = segment.readString();
			segment.reset();
			Log.debug(">>> " + opCode + " OpCode : " + errCode + " : ERROR : "
					+ message);
			break;
		case 0x63:// 99
			UAUtil.recvGetSegFile(segment);
			break;
		case 0x65:// 101
			UAUtil.recvGetFile(segment);
			break;
		case 0x262:
			UAUtil.recvGetFileRef(segment);
			segment.handled = true;
			break;
			//角色移动(主角,或其它玩家或怪)
		case OpCodeEx.UNIT_MOVE_SERVER:
		case OpCodeEx.UNIT_MOVE_OUT_MAP_SERVER: {
			int instanceId = segment.readInt();
			short x = segment.readShort();
			short y = segment.readShort();
			MoveInfo.move(instanceId, x, y, false);
			segment.handled = true;
			break;
		}
		case OpCodeEx.UNIT_MUIT_MOVE_SERVER: {//角色列表移动
			// Multi forms read a one-byte count and then repeat the single-unit record that many
			// times.
			int len = segment.readByte();
			for (int i = 0; i < len; i++) {
				int instanceId = segment.readInt();
				short x = segment.readShort();
				short y = segment.readShort();
				MoveInfo.move(instanceId, x, y, false);
			}
			segment.handled = true;
			break;
		}
		case OpCodeEx.UNIT_REMOVE_SERVER: {//角色移除
			int instanceId = segment.readInt();
			MoveInfo.remove(instanceId);
			segment.handled = true;
			break;
		}
		case OpCodeEx.UNIT_MUIT_REMOVE_SERVER: {//角色列表移除
			int len = segment.readByte();
			for (int i = 0; i < len; i++) {
				int instanceId = segment.readInt();
				MoveInfo.remove(instanceId);
			}
			segment.handled = true;
			break;
		}
		case OpCodeEx.UNIT_CREATE_SERVER: {//角色创建
			MoveInfo.create(segment);
			segment.handled = true;
			break;
		}
		case OpCodeEx.UNIT_MULT_CREATE_SERVER: {//出现在视野列表
			int len = segment.readByte();
			for (int i = 0; i < len; i++) {
				MoveInfo.create(segment);
			}
			segment.handled = true;
			break;
		}
		case OpCodeEx.SPRIRE_ATTRUBUTRE_CHANGED_BOROADCAST_SERVER: {// 动作列表
			MoveInfo.update(segment);
			segment.handled = true;
			break;
		}
		// 血量及魔法更新
		case OpCodeEx.SPRITE_HPMP_SYNS_SERVER: {
			int instanceid = segment.readInt();
			// HP and MP each arrive as one unsigned byte, 0 to 255, and no sprite object is
			// passed.
			int hp = segment.readUnsignedByte();
			int mp = segment.readUnsignedByte();
			MoveInfo.updateHPMP(null, instanceid, hp, mp);
			segment.handled = true;
			break;
		}
		case OpCodeEx.UNIT_FORCE_SYNS_XY_SERVER: {//走狗移动
			int instanceId = segment.readInt();
			short x = segment.readShort();
			short y = segment.readShort();
			// Same record as a normal move, but passes true to MoveInfo.move.
			MoveInfo.move(instanceId, x, y, true);
			segment.handled = true;
			break;
		}
		//走狗消失
		case OpCodeEx.UNFOLLOW_PLAYER_SERVER:
			// Stops following without reading any fields from the segment.
			RoleControl.instance.stopFollow(false);
			segment.handled = true;
			break;
			
		}
	}

	public MiniMap createMiniMap() {
		return new MiniMapEx();
	}

	/**
	 * The role sprite is the one held by the RoleControl singleton.
	 */
	public GameSprite getRole() {
		return RoleControl.instance.sprite;
	}
}
