package com.torvevio.masnawa;

/**
 * Result handler: fills the info fields from the item and the result, then opens dialog 2.
 */
final class Audioplayer_1585533087_5ae2423d87$17 implements TrackInfoListener {
	Audioplayer_1585533087_5ae2423d87$17(Audioplayer_1585533087_5ae2423d87 audioplayer_1585533087_5ae2423d87, AudioItem audioItem) {
		super();
		this.player = audioplayer_1585533087_5ae2423d87;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfoResult playerTrackInfo) {
		// dismiss the progress dialog
		player.removeDialog(3);
		player.endTrackInfo();
		// dialog box shows track info for the item that we were trying to get info for
		player.infoTitle = item.title;
		// A null result blanks artist, album and genre rather than leaving the previous item's
		// values.
		if (playerTrackInfo != null) {
			player.infoArtist = playerTrackInfo.artist;
			player.infoAlbum = playerTrackInfo.album;
			player.infoGenre = playerTrackInfo.genre;
		}
		else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoPerformer = "";
		player.infoLocation = item.location;
		player.updateTrackInfoOnScreen();
		// Fields and screen are updated before showDialog(2), so the dialog opens with this item's
		// values.
		player.showingTrackInfo = true;
		player.endFileInfo();
		// now we can actually show the modal dialog box
		player.showDialog(2);
	}
	final Audioplayer_1585533087_5ae2423d87 player;
    final AudioItem item;
}
