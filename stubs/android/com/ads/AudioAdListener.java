/* Stand-in for the LeadBolt SDK's audio ad listener type (ad service, not rebuilt). */
package com.ads;

public interface AudioAdListener
{
	void onAdFinished();
}
