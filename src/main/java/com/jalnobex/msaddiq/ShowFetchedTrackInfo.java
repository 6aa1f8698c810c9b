package com.jalnobex.msaddiq;

final class ShowFetchedTrackInfo implements TrackInfoListener {
	final Audio472699 this$0;
	final AudioItem item;

	ShowFetchedTrackInfo(Audio472699 activity, AudioItem audioItem) {
		super();
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio472699.access$5300(this.this$0);
		this.this$0.trackTitle = this.item.title;
		// A null info still opens dialog 2, with artist, album and year as empty strings rather
		// than null.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}

		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		Audio472699.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio472699.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
