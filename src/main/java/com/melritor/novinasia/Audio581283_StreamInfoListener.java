package com.melritor.novinasia;

final class Audio581283_StreamInfoListener implements HtmlFetchTask.LoadListener {

	final Audio581283 audio;
	final AudioItem item;
	Audio581283_StreamInfoListener(Audio581283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata meta) {
		audio.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only these two types keep the returned HTML; every other type is ignored.
		switch (errorType) {
		case HtmlFetchTask.ERROR_UNREACHABLE:
		case HtmlFetchTask.ERROR_NOT_A_STATUS_PAGE: {
			audio.lastBadHtml = html;
			break;
		}
		}
	}
}
