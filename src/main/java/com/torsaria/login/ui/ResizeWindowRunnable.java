/*
 * Expands a collapsed floating button back into the full FloatWindow. It acts only when the
 * content exists and its height is 0. It removes the button, restores the content's height and
 * sizes its container to the display height minus 200 px, then animates the content in and shows
 * the window.
 */
package com.torsaria.login.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

class ResizeWindowRunnable implements Runnable {
	final FloatingButton owner;
	final WindowManager windowManager;
	final FloatWindow window;

	ResizeWindowRunnable(FloatingButton floatingButton, WindowManager manager,
                         FloatWindow floatWindow) {
		owner = floatingButton;
		windowManager = manager;
		window = floatWindow;
	}

	public void run() {
		// 仅在内容处于收起状态时展开
		if (owner.contentView == null)
			return;
		int height = owner.contentView.getLayoutParams().height;
		if (height != 0)
			return;
		owner.removeView();
		owner.contentView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Example: on a display 1920 px tall, the container gets 1720 px.
		if (owner.contentView.getParent() != null)
			((View) owner.contentView.getParent())
					.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							windowManager.getDefaultDisplay().getHeight() - 200));
		// animateIn must come before show, so the layouts built in show add this content.
		window.animateIn(owner.contentView, 0, 0);
		window.show(window, windowManager);
	}

}
