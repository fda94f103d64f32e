/*
 * Click handler for a layout that forwards each click, whatever the view, to the controller's
 * handleAdClick.
 */
package com.ads;

import android.view.View;

final class AdLayoutClickListener implements View.OnClickListener
{
	private AdController controller;

	AdLayoutClickListener(AdController adcontroller)
	{
		this.controller = adcontroller;
	}

	public final void onClick(View view)
	{
		controller.handleAdClick();
	}
}
