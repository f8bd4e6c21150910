/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.melritor.novinasia;

import android.widget.Toast;

final class Audio580789_TrackInfoFailure implements Runnable {
    final Audio580789 owner;
    Audio580789_TrackInfoFailure(final Audio580789 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        this.owner.removeDialog( 3 );
        Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
