package com.jalnobex.msaddiq;

/**
 * Listener tied to one AudioItem; error codes -3 and -1 are the only ones whose HTML is kept.
 */
final class StreamStatsListener implements MetadataFetchTask.Listener {
	final Audio472699 this$0;
	final AudioItem item;

	StreamStatsListener(Audio472699 activity, AudioItem audioItem) {
		super();
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onError(String html, int code) {
		// Any code other than -3 or -1 returns without touching lastHtml.
		if (code != -3) {
			if (code != -1) {
				return;
			}
		}

		this.this$0.lastHtml = html;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio472699.access$3300(this.this$0, this.item, metadata);
	}
}
