package com.torvevio.masnawa;

/**
 * Runnable for displaying track info of an AudioItem without downloaded details.
 */
final class AudioItemInfoRunnable implements Runnable
{
	final Audioplayer_1585533087_d361b7f38f owner;
	final AudioItem item;
	
	AudioItemInfoRunnable(final Audioplayer_1585533087_d361b7f38f ownerIn, final AudioItem itemIn) {
		this.owner = ownerIn;
		this.item = itemIn;
	}
	
	@Override
	public final void run()
	{
		// 3: track info progress dialog
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		
		owner.trackInfoFile = this.item.location;

		// With no downloaded details, all info fields are blanked so nothing carries over from an
		// earlier item.
		owner.trackInfoUri = "";
		owner.trackInfoName = "";
		owner.trackInfoDescription = "";

		owner.trackInfoComment = "";
		owner.trackInfoTitle = this.item.title;
		
		owner.fillTrackInfoFields();
		owner.trackInfoLoaded = true;
		owner.updateViews();
		// 2: track info dialog
		owner.showDialog(2);
	}
}
