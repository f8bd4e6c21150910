package com.melritor.novinasia;

final class Audio580830_StreamInfoListener implements HtmlFetchTask.LoadListener
{
    
    @Override
    public void onError(String url, int code) {
        // Only these two codes fall through to record the URL on the owner; every other code
        // returns without changing anything.
        switch (code) {
        
            case HtmlFetchTask.ERROR_NOT_A_STATUS_PAGE:
            case HtmlFetchTask.ERROR_UNREACHABLE:
            
                break;
                
            default:
                return;
        }
        
        owner.lastFailedUrl = url;
    }
    
    @Override
    public void onLoaded(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }
    
    
    final Audio580830 owner;
    final AudioItem item;

    
    Audio580830_StreamInfoListener(Audio580830 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
