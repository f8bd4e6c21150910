/*
 * Runs the audio download cache as an Android service. It holds one current AudioCacheMap tied to
 * a cache file name, starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services for the slow work, and turns their local broadcasts into its own
 * AudioCache broadcasts. Requests arrive as onStartCommand actions or as AudioCacheControl calls
 * from a bound client, and results come back through the four receivers that onCreate registers,
 * so onCreate must run first because it sets broadcastManager. A static registry maps file names
 * to maps and outlives any single service instance. lastChangeTime and lastSaveTime decide whether
 * a save is due, while activeDownloadCount and pendingDownloads keep the service in the foreground
 * until the downloads it counted have ended.
 */
package com.melritor.novinasia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions handled in onStartCommand, and as a bound
 * one, through the ServiceBinder returned by onBind and the AudioCacheControl methods at the end
 * of the class.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    // The audio caches for each stream
    //
    private static Map<String, AudioCacheMap> cacheMaps;

    // The current file for the cache maps
    //
    private String currentFile = "";
    /**
     * Holds a load to run once the save in progress ends. Each saver receiver branch calls
     * loadCache on it when it is non-empty and then empties it. loadCache also empties it when
     * asked to load that same file.
     */
    private String pendingFile = "";

    // Whether there are unsaved changes
    //
    private long lastChangeTime = 0L;
    /**
     * The cache is dirty while lastChangeTime is greater than lastSaveTime, both in wall-clock
     * milliseconds. When the SAVED broadcast arrives, lastSaveTime takes the time that save started,
     * so a change stamped at 1000 followed by a save started at 1100 reads as clean. A change at
     * 1150, while that save runs, keeps it dirty.
     */
    private long lastSaveTime = 0L;
    /**
     * startSave stamps this just before starting the saver. Only a SAVED broadcast for the file in
     * savingFile copies it into lastSaveTime, so a cancelled or failed save leaves the cache
     * dirty.
     */
    private long saveStartTime = 0L;

    // File that is currently being saved
    //
    private String savingFile;

    // File that is currently being loaded
    //
    private String loadingFile;

    // Broadcast manager for listening to background services
    //
    LocalBroadcastManager broadcastManager;

    // Broadcast receivers
    //
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is non-null only between onCreate and onDestroy, which register and unregister
     * it with broadcastManager. The null checks in onCreate keep a receiver from being registered
     * twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // The current download notification
    //
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fetched in onCreate. It creates the notification channel and posts the download progress
     * updates.
     */
    private NotificationManager notificationManager;
    /**
     * Counts download requests that hold the service in the foreground. downloadFile raises it,
     * and a finished, cancelled or failed download lowers it. It is clamped at zero, and reaching
     * zero saves a dirty cache and calls stopForeground.
     */
    private int activeDownloadCount;

    // The set of items that we are currently downloading
    //
    private Set<String> pendingDownloads;

    // The external status listener
    //
    private CacheStatusListener externalStatusListener;

    // Set or remove the cache map for the given stream file
    //
    static public void putCacheMap(String streamFile, AudioCacheMap map)
    {
        // A null or empty name is ignored, so the registry never holds an entry under an empty
        // key.
        if (streamFile == null || streamFile.length() <= 0)
        {
            return;
        }

        // The registry is created lazily on first use. A ConcurrentHashMap accepts neither null
        // keys nor null values, and the guard above plus the null-map branch below keep both out.
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null)
        {
            // A null map removes the entry instead. For example, putCacheMap("a.cache", null)
            // drops whatever was registered under "a.cache".
            if (map != null)
            {
                cacheMaps.put(streamFile, map);
                return;
            }

            cacheMaps.remove(streamFile);
        }
    }

    // Returns the cache map for the given stream file
    //
    static public AudioCacheMap getCacheMap(String streamFile)
    {
        // Returns null for an empty name, and also before any putCacheMap call has created the
        // registry.
        if (streamFile == null || streamFile.length() <= 0)
        {
            return null;
        }

        AudioCacheMap map = null;

        if (cacheMaps != null)
        {
            map = cacheMaps.get(streamFile);
        }

        return map;
    }

    // Broadcast an error without details
    //
    final void broadcastError()
    {
        // Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, so a listener cannot tie this
        // error to any key.
        Intent intent = new Intent();

        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE",  "");

        // broadcastManager is assigned in onCreate. Calling this before then would throw a
        // NullPointerException.
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error with a message
    //
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        // Uses the same action as broadcastError but carries the message and the key. The
        // downloader's ERROR branch builds the same intent inline.
        Intent intent = new Intent();

        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE",  key);

        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast a completed download
    //
    final void broadcastDownloaded(String key, String filePath)
    {
        // Carries the source key as FROM_URI and the local file as TO_PATH. broadcastDeleted uses
        // the same two extras under the DELETED action.
        Intent intent = new Intent();

        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", key);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast a deleted file
    //
    final void broadcastDeleted(String key, String file)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", key);
        intent.putExtra("com.example.app.extra.TO_PATH", file);

        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast loaded cache file
    //
    final void broadcastLoaded(String file)
    {
        // Load and cancel broadcasts carry the cache file in FILENAME rather than FILE, unlike the
        // item broadcasts above.
        Intent intent = new Intent();

        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast that loading or saving has been cancelled
    //
    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    // Get a notification builder
    //
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and then reused, so each progress update changes this one builder. Its
        // channel id matches the channel that onCreate creates on API 26 and later, and
        // setOnlyAlertOnce keeps repeated updates from alerting again.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

            notificationBuilder
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Helper to extract file name
    //
    private static String getFileNameFromPath(String filePath)
    {
        // Keeps the text after the last '/', and looks for a '\' only when there is no '/'.
        // Examples: "a/b\c.mp3" gives "b\c.mp3", "c.mp3" is returned unchanged, and null gives "".
        String result = filePath;

        if (result == null)
        {
            result = "";
        }
        else
        {
            int index = result.lastIndexOf('/');

            if (index < 0)
            {
                index = result.lastIndexOf('\\');
            }

            if (index >= 0)
            {
                result = result.substring(index + 1);
            }
        }

        return result;
    }

    // Listener for file deletes
    //
    private AudioCacheMap.FileDeleteCallback fileDeleteListener = new AudioCacheMap.FileDeleteCallback()
    {
        // Handles deletes that an AudioCacheMap reports through its callback; deleteCachedFile
        // uses its own AsyncFileDeleter callback instead. This object must be declared above the
        // cacheMap field, because Java runs field initialisers in order and cacheMap's initialiser
        // passes it in.
        @Override
        public final void onFileDeleted(String key, String filePath, boolean succeeded)
        {
            if (succeeded == true)
            {
                broadcastDeleted(key, filePath);
            }
            else
            {
                // The failure message embeds the file path through the string resource's format
                // argument.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // The cache map
    //
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

    // Listen for items added to the cache map
    //
    private CacheStatusListener statusListener = new CacheStatusListener()
    {
        // Each status change on a map that carries this listener stamps lastChangeTime, which
        // makes isDirty true until a later save start is recorded. It then broadcasts
        // STATUS_CHANGE with the enum's name and forwards the change to externalStatusListener
        // when one is set.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newStatus)
        {
            // Track the last change
            //
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", newStatus.name());
            intent.putExtra("com.example.app.extra.FILE",  key);

            broadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    // Save the current cache if it has changed
    //
    private void saveIfDirty()
    {
        // Starts a save only when lastChangeTime is greater than lastSaveTime. startSave still
        // returns early when currentFile is empty or that file is already being saved, so the
        // cache can stay dirty after this call.
        if (isDirty() == true)
        {
            // Remember when we started to save
            //
            long changeTimestamp = System.currentTimeMillis();

            // Save it
            //
            startSave(currentFile, cacheMap);
        }
    }

    // Mark a file as not found
    //
    private static void markNotFound(Context context, String key)
    {
        // Records in the private "AudioCacheService" preferences that a cache file needs no
        // further merge. loadAndMerge reads the same key and skips any file marked here.
        if (key == null || key.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }

        // The key format is shared with loadAndMerge. For example, "x.cache" is stored as
        // "notfound_x.cache". apply writes in the background and does not report failure.
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    // Start an async save
    //
    private void startSave(String streamFile, AudioCacheMap map)
    {
        // Nothing to do if there is no cache file
        //
        if (streamFile == null || streamFile.length() <= 0 || map == null)
        {
            return;
        }

        // A second save of the file already being saved is dropped. A save of a different file
        // replaces savingFile, and after that the saver receiver ignores the first file's result
        // broadcasts.
        if (streamFile.equals(savingFile) == true)
        {
            return;
        }

        // Save this cache
        //
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Set the cache map to use for this file name
        //
        putCacheMap(streamFile, map);

        // The intent carries only the file name, so the map was placed in the static registry
        // under that name just before, where getCacheMap can find it.
        intent.putExtra("com.example.app.extra.FILENAME", streamFile);

        savingFile = streamFile;
        saveStartTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // below that. On the newer path the saver is expected to call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    // Save the current cache to the given file
    //
    private void saveCache(String file)
    {
        // Always saves the current map, whatever name is passed. A SAVE_CACHE request naming
        // another file writes the current entries under that name.
        startSave(file, cacheMap);
    }

    // Starts loading the cache
    //
    final void loadCache(String file)
    {
        // Nothing to do if there is no cache file
        //
        if (file == null || file.length() <= 0 || file.equals(loadingFile) == true)
        {
            // A request for the file already loading is dropped. loadingFile is cleared when the
            // loader reports LOADED for the current file, or reports CANCELLED, ERROR or
            // FILE_NOT_FOUND for a normal load.
            return;
        }

        // Load this cache
        //
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.example.app.extra.FILENAME", file);

        loadingFile = file;

        // Unlike saves, loads start as ordinary background services with no foreground
        // requirement.
        startService(intent);

        // A deferred load for this file is now running, so it is no longer pending.
        if (file.equals(pendingFile))
        {
            pendingFile = "";
        }
    }

    /**
     * Makes cacheFilePath the current file. A map already in the registry is reused, and the
     * current map is merged into it when mergeCaches is set. Otherwise a fresh map, holding the
     * current map's entries when mergeCaches is set, is registered and filled from disk by the
     * loader. currentFile is updated on both paths.
     */
    private void switchCache(String cacheFilePath, boolean mergeCaches)
    {
        AudioCacheMap newMap = getCacheMap(cacheFilePath);
        if (newMap == null)
        {
            // No map already, create a new one and load
            //
            AudioCacheMap oldMap = cacheMap;
            // The fresh map replaces cacheMap before the merge, so oldMap is the only remaining
            // reference to the previous map.
            cacheMap = new AudioCacheMap(fileDeleteListener);
            if (mergeCaches == true && oldMap != null)
            {
                cacheMap.merge(oldMap);
            }
            cacheMap.statusListener = statusListener;
            putCacheMap(cacheFilePath, cacheMap);
            // The map is registered before the load starts. When the loader later reports LOADED
            // for this file, switchCache runs again, finds this same map and takes the other
            // branch, where newMap equals cacheMap and no merge happens.
            loadCache(cacheFilePath);
        }
        else
        {
            // A map taken from the registry may come from another service instance, or may have
            // had its listeners nulled in onDestroy, so both are attached again here.
            newMap.deleteCallback = fileDeleteListener;
            newMap.statusListener = statusListener;
            // Comparing references avoids merging a map into itself, for example when the LOADED
            // branch switches to the map that is already current.
            if (mergeCaches == true && cacheMap != null && newMap != cacheMap)
            {
                newMap.merge(cacheMap);
            }

            // Switch caches
            //
            cacheMap = newMap;
        }

        // currentFile changes even while a load is still running. Downloads started from now on
        // are stamped with the new name, and their broadcasts count as active for it.
        currentFile = cacheFilePath;
    }

    /**
     * Both times start at 0, so a new service reads as clean until its first status change or load
     * stamps lastChangeTime.
     */
    private boolean isDirty()
    {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get this service instance through the binder and call the
        // AudioCacheControl methods on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    // Add an item to the list of pending downloads
    //
    private void addPendingDownload(String key)
    {
        // The set is created on first use, and every removal site sets it back to null once it is
        // empty. ArraySet keeps one copy per key, so adding a key twice leaves one entry.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    @Override
    public void onCreate()
    {
        // Sets up everything the other methods rely on: the broadcast manager, the notification
        // channel, the map's status listener and the four receivers.
        super.onCreate();

        // Broadcast manager to communicate with the service
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification manager for downloads
        //
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

        // Create the notification channel
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel is low importance, with no lights, no vibration and no badge, and it is
            // hidden on the lock screen. Creating a channel that already exists with this id does
            // not reset the user's settings for it.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Setup the initial cache
        //
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            // The field initialiser normally supplies a map, so this covers a null map or the
            // EMPTY sentinel.
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }

        // Attached here rather than in the initialiser. From now on, status changes on the current
        // map mark it dirty and are rebroadcast.
        cacheMap.statusListener = statusListener;

        // Create the download receiver
        //
        if (downloaderReceiver == null)
        {
            // Covers the five downloader outcomes. The receiver dispatches on the action, and the
            // default category matches the one every sender here adds.
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create the saver receiver
        //
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save marker when the receiver starts listening, so startSave's
                // duplicate check starts out comparing against "".
                savingFile = "";
            }
        }

        // Create the loader receiver
        //
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, loadCache's duplicate check starts out comparing against "".
                loadingFile = "";
            }
        }

        // Create the updater receiver
        //
        if (updaterReceiver == null)
        {
            // The updater reports on writes into cache files other than the current one, using
            // SAVED, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Remove the download receiver
        //
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove the saver receiver
        //
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the final saveIfDirty below is not blocked by an
            // earlier save of the same file.
            savingFile = "";
        }

        // Remove the loader receiver
        //
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Remove the updater receiver
        //
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes
        //
        saveIfDirty();

        if (cacheMap != null)
        {
            // The map can outlive this instance in the static registry, so its callbacks are
            // detached from the service being destroyed.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        // Do standard tear down
        //
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Base class first
        //
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent's action. An action that matches none of the branches is
        // ignored, and the service still reports START_NOT_STICKY.
        String action = intent.getAction();
        // START carries no work; it only puts the service in the started state.
        if (action.equals("com.example.app.AudioCache.action.START") == true)
        {
            // Always start
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE") == true)
        {
            String cacheFilePath = intent.getStringExtra("com.example.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // reaches startSave, which returns without saving.
            if ((cacheFilePath == null || cacheFilePath.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                cacheFilePath = currentFile;
            }

            // Do we save only if we have changed?
            //
            if (intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) == false || isDirty() == true)
            {
                // ONLY_IF_CHANGED defaults to false, which means save always. With the flag set,
                // lastChangeTime 1000 and lastSaveTime 1000 skip the save, while lastChangeTime
                // 1200 saves.
                saveCache(cacheFilePath);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE") == true)
        {
            String cacheFilePath = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((cacheFilePath == null || cacheFilePath.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                cacheFilePath = currentFile;
            }

            // Uses the same fallback to currentFile as SAVE_CACHE. loadCache then ignores an empty
            // name or a file already loading.
            loadCache(cacheFilePath);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM") == true)
        {
        }
        else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD") == true)
        {
            String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to downloadFile, which sends it at once on a cache
            // hit or forwards it to the downloader.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            downloadFile(key, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.example.app.AudioCache.action.DELETE") == true)
        {
            String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

            // The boolean from deleteCachedFile is not reported back to the sender of this intent.
            deleteCachedFile(key);
        }

        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    // Listeners for runtime broadcasts
    //
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Get the current cache file name
            //
            String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // isActive is true only when the broadcast names the current cache file. For example,
            // a download started under "a.cache" and finishing after selectCache("b.cache") is
            // inactive, and it is handled here only if the current map tracks its key.
            boolean isActive = !(fileName == null || fileName.equals(currentFile) == false);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action) == true)
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // Marks the key DOWNLOADING and records it as pending before relaying the event
                // under AudioCache's own DOWNLOADING action.
                if (key != null && key.length() > 0 && (isActive == true || cacheMap.isTracked(key) == true))
                {
                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(key);

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.app.extra.FROM_URI", key);
                    broadcast.putExtra("com.example.app.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action) == true)
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isActive == true || cacheMap.isTracked(key) == true)
                    {
                        String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        // Marks the entry both as downloaded and as DOWNLOADED in the current map.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean playAfter = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        // Autoplay settings come from the downloader's broadcast. A PendingIntent
                        // that has already been cancelled throws CanceledException, which is
                        // ignored.
                        if (playAfter == true)
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try { playIntent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Worked out before the key leaves pendingDownloads, because isPending
                        // returns false once it has been removed.
                        boolean updateStatus = (isActive == true || isPending(key) == true);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty() == true)
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        // Only a download that is active or pending lowers the counter. With two
                        // downloads counted, the first DOWNLOADED leaves 1 and the service stays
                        // in the foreground; the second reaches 0, saves a dirty cache and calls
                        // stopForeground.
                        if (updateStatus == true)
                        {
                            activeDownloadCount --;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;

                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }

                    // Update the non active cache maps
                    //
                    if (isActive == false)
                    {
                        // A download stamped with another cache file is passed to
                        // AudioCacheUpdater with that file name, key and path, so the other file
                        // gets updated. This happens even when the current map also tracks the
                        // key.
                        String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && filePath != null && filePath.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Pass along the extras of the original broadcast
                            //
                            if (intent != null)
                            {
                                // Copies all the downloader's extras, the autoplay ones included,
                                // into the request. The explicit puts that follow overwrite any
                                // extras with the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.example.app.extra.KEY", key);
                            updateIntent.putExtra("com.example.app.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action) == true)
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isActive == true || cacheMap.isTracked(key) == true)
                    {
                        // Both values default to 0 when absent. The bar shows progress out of max,
                        // so 512000 of 1024000 bytes fills half.
                        long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        String displayName = getFileNameFromPath(intent.getStringExtra("com.example.app.extra.TO_PATH"));

                        Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) max, (int) progress, false)
                            .build();

                        // Uses the same id that downloadFile passes to startForeground, so each
                        // update replaces the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action) == true)
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isActive == true || cacheMap.isTracked(key) == true)
                    {
                        // The cancelled status is applied to tracked keys. The counter changes
                        // only for downloads that are active or pending.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                        if (isActive == true || isPending(key) == true)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty() == true)
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount --;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;

                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action) == true)
            {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isActive == true || cacheMap.isTracked(key) == true)
                    {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        // A non-empty message from the downloader is forwarded with the key.
                        // Otherwise the generic error, which has no file, is sent.
                        String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.example.app.extra.FILE", key);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Failure ends the download just as completion does, so it releases the
                        // pending entry and the counter in the same way.
                        if (isActive == true || isPending(key) == true)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty() == true)
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount --;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;

                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
            {
                String cacheFile = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only the save this service started and is still tracking in savingFile is
                // handled. Results for other files are ignored.
                if (cacheFile != null && cacheFile.equals(savingFile) == true)
                {
                    // Update the stats
                    //
                    lastSaveTime = saveStartTime;

                    // Relayed under AudioCache's own SAVED action so that clients need to listen
                    // only to this service.
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.example.app.extra.FILENAME", cacheFile);

                    // Tell everyone the save has completed
                    //
                    broadcastManager.sendBroadcast(broadcast);

                    // Not saving any more
                    //
                    savingFile = "";

                    // If there is a pending load, go handle it now
                    //
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // The deferred load starts only after savingFile has been cleared.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // lastSaveTime stays as it was, so a cancelled save leaves the cache dirty for the
            // next saveIfDirty.
            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
            {
                String cacheFile = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile) == true)
                {
                    // Tell everyone the save has been cancelled
                    //
                    broadcastCancelled(cacheFile);

                    // Not saving any more
                    //
                    savingFile = "";

                    // If there is a pending load, go handle it now
                    //
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // A failed save also leaves the cache dirty. The error is sent without the file name.
            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
            {
                String cacheFile = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile) == true)
                {
                    // Tell everyone there was a saver error
                    //
                    broadcastError();

                    // Not saving any more
                    //
                    savingFile = "";

                    // If there is a pending load, go handle it now
                    //
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
            {
                String cacheFile = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.length() > 0)
                {
                    // Only loadAndMerge sets this flag. It starts the loader directly, not through
                    // loadCache, so loadingFile plays no part in this branch.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete == true)
                    {
                        boolean success = false;

                        // Force merge-n-delete
                        //
                        if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(currentFile) == false)
                        {
                            // The loaded entries are looked up in the registry by the loaded
                            // file's name. If no map is registered there, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(cacheFile);
                            if (map != null)
                            {
                                map.deleteCallback = fileDeleteListener;
                                map.statusListener = statusListener;

                                // The current entries are merged into the loaded map, which then
                                // becomes current under currentFile. For example, with current
                                // "a.cache" and merged "b.cache", the registry ends up with a
                                // mapped to the combined map, b removed, b's file deleted and b
                                // marked as not found.
                                if (map != cacheMap && cacheMap != null)
                                {
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;
                                putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the deletion runs.
                                File file = getFileStreamPath(cacheFile);
                                String filePath = file.getAbsolutePath();
                                if (file.exists() == true)
                                {
                                    AsyncFileDeleter asyncDelete = new AsyncFileDeleter
                                    (
                                        new AsyncFileDeleter.DeleteCallback()
                                        {
                                            // The deletion result is ignored. The not-found mark
                                            // below is written whatever the outcome.
                                            @Override
                                            public void onDeleteFinished(boolean success)
                                            {
                                                // Success or Failure, there is nothing to do here
                                            }
                                        }
                                    );

                                    asyncDelete.execute(filePath);
                                }

                                // Keeps later loadAndMerge calls for this file from loading it
                                // again.
                                markNotFound(AudioCacheService.this, cacheFile);

                                if (cacheFile != null && cacheFile.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(cacheFile);
                                    }
                                }

                                success = true;
                            }
                        }

                        // Status changes
                        //
                        if (success == true)
                        {
                            // Marks the combined map dirty, so the next saveIfDirty writes it to
                            // currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFile);
                        }
                    }
                    else
                    {
                        // A normal load is applied only when its file is still current. A load for
                        // a file that has since been switched away from is dropped.
                        if (cacheFile.equals(currentFile) == true)
                        {
                            // With merging on, switchCache finds the map registered for this file
                            // and merges in the current entries only if they are a different
                            // object.
                            switchCache(cacheFile, true);

                            if (cacheFile.equals(pendingFile) == true)
                            {
                                pendingFile = "";
                            }

                            // Loaded entries count as a change, so the map is written back on the
                            // next saveIfDirty.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFile);

                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
            {
                String cacheFile = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only the load this service is tracking is reported. Cancels for other files are
                // ignored.
                if (cacheFile != null && cacheFile.equals(loadingFile) == true)
                {
                    // Tell everyone the load has been cancelled
                    //
                    broadcastCancelled(cacheFile);

                    // Not loading any more
                    //
                    loadingFile = "";
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
            {
                String cacheFile = intent.getStringExtra("com.example.app.extra.FILENAME");

                // Errors from merge-and-delete loads are not reported. Only a normal load for
                // loadingFile sends the generic error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete == false)
                {
                    if (cacheFile != null && cacheFile.equals(loadingFile) == true)
                    {
                        // Tell everyone there was a loader error
                        //
                        broadcastError();

                        // Not loading any more
                        //
                        loadingFile = "";
                    }
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
            {
                String cacheFile = intent.getStringExtra("com.example.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is marked as not found, so loadAndMerge will not
                // try it again. A missing file in a normal load is reported as an error.
                if (mergeAndDelete == true)
                {
                    markNotFound(AudioCacheService.this, cacheFile);
                }
                else
                {
                    if (cacheFile != null && cacheFile.equals(loadingFile) == true)
                    {
                        // Tell everyone there was a loader error
                        //
                        broadcastError();

                        // Not loading any more
                        //
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action) == true)
            {
                // The updater reports the key and path in KEY and PATH, the names the update
                // request was given.
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String filePath = intent.getStringExtra("com.example.app.extra.PATH");

                    // Autoplay is honoured here too, for downloads whose cache file was not
                    // current when they finished.
                    boolean playAfter = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (playAfter == true)
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try { playIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // If this is a pending download, we may need to clean up
                    //
                    if (isPending(key) == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty() == true)
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        activeDownloadCount --;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;

                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key this service is not waiting on is still announced as DOWNLOADED.
                        broadcastDownloaded(key, filePath);
                    }
                }
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true)
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // If this is a pending download, we may need to clean up
                    //
                    if (isPending(key) == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty() == true)
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount --;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;

                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action) == true)
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                // An update error is not broadcast. It only releases a pending key and the
                // counter.
                if (key != null && key.length() > 0 && isPending(key) == true)
                {
                    // If this is a pending download, we may need to clean up
                    //
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty() == true)
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount --;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;

                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Helper to determine whether the file is in the pending downloads list
    //
    final boolean isPending(String key)
    {
        // Returns false for a null key or when no download is pending, since the set is null
        // whenever it would be empty.
        if (pendingDownloads != null && key != null)
        {
            return pendingDownloads.contains(key);
        }

        return false;
    }

    //
    // Specialised commands on the cache map
    //

    public final void loadAndMerge(String cacheFilePath)
    {
        if (cacheFilePath.length() > 0)
        {
            boolean notFound = false;

            if (cacheFilePath.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    // A file marked by markNotFound has already been merged or was missing, so it
                    // is skipped.
                    notFound = prefs.getBoolean("notfound_" + cacheFilePath, false);
                }
            }

            // The current file is never merged into itself.
            if (notFound == false && cacheFilePath.equals(currentFile) == false)
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.app.extra.FILENAME", cacheFilePath);
                // This flag sends the loader's LOADED result down the merge-and-delete branch.
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    public final void selectCache(final String cacheFilePath)
    {
        if (cacheFilePath.length() > 0)
        {
            if (cacheMap != null)
            {
                // Selecting the current file does nothing; in particular, it neither saves nor
                // reloads.
                if (cacheFilePath.equals(currentFile) == true)
                {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0)
                {
                    // Save the state of the current cache
                    //
                    putCacheMap(currentFile, cacheMap);
                    // This save runs whether or not the map is dirty.
                    saveCache(currentFile);

                    // Switch to this item
                    //
                    switchCache(cacheFilePath, false);
                }
                else
                {
                    // Switch to this item
                    //
                    switchCache(cacheFilePath, true);
                }
            }
            else
            {
                // Switch to this item
                //
                switchCache(cacheFilePath, false);
            }
        }
    }

    //
    // Commands on the currently selected cache
    //

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        // Each of these setters does nothing when there is no current map.
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag)
    {
        if (cacheMap != null)
        {
            // The flag here is the map's downloaded flag.
            cacheMap.setDownloaded(key, flag);
        }
    }

    @Override
    public final boolean queueDownload(String key)
    {
        // Queues a download with no overwrite and no autoplay. It returns downloadFile's result.
        return downloadFile(key, false, false, null);
    }

    @Override
    public final boolean downloadFile(final String key, boolean overwrite, boolean playAfter, PendingIntent playIntent)
    {
        // Don't try to download twice
        //
        if (isPending(key) == true)
        {
            // A key that is already pending returns true without touching the counter or the
            // foreground state.
            return true;
        }

        // The shared builder's text is cleared, because startForeground needs a notification
        // before any progress is known.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Counts this request and enters foreground before the checks below; a request that starts
        // no download gives both back at the end. A pending key returned earlier and is not counted
        // again.
        activeDownloadCount ++;

        // The same id is used by the PROGRESS updates, which replace this notification.
        startForeground(R.id.audio_download_notification, notification);

        // Also becomes true on a cache hit, where nothing is downloaded.
        boolean isDownloading = false;

        if (cacheMap != null)
        {
            if (key != null && key.length() > 0)
            {
                // Only when overwrite is false, the key is in the cache and its file still exists.
                // The result is READY plus ALREADY_IN_CACHE, and the file plays when asked to; true
                // is returned although nothing is downloaded.
                if (overwrite == false && cacheMap.isInCache(key) == true)
                {
                    String cachePath = cacheMap.getFilePath(key);
                    File cacheFile = new File(cachePath);
                    // A map entry whose file no longer exists falls through to a fresh download.
                    if (cacheFile.exists() == true)
                    {
                        // Already there, tell them where to find it
                        //
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);

                        Intent intent = new Intent();

                        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("com.example.app.extra.FROM_URI", key);
                        intent.putExtra("com.example.app.extra.TO_PATH", cachePath);

                        broadcastManager.sendBroadcast(intent);

                        // Play it from the file that is already there, as asked
                        //
                        if (playAfter == true && playIntent != null)
                        {
                            try { playIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }

                        isDownloading = true;
                    }
                }

                // When NetworkUtils.isAvailable returns false, nothing is queued, the status is
                // left as it was, and false is returned.
                if (isDownloading == false && NetworkUtils.isAvailable() == true)
                {
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                    // Setup a download
                    //
                    new File(cacheMap.getCacheDirectory()).mkdirs();
                    // A new file name is set in the map before the request is built, so TO_PATH
                    // reads that name back.
                    String tempFile = cacheMap.createFileName(key);
                    cacheMap.setFileName(key, tempFile);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.example.app.extra.FROM_URI", key);
                    intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(key));
                    intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.app.extra.AUTOPLAY", playAfter);
                    // The current file is stamped on the request so the downloader's broadcasts
                    // can be judged active or not.
                    intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.example.app.extra.TIMESTAMP", (long)System.currentTimeMillis());

                    if (playIntent != null)
                    {
                        intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", playIntent);
                    }

                    // The downloader always receives OVERWRITE false. Here, overwrite only decides
                    // whether the cache-hit check is skipped.
                    intent.putExtra("com.example.app.extra.OVERWRITE", false);

                    ArrayList<String> nonMimeTypes = new ArrayList<String>();
                    nonMimeTypes.add("text/html");
                    // A download served as text/html is listed as unacceptable.
                    intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", nonMimeTypes);

                    startService(intent);

                    // The key becomes pending only after its request has been started.
                    addPendingDownload(key);

                    isDownloading = true;
                }
            }
        }

        // A key that became pending keeps its count and the foreground until DOWNLOADED, CANCELLED
        // or ERROR arrives. Any other outcome gives the count back at once. For example, a cache
        // hit with the count at 0 goes to 1 and back to 0, then saves a dirty cache and leaves the
        // foreground.
        if (isPending(key) == false)
        {
            activeDownloadCount --;
            if (activeDownloadCount <= 0)
            {
                activeDownloadCount = 0;

                saveIfDirty();
                stopForeground(true);
            }
        }

        return isDownloading;
    }

    @Override
    public final void cancelDownload(String key)
    {
        if (cacheMap != null)
        {
            if (key != null && key.length() > 0)
            {
                CacheItem.CacheState currentStatus = cacheMap.getStatus(key);
                // Only a QUEUED or DOWNLOADING entry sends a cancel to the downloader. The outcome
                // arrives as the downloader's CANCELLED broadcast, which lowers the counter.
                if (currentStatus == CacheItem.CacheState.QUEUED || currentStatus == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.example.app.extra.FROM_URI", key);
                    intent.putExtra("com.example.app.extra.TIMESTAMP", (long)System.currentTimeMillis());
                    intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);

                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String key)
    {
        // Returns false when there is no map or the key is empty.
        if (cacheMap == null || key == null || key.length() <= 0)
        {
            return false;
        }

        boolean isDeleting = false;

        // Returns true whenever the key is in the cache, even when its file path is empty and
        // nothing is reset.
        if (cacheMap.isInCache(key) == true)
        {
            isDeleting = true;

            final String filePath = cacheMap.getFilePath(key);

            if (filePath != null && filePath.length() > 0)
            {
                // Delete the cached file if it exists
                //
                File cacheFile = new File(filePath);
                // The entry is reset only when the asynchronous delete succeeds. The callback then
                // broadcasts DELETED, and a failure sends ERROR with a message.
                if (cacheFile.exists() == true)
                {
                    // We need to remove the file, which we do asynchronously
                    //
                    AsyncFileDeleter asyncDelete = new AsyncFileDeleter
                    (
                        new AsyncFileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onDeleteFinished(boolean success)
                            {
                                if (success == true)
                                {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);

                                    broadcastDeleted(key, filePath);
                                }
                                else
                                {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }
                    );

                    asyncDelete.execute(filePath);
                }
                else
                {
                    // The file is already gone, just reset the entry
                    //
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
        }

        return isDeleting;
    }

    @Override
    public final CacheItem getCacheItem(String key)
    {
        // With no map, returns an empty item rather than null. With a map, returns whatever
        // getItem gives for the key.
        CacheItem item = null;

        if (cacheMap != null)
        {
            item = cacheMap.getItem(key);
        }
        else
        {
            item = CacheItem.createEmpty();
        }

        return item;
    }

    @Override
    public final boolean isTracked(String key)
    {
        // With no map, these queries report untracked, not cached and an empty path.
        boolean tracked = false;

        if (cacheMap != null)
        {
            tracked = cacheMap.isTracked(key);
        }

        return tracked;
    }

    @Override
    public final boolean isInCache(String key)
    {
        boolean inCache = false;

        if (cacheMap != null)
        {
            inCache = cacheMap.isInCache(key);
        }

        return inCache;
    }

    @Override
    public final String getCachePath(String key)
    {
        String path = "";

        if (cacheMap != null)
        {
            path = cacheMap.getFilePath(key);
        }

        return path;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }
}
