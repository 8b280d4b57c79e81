package com.torvevio.masnawa;

/**
 * Shows the info dialog with only the item's title and location. All other fields are blanked so
 * values from an earlier item don't appear.
 */
final class Audioplayer_1585533087_5ae2423d87$18 implements Runnable {
	Audioplayer_1585533087_5ae2423d87$18(Audioplayer_1585533087_5ae2423d87 audioplayer_1585533087_5ae2423d87, AudioItem audioItem) {
		super();
		this.player = audioplayer_1585533087_5ae2423d87;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.endTrackInfo();
		player.endFileInfo();
		// dialog box shows track info for the item that we were trying to get info for
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoPerformer = "";
		player.infoLocation = item.location;
		player.updateTrackInfoOnScreen();
		player.showingTrackInfo = true;
		// now we can actually show the modal dialog box
		player.showDialog(2);
	}
	
    final Audioplayer_1585533087_5ae2423d87 player;
    final AudioItem item;
}
