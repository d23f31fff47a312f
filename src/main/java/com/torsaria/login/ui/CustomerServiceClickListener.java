/*
 * onClick climbs from the clicked icon to the panel root, then empties that root's parent and adds
 * the layout from LoginFloatWindow.buildServiceLayout. The swap happens inside the click rather
 * than being posted.
 */
package com.torsaria.login.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * The customer-service icon of the float login panel: shows the service panel in place of the
 * login panel, as ShowServiceTask does from the welcome panel.
 */
public class CustomerServiceClickListener implements View.OnClickListener
{
	final LoginFloatWindow owner;

	public CustomerServiceClickListener(LoginFloatWindow owner)
	{
		this.owner = owner;
	}

	public void onClick(View v)
	{
		// icon -> bottomBar -> centerBox -> centerBoxLayout -> panel root, whose parent holds the panel
		View panel = (View) v.getParent().getParent().getParent().getParent();
		ViewGroup parent = (ViewGroup) panel.getParent();
		// A detached panel means nothing changes.
		if (parent != null)
		{
			// This drops every child of the parent, not only the panel.
			parent.removeAllViews();
			parent.addView(owner.buildServiceLayout(v.getContext()));
		}
	}
}
