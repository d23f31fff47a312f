/*
 * Checks target cycling in RoleControl.selectTarget against a role at the origin and NPCs spread
 * along the x axis.
 */
package shaft.mapview;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tordetix.core.world.GameSpriteManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import launcher.GameRunner;
import shaft._MIDlet;
import shaft.sprite.GameNpc;
import shaft.sprite.GameRole;
import shaft.sprite.RoleControl;
import shaft.world.GameWorldEx;

@RunWith(GameRunner.class)
public class SelectTargetTest {
	private static GameNpc npc(int id, int x) {
		GameNpc n = new GameNpc(id);
		n.faction = 1;
		n.setPosition(x, 0);
		return n;
	}

	@Test
	public void nextTargetGoesOutwardByDistanceAndWrapsPastTheUnselectable() {
		// The initializer block sets gameWorld on the new MIDlet as it is built.
		new _MIDlet() {
			{
				gameWorld = new GameWorldEx();
			}
		};
		GameSpriteManager.clear();
		GameRole role = GameRole.createRole(1, "r");
		role.x = 0;
		role.y = 0;
		GameNpc far = npc(10, 90);
		GameNpc near = npc(11, 20);
		// Ids 12 to 15 are each ruled out a different way (dead, unselectable, faction 0, x 200),
		// so the expected cycle is x 20, 50, 90 and then back to 20.
		npc(12, 10).die = true;
		npc(13, 5).canSelect = false;
		npc(14, 8).faction = 0;
		npc(15, 200);
		GameNpc mid = npc(16, 50);
		SelectTarget st = RoleControl.selectTarget;
		assertSame(near, st.findNearTarget(true));
		assertSame(near, st.findNextTarget(null));
		assertSame(mid, st.findNextTarget(near));
		assertSame(far, st.findNextTarget(mid));
		assertSame(near, st.findNextTarget(far));
		// The NPCs are never added here, yet clear() empties the candidates, so creating a GameNpc
		// alone makes it reachable through GameSpriteManager.
		GameSpriteManager.clear();
		assertNull(st.findNextTarget(far));
	}
}
