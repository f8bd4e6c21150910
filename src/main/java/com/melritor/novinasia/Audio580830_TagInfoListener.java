/*
 * Fills the owner's track-info fields once a metadata lookup for one AudioItem completes, then
 * shows dialog 2. The title and description always come from the item. Artist, album and year come
 * from the metadata, or become empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.melritor.novinasia;

final class Audio580830_TagInfoListener implements BaseMetadataTask.Listener {
    
    @Override
    public void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        
        owner.trackInfoTitle = item.title;
        
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.applyTrackInfoValues();
        owner.showingTrackInfo = true;
        owner.updateAlbumArt();
        owner.showDialog(2);
    }
    
    
    final Audio580830 owner;
    final AudioItem item;
    
    
    Audio580830_TagInfoListener(Audio580830 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
