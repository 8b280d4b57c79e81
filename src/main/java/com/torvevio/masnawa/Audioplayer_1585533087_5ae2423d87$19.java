package com.torvevio.masnawa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the info dialog.
 */
final class Audioplayer_1585533087_5ae2423d87$19 implements Runnable {
	Audioplayer_1585533087_5ae2423d87$19(Audioplayer_1585533087_5ae2423d87 audioplayer_1585533087_5ae2423d87) {
		super();
		this.player = audioplayer_1585533087_5ae2423d87;
	}

	@Override
	public final void run() {
		// dismiss the progress dialog
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
    final Audioplayer_1585533087_5ae2423d87 player;
}
