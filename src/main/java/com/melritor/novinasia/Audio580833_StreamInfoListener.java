package com.melritor.novinasia;

final class Audio580833_StreamInfoListener implements HtmlFetchTask.LoadListener
{


    @Override
    public void onError(String html, int code) {
        // Only these two codes fall through to record the HTML on the owner; every other code
        // returns without changing anything.
        switch (code) {
        
            case HtmlFetchTask.ERROR_NOT_A_STATUS_PAGE:
            case HtmlFetchTask.ERROR_UNREACHABLE:
            
                break;
                
            default:
                return;
        }
        
        owner.lastBadHtml = html;
    }

    @Override
    public void onLoaded(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }



    final Audio580833 owner;
    final AudioItem item;

    Audio580833_StreamInfoListener(Audio580833 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
