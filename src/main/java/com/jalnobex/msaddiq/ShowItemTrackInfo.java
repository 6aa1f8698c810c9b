/*
 * A Runnable that holds an activity and one item, used to show that item's info when no TrackInfo
 * has been fetched.
 */
package com.jalnobex.msaddiq;

final class ShowItemTrackInfo implements Runnable {
	final Audio472699 activity;
	final AudioItem item;

	ShowItemTrackInfo(Audio472699 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 from the item alone: only title and description are kept, and the other
		// fields are blanked.
		this.activity.removeDialog(3);
		Audio472699.clearTrackInfoFetch(this.activity);
		// Unlike ShowFetchedTrackInfo, this removes the track-info dialog before the fields are
		// set; both remove it before showDialog(2).
		Audio472699.removeTrackInfoDialog(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio472699.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
