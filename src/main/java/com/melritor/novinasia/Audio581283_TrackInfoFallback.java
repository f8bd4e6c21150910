/*
 * Runnable that shows dialog 2 with only the item's title and description after closing dialog 3.
 * Artist, album, year and shoutcast are set empty. Unlike the tag listener, it prepares the dialog
 * before filling the fields.
 */
package com.melritor.novinasia;

final class Audio581283_TrackInfoFallback implements Runnable {

	final Audio581283 audio;
	final AudioItem item;
	Audio581283_TrackInfoFallback(Audio581283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
