/*
 * Shared compile-time constants with no methods or state: sprite type and faction codes, animation
 * indices and play types, directions with their step and offset tables, colours, anchor bits, draw
 * layers, event and command codes, and callback names. The scalar and String fields have constant
 * initializers, so Java copies their values into each class that reads them, and changing one
 * needs those classes recompiled. The array tables are read at run time instead. Several groups
 * reuse the same small numbers, so a value means something only together with its group.
 */
package com.tordetix.core.util;

/**
 * 常量定义
 */
public class Const {
	public final static String CALLBACK_GAME_COMMAND        = "GameCommand";

	/** * 生产生物的参数 */
	public final static byte SPRITE_TYPE_ROLE = 0;
	/**
	 * Sprite type codes are not contiguous (0, 1, 2, 7, 8, 33, 35, 100). SPRITE_TYPE_MG and
	 * SPRITE_TYPE_GATGER_UNIT both hold 7 and compare equal.
	 */
	public final static byte SPRITE_TYPE_PLAYER = 1;
	public final static byte SPRITE_TYPE_NPC = 2;
	public final static byte SPRITE_TYPE_MG = 7;
	public final static byte SPRITE_TYPE_EXIT = 8;
	public final static byte SPRITE_TYPE_PET = 33;
	public final static byte SPRITE_TYPE_VEHICLE = 35;
	public final static byte SPRITE_TYPE_GATGER_UNIT = 7;
	public final static byte SPRITE_TYPE_ICON = 100;

	/** * 阵营定义 */
	public final static byte FACTION_ENV = 0;
	public final static byte FACTION_YAO = 1;
	public final static byte FACTION_REN = 2;
	public final static byte FACTION_XIAN = 3;
	public final static byte FACTION_GUAI = 4;
	public final static byte FACTION_GW = 5;
	public final static byte FACTION_ZL = 6;
	public final static byte FACTION_CJ = 7;

	/** * 播放动画类型 */
	public final static byte ANIMATE_MONSTER_STANDING = 0; // 站立
	/**
	 * The monster pair reuses 0 and 1, the same values as ANIMATE_STAND_NOWEAPON and
	 * ANIMATE_RUN_NOWEAPON, so a value alone does not show which list it comes from.
	 */
	public final static byte ANIMATE_MONSTER_MOVING = 1; // 移动
	// 此处定义的为顺序，勿改动
	public final static byte ANIMATE_STAND_NOWEAPON = 0;// 无武器站立
	/**
	 * In each weapon pair, stand takes the even value and run the odd value right after it: 0/1
	 * without a weapon, 2/3 with one.
	 */
	public final static byte ANIMATE_RUN_NOWEAPON = 1;// 无武器跑
	public final static byte ANIMATE_STAND_HAVEWEAPON = 2;// 有武器站立
	public final static byte ANIMATE_RUN_HAVEWEAPON = 3;// 有武器跑
	public final static byte ANIMATE_DASH_HAVEWEAPON = 4;// 持有武器冲锋

	public final static byte ANIMATE_ATTACK1_HAVEWEAPON = 5;// 自由攻击动作1
	public final static byte ANIMATE_ATTACK2_HAVEWEAPON = 6;// 自由攻击动作2
	public final static byte ANIMATE_MAGIC1_NOWEAPON = 7;// 自由攻击动作3
	public final static byte ANIMATE_MAGIC2_NOWEAPON = 8;// 自由攻击动作4
	public final static byte ANIMATE_BEATED_HAVEWEAPON = 9;// 受打击动作
	public final static byte ANIMATE_DEAD_HAVEWEAPON = 10;// 死亡动作
	/** * 动画播放类型 */
	public final static byte ANIMATE_PLAY_TYPE_ALWAYS = 0;
	public final static byte ANIMATE_PLAY_TYPE_ONCE = 1;
	public final static byte ANIMATE_PLAY_TYPE_HOLD = 2;
	/** * 方向定义 */
	public final static int DIR_NONE = -1;
	public final static int DIR_DOWN = 0;
	public final static int DIR_RIGHT = 1;
	public final static int DIR_LEFT = 2;
	public final static int DIR_UP = 3;
	/**角色的跟随距离*/
	public final static int FOLLOW_DIS_X = 30;
	/**
	 * Both follow distances are 30, the grid step of FOLLOW_DIS_MATRIX below. That table holds 25
	 * (x, y) pairs from (0, 0) to (120, 120), ordered so the first n * n pairs fill an n by n
	 * square. Pairs 0-8 cover 0 to 60 on both axes, pairs 9-15 add the 90 column and row, and
	 * pairs 16-24 add 120.
	 */
	public final static int FOLLOW_DIS_Y = 30;

	/** * 标准方向列表定义 */
	public final static int[] BACK_MATRIX = new int[] { 0, -1, -1, 0, 1, 0, 0, 1 };
	/**
	 * Each eight-entry table holds four (x, y) pairs. Read at index dir * 2 in DIR_ order,
	 * MOVE_MATRIX gives down (0, 1), right (1, 0), left (-1, 0) and up (0, -1). BACK_MATRIX holds
	 * the negation of each pair.
	 */
	public final static int[] MOVE_MATRIX = new int[] { 0, 1, 1, 0, -1, 0, 0, -1 };
	/**
	 * Unlike MOVE_MATRIX, every pair in the two ASSIS tables has both components non-zero, so each
	 * is a one-unit diagonal step.
	 */
	public final static int[] ASSIS_LEFT_MATRIX = new int[] { 1, -1, -1, -1, 1, 1, -1, 1 };
	public final static int[] ASSIS_RIGHT_MATRIX = new int[] { -1, -1, -1, 1, 1, -1, 1, 1 };
	/**
	 * Sixteen entries form eight single-axis unit steps, and each pair is cancelled by the next,
	 * (0, 1) then (0, -1) and so on, so walking the table in order ends back at the start.
	 */
	public final static int[] VIBRA_MATRIX = new int[] { 0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 1, 0, 0, -1, 0, 1 };

	// 跟随位置偏移表，每两个为一组 (x, y)
	public final static int[] FOLLOW_DIS_MATRIX = new int[]{0, 0, 30, 0, 60, 0, 0, 30, 30, 30,
        60, 30, 0, 60, 30, 60, 60, 60, 90, 0,
        90, 30, 90, 60, 0, 90, 30, 90, 60, 90,
        90, 90, 120, 0, 120, 30, 120, 60, 120, 90,
        0, 120, 30, 120, 60, 120, 90, 120, 120, 120};
	// 设置地图缺省Tile大小
	public final static int DEFAULT_TILE_WIDTH = 16;
	public final static int DEFAULT_TILE_HEIGHT = 16;
	/** * 坐标点定义 */
	public static final byte X_AXIS = 0;
	public final static byte Y_AXIS = 1;

	/** * 颜色定义 */
	// 常用颜色
	public final static int CL_BLACK = 0x000000;
	/**
	 * Colours are 24-bit 0xRRGGBB values with no alpha byte; for example, CL_BROWN 0xFF8040 is red
	 * 255, green 128, blue 64.
	 */
	public final static int CL_WHITE = 0xFFFFFF;
	public final static int CL_RED = 0xFF0000;
	public final static int CL_DARKRED = 0xFF0080;
	public final static int CL_BLUE = 0x6FBBF9;
	public final static int CL_GREEN = 0x00FF00;
	public final static int CL_LIGHTGREEN = 0x00FF80;
	public final static int CL_PEPC = 0x3D2000;
	
	public final static int CL_WHITEBLUE = 0x80FFFF;

	/** 棕色 */
	public final static int CL_BROWN = 0xFF8040;
	public final static int CL_YELLOW = 0xFFFF00;
	public final static int CL_LIGHTYELLOW = 0xFFFF80;
	public final static int CL_DARKGRAY = 0x808080;
	public final static int CL_GRAY = 0xC0C0C0;
	/** 暗蓝色 */
	public final static int CL_DARKBLUE = 0x8080FF;
	/** 亮蓝色 */
	public final static int CL_LIGHTBLUE = 0x00FFFF;
	/** 亮紫色 */
	public final static int CL_PURPLE = 0xFF00FF;
	public final static int DRAW_ORDER_TOP = 0;
	public final static int DRAW_ORDER_FRONT = 1; // 前法器
	public final static int DRAW_ORDER_BACK = 2; // 后法器
	public final static int DRAW_ORDER_TOP_TOP = 3; // 屏幕右上栏
	
	public final static byte HEAD_STRING_TYPE_DRAWAREA = 0; // 指定固定的绘制区域
	public final static byte HEAD_STRING_TYPE_ABSOLUTE = 1; // 以精灵的绝对坐标为中心绘制字符串
	public final static byte HEAD_STRING_TYPE_XAREA = 2; 	// 在精灵上方某一范围内绘制字符串
	public final static byte HEAD_STRING_TYPE_SELECT = 3; 	// 头字进入选中状态

	/**
	 * Each anchor constant is a distinct single bit from 0x01 to 0x400, so they combine with OR.
	 * For example, HCENTER | BOX_BOTTOM gives 0x12, and a flag is tested with (anchor & flag) !=
	 * 0.
	 */
	public final static int SPRITE_ANCHOR_HEAD = 0x100;
	public final static int SPRITE_ANCHOR_X_REF = 0x40;
	public final static int SPRITE_ANCHOR_Y_REF = 0x80;
	public final static int SPRITE_ANCHOR_BOX_LEFT = 0x04;
	public final static int SPRITE_ANCHOR_BOX_RIGHT = 0x08;
	public final static int SPRITE_ANCHOR_BOX_TOP = 0x01;
	public final static int SPRITE_ANCHOR_BOX_BOTTOM = 0x02;
	public final static int SPRITE_ANCHOR_BOX_BOTTOM_BATTLE = 0x400;
	public final static int SPRITE_ANCHOR_BOX_BOTTOM_DEEP = 0x200;
	public final static int SPRITE_ANCHOR_BOX_HCENTER = 0x10;
	public final static int SPRITE_ANCHOR_BOX_VCENTER = 0x20;

	public final static byte NO_CALL_BACK = -1; // 表示无回调函数

	/** * 显示顺序定义 */
	public final static byte DRAW_ITEMS_BASE_GROUND_MAPNPC			= 0;
	/**
	 * Map-NPC layers take 0 to 6 and sprite kinds take 14 to 21; values 7 to 13 are unassigned
	 * here.
	 */
	public final static byte DRAW_ITEMS_MASK_GROUND_MAPNPC			= 1;
	public final static byte DRAW_ITEMS_LAND_MAPNPC	 				= 2;
	public final static byte DRAW_ITEMS_ROOF_MAPNPC	 				= 3;
	public final static byte DRAW_ITEMS_SKYFLOOR_MAPNPC				= 4;
	public final static byte DRAW_ITEMS_FLY_MAPNPC	 				= 5;
	public final static byte DRAW_ITEMS_VERTEX_MAPNPC	 			= 6;
	
	public final static byte DRAW_ITEMS_ROLE						= 14;
	public final static byte DRAW_ITEMS_NPC	 						= 15;
	public final static byte DRAW_ITEMS_PLAYER	 					= 16;
	public final static byte DRAW_ITEMS_CREATURE					= 17;	
	public final static byte DRAW_ITEMS_CORPSE						= 18;
	public final static byte DRAW_ITEMS_EXIT 						= 19;
	public final static byte DRAW_ITEMS_LEAVING_SPRITE				= 20;
	
	/** 宠物生物编号 */
	public final static byte DRAW_ITEMS_PET 						= 21;
		
	/**
	 * Event codes 0 to 11 run without gaps, while the button and menu codes sit apart at 994 to
	 * 999.
	 */
	public final static int EVENT_DISCONNECTED = 0;
	public final static int EVENT_GTL_DESTROYED = 1;
	public final static int EVENT_NO_LOADING_GTL = 2;
	public final static int EVENT_LOADING_GTL_START = 3;
	public final static int EVENT_LOADING_GTL_FINISH = 4;
	public final static int EVENT_ROLE_TARGET_CHANGED = 5;
	public final static int EVENT_POINT_PRESSED = 6;
	public final static int EVENT_POINT_RELEASED = 7;
	public final static int EVENT_POINT_DRAGGED = 8;
	public final static int EVENT_CLEAR_POINT_PRESS = 9;
	public final static int EVENT_BACK_KEY_PRESSED = 10;
	public final static int EVENT_BACK_KEY_RELEASED = 11;

	public final static int EVENT_MENU = 996;
	public final static int EVENT_BUTTON_SELECT = 997;
	public final static int EVENT_BUTTON_START = 998;
	public final static int EVENT_RMS_CORRUPT = 999;
	
	public final static int EVENT_BUTTON_X = 994;
	public final static int EVENT_BUTTON_Y = 995;

	/**
	 * Command codes are grouped by thousands: 10xxx for sprites, 14xxx for the world and 15xxx for
	 * the panel. Most step by 10, leaving room for neighbours such as 10061 beside 10060 and 10121
	 * beside 10120.
	 */
	public final static int GAME_COMMAND_CREATE_SPRITE = 10005;
	public final static int GAME_COMMAND_CREATE_SPRITE_OK = 10006;
	public final static int GAME_COMMAND_SPRITE_LOAD_ANIMATE = 10010;
	public final static int GAME_COMMAND_SPRITE_ANIMATE_OK = 10020;
	public final static int GAME_COMMAND_SPRITE_CHANGED = 10030;
	public final static int GAME_COMMAND_SPRITE_SET_ANIMATE = 10040;
	public final static int GAME_COMMAND_SPRITE_ANIMATE_PLAY_END = 10050;
	public final static int GAME_COMMAND_SPRITE_PLAY_ATTACK = 10060;
	public final static int GAME_COMMAND_SPRITE_PLAY_PRE_ATTACK = 10061;
	public final static int GAME_COMMAND_SPRITE_PLAY_ATTACKED = 10070;
	public final static int GAME_COMMAND_SPRITE_PLAY_DIE = 10080;
	
	public final static int GAME_COMMAND_SPRITE_GET_UNIT_INFO = 10090;
	public final static int GAME_COMMAND_SPRITE_TARGETED = 10100;
	public final static int GAME_COMMAND_SPRITE_REFRESH_HEAD_STRING = 10110;
	public final static int GAME_COMMAND_SPRITE_CHASE_END = 10120;
	public final static int GAME_COMMAND_SPRITE_CHASE_STOP = 10121;
	public final static int GAME_COMMAND_SPRITE_PLAY_ATTACK_FAIL = 10130;
	public final static int GAME_COMMAND_SPRITE_FIRE = 10140;
	public final static int GAME_COMMAND_SPRITE_START_CHASE = 10150;
	public final static int GAME_COMMAND_SPRITE_CANCEL_ATTACK = 10160;
	
	public final static int GAME_COMMAND_SPRITE_PENDING_STOP = 10170;
	public final static int GAME_COMMAND_SPRITE_DESTROY = 10180;
	public final static int GAME_COMMAND_SPRITE_LOAD_HOSRE_ANIMATE = 10190;
	
	public final static int GAME_COMMAND_PANEL_INIT = 15010;
	public final static int GAME_COMMAND_PANEL_CHANGE_TARGET = 15020;
	public final static int GAME_COMMAND_PANEL_SYNC_CD = 15030;
	public final static int GAME_COMMAND_ROLE_MOVE = 15040;
	public final static int GAME_COMMAND_PANEL_REFRESH_TARGET = 15050;
	public final static int GAME_COMMAND_PANEL_CLEAR_ROLL = 15060;
	
	public final static int GAME_COMMAND_WORLD_SYNC_TARGET = 14020;
	public final static int GAME_COMMAND_WORLD_QUEST_ACTION = 14030;
	public final static int GAME_COMMAND_WORLD_PLAYER_OUT_VIEW = 14040;
	public final static int GAME_COMMAND_WORLD_PLAYER_IN_VIEW = 14041;
	public final static int GAME_COMMAND_WORLD_POINT_PRESSED = 14042;
	public final static int GAME_COMMAND_WORLD_POINT_RELEASED = 14043;
	public final static int GAME_COMMAND_WORLD_POINT_DRAGGED = 14044;
	
	public final static int GAME_COMMAND_SPRITE_COLLISION = 10900;

	public final static String VM_DATA_PREFIX_ANIMATE = "vmDataAnimate";

	public final static int CHECK_RESOURCE_SAVE_KEY = -2;
	
	public final static byte DRAW_STRING_3D = 0;
	public final static byte DRAW_STRING_NORMAL = 1;
	
	public final static String CALLBACK_CHANGED_ON_HORSE = "ChangedOnHorse";
	
	/**
	 * 获得某个ITEM VMGAME
	 */
	public final static String CALLBACK_GAME_WORLD_GET_VMGAME_KEY      = "GameWorldGetVMGame";
	/**
	 * 触碰NPC替代
	 */
	public final static String CALLBACK_QUEST_TOUCH_NPC					= "QuestTouchNpc";
	/**
	 * 获取物品数量
	 */
	public final static String CALLBACK_QUEST_GET_ITEM_COUNT			= "QuestGetItemCount";
	/**
	 * 触碰出口
	 */
	public final static String CALLBACK_TOUCH_EXIT_NPC					= "TouchExitNpc";
	
	/**
	 * 新手引导提示
	 */
	public final static String CALLBACK_PQE_MESSAGE				     = "QuestMessage";
	/**
	 * 新手引导提问
	 */
	public final static String CALLBACK_PQE_QUESTION	                 = "QuestQuestion";
	
	public final static String CALLBACK_PQE_CHAT	                 = "QuestChat";
	/**
	 * 游戏屏幕大小改变
	 */
	public final static String CALLBACK_SCREEN_SIZE_CHANGED		     = "ScreenSizeChanged";
	
	/**
	 * 加载ETF开始时执行某个PQE
	 */
	public final static String CALLBACK_LOAD_ETF_START	                 = "LoadEtfStart";
	/**
	 * 加载ETF结束后执行某个PQE
	 */
	public final static String CALLBACK_LOADING_FINISH	                = "LoadingFinished";
	/**
	 * 加载ETF结束后执行某个PQE
	 */
	public final static String CALLBACK_LOAD_ETF_END	                 = "LoadEtfEnd";
	/**
	 * 加载ETF for FIRST MAP后执行某个PQE
	 */
	public final static String CALLBACK_LOAD_ETF_END1	                 = "LoadEtfEnd1";
	/**
	 * 刷新队伍面板
	 */
	public final static String CALLBACK_REFRESH_TEAM_PANEL	             = "RefreshTeamPanel";
	
	public final static String CALLBACK_GAME_WORLD_ADD_GAME_EVENT      = "GameWorldAddGameEvent";
	
	/**
	 * 队长走动过程中，移动速度为3快4慢的时候触发
	 */
	public final static String CALLBACK_UNIT_MOVE_FIFTH                = "UnitMoveFifthChanged";
	public final static String CALLBACK_UNIT_MOVE_FORTH                = "UnitMoveForthChanged";	
	
	
    /**
     * 客户端传递给内部打印VMGame销毁的状态
     */
    public final static String CALLBACK_VMGAME_DESTROY_NOTIFY          = "VMGameDestroyNotify";

    /**
	 * 服务器断开
	 */
	public final static String CALLBACK_DIS_CONNECTED					= "DisConnected";
	
	/**
	 * 标记点处于初始状态
	 */
	public final static byte WAY_POINT_STATUS_IDLE						= 0;
	
	/**
	 * 标记点进行中
	 */
	public final static byte WAY_POINT_STATUS_DOING						= 1;
	
	/**
	 * 标记点已完成
	 */
	public final static byte WAY_POINT_STATUS_DONE						= 2;
	
	/**
	 * 以buffer中第一个为角色commom-property，第2个为character-property数据
	 */
	public final static short MOVE_1_4_NAME								= 0x0001;
	/**
	 * The MOVE_1_4_ flags are single bits from 0x0001 to 0x0020, so a mask holding name and level
	 * is 0x0005.
	 */
	public final static short MOVE_1_4_SEX								= 0x0002;
	public final static short MOVE_1_4_LEVEL							= 0x0004;
	public final static short MOVE_1_4_FACTION							= 0x0008;
	public final static short MOVE_1_4_PET								= 0x0010;
	public final static short MOVE_1_4_EQUIP							= 0x0020;
	/**
	 * The MOVE_1_ flags reuse values already taken by MOVE_1_4_ (0x0010, 0x0020, 0x0040), so one
	 * mask value cannot separate, for example, MOVE_1_DETAIL from MOVE_1_4_PET, or MOVE_1_HPMP
	 * from MOVE_1_4_OUTVIEW.
	 */
	public final static short MOVE_1_DETAIL								= 0x0010;
	public final static short MOVE_1_STATE								= 0x0020;
	public final static short MOVE_1_4_OUTVIEW							= 0x0040;
	public final static short MOVE_1_HPMP								= 0x0040;
	public final static short MOVE_1_POINT								= 0x0080;
	
	public final static int FLYING_STRING_TYPE_NUMBER 			   = 0;
	public final static int FLYING_STRING_TYPE_STRING 			   = 1;
	public final static int FLYING_STRING_TYPE_3DSTRING 		   = 2;
}
