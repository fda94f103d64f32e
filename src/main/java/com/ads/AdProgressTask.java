/*
 * Periodic progress tick for an ad: while the controller is neither closed nor completed, it
 * notifies progressListener and reposts progressRunnable on progressHandler, so the tick repeats
 * until one of those flags is set.
 */
package com.ads;

final class AdProgressTask implements Runnable
{
	private AdController controller;

	AdProgressTask(AdController adcontroller)
	{
		this.controller = adcontroller;
	}
 
	public final void run()
	{
		try
		{
			if (controller.adClosed || controller.adCompleted)
				return;

			AdLog.i("LBAdController", "onAdProgress triggered");
			controller.progressListener.onAdProgress();
			// progressInterval is in seconds and is turned into milliseconds, so 5 gives a 5000 ms
			// delay; after an exception nothing is reposted and the ticks stop.
			controller.progressHandler.postDelayed(controller.progressRunnable, controller.progressInterval * 1000);
			
			return;
		}
		catch (Exception exception)
		{
			AdLog.e("LBAdController", "error when onAdProgress triggered");
			AdLog.printStackTrace("LBAdController", exception);
		}
	}
}
