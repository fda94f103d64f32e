/*
 * Forwards each click on its view to AdController.handleAdClick on the controller passed at
 * construction.
 */
package com.ads;

import android.view.View;

final class AdViewClickListener implements View.OnClickListener
{

	private AdController controller;
	
	AdViewClickListener(AdController adcontroller)
	{
		this.controller = adcontroller;
	}
	
	public final void onClick(View view)
	{
		controller.handleAdClick();
	}
}
