/*
 * Fills the owner's track-info fields from tag metadata and then shows the track-info dialog.
 * Title and description always come from the AudioItem, while artist, album and year come from the
 * metadata or are blanked when it is null.
 */
package com.melritor.novinasia;

final class Audio580789_TagInfoListener implements BaseMetadataTask.Listener {
    final Audio580789 owner;
    final AudioItem    item;

    Audio580789_TagInfoListener(final Audio580789 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.m_trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.m_trackInfoArtist = trackInfo.artist;
            this.owner.m_trackInfoAlbum = trackInfo.album;
            this.owner.m_trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.m_trackInfoAlbum = "";
            this.owner.m_trackInfoArtist = "";
            this.owner.m_trackInfoYear = "";
        }
        this.owner.m_trackInfoShoutcast = "";
        this.owner.m_trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled and the views are updated.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog( 2 );
    }
}
