package com.torvevio.masnawa;

/**
 * Receives the result of a track info download for an AudioItem.
 */
final class AudioItemCallback implements DialogHost.Callback
{
	final Audioplayer_1585533087_d361b7f38f owner;
    final AudioItem item;
    
	AudioItemCallback(final Audioplayer_1585533087_d361b7f38f ownerIn, final AudioItem itemIn) {
		this.owner = ownerIn;
		this.item = itemIn;
	}
	
	/**
	 * Remembers the URL when the download reports code -3 or -1.
	 */
	@Override
	public final void onStatus(final String activeURL, final int code)
	{
		// Only codes -3 and -1 record the URL on the owner. Every other code is ignored.
		if (code == -3 || code == -1) {
			owner.activeUrl = activeURL;
		}
	}

	/**
	 * Called with the downloaded TrackInfo.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// The item given at construction ties this info to its AudioItem.
		owner.onTrackInfoDownloaded(this.item, trackInfo);
	}
}
