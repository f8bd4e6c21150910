package com.melritor.novinasia;

/**
 * Fills the track-info fields from the loaded info and shows dialog 2 in place of dialog 3.
 */
final class Audio580789_TagInfoListener implements BaseMetadataTask.Listener {
    final Audio580789 this$0;
    final AudioItem    val$track;

    Audio580789_TagInfoListener(final Audio580789 this$0, final AudioItem val$track) {
        super();
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before the fields are reset, so it never stays up behind the info
        // dialog.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Title and description always come from the track itself, whether or not info was found.
        this.this$0.m_trackInfoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.m_trackInfoArtist = trackInfo.artist;
            this.this$0.m_trackInfoAlbum = trackInfo.album;
            this.this$0.m_trackInfoYear = trackInfo.year;
        }
        else {
            // Null info blanks these fields so nothing from the previous track remains.
            this.this$0.m_trackInfoAlbum = "";
            this.this$0.m_trackInfoArtist = "";
            this.this$0.m_trackInfoYear = "";
        }
        this.this$0.m_trackInfoShoutcast = "";
        this.this$0.m_trackInfoDescription = this.val$track.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        // The flag is set and the dialog prepared before showDialog, which uses the prepared
        // state.
        this.this$0.showDialog( 2 );
    }
}
