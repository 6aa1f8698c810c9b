/*
 * Passes a metadata fetch's outcome to the activity: metadata goes to showStreamStats along with
 * the item, and only the two kept error codes touch lastHtml.
 */
package com.jalnobex.msaddiq;

/**
 * Listener tied to one AudioItem; a parse or fetch error is the only one whose HTML is kept.
 */
final class StreamStatsListener implements MetadataFetchTask.Listener {
	final Audio472699 activity;
	final AudioItem item;

	StreamStatsListener(Audio472699 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onError(String html, int code) {
		// Any other code returns without touching lastHtml.
		if (code != MetadataFetchTask.ERROR_PARSE) {
			if (code != MetadataFetchTask.ERROR_FETCH) {
				return;
			}
		}

		this.activity.lastHtml = html;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The item travels with the metadata, so the stats shown belong to the track that was
		// asked about.
		Audio472699.showStreamStats(this.activity, this.item, metadata);
	}
}
