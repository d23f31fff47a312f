/*
 * Map exit sprite: always shown, drawn as a forced icon in 0xFF0000 (red in RGB) on the mini map,
 * and never selectable.
 */
package shaft.sprite;

import com.tordetix.core.util.Const;

import shaft.mapview.MiniMapEx;

/**
 * 
 * 地图出口对象。
 */
public class GameExit extends GameSpriteEx {
	/**
	 * 构造函数。
	 * 
	 * @param instanceId
	 *            实例索引。
	 */
	public GameExit(int instanceId) {
		super(Const.SPRITE_TYPE_EXIT, instanceId);
		setShow(true);
		inMiniMapColor = 0xFF0000;
		miniMapState = MiniMapEx.STATE_FORCE_ICON;
		canSelect = false;
	}
}
