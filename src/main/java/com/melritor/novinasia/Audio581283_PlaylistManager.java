/*
 * Runs playlist work requested through Intents: loading a playlist file, expanding the current
 * playlist with tracks from resource string arrays, and saving it to a file. Requests are handled
 * one at a time by onHandleIntent on the IntentService worker thread, which records progress in
 * private shared preferences through setStatus and reports outcomes through local broadcasts. The
 * result of a load or expand is kept in the static currentPlaylist, which a later expand uses as
 * its template and a save writes out. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or builder.
 */
package com.melritor.novinasia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues started Intents and passes them to onHandleIntent one at a time on a single
 * worker thread, so a load, expand and save never overlap within one instance.
 */
public class Audio581283_PlaylistManager extends IntentService {

    // Prefix for the actions, broadcasts and preferences of this service
    public static String getPrefix(){
        // The action and broadcast names are built from this prefix when the class initialises,
        // and receivers must match the BROADCAST_ strings exactly; the EXTRA_ keys use their own
        // fixed prefix instead.
        return "com.melritor.novinasia.Audio581283.PlaylistManager.";
    }

    // Actions on the Intent
    private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
    private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
    private static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

    // Extra data parameters for the Intent
    private static final String EXTRA_FILES_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.melritor.novinasia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melritor.novinasia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melritor.novinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.melritor.novinasia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.melritor.novinasia.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";

    /**
     * Preferences file holding the last status name under the STATUS key, so other components can
     * query progress through readStatus and the is helpers without talking to the service.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.melritor.novinasia.Audio581283.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
     * and onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not reset anywhere here, so it stays true for the rest of this
     * service instance and any later load or expand it handles reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
     * expose it to the rest of the package.
     */
    private static Playlist currentPlaylist;

    // Broadcast manager to send notifications to this application only
    private LocalBroadcastManager broadcastManager;

    public Audio581283_PlaylistManager() {
        super("Audio581283_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, because expiry only applies
     * when the max age is above zero; an Intent without this extra gets the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio581283_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads through a new PlaylistLoader kept in the loader field so a CANCEL on the main thread
     * can reach it. Returns null when the loader was cancelled or failed, the file is stale or
     * missing, or reading throws; the status is then STALE, NOT_FOUND or ERROR_LOADING, or stays
     * at the caller's LOADING when the loader itself reports cancel or failure. Only a fresh
     * playlist is handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null){
            try {
                // The time is taken before loading, so the time spent reading does not count
                // towards the age.
                long currentLocalTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Playlist not cancelled or cancelling
                    // Check if the playlist is fresh or expired
                    long timestamp = loader.timestamp;
                    long age = currentLocalTime - timestamp;
                    // Example: a max age of 86400000 with a timestamp 3600000 ms before now gives
                    // age 3600000, which is fresh. A timestamp ahead of the device clock gives a
                    // negative age and also counts as stale.
                    if (maxAgeInMilliseconds > 0L && (age < 0 || age > maxAgeInMilliseconds)) {
                        // Expired
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist manager and returns it
     * @return Most recent status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        // Starts at UNKNOWN so that a missing preferences entry, before any setStatus has run,
        // reads as UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException for a name outside the enum; setStatus
            // stores only enum names, so values it wrote parse back.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory status used in broadcast extras and persists its name. commit() writes
     * synchronously on the calling thread, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null){
                editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast notifying a failed or cancelled playlist operation
     * @param playlistFilename Playlist file the operation was about, if any
     * @param playlistId Playlist the operation was about, if any
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // Receivers tell the kind of failure from the STATUS extra, which carries whatever status
        // was set last, so callers must call setStatus before this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename!=null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified file
     */
    private void savePlaylist(Playlist playlist, String playlistFilename){
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING with a
        // broadcast instead of reaching the loader.
        if (playlist==null || playlistFilename==null || "".equals(playlistFilename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The playlist is wrapped in a new PlaylistLoader stored in the loader field, so a CANCEL
        // in onStartCommand can mark it, while onDestroy leaves it alone when the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader==null) return;
        try {
            loader.save(this, playlistFilename);
            // SAVED is set only once save returns without an IOException, and the broadcast
            // carries the filename so receivers can match it to their request.
            setStatus(PlaylistStatus.SAVED);
            // Broadcast that the playlist was saved successfully
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    static boolean isExpanding(ContextWrapper ctx){
        PlaylistStatus status = Audio581283_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as loading here, so this is true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper ctx){
        PlaylistStatus status = Audio581283_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper ctx){
        return readStatus(ctx) == PlaylistStatus.SAVED;
    }

    /**
     * Covers SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper ctx){
        PlaylistStatus status = Audio581283_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this service goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled unless the status is SAVING, so a save still
        // writing its file is not flagged.
        if (status != PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving())){
            // We can cancel if loading is in progress
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A builder that is pending or running is cancelled so expansion stops along with the
        // service.
        if (expander!=null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so isLoading reports true from the moment the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long expirationInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, expirationInMilliSeconds);
                    // Checked after the load returns because a CANCEL can flag cancelled or the
                    // loader from the main thread while loading runs; this wins over a loaded
                    // playlist. A cancelled builder left in expander from an earlier expand also
                    // ends the load as cancelled.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast that an error occurred
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null){

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast that an error occurred
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Whatever playlist was last loaded or expanded serves as the template, copied to
                // a local so a later change to the static does not affect this run.
                final Playlist template = currentPlaylist;
                String playlistId = null;
                if (template!=null){
                    playlistId = template.id;
                    final int audioFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int audioTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int audioDescriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int audioTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so save can be true without a filename;
                    // savePlaylist then records ERROR_SAVING and broadcasts an error. An empty
                    // filename or a missing flag means no save.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    Resources resources = null;
                    // A CANCEL seen before building starts ends the request before any resources
                    // are read.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template!=null && (resources = getResources())!= null){
                        // The builder is stored in expander before building so onStartCommand or
                        // onDestroy can cancel it while addTracks and build run; the template id,
                        // name, URL prefix and album fields are copied so the expanded playlist
                        // keeps the template's identity.
                        expander = new Playlist.PlaylistBuilder(template.id, template.name);
                        if (expander !=null){
                            String[] audioFiles = resources.getStringArray(audioFilesArrayId);
                            String[] audioTitles = resources.getStringArray(audioTitlesArrayId);
                            String[] trackDescriptions = resources.getStringArray(audioDescriptionArrayId);
                            String[] trackTypes = resources.getStringArray(audioTrackTypesArrayId);
                            expander.urlPrefix = template.urlPrefix;
                            expander.albumTitle = template.albumTitle;
                            expander.albumDescription = template.albumDescription;
                            expander.albumImageUrl = template.albumImageUrl;
                            expandedPlaylist = expander.addTracks(audioFiles, audioTitles, trackDescriptions, trackTypes).build();
                        }

                    }

                    // Cancellation is checked before the result, so a builder cancelled during
                    // building reports CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander!=null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast that the playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so receivers then get SAVED or an
                        // error broadcast, and the status ends as SAVED or ERROR_SAVING.
                        if (save){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when currentPlaylist is null, so the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist to the file named in the extra; savePlaylist
                // handles a missing playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)){
                // This is handled by onStartCommand()
            }
        }
    }

    /**
     * Intercepts CANCEL intents so that running work is cancelled right away,
     * before the queued intents reach onHandleIntent()
     * @param intent Intent to be queued for onHandleIntent()
     * @param flags Passed on to the IntentService
     * @param startId Passed on to the IntentService
     * @return Result of the IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){
            final String action = intent.getAction();
            // This runs on the main thread, so it takes effect while onHandleIntent is still busy;
            // the intent is still passed to super and later reaches onHandleIntent, which does
            // nothing with it.
            if (ACTION_CANCEL.equals(action)){
                // Flag that cancellation is necessary
                cancelled = true;

                // Cancel immediately if loading in progress
                if (loader!=null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander!=null) expander.cancel();

                // Stop this 'IntentService'
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
