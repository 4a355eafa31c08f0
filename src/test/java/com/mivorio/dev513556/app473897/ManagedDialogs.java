package com.mivorio.dev513556.app473897;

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
 * The phone's managed dialogs (Activity.showDialog, dismissDialog, removeDialog) as Android runs
 * them: Robolectric's ShadowActivity calls onPrepareDialog only when it creates a dialog and its
 * removeDialog forgets the dialog without dismissing it. Every test has it (robolectric.properties).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	/**
	 * Calls through this interface reach Activity's own code, not this shadow, which would
	 * otherwise loop.
	 */
	@ForType(Activity.class)
	interface Platform {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		// Same as the platform: the one-argument form passes null args.
		reflector(Platform.class, activity).showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Platform.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Platform.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Platform.class, activity).removeDialog(id);
	}
}
