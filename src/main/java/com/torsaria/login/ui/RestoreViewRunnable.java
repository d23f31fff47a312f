/*
 * Records the button tag in shared preferences, then replaces every child of the layout's parent
 * with a fresh account login layout. Last, if LoginFloatWindow's static listener is set, it calls
 * setChangeUser on it.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

class RestoreViewRunnable implements Runnable {
	final RestoreViewClickListener source;

	RestoreViewRunnable(final RestoreViewClickListener _source) {
		this.source = _source;
	}

	public void run() {

		Context context = source.context;
		{
			context = source.context;
			final String tagString = "com.torsaria.login";
			final String toLoginTagString = "toLoginTag";
			final String clickflagString = "button";

			final SharedPreferences.Editor editor = context.getSharedPreferences(
					tagString, android.content.Context.MODE_PRIVATE).edit();

			// Same preferences file, key and value that FloatButtonRunnable writes.
			editor.putString(toLoginTagString, clickflagString);
			editor.commit();
		}

		final ViewGroup parent = (ViewGroup) source.layout
				.getParent();
		if (parent != null) {
			parent.removeAllViews();
			parent.addView(source.owner
					.buildAccountLoginLayout(source.context));
		}
		// Runs even when the layout is detached and nothing was rebuilt.
		if (LoginFloatWindow.listener != null) {
			LoginFloatWindow.listener.setChangeUser();
		}

	}
}
