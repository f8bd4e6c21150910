package com.melritor.novinasia;

final class Audio581283$17 implements TrackInfoListener {

	final Audio581283 audio;
	final AudioItem item;
	Audio581283$17(Audio581283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio581283.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year. Title and description always come from the
		// item.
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
		Audio581283.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio581283.access$5500(audio);
		// Dialog 3 is removed at the start so it is gone before dialog 2 opens.
		audio.showDialog(2);
	}
}
