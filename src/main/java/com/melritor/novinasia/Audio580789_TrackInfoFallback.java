/*
 * Shows the track-info dialog with only the AudioItem's title and description, blanking artist,
 * album, year and the shoutcast field.
 */
package com.melritor.novinasia;

final class Audio580789_TrackInfoFallback implements Runnable {
    final Audio580789 owner;
    final AudioItem    item;

    Audio580789_TrackInfoFallback(final Audio580789 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Unlike the tag listener, this prepares the dialog before the fields are filled, and
        // updateTrackInfoViews then applies them.
        this.owner.prepareTrackInfoDialog();
        this.owner.m_trackInfoTitle = this.item.title;
        this.owner.m_trackInfoArtist = "";
        this.owner.m_trackInfoAlbum = "";
        this.owner.m_trackInfoYear = "";
        this.owner.m_trackInfoShoutcast = "";
        this.owner.m_trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
