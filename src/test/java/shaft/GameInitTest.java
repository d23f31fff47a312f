/*
 * Checks the game's first screen without a running game loop. It builds the activity and MIDlet,
 * opens the packaged game_init UI script as the MIDlet does at start, and draws it into a 320x240
 * image. It checks a background pixel and looks for title pixels, then posts an input event and
 * expects the game to start LoginActivity.
 */
package shaft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tordetix.android.GameActivity;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.world.EventManager;
import com.torsaria.login.dialog.LoginActivity;

import javax.microedition.lcdui.Image;

import launcher.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import shaft.android.XuanyuanActivity;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameInitTest
{
	@Test
	public void gameInitDrawsItsFirstScreenAndATapStartsLogin() throws Exception
	{
		XuanyuanActivity a = Robolectric.buildActivity(XuanyuanActivity.class).get();
		// The activity is only built, not set up; started intents are read back from this
		// activity, so it must be the one the game uses as its default.
		GameActivity.DEFAULT_ACTIVITY = a;
		new _MIDlet();
		GameView.viewWidth = 320;
		GameView.viewHeight = 240;
		// The packaged script, through the calls the MIDlet makes at start; entry 0 builds the UI.
		GameMain.resourceManager.loadResourceInfo();
		GTL gtl = GTLManager.getVMGameByVMKey(GTLManager.openUI("game_init", null));
		Image screen = Image.createImage(320, 240);
		gtl.draw(screen.getGraphics());
		int[] px = new int[320 * 240];
		screen.getRGB(px, 0, 320, 0, 0, 320, 240);
		// The index is y*320+x, here (5, 5); the mask drops alpha so only the RGB value is
		// compared.
		assertEquals(0x102040, px[5 * 320 + 5] & 0xFFFFFF);
		boolean title = false;
		// Rows 40 to 79: any pure white pixel there counts as the title.
		for (int i = 40 * 320; i < 80 * 320; i++)
		{
			title |= (px[i] & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue("title drawn", title);

		// Type 6 with the position packed as x<<16|y, here (10, 10), the same packing ScriptUiTest
		// reads back for touches.
		EventManager.addEvent(6, 10 << 16 | 10, false);
		EventManager.cycle();
		// The game's startActivity call is only seen once the main looper has run what was posted
		// to it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
	}
}
