/*
 * A Runnable that holds only the activity: it closes dialog 3 and shows the
 * unable_to_get_track_info message, whatever item was asked for.
 */
package com.jalnobex.msaddiq;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	final Audio472699 activity;

	ShowTrackInfoError(Audio472699 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the long toast appears.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
