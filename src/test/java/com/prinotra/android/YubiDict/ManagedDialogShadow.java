/*
 * Replaces Robolectric's handling of four Activity dialog methods with Android's own code. Each
 * @Implementation forwards through a reflector interface whose @Direct methods run Activity's real
 * method body. AppTestBase installs the shadow for every test through its @Config.
 */
package com.prinotra.android.YubiDict;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as a phone runs them: Activity.showDialog creates the dialog (its onCreate
 * installs the content) before onPrepareDialog, and removeDialog dismisses it.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	/**
	 * Robolectric injects the activity this shadow belongs to.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	protected void showDialog(int id) {
		reflector(Real.class, activity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
