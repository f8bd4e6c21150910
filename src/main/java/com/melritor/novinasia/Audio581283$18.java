package com.melritor.novinasia;

final class Audio581283$18 implements Runnable {

	final Audio581283 audio;
	final AudioItem item;
	Audio581283$18(Audio581283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as the listener with info, but with artist, album and year always blank.
		audio.removeDialog(3);
		Audio581283.access$5300(audio);
		Audio581283.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio581283.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
