/*
 * Tunable game settings with defaults, overwritten by setConfig from an int array in fixed
 * positions: 0 to 6 fill inherited GameConfig fields, 7 to 11 distances and timing, 12, 14 and 15
 * flags where 1 means true, 13 a distance, 16 to 19 the handle box. An exception such as a short
 * array stops midway, keeping the fields already written.
 */
package shaft.world;

import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.world.GameConfig;

import javax.microedition.lcdui.Canvas;

public class GameConfigEx extends GameConfig {
	public static int autoSelectDistance = 140;
	public static int lostSelectDistance = 160;//丢失目标时的距离
	/**
	 * Per-axis movement threshold for position reports in RoleControl.
	 */
	public static int positionDistance = 20;
	/**
	 * Compared against differences of GameTime.getTimeStamp.
	 */
	public static int sendPositionLimit = 2000;//2 second
	public static int followMaxDis = 80;//宠物离主角超过几距离就传送

	public static boolean autoShowSpriteName = true;//是否显示sprite的名字条
	public static int autoShowSpriteNameDistance = 80;//只有比这个距离小显示
	
	public static boolean canMoveView = true;
	
	public static boolean showDirHandler = false;
	public static int[] handleBoxArea = new int[4];
	public static int[] handleBoxAreaNew = new int[4];

	public static int miniMapScale = 100;//mini map scaling (100%)
	
	public static void setConfig(int[] config) {
		try {
			numberImageIndex = config[0];
			flyNumberIndex = config[1];
			flyNumberBlockCount = config[2];
			spriteFlyingStringDelay = config[3];
			spritePlayAnimateDelay = config[4];
			netplayerShowMaxCount = config[5];
			keepGoingDistance = config[6];

			autoSelectDistance = config[7];
			lostSelectDistance = config[8];
			positionDistance = config[9];
			sendPositionLimit = config[10];
			followMaxDis = config[11];

			autoShowSpriteName = config[12] == 1;
			autoShowSpriteNameDistance = config[13];

			canMoveView = config[14] == 1;
			
			showDirHandler = config[15] == 1;
			handleBoxArea[0] = config[16];
			handleBoxArea[1] = config[17];
			handleBoxArea[2] = config[18];
			handleBoxArea[3] = config[19];
			
			//定义新的操作区域(相对于老的)
			handleBoxAreaNew[0] = config[16];
			handleBoxAreaNew[1] = config[17];
			handleBoxAreaNew[2] = config[18];
			handleBoxAreaNew[3] = config[19];
			
			// In OpenGL mode, unless the script global UseOldHander is 1, the new area is a square
			// around ([0],[1]) with half-size [3]: {100, 200, x, 30} gives {70, 170, 60, 60}.
			if(Canvas.openglMode && VMExcutor.getGlobalInt("UseOldHander") != 1)
			{
				handleBoxAreaNew[0] = handleBoxArea[0] - handleBoxArea[3];
				handleBoxAreaNew[1] = handleBoxArea[1] - handleBoxArea[3];
				handleBoxAreaNew[2] = handleBoxArea[3] * 2;
				handleBoxAreaNew[3] = handleBoxArea[3] * 2;
			}
		} catch (Exception er) {
		}
	}
}
