/*
 * Drawing is pull-based. repaint only raises a flag, and a frame appears only when the game's own
 * loop later calls serviceRepaints. The two bitmaps are shared between that loop thread and the UI
 * thread, and lock guards exactly the swap and the drawing of front. Touch state lives in firstId
 * and secondId, which map Android pointer ids to the two MIDP pointer channels; -1 means the
 * channel is free.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GLGraphics;

/**
 * MIDP Canvas as an Android View, made in GameActivity's context. Its size is the display's,
 * known at construction (game pixels are device pixels). serviceRepaints paints on the calling
 * thread into an off-screen Bitmap, swaps it in and has the View show it (postInvalidate); in
 * openglMode the Graphics handed to paint is a GLGraphics.
 * Input: the first finger gives pointerPressed/Dragged/Released, a second finger held at the
 * same time pointerPressed1/Dragged1/Released1; a cancelled gesture ends with no release. Keys
 * give J2ME (Nokia-style) codes: '0'..'9' 48..57, '*' 42, '#' 35, UP -1, DOWN -2, LEFT -3,
 * RIGHT -4, FIRE -5 (centre, ENTER), left soft -6 (MENU), right soft -7 (BACK), clear -8 (DEL);
 * any other key with a character gives that character's code.
 */
public abstract class Canvas extends View {
	/**
	 * Static, so it selects the Graphics type for every Canvas. It is read on each
	 * serviceRepaints.
	 */
	public static boolean openglMode;

	private Object lock = new Object();
	/**
	 * front is only read or replaced while holding lock. back is touched only by the thread
	 * running serviceRepaints.
	 */
	private Bitmap front, back;
	private android.graphics.Canvas frontCanvas, backCanvas;
	/**
	 * Set by repaint and cleared by serviceRepaints before painting.
	 */
	private boolean repaintPending;
	private int firstId = -1, secondId = -1;

	protected Canvas() {
		super(GameActivity.DEFAULT_ACTIVITY);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Laying out now gives getWidth and getHeight real values before the View is attached.
		// Without it, serviceRepaints would return early on its size check.
		layout(0, 0, dm.widthPixels, dm.heightPixels);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setFullScreenMode(final boolean mode) {
		if (getContext() instanceof GameActivity) {
			// The flag change is queued with post so it runs on the UI thread even when the game
			// thread calls this. Nothing happens if the context is not a GameActivity.
			post(new Runnable() {
				public void run() {
					if (mode)
						((GameActivity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					else
						((GameActivity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			});
		}
	}

	protected abstract void paint(Graphics g);

	public void repaint() {
		// Calls coalesce: several repaints before one serviceRepaints still give a single paint.
		repaintPending = true;
	}

	/** Runs a pending paint now, on the calling thread, and returns when it is done. */
	public void serviceRepaints() {
		if (!repaintPending)
			return;
		// Cleared before paint runs, so a repaint requested from inside paint stays pending for
		// the next call.
		repaintPending = false;
		int w = getWidth(), h = getHeight();
		// A zero or negative size drops the request. The flag is already cleared, so only a later
		// repaint brings it back.
		if (w <= 0 || h <= 0)
			return;
		// A back buffer is made on first use, again after the first swap (front was null, so back
		// becomes null), and whenever the size changes. From the second paint on, the two bitmaps
		// alternate.
		if (back == null || back.getWidth() != w || back.getHeight() != h) {
			back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			backCanvas = new android.graphics.Canvas(back);
		}
		// restoreToCount(1) discards any save a previous paint left unbalanced, so clip and
		// transforms start from the base state. The bitmap is not cleared and still holds the
		// frame from two paints earlier, so paint must cover every pixel it needs.
		backCanvas.restoreToCount(1);
		paint(openglMode ? new GLGraphics(backCanvas, w, h) : new Graphics(backCanvas, w, h));
		// The swap happens under lock so onDraw never draws a bitmap while it is being replaced.
		// paint itself runs outside the lock.
		synchronized (lock) {
			Bitmap b = front;
			android.graphics.Canvas c = frontCanvas;
			front = back;
			frontCanvas = backCanvas;
			back = b;
			backCanvas = c;
		}
		// postInvalidate may be called from any thread. The UI thread later calls onDraw.
		postInvalidate();
	}

	protected void onDraw(android.graphics.Canvas c) {
		synchronized (lock) {
			// Until the first serviceRepaints completes, front is null and the view shows opaque
			// black.
			if (front != null)
				c.drawBitmap(front, 0, 0, null);
			else
				c.drawColor(0xff000000);
		}
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	/** Not in MIDP: second finger. */
	protected void pointerPressed1(int x, int y) {
	}

	protected void pointerDragged1(int x, int y) {
	}

	protected void pointerReleased1(int x, int y) {
	}

	private static int keyCode(int androidKey, KeyEvent e) {
		if (androidKey >= KeyEvent.KEYCODE_0 && androidKey <= KeyEvent.KEYCODE_9)
			return '0' + androidKey - KeyEvent.KEYCODE_0;
		switch (androidKey) {
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_MENU:
			return -6;
		case KeyEvent.KEYCODE_BACK:
			return -7;
		case KeyEvent.KEYCODE_DEL:
			return -8;
		}
		// getUnicodeChar returns 0 for keys with no character, and onKeyDown and onKeyUp treat 0
		// as an unmapped key.
		return e.getUnicodeChar();
	}

	public boolean onKeyDown(int androidKey, KeyEvent event) {
		int k = keyCode(androidKey, event);
		// Unmapped keys go to super so the system can handle them. BACK maps to -7, so it is
		// consumed here and never reaches super.
		if (k == 0)
			return super.onKeyDown(androidKey, event);
		// Auto-repeat events are dropped, so holding a key gives one keyPressed, and onKeyUp still
		// gives one keyReleased.
		if (event.getRepeatCount() == 0)
			keyPressed(k);
		return true;
	}

	public boolean onKeyUp(int androidKey, KeyEvent event) {
		int k = keyCode(androidKey, event);
		if (k == 0)
			return super.onKeyUp(androidKey, event);
		keyReleased(k);
		return true;
	}

	private static int coord(float v) {
		// Clamps to 0..32767 and truncates: -3.5 gives 0, 12.9 gives 12, 40000 gives 32767.
		return v < 0 ? 0 : v > 32767 ? 32767 : (int) v;
	}

	public boolean onTouchEvent(MotionEvent e) {
		// For down and up actions, the action index names the finger that changed. For MOVE it is
		// 0, so x and y go unused there and each pointer is read inside the loop.
		int i = e.getActionIndex();
		int id = e.getPointerId(i);
		int x = coord(e.getX(i)), y = coord(e.getY(i));
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A fresh gesture frees the second channel too.
			firstId = id;
			secondId = -1;
			pointerPressed(x, y);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A new finger takes the first free channel. A third finger down at the same time is
			// ignored in all its later events.
			if (firstId < 0) {
				firstId = id;
				pointerPressed(x, y);
			} else if (secondId < 0) {
				secondId = id;
				pointerPressed1(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (int p = 0; p < e.getPointerCount(); p++) {
				if (e.getPointerId(p) == firstId)
					pointerDragged(coord(e.getX(p)), coord(e.getY(p)));
				else if (e.getPointerId(p) == secondId)
					pointerDragged1(coord(e.getX(p)), coord(e.getY(p)));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// The gesture ends without a release: no tap where none was made.
			firstId = -1;
			secondId = -1;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A finger holding neither channel, such as a third finger, is released silently.
			if (id == firstId) {
				firstId = -1;
				pointerReleased(x, y);
			} else if (id == secondId) {
				secondId = -1;
				pointerReleased1(x, y);
			}
			break;
		}
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
