/*
 * When run, logs that the tease time has passed and calls loadAd on the controller given at
 * construction.
 */
package com.ads;

final class TeaseTimerTask implements Runnable
{
	private AdController controller;
	
	TeaseTimerTask(AdController adcontroller) {
		this.controller = adcontroller;
	}
 
	public final void run()
	{
		AdLog.i("LBAdController", "Tease Time passed - loading Ad");
		controller.loadAd();
	}
}
