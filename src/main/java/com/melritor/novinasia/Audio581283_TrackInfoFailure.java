/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melritor.novinasia;

import android.widget.Toast;

final class Audio581283_TrackInfoFailure implements Runnable {

	final Audio581283 audio;
	Audio581283_TrackInfoFailure(Audio581283 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
