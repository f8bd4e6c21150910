package com.melritor.novinasia;

/**
 * Receives the result of the HTML track-info fetch for one track.
 */
final class Audio580789_StreamInfoListener implements HtmlFetchTask.LoadListener {
    final Audio580789 this$0;
    final AudioItem val$track;

    Audio580789_StreamInfoListener(final Audio580789 this$0, final AudioItem val$track) {
        super();
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$track, metadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only failure codes -3 and -1 record the offending HTML; every other code is ignored.
        switch (n) {
            case -3: {
                // falls through
            }
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default:
                return;
        }
    }
}
