/*
 * NPC sprite shown as an icon on the mini map; getAntiBlock returns antiData as other code sets
 * it, or null until it is assigned.
 */
package shaft.sprite;

import com.tordetix.core.util.Const;

import shaft.mapview.MiniMapEx;

/**
 * 
 * 非游戏角色对象。
 * 
 */
public class GameNpc extends GameSpriteEx {
	public int questId;
	public int attackInstanceId;
	public byte[] antiData;

	/**
	 * 构造函数。
	 * 
	 * @param instanceId
	 *            实例索引。
	 */
	public GameNpc(int instanceId) {
		super(Const.SPRITE_TYPE_NPC, instanceId);
		miniMapState = MiniMapEx.STATE_ICON;
	}

	@Override
	public byte[] getAntiBlock() {
		return antiData;
	}
}
