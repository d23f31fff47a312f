/*
 * Gather-unit sprite whose questIds decide in SelectTarget.checkTarget whether it can be selected.
 */
package shaft.sprite;

import com.tordetix.core.util.Const;

public class GameGather extends GameSpriteEx {
	public short questIds[];
	public int gatherTime;

	public GameGather(int instanceId) {
		super(Const.SPRITE_TYPE_GATGER_UNIT, instanceId);
	}
}
