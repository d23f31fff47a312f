/*
 * Adds short opcodes to OpCode for movement, unit creation and removal, follow requests and sprite
 * sync. Going by their comments, names ending in CLIENT are requests the client sends and names
 * ending in SERVER are messages from the server. Every value is below 0x8000, so the short casts
 * leave the values unchanged.
 */
package shaft.segment;

import com.tordetix.core.io.OpCode;

/**
 * 
 * opCode文件。
 * 
 */

public class OpCodeEx extends OpCode {
	/** 需要同步角色xy坐标事件的广播(SERVER) */
	public static final short UNIT_FORCE_SYNS_XY_SERVER = (short) 0x696;
	/** 客户端发出的跟踪某人的请求 */
	public final static short FOLLOW_PLAYER_CLIENT = (short) 0x697;
	/** 客户端发出的取消跟踪某人的请求 */
	public final static short UNFOLLOW_PLAYER_CLIENT = (short) 0x698;
	/** 取消被跟踪的信息(SERVER) */
	public final static short UNFOLLOW_PLAYER_SERVER = (short) 0x699;
	/** 玩家换装上排同步(SERVER) */
	public static final short PLAYER_CHANGED_SYNS_SERVER = (short) 0x66D;
	/** 精灵属性变化广播（展开或收齐变形术带猪等）(SERVER) */
	public static final short SPRIRE_ATTRUBUTRE_CHANGED_BOROADCAST_SERVER = (short) 0x66E;
	/** 宠物换装同步(SERVER) */
	public static final short PET_CHANGED_SYNS_SERVER = (short) 0x66F;

	/**
	 * Takes the code right after PET_CHANGED_SYNS_SERVER (0x66F).
	 */
	public static final short SPRITE_HPMP_SYNS_SERVER = 0x0670;

	/**
	 * 0xAAC lies outside the 0x666 to 0x699 range that the other codes use.
	 */
	public static final short UNIT_MOVE_OUT_MAP_SERVER = (short) 0xAAC;

	/** 移动请求 */
	public static final short UNIT_MOVE_CLIENT = 0x666;
	/** 移动成功返回(SERVER) */
	public static final short UNIT_MOVE_SERVER = 0x667;
	/** 玩家移动成功返回(SERVER) */
	public static final short UNIT_MUIT_MOVE_SERVER = 0x668;
	/** 一般unit移除(SERVER) */
	public static final short UNIT_REMOVE_SERVER = 0x669;
	/** 多个unit移除(SERVER) */
	public static final short UNIT_MUIT_REMOVE_SERVER = 0x66A;
	/** 玩家创建(SERVER) */
	public static final short UNIT_CREATE_SERVER = 0x66B;
	/** 多个玩家创建(SERVER) */
	public static final short UNIT_MULT_CREATE_SERVER = 0x66C;
}
