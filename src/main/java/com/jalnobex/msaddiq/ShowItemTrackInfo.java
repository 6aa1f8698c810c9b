package com.jalnobex.msaddiq;

final class ShowItemTrackInfo implements Runnable {
	final Audio472699 this$0;
	final AudioItem item;

	ShowItemTrackInfo(Audio472699 activity, AudioItem audioItem) {
		super();
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 from the item alone: only title and description are kept, and the other
		// fields are blanked.
		this.this$0.removeDialog(3);
		Audio472699.access$5300(this.this$0);
		Audio472699.access$5500(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		Audio472699.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
