package com.melritor.novinasia;

/**
 * Fallback that shows the info dialog with only the track's own title and description.
 */
final class Audio580789_TrackInfoFallback implements Runnable {
    final Audio580789 this$0;
    final AudioItem    val$track;

    Audio580789_TrackInfoFallback(final Audio580789 this$0, final AudioItem val$track) {
        super();
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here the dialog is prepared before the fields are set; updateTrackInfoViews then pushes
        // the new values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.m_trackInfoTitle = this.val$track.title;
        this.this$0.m_trackInfoArtist = "";
        this.this$0.m_trackInfoAlbum = "";
        this.this$0.m_trackInfoYear = "";
        this.this$0.m_trackInfoShoutcast = "";
        this.this$0.m_trackInfoDescription = this.val$track.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog( 2 );
    }
}
