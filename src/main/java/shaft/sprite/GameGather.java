package shaft.sprite;

public class GameGather extends GameSpriteEx {
	/**
	 * Read by SelectTarget.checkTarget. When null, the gather can never be selected.
	 */
	public short questIds[];
	public int gatherTime;

	public GameGather(int instanceId) {
		super(7, instanceId);
	}
}
