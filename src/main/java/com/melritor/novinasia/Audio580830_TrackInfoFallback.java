/*
 * Shows the owner's track-info dialog using only the item's title and description, with artist,
 * album, year and shoutcast set empty. Album art is refreshed before the fields are set, and the
 * values are applied before dialog 2 is shown.
 */
package com.melritor.novinasia;

final class Audio580830_TrackInfoFallback implements Runnable {
    
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        
        owner.updateAlbumArt();
        
        owner.trackInfoTitle = item.title;
        
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.applyTrackInfoValues();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    
    final Audio580830 owner;
    final AudioItem item;
    
    
    Audio580830_TrackInfoFallback(Audio580830 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
