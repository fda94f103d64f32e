package com.ads;

import android.view.MotionEvent;
import android.view.View;

final class TouchCancelListener implements View.OnTouchListener
{

	TouchCancelListener(AdController adcontroller)
	{
		
	}
	
	/**
	 * Turns every touch into ACTION_CANCEL, so the view never completes a press or click.
	 */
	public final boolean onTouch(View view, MotionEvent motionevent)
	{
		motionevent.setAction(MotionEvent.ACTION_CANCEL);
		// Returning false leaves the rewritten event for the view's normal handling.
		return false;
	}
}
