package com.melritor.novinasia;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio580789_TrackInfoFailure implements Runnable {
    final Audio580789 this$0;
    Audio580789_TrackInfoFailure(final Audio580789 this$0) {
        super();
        this.this$0 = this$0;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
