/*
 * Swallows clicks: onClick does nothing, and the constructor keeps no controller.
 */
package com.ads;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener
{
	NoOpClickListener(AdController controller)
	{
		
	}

	public final void onClick(View view)
	{
		
	}
}
