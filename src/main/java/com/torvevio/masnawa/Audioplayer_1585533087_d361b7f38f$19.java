package com.torvevio.masnawa;

import android.widget.Toast;

/**
 * Runnable for handling TrackInfo errors.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1585533087_d361b7f38f owner;
	
	TrackInfoErrorRunnable(final Audioplayer_1585533087_d361b7f38f ownerIn) {
		this.owner = ownerIn;
	}
	
	@Override
	public final void run() {
		// 3: track info progress dialog
		owner.removeDialog(3);
		// Only the progress dialog is removed. The stored track info fields stay unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
