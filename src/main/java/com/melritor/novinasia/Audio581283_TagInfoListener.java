/*
 * When tag metadata arrives for an item, closes dialog 3 and fills the Audio581283 track-info
 * fields from the item and the metadata. The fields are left blank when the metadata is null. It
 * then refreshes the views, prepares the track-info dialog and shows dialog 2.
 */
package com.melritor.novinasia;

final class Audio581283_TagInfoListener implements BaseMetadataTask.Listener {

	final Audio581283 audio;
	final AudioItem item;
	Audio581283_TagInfoListener(Audio581283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
