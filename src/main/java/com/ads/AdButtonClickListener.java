/*
 * Sends clicks to the shared AdController: each onClick ignores the view and calls handleAdClick
 * on the controller given at construction.
 */
package com.ads;

import android.view.View;

final class AdButtonClickListener implements View.OnClickListener
{
	private AdController controller;

	AdButtonClickListener(AdController adcontroller)
	{
		this.controller = adcontroller;
	}
	
	public final void onClick(View view)
	{
		controller.handleAdClick();
	}
}
