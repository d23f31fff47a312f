/*
 * Mount drawn in place of its rider. It is not registered in GameSpriteManager and shares the
 * rider's vm; once its animation loads, it equips the rider and passes rideState back to the
 * rider.
 */
package shaft.sprite;

import com.tordetix.core.animate.AnimatePlayer;

public class GameHorse extends GameSpriteEx {
	GameSpriteEx sprite;

	public GameHorse(GameSpriteEx sprite) {
		super(35);
		this.sprite = sprite;
		vm = sprite.vm;
	}

	@Override
	public void animateOK(String animateKey) {
		super.animateOK(animateKey);

		AnimatePlayer ap = getCurrentAnimatePlayer();
		ap.equip(getCurrentAnimatePlayerName() + "_" + 0, 0, sprite);
		sprite.rideState = rideState;
	}
}
