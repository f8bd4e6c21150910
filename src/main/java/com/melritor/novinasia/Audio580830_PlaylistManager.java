/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a stored playlist, rejects it when
 * it is older than the requested age, and keeps it in the static currentPlaylist. An expand builds
 * a new playlist from that playlist's id, name and album fields plus tracks from four string-array
 * resources, and can then save it. A save writes currentPlaylist to a file. Each state change goes
 * through setStatus, which also stores the status in shared preferences, so the static isLoading,
 * isSaving and isExpanding checks work from any component.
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

public class Audio580830_PlaylistManager extends IntentService {
    
    // Custom Intent actions
    private static final String ACTION_LOAD = "com.example.audioapp.Audio580830.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.audioapp.Audio580830.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.audioapp.Audio580830.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued; onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "com.example.audioapp.Audio580830.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Custom Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.example.audioapp.Audio580830.PlaylistManager.broadcast.ERROR";

    // For transmitting information back to the UI
    private static final String EXTRA_FILENAME_CALLER = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID_CALLER = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the status name in error and not-loaded broadcasts; the filename extra above uses
     * the same key string as EXTRA_FILENAME.
     */
    private static final String EXTRA_STATUS_CALLER = "com.example.audioapp.PlaylistManager.extra.STATUS";

    /**
     * getKeyPrefix also returns this name, with a trailing dot.
     */
    private static final String SHARED_PREFERENCES_FILENAME =
            "com.example.audioapp.Audio580830.PlaylistManager";
    /**
     * Holds PlaylistStatus.name() as written by setStatus, which loadStatus turns back into a
     * constant with valueOf.
     */
    private static final String SHARED_PREF_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Obtained in onCreate and used for every result broadcast, so it must exist before
     * onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread replaces it on each load or save, while onStartCommand
     * and onDestroy read and flag it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Same threading as loader; it is replaced on each expand, so a cancel reaches the builder in
     * use.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Last loaded or expanded playlist
    private static Playlist currentPlaylist;
    
    // Set when an explicit ACTION_CANCEL Intent is received.
    private volatile boolean cancelled;
    
    
    // Constructor
    public Audio580830_PlaylistManager() {
        super("Audio580830_PlaylistManager");
    }

    
    // Helper method to build Intent
    static Intent createLoadIntent(Context ctx, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio580830_PlaylistManager.class);
        // The filename is broadcast back with the result
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests only positive
        // ages; without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null with STALE, NOT_FOUND or ERROR_LOADING as the status.
     * On a cancel or loader failure it returns null without touching the status, and
     * onHandleIntent works out which case applied.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        
        Playlist p = null;
        try {
            // Record the time when we start loading a playlist
            long loadingStartTime = System.currentTimeMillis();
            
            loader.load(this, filename);    
            // Checked before the age test, so a cancelled or failed load never reads the
            // timestamp.
            if (loader.isCancelled() || loader.hasFailed()) {
                // User cancelled load operation after loading started, or an error occurred after
                // loading started.
                return p;
            }
            
            // Age of the stored playlist, measured from its timestamp
            long loadingElapsedTime = 
                    loadingStartTime - loader.timestamp;
            
            // With a max age of 60000 and a timestamp 90000 ms before loading started, elapsed is
            // 90000 > 60000, so the playlist is STALE and null is returned; a timestamp later than
            // the start gives a negative elapsed and is treated as stale too.
            if (maxAgeInMillseconds > 0 && (loadingElapsedTime < 0 || (loadingElapsedTime > maxAgeInMillseconds))) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            
            p = loader.toPlaylist(this);
            
            // FRESH is set and AudioService is handed the playlist before onHandleIntent
            // broadcasts it.
            setStatus(PlaylistStatus.FRESH);
            
            // Pass this playlist to AudioService using a static member variable
            AudioService.onPlaylistLoaded(p);
            
        }
        catch (FileNotFoundException fee) {
            // A missing file gets its own status and no stack trace, unlike other I/O errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return p;
    }
    
    /**
     * Reads the stored status from any context, and gives UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctx.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(SHARED_PREF_KEY_PLAYLIST_STATUS)){
            status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getKeyPrefix() {
        return SHARED_PREFERENCES_FILENAME + ".";
    }
    
    /**
     * Lets other components seed the playlist that EXPAND and SAVE work on; a successful load or
     * expand also overwrites it.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with that filename. It sets
     * ERROR_SAVING and broadcasts an error instead when the playlist is null, the filename is null
     * or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is set before the write, so onDestroy leaves the loader running while the file is
        // saved.
        setStatus(PlaylistStatus.SAVING);
        
        // Stored in the field so a cancel from onStartCommand can flag this loader too.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME_CALLER, filename);
            broadcastManager.sendBroadcast(i);
        }
        catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }


    }
    
    /**
     * Updates the field and commits synchronously with commit(), so a loadStatus call right
     * afterwards, from any component, sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPref == null)
            return;
        
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null)
            return;
        
        editor.putString(SHARED_PREF_KEY_PLAYLIST_STATUS, status.name());
        editor.commit();
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS_CALLER, this.status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME_CALLER, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID_CALLER, playlistId);
        broadcastManager.sendBroadcast(i);
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return loadStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = loadStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving here, just as isLoading counts it as loading.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = loadStatus(ctx);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    /**
     * Marks an active loader cancelled unless a save is in progress, and cancels a pending or
     * running builder, before the service goes away.
     */
    @Override
    public void onDestroy() {
        
        // Stop the loader unless a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent always
            // sets 0.
            final long maxAgeInMillseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeInMillseconds);
            // Cancellation takes precedence over a result: even a playlist that finished loading
            // is reported as CANCELLED_LOADING, and currentPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) 
                    || (expander != null && expander.isCancelled()))  {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            else if (playlist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so that receivers calling getCurrentPlaylist get this
                // playlist.
                currentPlaylist = playlist;
		
                i.putExtra(EXTRA_FILENAME_CALLER, filename);
                i.putExtra(EXTRA_PLAYLIST_ID_CALLER, playlist.id);
                
                broadcastManager.sendBroadcast(i);

            }
            
            else {
                // Notify the listener that the playlist load operation was a failure
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
                // LOADING when the loader reported failure without throwing.
                i.putExtra(EXTRA_STATUS_CALLER, this.status.name());
                i.putExtra(EXTRA_FILENAME_CALLER, filename);
                
                broadcastManager.sendBroadcast(i);
            }
        }
        
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
            // without one, the request ends with ERROR_EXPANDING.
            Playlist existingPlaylist = getCurrentPlaylist();
            final String id;
            if (existingPlaylist != null)
                id = existingPlaylist.id;
            
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // Each id defaults to 0; callers must pass real string-array ids, since each one is
            // handed to getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is not equal to the empty string, so with the flag set this still
            // yields true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist playlistAfterExpansion = null;
                   
            // A cancel that arrived before building starts ends the request here, with the
            // playlist id in the error broadcast.
            if (cancelled)  {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            
            else if (existingPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder keeps the existing id and name, so the expanded playlist is
                    // broadcast under the same id; only the resource arrays supply its tracks.
                    expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                    
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        expander.urlPrefix = existingPlaylist.urlPrefix;
                        expander.albumDescription = existingPlaylist.albumDescription;
                        expander.category = existingPlaylist.category;
                        expander.author = existingPlaylist.author;
                        expander.albumImageUrl = existingPlaylist.albumImageUrl;
                        playlistAfterExpansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        
                    }
                  
                }
            }

            // Cancellation is checked before the null result, so a cancelled build reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            else if (playlistAfterExpansion == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }
            
            else {
                // On success the order is: status EXPANDED, AudioService notified, currentPlaylist
                // replaced and broadcast, then an optional save that moves the status on to SAVED
                // or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                
                // Pass the playlist to AudioService using a static member variable of AudioService
                AudioService.onPlaylistExpanded(playlistAfterExpansion);

                if (playlistAfterExpansion != null) {
                    
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistAfterExpansion;
                    
                    i.putExtra(EXTRA_PLAYLIST_ID_CALLER, playlistAfterExpansion.id);

                    broadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlistAfterExpansion, filename);
                }
                
            }
            
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist or filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(currentPlaylist, filename);

        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so a cancel reaches a
     * loader or builder while the worker is still busy; the cancel intent is still passed on, and
     * onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action =  intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays set for the rest of this instance, so any LOAD or EXPAND request it
                // handles afterwards also ends as cancelled.
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                this.stopSelf();

            }
            
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
