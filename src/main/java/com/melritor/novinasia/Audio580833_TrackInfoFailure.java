/*
 * Removes dialog 3 and shows the unable_to_get_track_info string on the owner as a long toast.
 */
package com.melritor.novinasia;

import android.widget.Toast;

final class Audio580833_TrackInfoFailure implements Runnable {

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }



    final Audio580833 owner;


    Audio580833_TrackInfoFailure(Audio580833 owner) {
        this.owner = owner;
    }
}
