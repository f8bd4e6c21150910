/*
 * Hands the metadata fetched for one AudioItem to the owning Audio580789 for display. On two of
 * the fetch error types it stores the returned HTML in the owner's lastBadHtml.
 */
package com.melritor.novinasia;

final class Audio580789_StreamInfoListener implements HtmlFetchTask.LoadListener {
    final Audio580789 owner;
    final AudioItem item;

    Audio580789_StreamInfoListener(final Audio580789 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        // The item captured at construction is passed along with the metadata.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorType) {
        // Only these two failures record the offending HTML; every other type is ignored.
        switch (errorType) {
            case HtmlFetchTask.ERROR_NOT_A_STATUS_PAGE: {
                // falls through
            }
            case HtmlFetchTask.ERROR_UNREACHABLE: {
                // Falls into default, so the method returns right after the store.
                this.owner.lastBadHtml = html;
            }
            default:
                return;
        }
    }
}
