/*
 * Passes every click on the view it is attached to to AdController.handleAdClick, whichever view
 * was clicked.
 */
package com.ads;

import android.view.View;

final class AdActionClickListener implements View.OnClickListener
{
	private AdController controller;

	AdActionClickListener(AdController adcontroller)
	{
		this.controller = adcontroller;
	}
	
	public final void onClick(View view)
	{
		controller.handleAdClick();
	}
}
