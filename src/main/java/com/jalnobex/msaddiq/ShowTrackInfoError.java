package com.jalnobex.msaddiq;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	final Audio472699 this$0;

	ShowTrackInfoError(Audio472699 activity) {
		super();
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the long toast appears.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
