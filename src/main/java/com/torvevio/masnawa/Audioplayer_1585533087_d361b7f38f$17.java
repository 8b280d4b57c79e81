package com.torvevio.masnawa;

/**
 * Callback for displaying TrackInfoResult results.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener
{			
	final Audioplayer_1585533087_d361b7f38f owner;
    final AudioItem item;
    
	AudioItemTrackInfoListener(final Audioplayer_1585533087_d361b7f38f ownerIn, final AudioItem itemIn) {
		this.owner = ownerIn;
		this.item = itemIn;
	}
	
	@Override
	public final void onResult(final TrackInfoResult trackInfoResults)
	{
		// 3: track info progress dialog
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.trackInfoFile = this.item.location;
		// A null result blanks the URI, name and description, so nothing from an earlier item is
		// shown.
		if (trackInfoResults != null) {
			owner.trackInfoUri = trackInfoResults.uri;
			owner.trackInfoName = trackInfoResults.displayName;
			owner.trackInfoDescription = trackInfoResults.description;
		} else {
			owner.trackInfoUri = "";
			owner.trackInfoName = "";
			owner.trackInfoDescription = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoTitle = this.item.title;
		owner.fillTrackInfoFields();
		// The item is marked loaded only after the fields are filled, and the dialog is shown
		// last.
		owner.trackInfoLoaded = true;
		owner.updateViews();
		// 2: track info dialog
		owner.showDialog(2);
	}

}
