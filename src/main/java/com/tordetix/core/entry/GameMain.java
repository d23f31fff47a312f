/*
 * Runs the game on a canvas. A thread in run() calls cycle() and then forces a repaint, aiming for
 * one pass every 80 ms. Key and pointer callbacks pass input to the GUI input manager and to
 * UserAction. cycle() then reads the packed pointer flags in touchCycle() and hands them to
 * gameEntry and EventManager. State shared through static fields includes the tick, a 1000-slot
 * window of cycle times and the reset request. A reset asked for by resetClient() is carried out
 * by the loop at its next pass, as clear() followed by init().
 */
package com.tordetix.core.entry;

import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.gui.Input.GInputManager;
import com.tordetix.core.image.PipParticleEffectManager;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.resource.ResourceAsynLoader;
import com.tordetix.core.resource.ResourceManager;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.GameTime;
import com.tordetix.core.world.GameWorld;
import com.tordetix.core.world.Quest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameMain extends GameCanvas implements Runnable{
    public static boolean netDown = false;
	public static long curTime = 0l;
	public static String systemError = null;
	private GameEntry gameEntry;
	public static GameMain inst;
	public static boolean debugMode = false;
	public static ResourceManager resourceManager = new ResourceManager();
	public static ResourceAsynLoader resourceAsynLoader = new ResourceAsynLoader();
	public static PipParticleEffectManager particleEffectManager = new PipParticleEffectManager();

	
	
	public static Graphics graphics = null;
	public static int tick = 0; //节拍. 每次循环+1
	public static long lastPaintTime = 0;
	public static long lastCycleTime = 0;
	/**
	 * init() fills all 1000 slots with 80, so this starts at 80000 and the average at 80.
	 */
	public static int totalMillis = 0; //维护最后1000次的总时间
	public static int[] cycleMills = new int[1000];  //最后1000次的循环时间
	/**
	 * Slot that calculateAverageMills() writes next. It wraps back to 0 after 999, and init() does
	 * not reset it.
	 */
	public static int millsPointer = 0; //最后1000次的计数指针
	public static boolean clientMoving = false; //主角在移动或是等待. 移动或等待时才记忆时间
	public static boolean musicSwitch = false; //音乐开关(播放，停止动作)
	public static boolean sfxSwitch = false; //声效开关
	public static int oldTouchState = 0;
    private static boolean needReset = false; //是否需要重启
    public static int  resetType = 0;
    /**
     * Absolute key codes that toggle debug mode when pressed in this order, tracked in
     * keyPressed() through debugTestIndex.
     */
    public static final int[] debugKeyOrder = {4, 3, 2, 1, 49, 50, 51};
    public static int debugTestIndex = 0;
	
	/**
	 * For the three listed widths, a reported height below the threshold is replaced by a fixed
	 * one, so a 320x180 canvas becomes 320x240. When GameConfig.keyBoard is set, keyBoardHeight is
	 * then subtracted, and the show size copies the final view size.
	 */
	public void updateViewSize(){ // 屏幕分辨率
	    	GameView.viewWidth = this.getWidth();
	    	GameView.viewHeight = this.getHeight();
	    	if(GameView.viewWidth == 320){
	    		if(GameView.viewHeight < 200){
	    			GameView.viewHeight = 240;
	    		}
	    	}else if(GameView.viewWidth == 240){
	    		if(GameView.viewHeight < 280){
	    			GameView.viewHeight = 320;
	    		}
	    	}else if(GameView.viewWidth == 176){
	    		if(GameView.viewHeight < 192){
	    			GameView.viewHeight = 208;
	    		}
	    	}
	    	
	    	if(GameConfig.keyBoard){
	    		GameView.viewHeight -= GameConfig.keyBoardHeight;	    		
	    	}
	    	GameView.showWidth = GameView.viewWidth;
	    	GameView.showHeight = GameView.viewHeight;
	    }
	
	public GameMain(GameEntry gameEntry) { //取得屏幕分辨率
		super(false);
		this.setFullScreenMode(true); // 全屏
		this.gameEntry = gameEntry;
		// inst is set before updateViewSize() and gameEntry.init() run, so code reached from them
		// can already use GameMain.inst.
		GameMain.inst = this;
		updateViewSize();
		
		this.init();
		
		gameEntry.init();
	}
	
	/**
	 * Resets the tick and the timing window, but not millsPointer. The constructor calls it, and
	 * so does run() after clear() during a reset.
	 */
	public static void init(){
	    try{
	    	totalMillis = 0;
	    	tick = 0;
	    	
	    	for(int i = 0; i < cycleMills.length; i++){
	    		cycleMills[i] = 80;
	    		totalMillis += cycleMills[i];
	    	}
	    } catch (Exception e) {
          e.printStackTrace();   
        }
	}
	/**
	 * With resetType 0 this is a full reset: it also clears GTLManager, sets the view scale back
	 * to 1 and closes the UAConnector connection. Any other type keeps those and clears only the
	 * rest.
	 */
	public static void clear(){
	    resourceAsynLoader.clear();
	    resourceManager.clear();
	    if(GameMain.resetType == 0){
	        AnimateCache.clear();
	        GTLManager.clear();
	        GameView.setScale(1);
	    }else{
	        AnimateCache.clear();
	    }
	    Quest.clear();
	    EventManager.clear();
	    UserAction.clearKeyStates();
	    GameMIDlet.inst.getWorld().clear();
	    if(GameMain.resetType == 0)
	        UAConnector.closeConnection();
	    if(Canvas.openglMode){
	        GLTextureManager.clearDynamicPool("map");
	    }
	    particleEffectManager.clear();
	}
	/**
	 * Only records the request. clear() and init() run on the game thread at the start of the next
	 * pass of run().
	 */
	public static void resetClient(int type){
		needReset = true;
		resetType = type;
	}
	
	
	public static long getCurrentTime(){
		return System.currentTimeMillis();
	}
	
	/**
	 * Any Throwable while drawing is kept as text in systemError rather than thrown. Because the
	 * return sits inside the catch, the finally block still draws the debug info after a failure.
	 */
	public void paint(Graphics g) { 
		try {
			GraphicsUtil.graphics = g;
			g.setFont(GraphicsUtil.font);
			GGui.getInstance().setGraphicContext(g);
			
			// 清除画布
			g.setColor(Const.CL_BLACK);
			// Clears only the view area, which can be shorter than the canvas when keyboard height
			// has been subtracted.
			g.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);

			//绘画游戏
			this.gameEntry.paint(g);
			
			GameWorld world = this.gameEntry.getWorld();
            if(world != null)
                world.draw(g, 0, 99); 
			
		} catch (Throwable e) {
		    GameMain.systemError = e.toString();
			return;
		} finally {
			
			//绘制调试信息
			gameEntry.paintDebugInfo(g);
			
		}
	}
	
	public static boolean forbidGUI = false;
	
	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		// 客户端的GUI
		if(!forbidGUI){
			GInputManager inputMan = GGui.getInstance().getInputManager();
			// Input reaches the GUI queue only while a UI script VM exists. Otherwise the queue is
			// emptied so stale input is not replayed later.
			if (GTLManager.isUIVmExisted())
				inputMan.gatherInput(9, UserAction.keyMapping(Math.abs(keyCode)), -1);
			else
				inputMan.clearInputQueue();
		}
		// The back key (right soft, -7) reaches scripts as events 10 and 11. The keys of
		// debugKeyOrder pressed in a row toggle debug mode.
		if (keyCode == -7)
			EventManager.addEvent(Const.EVENT_BACK_KEY_PRESSED, keyCode, false);
		int key = Math.abs(keyCode);
		// A key that matches the next expected entry moves the index forward. A mismatch sets it
		// to 1 if the key is the first entry (4), else to 0. For example, keys 4, 3, 4 give 1, 2,
		// 1, and the full sequence of seven keys reaches 7 and toggles the mode.
		debugTestIndex = key == debugKeyOrder[debugTestIndex] ? debugTestIndex + 1 : key == debugKeyOrder[0] ? 1 : 0;
		if (debugTestIndex == debugKeyOrder.length) {
			debugTestIndex = 0;
			debugMode = !debugMode;
			// Scripts read the new mode as 1 or 0 through this global.
			VMExcutor.setGlobalValue("varDebugModel", new Integer(debugMode ? 1 : 0));
		}
		
		UserAction.keyPressed(keyCode);
	}
	
	protected void keyReleased(int keyCode) {
		super.keyReleased(keyCode);

		// 客户端的GUI
		if(!forbidGUI){
			GInputManager inputMan = GGui.getInstance().getInputManager();
			if (GTLManager.isUIVmExisted())
				inputMan.gatherInput(10, UserAction.keyMapping(Math.abs(keyCode)), -1);
			else
				inputMan.clearInputQueue();
		}
		if (keyCode == -7)
			EventManager.addEvent(Const.EVENT_BACK_KEY_RELEASED, keyCode, false);
		
		UserAction.keyReleased(keyCode);
	}
	
	
	
	protected void pointerDragged(int x, int y) {
	    super.pointerDragged(x, y);
		if(!forbidGUI){
			// 客户端的GUI
			GInputManager inputMan = GGui.getInstance().getInputManager();
			if (GTLManager.isUIVmExisted())
				inputMan.gatherInput(176, x, y);
			else
				inputMan.clearInputQueue();
		}
		
		UserAction.pointerDragged(x, y);
	}
	/**
	 * The second-pointer callbacks skip the GUI queue and go to UserAction only.
	 */
	protected void pointerDragged1(int x, int y) {
	    UserAction.pointerDragged1(x, y);
	}
	
	protected void pointerPressed(int x, int y) {
	    super.pointerPressed(x, y);
	    if(!forbidGUI){
	    	// 客户端的GUI
	    	GInputManager inputMan = GGui.getInstance().getInputManager();
	    	if (GTLManager.isUIVmExisted())
	    		inputMan.gatherInput(144, x, y);
			else
				inputMan.clearInputQueue();
	    }
	    
		UserAction.pointerPressed(x, y);
	}
	
	protected void pointerPressed1(int x, int y) {
	    UserAction.pointerPressed1(x, y);
	}
	
	protected void pointerReleased(int x, int y) {
	    super.pointerReleased(x, y);
	    if(!forbidGUI){
	    	// 客户端的GUI
	    	GInputManager inputMan = GGui.getInstance().getInputManager();
	    	if (GTLManager.isUIVmExisted())
	    		inputMan.gatherInput(160, x, y);
			else
				inputMan.clearInputQueue();
	    }
	    
	    UserAction.pointerReleased(x, y);
	}
	
	protected void pointerReleased1(int x, int y) {
	    UserAction.pointerReleased1(x, y);
	}
	
	
	
	
    public static int drawTimes = 0; //debug
    public static int makeTimes = 0; //debug
	public static boolean inCycle = false;
	
	public void run(){
		long startTime = getCurrentTime(); 
		while(GameMIDlet.running){
		    long cycleStartTime = GameTime.getSafeTime(); 
		    // inCycle is set only when a world is fully loaded and has a view. The finally block
		    // clears it after every pass.
		    if(gameEntry.getWorld() != null && !gameEntry.getWorld().inLoading && gameEntry.getWorld().gameView != null){
		        inCycle = true;
		    }
			try {
				startTime = GameTime.getSafeTime();
				// A reset pass replaces the normal one, so nothing is cycled or painted in that
				// iteration.
				if(needReset){
				    needReset = false;
				    GameMain.clear();
				    GameMain.init();
				    GameMIDlet.inst.gameThreadStartAfter();
				}else{
    				cycle();
    				
    				lastCycleTime = getCurrentTime() - startTime;
    				
    				long t = getCurrentTime();
    				if(this.isShown() ){
    					repaint(); // 重绘,通知系统绘制该组件，异步执行。请求callserviceRepaints()来刷新图形界面
    					// serviceRepaints() makes the paint finish before this returns, so
    					// lastPaintTime measures the real drawing time.
    					serviceRepaints();// 如果paint多次调用，直接执行一次绘制。强制绘制
    				}
    				lastPaintTime = getCurrentTime() - t;
	    		}
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                inCycle = false;
                
				long costTime = 0;
				costTime = GameTime.getSafeTime() - cycleStartTime;
				
				// A negative cost means the clock went backwards. The pass is treated as free and
				// timed again from now.
				if(costTime<0){
					costTime = 0;
					cycleStartTime = GameTime.getSafeTime();
				}
				
				long sleepTime = 80; //毫秒
				
				// Example: a 30 ms pass sleeps 50 ms. A 100 ms pass sleeps only 1 ms, after which
				// 80 - 101 is negative and the loop below ends.
				if(costTime<80){ //一次耗时不足80ms
					sleepTime = 80 - costTime;
				}else{ //一次耗时超出80ms
					sleepTime = 1;
				}
				
				// Sleeps again until a full 80 ms has passed since cycleStartTime, in case a sleep
				// woke early.
				do{
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {
					}
					costTime = GameTime.getSafeTime() - cycleStartTime;
					sleepTime = 80 - costTime;
				}while(sleepTime>0);
				
				//每次循环平均时间(ms)
				if(GameMain.clientMoving){
			         // The measurement runs from startTime, which includes the sleep. It is
			         // recorded only on passes where clientMoving is true; cycle() clears that
			         // flag at the start of each pass.
			         calculateAverageMills((int)(GameTime.getSafeTime()-startTime));
			    }
				
			} //try..finally
		}
		GameMIDlet.exit();
	}
	
	//记录最近1000次循环的时间，计算平均循环时间.
	private static void calculateAverageMills(int mills) {
         //safety check for cycle over time and under time
         if(mills>240 || mills<80) //cycle不能习惯在这个范围外
             return;
         // Samples outside 80..240 ms are dropped above. This writes the sample, adds it to the
         // total, moves the pointer, and subtracts the value in the slot the pointer now reaches.
         // Example from init: sample 120 in slot 0 gives 80000 + 120 - 80 = 80040, and 80040 /
         // 1000 = 80. The result is capped at 160.
         cycleMills[millsPointer] = mills;
         totalMillis += cycleMills[millsPointer];
         millsPointer++;
         if(millsPointer >= 1000)
             millsPointer = 0;
         //减掉最早的一次循环
         totalMillis -= cycleMills[millsPointer];
         
         GameConfig.averageMillis = totalMillis/1000;
         if(GameConfig.averageMillis > 160) //safety check 
             GameConfig.averageMillis = 160;
     }
	
	
	protected void cycle() {
	    GameMain.tick++;
	    // Wraps the tick to 0 before it can overflow.
	    if(GameMain.tick == Integer.MAX_VALUE)
	        GameMain.tick = 0;
	    GameMain.clientMoving = false;
	    
	    //计算按键
	    UserAction.flushKeyCache();
	    
	    //清除每对标志位中的低位
        UserAction.keyFlagCache &= 0xaaaaaaaaaaaaaaaaL;
	    
	    // The keys are flushed before the game logic runs, and touch input is handled last, after
	    // events and animation loading.
	    this.gameEntry.cycle();
		EventManager.cycle();
        AnimateCache.processAnimateReadyQueue();
        touchCycle();
	}
	
	
	/**
	 * Each of the six flags holds one pending point. The sign bit set (Integer.MIN_VALUE) means
	 * none is pending. Otherwise x is the low 15 bits and y is bits 15 to 29, so (100<<15)|50
	 * gives x=50, y=100. A point is taken only if its bit in oldTouchState is set or bit 0x40 is
	 * clear. The bits are 1, 2 and 4 for the first pointer and 8, 16 and 32 for the second.
	 */
	private void touchCycle(){ // 处理事件
	    if(UserAction.pointPressedFlag>>31==0
            && ((oldTouchState & 1)==1
                  || (oldTouchState & 0x40)==0)){
	        int data = UserAction.pointPressedFlag & 0x3fffffff;
	        int x = data & 32767;
	        int y = data >>> 15;
	        this.gameEntry.pointPressed(x, y);
	        // The flag is read again after gameEntry handled the point, so a handler that sets the
	        // sign bit stops the event. The event packs the point as x<<16 | y, and only points
	        // above viewHeight are sent.
	        if(y<GameView.viewHeight && UserAction.pointPressedFlag>>31==0){
	            EventManager.addEvent(Const.EVENT_POINT_PRESSED, x<<16 | y, false); //触笔pressed事件
	        }
	        // Marks the point as used so it is not handled again on the next cycle.
	        UserAction.pointPressedFlag = Integer.MIN_VALUE;
	    }
	    
	    if(UserAction.pointPressedFlag1>>31==0
	            && ((oldTouchState & 8)==8
	                  || (oldTouchState & 0x40)==0)){
	        int data = UserAction.pointPressedFlag1 & 0x3fffffff;
	        int x = data & 32767;
	        int y = data >>> 15;
	        this.gameEntry.pointPressed2(x, y);
	        // Second-pointer points become script events only while GTLManager.unTransparentCount
	        // is zero or below.
	        if(y<GameView.viewHeight && GTLManager.unTransparentCount<=0)
                EventManager.addEvent(Const.EVENT_POINT_PRESSED, x<<16 | y, false); //触笔pressed事件
	        UserAction.pointPressedFlag1 = Integer.MIN_VALUE;
	    }
	    if(UserAction.pointDraggedFlag>>31==0
            && ((oldTouchState & 2)==2
                  || (oldTouchState & 0x40)==0)){
	        int data = UserAction.pointDraggedFlag & 0x3fffffff;
	        int x = data & 32767;
	        int y = data >>> 15;
	        this.gameEntry.pointDragged(x, y);
	        if(y<GameView.viewHeight && UserAction.pointDraggedFlag>>31==0){
	            EventManager.addEvent(Const.EVENT_POINT_DRAGGED, x<<16 | y, false); //触笔dragged事件
	        }
	        UserAction.pointDraggedFlag = Integer.MIN_VALUE; //初始化为负数
	    }
	    if(UserAction.pointDraggedFlag1>>31==0
                && ((oldTouchState & 0x10)==16
                      || (oldTouchState & 0x40)==0)){
            int data = UserAction.pointDraggedFlag1 & 0x3fffffff;
            int x = data & 32767;
            int y = data >>> 15;
            this.gameEntry.pointDragged2(x, y);
            if(y<GameView.viewHeight && GTLManager.unTransparentCount<=0)
                EventManager.addEvent(Const.EVENT_POINT_DRAGGED, x<<16 | y, false); //触笔dragged事件
            UserAction.pointDraggedFlag1 = Integer.MIN_VALUE;
        }
	    if(UserAction.pointReleaseFlag>>31==0
            && ((oldTouchState & 4)==4
                  || (oldTouchState & 0x40)==0)){
	        int data = UserAction.pointReleaseFlag & 0x3fffffff;
	        int x = data & 32767;
	        int y = data >>> 15;
	        this.gameEntry.pointReleased(x, y);
	        if(y<GameView.viewHeight && UserAction.pointReleaseFlag>>31==0){
	            EventManager.addEvent(Const.EVENT_POINT_RELEASED, x<<16 | y, false); //触笔released事件
	        }
	        UserAction.pointReleaseFlag = Integer.MIN_VALUE;
	    }
	    if(UserAction.pointReleaseFlag1>>31==0
                && ((oldTouchState & 0x20)==32
                      || (oldTouchState & 0x40)==0)){
            int data = UserAction.pointReleaseFlag1 & 0x3fffffff;
            int x = data & 32767;
            int y = data >>> 15;
            this.gameEntry.pointReleased2(x, y);
            if(y<GameView.viewHeight && GTLManager.unTransparentCount<=0)
                EventManager.addEvent(Const.EVENT_POINT_RELEASED, x<<16 | y, false); //触笔released事件
            UserAction.pointReleaseFlag1 = Integer.MIN_VALUE;
        }
	    // Cleared after every pass, so bits set in oldTouchState affect only the next
	    // touchCycle().
	    oldTouchState = 0;
	}
	
	
}
