/*
 * Keeps a map of audio cache items for one cache file, starts downloads for those items, and saves
 * or loads the map through separate loader, saver and updater services. Those services report back
 * by local broadcast to four inner receivers. The receivers update the shared fields currentFile,
 * cacheMap, loadingFile, pendingSaveFile, nextLoadFile, downloadingUris and activeDownloads, and
 * relay results as the service's own AudioCache broadcasts. A static map keyed by cache file name
 * passes maps between them: saveCache puts the map there before asking the saver, and the loader's
 * LOADED handling reads it back from there. Change and save timestamps decide whether a save is
 * still needed, and a download count keeps the service in the foreground until it falls to zero.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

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

import com.evbetra.qorimerduinternasionalmp3offline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the item accessors, download and delete through PlaybackController, and
 * onStartCommand accepts the same operations as intent actions.
 */
public class AudioCacheService extends Service implements PlaybackController {
  /**
   * Static, so it outlives any one service instance; it stays null until the first putCache with a
   * non-empty name, and getCache returns null before that.
   */
  private static Map<String, AudioCacheMap> caches;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Name of the cache file the live cacheMap belongs to; it is an empty string until
   * setCurrentFile runs, and it is compared with AUDIO_CACHE_FILENAME in downloader broadcasts.
   */
  String currentFile;
  /**
   * The map that every accessor and receiver works on; another file's map is adopted by replacing
   * this reference, and it is null after onDestroy.
   */
  AudioCacheMap cacheMap;
  LocalBroadcastManager broadcastManager;
  /**
   * Set only from pendingSaveTime when the saver confirms a save, so it is the time that save was
   * requested.
   */
  private long lastSaveTime;
  /**
   * Bumped on every item status change and after a load or merge; hasChanged compares it with
   * lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Name of the save in flight, or empty; a second save for the same name is refused until the
   * saver reports SAVED, CANCELLED or ERROR for it.
   */
  private String pendingSaveFile;
  private long pendingSaveTime;
  /**
   * Name of the load in flight, or empty; load() refuses to start the same file twice while it is
   * set.
   */
  private String loadingFile;
  /**
   * A file to load once the pending save ends; each saver outcome for the pending file loads it if
   * it is non-empty, then clears it.
   */
  private String nextLoadFile;
  /**
   * URIs with a download under way; the field is null rather than an empty set when there are
   * none, so every reader checks for null first.
   */
  private Set<String> downloadingUris;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Counts download requests holding the foreground notification; each download() call adds one,
   * and finishDownload removes one and never lets it go below zero.
   */
  private int activeDownloads;

  /**
   * Sets the string fields to empty so the later equals checks never meet null, and gives the
   * service a map before onCreate; that map has no status listener until onCreate attaches one.
   */
  public AudioCacheService() {
    super();
    currentFile = "";
    nextLoadFile = "";
    cacheMap = new AudioCacheMap(mapListener);
  }

  // Returns the part of the path after the last '/' or '\'.
  static String getFileName(String path) {
    if (path == null) {
      return "";
    } else {
      // A backslash is looked for only when there is no '/', so "a\b/c" gives "c" and "a\b" gives
      // "b".
      int separatorIndex = path.lastIndexOf('/');
      if (separatorIndex < 0) {
        separatorIndex = path.lastIndexOf('\\');
      }

      // A path with neither separator comes back unchanged, and one ending in a separator gives an
      // empty string.
      if (separatorIndex >= 0) {
        path = path.substring(separatorIndex + 1);
      }

      return path;
    }
  }

  /**
   * Stores the map under the file name, or removes the entry when map is null; a null or empty
   * name is ignored. The concurrent map is created on first use.
   */
  public static void putCache(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<>();
      }

      if (caches != null) {
        if (map != null) {
          caches.put(fileName, map);
        } else {
          caches.remove(fileName);
        }
      }

    }
  }

  /**
   * Null for a null or empty name, before any putCache, or for a name that was never stored or has
   * been removed.
   */
  public static AudioCacheMap getCache(String fileName) {
    return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
  }

  /**
   * Reads the flag that markNotFound writes under "notfound_" plus the name in the service's
   * private preferences, and gives false when the flag is unset. fileName must not be null,
   * because its length is read before anything else.
   */
  static boolean isNotFound(Context context, String fileName) {
    boolean notFound = false;
    if (fileName.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        notFound = preferences.getBoolean("notfound_" + fileName, false);
      }
    }

    return notFound;
  }

  /**
   * Writes the flag with apply(), which commits to disk in the background; nothing in this class
   * clears the flag once it is set.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Example: a change at 1000 ms after a save requested at 900 ms gives true until a later save
   * request is confirmed.
   */
  private boolean hasChanged() {
    return this.lastChangeTime > this.lastSaveTime;
  }

  /**
   * Saves the current file's map only when it holds unsaved changes; called when the last download
   * ends and on destroy.
   */
  private void saveIfChanged() {
    if (this.hasChanged()) {
      this.saveCache(this.currentFile, this.cacheMap);
    }

  }

  /**
   * Skips the request while a save for the same name is still pending. The map goes into the
   * static cache first because the intent carries only the name. The request time is kept so that
   * the SAVED handler can stamp lastSaveTime with it.
   */
  private void saveCache(final String fileName, final AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.pendingSaveFile)) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      putCache(fileName, map);
      saveIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", fileName);
      this.pendingSaveFile = fileName;
      this.pendingSaveTime = System.currentTimeMillis();
      // On Android 8 and later, startForegroundService requires the started service to enter the
      // foreground soon after it starts.
      ContextCompat.startForegroundService(this, saveIntent);
    }

  }

  /**
   * Folds a loaded side file into the live map. It takes the map the static cache holds under
   * fileName, merges the live map into it and adopts it as cacheMap. The side file is then deleted
   * in the background, flagged not found and removed from the static cache. Returns false when
   * fileName is empty, equals currentFile, or has no cached map.
   */
  private boolean mergeCache(final String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFile)) {
      AudioCacheMap loadedMap = getCache(fileName);
      if (loadedMap != null) {
        if (loadedMap != null) {
          loadedMap.deleteListener = mapListener;
          loadedMap.statusListener = this.cacheItemListener;
          // Merging the live map into the loaded one keeps the items gathered so far; the merge is
          // skipped when both are the same object.
          if (loadedMap != this.cacheMap && this.cacheMap != null) {
            loadedMap.merge(this.cacheMap);
          }

          this.cacheMap = loadedMap;
          // Registers the adopted map under the current file name, so later saves and lookups for
          // that name find it.
          putCache(this.currentFile, this.cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = this.getFileStreamPath(fileName);
        final String absolutePath = file.getAbsolutePath();
        if (file.exists()) {
          FileDeleter.Callback callback = new FileDeleter.Callback() {
            public final void updateNotFound(boolean deleted) {
              // The result of deleting the merged file is ignored.
            }
          };
          FileDeleter deleter = new FileDeleter(callback);
          deleter.execute(absolutePath);
        }

        // These two steps follow the merge, so a repeated LOADED for the same name finds no cached
        // map and returns false instead of merging twice.
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && caches != null) {
          caches.remove(fileName);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Built once and reused, so each progress update edits the same builder. It names the
   * "audio_cache" channel that onCreate creates on Android 8 and later, and ongoing plus
   * alert-once keep the notification from being swiped away or alerting on every update.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }

    return this.notificationBuilder;
  }

  /**
   * Creates the set lazily; adding a URI that is already present changes nothing.
   */
  private void addDownloading(String uri) {
    if (this.downloadingUris == null) {
      this.downloadingUris = new ArraySet<>();
    }

    this.downloadingUris.add(uri);
  }

  /**
   * The set is dropped back to null when its last URI goes, keeping the null-means-none rule that
   * isDownloading relies on.
   */
  private void removeDownloading(final String uri) {
    if (this.downloadingUris != null) {
      this.downloadingUris.remove(uri);
      if (this.downloadingUris.isEmpty()) {
        this.downloadingUris = null;
      }
    }

  }

  /**
   * Releases one request's hold on the foreground. Example: two downloads give a count of 2; the
   * first finish leaves 1 and the notification stays, and the second reaches 0, saves the map if
   * it changed, and removes the notification with stopForeground(true).
   */
  private void finishDownload() {
    --this.activeDownloads;
    if (this.activeDownloads <= 0) {
      this.activeDownloads = 0;
      this.saveIfChanged();
      this.stopForeground(true);
    }

  }

  /**
   * Switches the live map to fileName's map. If none is cached, an empty map is registered and the
   * loader is started, so the contents arrive later through the LOADED broadcast. If one is
   * cached, both listeners are rebound to this service and, when mergeCurrent is true, the
   * previous live map's items are merged in. currentFile is set in both cases.
   */
  final void setCurrentFile(String fileName, boolean mergeCurrent) {
    AudioCacheMap map = getCache(fileName);
    if (map == null) {
      this.cacheMap = new AudioCacheMap(mapListener);
      this.cacheMap.statusListener = this.cacheItemListener;
      putCache(fileName, this.cacheMap);
      this.load(fileName);
    } else {
      map.deleteListener = mapListener;
      map.statusListener = this.cacheItemListener;
      if (mergeCurrent && this.cacheMap != null && map != this.cacheMap) {
        map.merge(this.cacheMap);
      }

      this.cacheMap = map;
    }

    this.currentFile = fileName;
  }

  /**
   * Saves the live map under whatever name is given; the name need not equal currentFile.
   */
  final void requestSave(String fileName) {
    this.saveCache(fileName, this.cacheMap);
  }

  /**
   * Starts the loader unless this same file is already loading. The loader receiver clears
   * loadingFile on LOADED for the current file, on CANCELLED, and on non-merge FILE_NOT_FOUND or
   * ERROR, but not on a merge LOADED. A deferred nextLoadFile for the same name is cleared because
   * that load is now under way.
   */
  final void load(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", fileName);
      this.loadingFile = fileName;
      this.startService(loadIntent);
      if (fileName.equals(this.nextLoadFile)) {
        this.nextLoadFile = "";
      }
    }

  }

  final boolean isDownloading(String uri) {
    return this.downloadingUris != null && uri != null && this.downloadingUris.contains(uri);
  }

  /**
   * Asks the updater service to mark key as downloaded at path inside another cache file, and does
   * nothing unless all three strings are non-empty.
   */
  private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent) {
    if (cacheFileName != null) {
      if (!cacheFileName.isEmpty()) {
        if (key != null) {
          if (!key.isEmpty()) {
            if (path != null) {
              if (!path.isEmpty()) {
                Intent updateIntent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);

                // The source extras are copied first, so values such as AUTOPLAY and
                // AUTOPLAY_INTENT go along, and the three extras put after them override any
                // copied value with the same key.
                if (sourceIntent != null) {
                  updateIntent.putExtras(sourceIntent.getExtras());
                }

                updateIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                updateIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.KEY", key);
                updateIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PATH", path);
                ContextCompat.startForegroundService(this, updateIntent);
              }
            }
          }
        }
      }
    }
  }

  /**
   * This accessor and the ones below do nothing, or return an empty item, false or an empty
   * string, while cacheMap is null, as it is after onDestroy.
   */
  public final void setItemStatus(String uri, CacheStatus status) {
    if (this.cacheMap != null) {
      this.cacheMap.setStatus(uri, status);
    }

  }

  public final void setItemProgress(String uri, int progress) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(uri, progress);
    }

  }

  public final void setItemFlag(String uri, boolean stored) {
    if (this.cacheMap != null) {
      this.cacheMap.setStored(uri, stored);
    }

  }

  public final CacheItem getItem(String uri) {
    return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
  }

  /** Records where playback of a track stands, in milliseconds. */
  public final void setPlaybackPosition(String uri, int position) {
    if (this.cacheMap != null) {
      this.cacheMap.setPlaybackPosition(uri, position);
    }

  }

  public final boolean hasItem(String uri) {
    return this.cacheMap != null ? this.cacheMap.contains(uri) : false;
  }

  public final boolean isStored(String uri) {
    return this.cacheMap != null ? this.cacheMap.isStored(uri) : false;
  }

  public final String getItemPath(String uri) {
    return this.cacheMap != null ? this.cacheMap.getPath(uri) : "";
  }

  /**
   * Returns true when the URI is already downloading, is already stored with its file present, or
   * has been handed to FileDownloader. Returns false for a null or empty URI, a null map, or when
   * NetworkPolicy refuses. The foreground hold is taken before any check, so each path that starts
   * no download calls finishDownload at once. A started download gives its hold back when a
   * receiver sees it finish, cancel or fail.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (this.isDownloading(uri)) {
      return true;
    } else {
      // Resets the content text so an earlier file's name from a progress update does not show on
      // the new notification.
      Notification notification = this.getNotificationBuilder().setContentText("").build();
      ++this.activeDownloads;
      this.startForeground(R.id.audio_download_notification, notification);
      if (this.cacheMap != null && uri != null && uri.length() > 0) {
        // Without overwrite, a stored item whose file still exists is only marked READY and
        // reported as ALREADY_IN_CACHE; if the file is gone, the code falls through to a fresh
        // download.
        if (!overwrite && this.cacheMap.isStored(uri)) {
          String path = this.cacheMap.getPath(uri);
          File file = new File(path);
          if (file.exists()) {
            this.cacheMap.setStatus(uri, CacheStatus.READY);
            Intent broadcast = new Intent();
            broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", uri);
            broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH", path);
            this.broadcastManager.sendBroadcast(broadcast);
            this.finishDownload();
            return true;
          }
        }

        // The item is QUEUED before the intent goes out; the downloader's DOWNLOADING broadcast
        // later moves it to DOWNLOADING.
        if (NetworkPolicy.isAllowed()) {
          this.cacheMap.setStatus(uri, CacheStatus.QUEUED);
          File directory = new File(this.cacheMap.getDirectory());
          directory.mkdirs();
          // The new name is recorded on the item before getPath(uri) is read for TO_PATH.
          String fileName = this.cacheMap.createFileName(uri);
          this.cacheMap.setFileName(uri, fileName);
          Intent downloadIntent = new Intent(this, FileDownloader.class);

          downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", uri);
          downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH", this.cacheMap.getPath(uri));
          downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY", autoplay);
          // The current file name travels with the request, so FileDownloaderReceiver can decide
          // whether a result belongs to the live map or must go to AudioCacheUpdater.
          downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFile);
          downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
          }

          // The overwrite argument only decides whether the stored-file shortcut above is skipped;
          // the downloader is always sent OVERWRITE false.
          downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.OVERWRITE", false);
          ArrayList<String> unacceptableTypes = new ArrayList<>();
          unacceptableTypes.add("text/html");
          downloadIntent.putStringArrayListExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
          this.startService(downloadIntent);
          // The downloader's DOWNLOADING broadcast adds the same URI again, which the set ignores.
          this.addDownloading(uri);
          return true;
        }
      }

      this.finishDownload();
      return false;
    }
  }

  /**
   * A plain download with no overwrite, no autoplay and no callback intent.
   */
  public final boolean enqueueDownload(String uri) {
    return this.download(uri, false, false, null);
  }

  /**
   * Acts only when a map exists, the URI is non-empty, NetworkPolicy allows it and the item is
   * stored; otherwise returns false. A file that exists is removed by FileDeleter in the
   * background, and the item changes only in its callback. On success it is marked not stored and
   * READY and a DELETED broadcast goes out; on failure an ERROR names the path.
   */
  public final boolean delete(final String uri) {
    if (this.cacheMap != null && uri != null && uri.length() > 0 && NetworkPolicy.isAllowed() && this.cacheMap.isStored(uri)) {
      final String path = this.cacheMap.getPath(uri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleter.Callback callback = new FileDeleter.Callback() {
            public final void updateNotFound(boolean deleted) {
              if (deleted) {
                AudioCacheService.this.cacheMap.setStored(uri, false);
                AudioCacheService.this.cacheMap.setStatus(uri, CacheStatus.READY);
                AudioCacheService.this.broadcastDeleted(uri, path);
              } else {
                AudioCacheService.this.broadcastFileError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
              }

            }
          };
          FileDeleter deleter = new FileDeleter(callback);
          deleter.execute(path);
        } else {
          // A file that is already gone is marked at once, with no broadcast.
          this.cacheMap.setStored(uri, false);
          this.cacheMap.setStatus(uri, CacheStatus.READY);
        }
      }

      // Also true when the stored path is empty and nothing was changed.
      return true;
    }

    return false;
  }

  /**
   * Each broadcast helper sends through LocalBroadcastManager, so only receivers in this process
   * get it, and adds CATEGORY_DEFAULT to match filters that include that category.
   */
  final void broadcastDownloaded(String uri, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", uri);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String uri, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", uri);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Carries the message and puts the item's URI under FILE.
   */
  final void broadcastFileError(String uri, String message) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ERROR_MESSAGE", message);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILE", uri);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastLoaded(String fileName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastCancelled(String fileName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * An ERROR with an empty FILE and no message, used when a load or save fails or a download error
   * arrives without a message.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILE", "");
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Returns a new LocalServiceBinder wrapping this service on every bind.
   */
  public IBinder onBind(Intent intent) {
    return new LocalServiceBinder<>(this);
  }

  /**
   * Sets up what later calls depend on: the broadcast manager used by every helper, the
   * notification channel, the shared download directory, a map carrying this service's status
   * listener, and the four receivers. Each receiver is registered only if its field is null.
   * loadingFile and pendingSaveFile are reset along with their receivers.
   */
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // Downloads go to the app's own folder on external storage, or in its files when there is none.
    File downloads = this.getExternalFilesDir("audio_cache");
    // Written to a static field, so every AudioCacheMap instance shares the same directory.
    AudioCacheMap.directory = ((downloads != null) ? downloads : new File(this.getFilesDir(), "audio_cache")).getPath();
    // The channel id must match the "audio_cache" id the builder uses; the channel has low
    // importance, is hidden on the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // Replaces a missing map or the shared EMPTY map with a fresh one before the status listener
    // is attached.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
      this.cacheMap = new AudioCacheMap(mapListener);
    }

    this.cacheMap.statusListener = this.cacheItemListener;
    if (this.downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
        this.pendingSaveFile = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
        this.loadingFile = "";
      }
    }

    if (this.updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
      }
    }

  }

  /**
   * Returning true makes the system call onRebind when clients bind again after all have unbound.
   */
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Unregisters the receivers first, so helper results stop reaching this instance. It then saves
   * a changed map, detaches both listeners so a map left in the static cache no longer calls back
   * into this service, and drops cacheMap.
   */
  public void onDestroy() {
    if (this.downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.pendingSaveFile = "";
    }

    if (this.loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFile = "";
    }

    if (this.updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // The save is still started, but its SAVED reply is no longer received here, since the saver
    // receiver is gone.
    this.saveIfChanged();
    if (this.cacheMap != null) {
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteListener = null;
    }

    this.cacheMap = null;
    super.onDestroy();
  }

  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches on the action. START only starts the service; SAVE_CACHE and LOAD_CACHE fall back
   * to currentFile when no name is given; DOWNLOAD and DELETE pass the URI on. SET_ITEM and
   * unknown actions do nothing. START_NOT_STICKY keeps the system from recreating the service
   * after it is killed when no start requests are pending.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (!action.equals("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.START")) {
      String fileName;
      if (action.equals("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.SAVE_CACHE")) {
        fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        // Falls back to the current cache file when no file name is given.
        if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
          fileName = this.currentFile;
        }

        // With ONLY_IF_CHANGED, a save is requested only when a status change is newer than the
        // last confirmed save request.
        boolean onlyIfChanged = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || this.hasChanged()) {
          this.requestSave(fileName);
        }
      } else if (action.equals("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.LOAD_CACHE")) {
        fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
          fileName = this.currentFile;
        }

        this.load(fileName);
      } else if (!action.equals("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.DOWNLOAD")) {
          String uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY", false);
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY_INTENT");
          this.download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.DELETE")) {
          String uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
          this.delete(uri);
        }
      }
    }

    return Service.START_NOT_STICKY;
  }

  /**
   * Attached to every map the service adopts. Each item status change marks the cache changed,
   * broadcasts STATUS_CHANGE with the status name and URI, and then calls the extra listener if
   * one is set.
   */
  private PlaybackController.StatusListener cacheItemListener = new PlaybackController.StatusListener() {
    public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      Intent broadcast = new Intent();
      broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.STATUS", status.name());
      broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILE", uri);
      AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);

      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(uri, status);
      }
    }
  };

  private PlaybackController.StatusListener listener;

  /**
   * Given to every map, so deletions the map performs itself are reported as DELETED, or as ERROR
   * naming the path when deletion fails.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    public final void onDeleted(String uri, String path, boolean deleted) {
      if (deleted) {
        AudioCacheService.this.broadcastDeleted(uri, path);
      } else {
        AudioCacheService.this.broadcastFileError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }

    }
  };

  /**
   * Finishes loads started by load(). A LOADED with MERGE_AND_DELETE folds that file into the live
   * map, while a plain LOADED is acted on only for the current file. A plain FILE_NOT_FOUND or
   * ERROR broadcasts a generic error and clears loadingFile only when it names the file being
   * loaded, so late replies for other files are dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        if (fileName == null || fileName.length() <= 0) {
          return;
        }

        // Whether the file was loaded only to be merged into the live map and then deleted.
        boolean mergeAndDelete = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          boolean merged = AudioCacheService.this.mergeCache(fileName);
          if (merged) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(fileName);
          }
        } else if (fileName.equals(AudioCacheService.this.currentFile)) {
          // Plain loads for a file that is no longer current are ignored and leave loadingFile
          // set. If the static cache now holds a different map for this name, the live map's items
          // are merged into it before it is adopted.
          AudioCacheService.this.setCurrentFile(fileName, true);
          if (fileName.equals(AudioCacheService.this.nextLoadFile)) {
            AudioCacheService.this.nextLoadFile = "";
          }

          // Marks the cache changed, so the next saveIfChanged writes the merged result.
          AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
          AudioCacheService.this.broadcastLoaded(fileName);
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.MERGE_AND_DELETE", false);
        // A merge source that does not exist is only flagged as not found; loadingFile and the
        // error broadcast are left out.
        if (mergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFile)) {
            return;
          }

          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.MERGE_AND_DELETE", false);
        // Errors for merge sources are ignored.
        if (!mergeAndDelete) {
          if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFile)) {
            return;
          }

          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFile = "";
        }
      }

    }
  }

  /**
   * Each outcome for the pending save clears pendingSaveFile and then starts the deferred load, if
   * there is one; replies naming any other file are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName;
      Intent broadcast;
      if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
          // Stamped at the request, since a change made after it may have missed the save.
          AudioCacheService.this.lastSaveTime = AudioCacheService.this.pendingSaveTime;
          broadcast = new Intent();
          broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", fileName);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
          AudioCacheService.this.pendingSaveFile = "";
          if (AudioCacheService.this.nextLoadFile != null && AudioCacheService.this.nextLoadFile.length() > 0) {
            AudioCacheService.this.load(AudioCacheService.this.nextLoadFile);
            AudioCacheService.this.nextLoadFile = "";
          }
        }
      } else if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // Only SAVED moves lastSaveTime, so after CANCELLED or ERROR hasChanged stays true and the
        // next saveIfChanged tries again.
        fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.pendingSaveFile = "";
          if (AudioCacheService.this.nextLoadFile != null && AudioCacheService.this.nextLoadFile.length() > 0) {
            AudioCacheService.this.load(AudioCacheService.this.nextLoadFile);
            AudioCacheService.this.nextLoadFile = "";
          }
        }
      } else if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.pendingSaveFile = "";
          if (AudioCacheService.this.nextLoadFile != null && AudioCacheService.this.nextLoadFile.length() > 0) {
            AudioCacheService.this.load(AudioCacheService.this.nextLoadFile);
            AudioCacheService.this.nextLoadFile = "";
          }
        }
      }

    }
  }

  /**
   * Handles the updater's replies for downloads recorded in another cache file. SAVED fires the
   * autoplay intent when asked and always broadcasts DOWNLOADED. If the key is still tracked,
   * SAVED also drops it and releases its foreground hold; CANCELLED and ERROR release the hold in
   * the same way but broadcast nothing.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean autoplay;
      String key;
      if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        key = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PATH");
          autoplay = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              // A cancelled PendingIntent is skipped without any report.
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }

          // Only a tracked key releases a hold, so a reply for a download this instance did not
          // count leaves activeDownloads untouched.
          if (AudioCacheService.this.isDownloading(key)) {
            AudioCacheService.this.removeDownloading(key);
            AudioCacheService.this.broadcastDownloaded(key, path);
            AudioCacheService.this.finishDownload();
          } else {
            AudioCacheService.this.broadcastDownloaded(key, path);
          }
        }
      } else {
        if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
          key = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.KEY");
          if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
            AudioCacheService.this.removeDownloading(key);
            AudioCacheService.this.finishDownload();
          }
        } else if ("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
          key = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.KEY");
          if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
            AudioCacheService.this.removeDownloading(key);
            AudioCacheService.this.finishDownload();
          }
        }
      }

    }
  }

  /**
   * Maps FileDownloader broadcasts onto the live map. A result applies when its
   * AUDIO_CACHE_FILENAME equals currentFile or the live map already holds the URI; otherwise it is
   * ignored. The exception is a DOWNLOADED for another cache file, which is passed to
   * AudioCacheUpdater whether or not the live map holds the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentCache = false;
      if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile)) {
        isCurrentCache = true;
      }

      String uri;
      String toPath;
      Intent broadcast;
      // Moves the item to DOWNLOADING, tracks the URI again, and relays the event as the service's
      // own DOWNLOADING broadcast.
      if ("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
          toPath = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH");
          AudioCacheService.this.cacheMap.setStatus(uri, CacheStatus.DOWNLOADING);
          AudioCacheService.this.addDownloading(uri);
          broadcast = new Intent();
          broadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", uri);
          broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH", toPath);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
        }
      }

      if ("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }

        if (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
          toPath = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH");
          // The stored flag is set before the DOWNLOADED status, so anything reacting to that
          // status already sees the item as stored.
          AudioCacheService.this.cacheMap.setStored(uri, true);
          AudioCacheService.this.cacheMap.setStatus(uri, CacheStatus.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }

          // Read before removeDownloading runs, which would make isDownloading false; for the
          // current cache the hold is released even when the URI was not tracked.
          boolean wasDownloading = isCurrentCache || AudioCacheService.this.isDownloading(uri);

          AudioCacheService.this.removeDownloading(uri);
          AudioCacheService.this.broadcastDownloaded(uri, toPath);
          if (wasDownloading) {
            AudioCacheService.this.finishDownload();
          }
        }

        // Downloads for another cache file are recorded in that file.
        if (!isCurrentCache) {
          // Passes the whole downloader intent, so its extras go to the updater along with the
          // cache name, key and path.
          toPath = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH");
          AudioCacheService.this.startUpdater(cacheFileName, uri, toPath, intent);
        }
      } else {
        if ("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
          uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
            // Missing byte counts default to 0, and both counts are cast to int for setProgress.
            long progressBytes = intent.getLongExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TOTAL_BYTES", 0L);
            toPath = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH");
            // Example: a TO_PATH of "/x/audio_cache/a.mp3" shows "a.mp3" as the notification text.
            String displayName = toPath != null ? AudioCacheService.getFileName(toPath) : "";
            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();
            // Posting under the id passed to startForeground updates the foreground notification
            // in place.
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        } else {
          if ("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
              // The item becomes CANCELLED; the hold is released only for the current cache or a
              // URI that is still tracked.
              AudioCacheService.this.cacheMap.setStatus(uri, CacheStatus.CANCELLED);
              if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                AudioCacheService.this.removeDownloading(uri);
                AudioCacheService.this.finishDownload();
              }
            }
          } else if ("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
              // The item becomes ERROR; the downloader's message is relayed when present,
              // otherwise the generic error broadcast goes out.
              AudioCacheService.this.cacheMap.setStatus(uri, CacheStatus.ERROR);
              String errorMessage = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ERROR_MESSAGE");
              if (errorMessage != null && errorMessage.length() > 0) {
                Intent errorBroadcast = new Intent();
                errorBroadcast.setAction("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.broadcast.ERROR");
                errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                errorBroadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ERROR_MESSAGE", errorMessage);
                errorBroadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILE", uri);
                AudioCacheService.this.broadcastManager.sendBroadcast(errorBroadcast);
              } else {
                AudioCacheService.this.broadcastError();
              }

              if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                AudioCacheService.this.removeDownloading(uri);
                AudioCacheService.this.finishDownload();
              }
            }
          }
        }
      }

    }
  }
}
