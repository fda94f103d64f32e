/* Stand-in for the LeadBolt SDK's ad listener type (ad service, not rebuilt): the callback the app's com.ads code calls. */
package com.ads;

public interface AdListener
{
	void onAdProgress();
}
