package com.torvevio.masnawa;

/**
 * Keeps the player and the item captured when the request started, so track info is shown for that
 * item.
 */
final class Audioplayer_1585533087_5ae2423d87$16 implements DialogHost.Callback {
	Audioplayer_1585533087_5ae2423d87$16(Audioplayer_1585533087_5ae2423d87 audioplayer_1585533087_5ae2423d87, AudioItem audioItem) {
		super();
		this.player = audioplayer_1585533087_5ae2423d87;
		this.item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.showTrackInformationOnScreen(item, trackInfo);
	}

	@Override
	public final void onStatus(String msg, int status) {
		// leave dialog box alone but store the message for these status codes
		if ((status == -3) || (status == -1)) {
			player.statusMessage = msg;
		}
	}
	
    final Audioplayer_1585533087_5ae2423d87 player;
    final AudioItem item;
}
