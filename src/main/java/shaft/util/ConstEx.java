/*
 * Adds game-specific sprite command codes to the core constant set; since the class extends Const,
 * callers reach inherited and new codes through one name.
 */
package shaft.util;

import com.tordetix.core.util.Const;

public class ConstEx extends Const {
	public final static int GAME_COMMAND_MOVE_INFO = 20100;
	public final static int GAME_COMMAND_MOVE_INFO_CHANGE = 20110;
	public final static int GAME_COMMAND_MOVE_INFO_HPMP = 20112;
	public final static int GAME_COMMAND_REFRESH_SCREEN = 20121;//提醒X秒后刷新屏幕
	public final static int GAME_COMMAND_REMOVE_SPRITE = 20122;
	public final static int GAME_COMMAND_SPRITE_AK = 20120;//播放攻击动作禁止移动
	public final static int GAME_COMMAND_SPRITE_SPECIAL_ANIMATE = 20123;//播放技能特效
	public final static int GAME_COMMAND_SPRITE_SET_PET = 20124;//设置为宠物
	public final static int GAME_COMMAND_SPRITE_FIND_PATH = 10122;
}
