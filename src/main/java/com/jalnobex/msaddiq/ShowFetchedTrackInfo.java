/*
 * A TrackInfoListener for one item: on a result, it fills the activity's track fields from the
 * fetched tags and the item, then shows dialog 2.
 */
package com.jalnobex.msaddiq;

final class ShowFetchedTrackInfo implements TrackInfoListener {
	final Audio472699 activity;
	final AudioItem item;

	ShowFetchedTrackInfo(Audio472699 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio472699.clearTrackInfoFetch(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null info still opens dialog 2, with artist, album and year as empty strings rather
		// than null.
		if (info != null) {
			// These can still be null, because TrackInfo.read leaves a missing tag null.
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}

		// No fetched field feeds this, so it is always blanked; the description comes from the
		// item.
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio472699.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		Audio472699.removeTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
