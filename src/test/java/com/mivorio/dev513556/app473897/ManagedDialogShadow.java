package com.mivorio.dev513556.app473897;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's part for an activity's managed dialogs, as Android does them: showDialog calls
 * onPrepareDialog on every show (Robolectric's ShadowActivity only when it creates the dialog, so a
 * dialog shown again, a screen's track info, kept its first text), and removeDialog dismisses the
 * dialog (Robolectric's left it showing, the track-info spinner under the result). Put it in the
 * test's @Config shadows.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface ActivityReflector {
		void onPrepareDialog(int id, Dialog dialog, Bundle args);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		final Dialog dialog = getDialogById(id);
		if (dialog == null) {
			return super.showDialog(id, args);
		}
		reflector(ActivityReflector.class, activity).onPrepareDialog(id, dialog, args);
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		final Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}
