/*
 * Runs as an Android service that keeps one active AudioCacheMap, the one named by currentKey, and
 * hands the real work to separate downloader, loader, saver and updater services started by
 * intent. Each helper reports back through local broadcasts, and four inner receivers turn those
 * reports into map changes and into this service's own ACTION_* broadcasts. foregroundCount and
 * pendingDownloads track queued downloads: download() takes a hold and puts the service in the
 * foreground, and a terminal event for a pending key gives the hold back. When the last hold ends,
 * the map is saved and the service leaves the foreground. A static registry lets the helpers find
 * maps by cache file name.
 */
package com.kevin.o.chriss.offlinee;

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

// Keeps the current audio cache map and drives the downloader, loader, saver
// and updater services, reporting their results as local broadcasts.
public class AudioCacheService extends Service implements AudioCacheApi
{
	// Cache maps registered by cache file name
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Registers a map under a cache file name, or removes the entry when map is null; a null or
	 * empty key does nothing. The backing ConcurrentHashMap is created lazily on the first valid
	 * key.
	 */
	public static void register(String key, AudioCacheMap map)
	{
		if (key != null && key.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (map != null) {
				caches.put(key, map);
			} else {
				caches.remove(key);
			}
		}
	}

	/**
	 * Returns null for an empty key, before any register call, or when nothing is registered under
	 * the key.
	 */
	public static AudioCacheMap getCache(String key)
	{
		AudioCacheMap result = null;

		if (key != null && key.length() > 0 && caches != null) {
			result = caches.get(key);
		}

		return result;
	}

	/**
	 * Stores a true flag under NOT_FOUND_KEY_PREFIX plus the file name in the private
	 * "AudioCacheService" preferences, so getFilenameNotFound later returns true and loadAndMerge
	 * skips that file. apply() writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean(NOT_FOUND_KEY_PREFIX + key, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Turns FileDownloader broadcasts into map status changes, UI broadcasts and the progress
	 * notification, and gives back a foreground hold when a download the service is waiting on
	 * ends. An event touches the current map when it names the current cache file or a URI that
	 * the current map already contains.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int lastSlash;
			String action = intent.getAction();
			String audio_cache_filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// mineOnly is true only for downloads tagged with the current cache file; a download
			// tagged with another file can still update the current map if that map holds the same
			// URI.
			boolean mineOnly = false;

			// Downloads started for the current cache file
			if (audio_cache_filename != null && audio_cache_filename.equals(currentKey)) {
				mineOnly = true;
			}

			if (DOWNLOADER_DOWNLOADING.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (mineOnly || currentMap.contains(from)) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);

						// Adding to the set is idempotent, so a key already made pending by
						// download() is not counted twice.
						currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);

						addPending(from);

						Intent change_broadcast = new Intent();
						change_broadcast.setAction(ACTION_DOWNLOADING);
						change_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						change_broadcast.putExtra(EXTRA_FROM_URI, from);
						change_broadcast.putExtra(EXTRA_TO_PATH, to);
						localBroadcastManager.sendBroadcast(change_broadcast);
					}
				}
			}

			if (DOWNLOADER_DOWNLOADED.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (mineOnly || currentMap.contains(from)) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);

						currentMap.setDownloaded(from, true);
						currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);

						// The autoplay PendingIntent is sent before the hold is released; a
						// cancelled PendingIntent is ignored so the rest of the bookkeeping still
						// runs.
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// A hold is released only for a download tagged with the current file or
						// one still in pendingDownloads. Example: two queued downloads give
						// foregroundCount 2; the first DOWNLOADED leaves 1 and the notification
						// stays, and the second brings it to 0, which triggers saveIfChanged and
						// removes the notification with stopForeground(true).
						boolean releasesHold = mineOnly;
						if (!releasesHold && isPending(from)) {
							releasesHold = true;
						}
						// The set is reset to null once it is emptied, and isPending and
						// addPending both treat null as empty.
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(from, to);

						if (releasesHold) {
							--foregroundCount;
							// The clamp keeps foregroundCount from going negative when more
							// terminal events arrive than holds were taken.
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This branch also runs when the current map held the URI, so a download
					// tagged with another file can update both that file and the current map.
					if (!mineOnly) {
						// Another cache file owns this download, so update that file instead
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The updater is started only when the owning file name, the URI and the
						// target path are all non-empty. All of the downloader's extras, autoplay
						// ones included, are copied across, and the key and path are restated
						// under the updater's extra names.
						if (audio_cache_filename != null && audio_cache_filename.length() > 0) {
							if (from != null && from.length() > 0) {
								if (path != null && path.length() > 0) {
									Intent update = new Intent(ACTION_SET_DOWNLOADED, null,
											getApplicationContext(), AudioCacheUpdater.class);
									update.putExtras(intent.getExtras());
									update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audio_cache_filename);
									update.putExtra(EXTRA_KEY, from);
									update.putExtra(EXTRA_PATH, path);
									// ContextCompat.startForegroundService uses
									// startForegroundService on Android O and later, which obliges
									// the updater to call startForeground promptly.
									ContextCompat.startForegroundService(AudioCacheService.this, update);
								}
							}
						}
					}
				}
			}

			// Progress only refreshes the shared notification; it changes no map state and no
			// hold.
			if (DOWNLOADER_PROGRESS.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (mineOnly || currentMap.contains(from)) {
						long sofar = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String name = "";
						// Only the bare file name is shown: the text after the last '/', or after
						// the last '\' when there is no '/'. Example: "/data/cache/a/song.mp3"
						// shows "song.mp3", and a name with no separator is shown whole.
						String filename = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null) {
							name = filename;
							lastSlash = filename.lastIndexOf('/');
							if (lastSlash < 0) {
								lastSlash = filename.lastIndexOf('\\');
							}
							if (lastSlash >= 0) {
								name = filename.substring(lastSlash + 1);
							}
						}
						// The cached builder is changed and rebuilt, so this text and this
						// progress stay on it until the next change; setProgress takes ints, so
						// the long byte counts are narrowed with a cast.
						Notification notification = getNotificationBuilder()
								.setContentText(name)
								.setProgress((int)total, (int)sofar, false)
								.build();
						// Posting with the id used by startForeground replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// Unlike DOWNLOADED, cancelled and error events release a hold without broadcasting
			// ACTION_DOWNLOADED and without starting the updater.
			if (DOWNLOADER_CANCELLED.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (mineOnly || currentMap.contains(from)) {
						currentMap.setStatus(from, CacheItem.Status.CANCELLED);
					}
					// A pending download gives back its hold even when it names another cache file.
					if (mineOnly || isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if (DOWNLOADER_ERROR.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (mineOnly || currentMap.contains(from)) {
						currentMap.setStatus(from, CacheItem.Status.ERROR);

						// A non-empty downloader message is passed on together with the URI;
						// otherwise broadcastError sends ACTION_ERROR with an empty file name.
						String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (error != null && error.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
							broadcast.putExtra(EXTRA_FILE, from);
							localBroadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
					}
					// A pending download gives back its hold even when it names another cache file.
					if (mineOnly || isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Ends a save started by saveCache. Reports for any other file name are ignored, so a stale
	 * report cannot clear savingFilename while a different save runs. Whatever the outcome,
	 * savingFilename is cleared and a load waiting in pendingKey is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;

			if (SAVER_SAVED.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save hasUnsavedChanges stays true. It moves to the time the save started, so
					// a change made while the save was in flight still counts as unsaved.
					lastSaveTime = saveStartTime;

					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);

					// Clearing savingFilename lets saveCache start another save of this file.
					savingFilename = "";
					// Load the file that was waiting for this save
					if (pendingKey != null && pendingKey.length() > 0) {
						loadFile(pendingKey);
						pendingKey = "";
					}
				}
				return;
			}
			if (SAVER_CANCELLED.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled save leaves lastSaveTime alone, so the map still counts as
					// unsaved.
					broadcastCancelled(filename);

					savingFilename = "";
					if (pendingKey != null && pendingKey.length() > 0) {
						loadFile(pendingKey);
						pendingKey = "";
					}
				}
				return;
			}
			if (SAVER_ERROR.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";
					if (pendingKey != null && pendingKey.length() > 0) {
						loadFile(pendingKey);
						pendingKey = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles loader results. A plain load is accepted only for the current file. A
	 * merge-and-delete load folds another file's entries into the current map and then removes
	 * that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;

			if (LOADER_LOADED.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

					if (merge_and_delete) {
						// Merging the current file into itself is skipped, and only a map
						// registered under the loaded name can be merged, so nothing happens when
						// getCache finds none.
						if (!filename.equals(currentKey)) {
							AudioCacheMap other_map = getCache(filename);
							if (other_map != null) {
								other_map.listener = mapListener;
								other_map.statusCallback = statusListener;
								if (other_map != currentMap) {
									if (currentMap != null) {
										// The current entries are merged into the loaded map,
										// which then becomes the current map; its listener and
										// status callback are set first so the adopted map reports
										// to this service.
										other_map.merge(currentMap);
									}
								}
								currentMap = other_map;
								// Registering the adopted map under the current key keeps the
								// registry in step with currentMap for later saves and lookups.
								register(currentKey, currentMap);
								// The merged file is no longer needed
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete runs in a FileDeleteTask and its result is
									// ignored; the not-found mark below is written either way, so
									// loadAndMerge will not ask for this file again.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success)
										{
										}
									}
									).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (caches != null) {
									// Dropping the registry entry for the merged file leaves the
									// adopted map reachable only under the current key.
									caches.remove(filename);
								}

								// Stamping lastChangeTime makes hasUnsavedChanges true, so the
								// merged map is written by the next saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// A plain load counts only if the current file has not changed in the
						// meantime. activateCache with merge true adopts the map now registered
						// under this name and, if that is not the current map, merges the current
						// entries into it.
						if (filename.equals(currentKey)) {
							activateCache(filename, true);

							if (filename.equals(pendingKey)) {
								pendingKey = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Clearing loadingFilename lets loadFile start another load of this
							// file.
							loadingFilename = "";
						}
					}
				}
				return;
			}
			if (LOADER_CANCELLED.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Merge-and-delete loads never set loadingFilename, so their cancellations match
				// only while a plain load of the same file is running.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);

					loadingFilename = "";
				}
				return;
			}
			if (LOADER_FILE_NOT_FOUND.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing merge source is marked not found so loadAndMerge stops requesting it;
				// no error is broadcast in this case.
				if (merge_and_delete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
				return;
			}
			if (LOADER_ERROR.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A failed merge load is dropped without a mark, so a later loadAndMerge may
				// request the same file again.
				if (merge_and_delete) {
					// NOOP
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for finished downloads sent to the updater with
	 * ACTION_SET_DOWNLOADED. A terminal event for a key still in pendingDownloads gives back one
	 * hold.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UPDATER_SAVED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);

					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					// Both branches broadcast ACTION_DOWNLOADED; in the pending branch the key
					// leaves pendingDownloads before the broadcast, and the hold is released after
					// it.
					boolean releasesHold = false;
					if (isPending(key)) {
						releasesHold = true;
					}

					if (!releasesHold) {
						broadcastDownloaded(key, path);
					}

					if (releasesHold) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// Updater cancellations and errors only release a hold; nothing is broadcast for them.
			if (UPDATER_CANCELLED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if (UPDATER_ERROR.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Size passed to every AudioCacheMap this service constructs.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Reports file deletions done by the map as ACTION_DELETED, or as ACTION_ERROR with a message
	 * naming the path. It is declared before currentMap because field initializers run in textual
	 * order and currentMap's initializer passes this listener; declared after it, the listener
	 * would still be null there.
	 */
	private AudioCacheMap.Listener mapListener =
			new AudioCacheMap.Listener()
			{
				public void onDeleted(String key, String path, boolean success)
				{
					if (success) {
						broadcastDeleted(key, path);
					} else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			}
	;
	/**
	 * Name of the active cache file, empty until selectFile or activateCache sets it; downloads
	 * and cancels are tagged with it, and the mineOnly test compares against it.
	 */
	private String currentKey = "";
	/**
	 * A default map exists from construction, so the API works before any file is selected;
	 * onCreate then attaches statusListener.
	 */
	private AudioCacheMap currentMap =
			new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * Every status change from the current map stamps lastChangeTime, which is what makes
	 * hasUnsavedChanges true, then broadcasts ACTION_STATUS_CHANGE with the status name and
	 * forwards the change to the optional listener.
	 */
	private AudioCacheApi.Callback statusListener = new AudioCacheApi.Callback()
	{
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_STATUS_CHANGE);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(broadcast);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	private AudioCacheApi.Callback listener = null;

	private FileDownloaderReceiver fileDownloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	/**
	 * savingFilename and loadingFilename name the save and the load in flight, and empty means
	 * none; both start null and onCreate sets them to empty.
	 */
	private String savingFilename = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private String loadingFilename = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	/**
	 * File to load once the save in flight ends; loadFile clears it when it starts that same file.
	 */
	private String pendingKey = "";

	/**
	 * Prefix shared by every action and extra name below.
	 */
	public final static String PACKAGE = "com.kevin.o.chriss.offlinee.";
	public final static String NOT_FOUND_KEY_PREFIX = "notfound_";

	/**
	 * The channel itself is created in onCreate on Android O and later; the builder names it on
	 * every version.
	 */
	private final static String CHANNEL_ID = "audio_cache";

	// Actions
	public final static String ACTION_START =
			PACKAGE + "AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE =
			PACKAGE + "AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE =
			PACKAGE + "AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM =
			PACKAGE + "AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD =
			PACKAGE + "AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE =
			PACKAGE + "AudioCache.action.DELETE";

	// Extras (shared with FileDownloader)
	public final static String EXTRA_FROM_URI =
			PACKAGE + "extra.FROM_URI";
	public final static String EXTRA_TO_PATH =
			PACKAGE + "extra.TO_PATH";
	public final static String EXTRA_FILENAME =
			PACKAGE + "extra.FILENAME";
	public final static String EXTRA_KEY =
			PACKAGE + "extra.KEY";
	public final static String EXTRA_PATH =
			PACKAGE + "extra.PATH";
	public final static String EXTRA_ERROR_MESSAGE =
			PACKAGE + "extra.ERROR_MESSAGE";
	public final static String EXTRA_FILE =
			PACKAGE + "extra.FILE";
	public final static String EXTRA_STATUS =
			PACKAGE + "extra.STATUS";
	public final static String EXTRA_ONLY_IF_CHANGED =
			PACKAGE + "extra.ONLY_IF_CHANGED";
	public final static String EXTRA_MERGE_AND_DELETE =
			PACKAGE + "extra.MERGE_AND_DELETE";
	public final static String EXTRA_OVERWRITE =
			PACKAGE + "extra.OVERWRITE";
	public final static String EXTRA_AUTOPLAY =
			PACKAGE + "extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT =
			PACKAGE + "extra.AUTOPLAY_INTENT";
	private final static String EXTRA_AUDIO_CACHE_FILENAME =
			PACKAGE + "extra.AUDIO_CACHE_FILENAME";
	private final static String EXTRA_ACCEPT_HEADER =
			PACKAGE + "extra.ACCEPT_HEADER";
	private final static String EXTRA_TIMESTAMP =
			PACKAGE + "extra.TIMESTAMP";
	private final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
			PACKAGE + "extra.UNACCEPTABLE_MIME_TYPES";
	private final static String EXTRA_PROGRESS_BYTES =
			PACKAGE + "extra.PROGRESS_BYTES";
	private final static String EXTRA_TOTAL_BYTES =
			PACKAGE + "extra.TOTAL_BYTES";

	/**
	 * Broadcasts this service sends through LocalBroadcastManager to report results.
	 */
	public final static String ACTION_SAVED =
			PACKAGE + "AudioCache.broadcast.SAVED";
	public final static String ACTION_LOADED =
			PACKAGE + "AudioCache.broadcast.LOADED";
	public final static String ACTION_DOWNLOADING =
			PACKAGE + "AudioCache.broadcast.DOWNLOADING";
	public final static String ACTION_DOWNLOADED =
			PACKAGE + "AudioCache.broadcast.DOWNLOADED";
	public final static String ACTION_DELETED =
			PACKAGE + "AudioCache.broadcast.DELETED";
	public final static String ACTION_ERROR =
			PACKAGE + "AudioCache.broadcast.ERROR";
	public final static String ACTION_CANCELLED =
			PACKAGE + "AudioCache.broadcast.CANCELLED";
	public final static String ACTION_ALREADY_IN_CACHE =
			PACKAGE + "AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String ACTION_STATUS_CHANGE =
			PACKAGE + "AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Sent to AudioCacheUpdater to mark a finished download in a cache file other than the current
	 * one.
	 */
	private final static String ACTION_SET_DOWNLOADED =
			PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED";

	// Actions of the helper services
	private final static String DOWNLOADER_ACTION_CANCEL =
			PACKAGE + "FileDownloader.action.CANCEL";
	private final static String DOWNLOADER_DOWNLOADED =
			PACKAGE + "FileDownloader.broadcast.DOWNLOADED";
	private final static String DOWNLOADER_DOWNLOADING =
			PACKAGE + "FileDownloader.broadcast.DOWNLOADING";
	private final static String DOWNLOADER_PROGRESS =
			PACKAGE + "FileDownloader.broadcast.PROGRESS";
	private final static String DOWNLOADER_CANCELLED =
			PACKAGE + "FileDownloader.broadcast.CANCELLED";
	private final static String DOWNLOADER_ERROR =
			PACKAGE + "FileDownloader.broadcast.ERROR";

	private final static String SAVER_SAVED =
			PACKAGE + "AudioCacheSaver.broadcast.SAVED";
	private final static String SAVER_CANCELLED =
			PACKAGE + "AudioCacheSaver.broadcast.CANCELLED";
	private final static String SAVER_ERROR =
			PACKAGE + "AudioCacheSaver.broadcast.ERROR";

	private final static String LOADER_LOADED =
			PACKAGE + "AudioCacheLoader.broadcast.LOADED";
	private final static String LOADER_FILE_NOT_FOUND =
			PACKAGE + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private final static String LOADER_CANCELLED =
			PACKAGE + "AudioCacheLoader.broadcast.CANCELLED";
	private final static String LOADER_ERROR =
			PACKAGE + "AudioCacheLoader.broadcast.ERROR";

	private final static String UPDATER_SAVED =
			PACKAGE + "AudioCacheUpdater.broadcast.SAVED";
	private final static String UPDATER_CANCELLED =
			PACKAGE + "AudioCacheUpdater.broadcast.CANCELLED";
	private final static String UPDATER_ERROR =
			PACKAGE + "AudioCacheUpdater.broadcast.ERROR";

	// Number of downloads holding the service in the foreground
	private int foregroundCount = 0;
	/**
	 * Built once and reused, so progress updates change this same builder.
	 */
	private NotificationCompat.Builder notificationBuilder = null;
	private NotificationManager notificationManager = null;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * URIs whose downloads each hold one foreground count; null when empty.
	 */
	private Set<String> pendingDownloads = null;
	/**
	 * All three times are wall-clock milliseconds; the map counts as unsaved when its last change
	 * is later than the start time of the last successful save.
	 */
	private long lastSaveTime = 0;
	private long saveStartTime = 0;
	private long lastChangeTime = 0;

	/**
	 * False when nothing is pending or the key is null.
	 */
	final boolean isPending(String key)
	{
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	private void addPending(String key)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Each call takes one hold and reposts the same notification id, so concurrent downloads share
	 * one notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++foregroundCount;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Builds the ongoing, low-key download notification once; callers set its text or progress
	 * before each build().
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Creates the notification channel and registers the four receivers, each guarded so it is
	 * registered only once per instance. The saving and loading names are reset to empty together
	 * with their receivers.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists only on Android O and later; NotificationCompat ignores the
		// channel id on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel),
				importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map that was cleared or set to EMPTY is replaced, so later calls have a real map to
		// work on.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		currentMap.statusCallback = statusListener;

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(fileDownloaderReceiver,
					filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver,
					filter);
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver,
					filter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver,
					filter);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches the intent action to the matching method. ACTION_START, ACTION_SET_ITEM and
	 * unknown actions do nothing beyond keeping the service started. START_NOT_STICKY means the
	 * system does not recreate the service after killing it unless new start intents are waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// Initial call
		} else {
			if (action.equals(ACTION_SAVE_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name falls back to currentKey; if both are empty, saveFile ignores
				// the request.
				if (filename == null || filename.length() == 0) {
					if (currentKey != null && currentKey.length() > 0) {
						filename = currentKey;
					}
				}
				boolean only_if_changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// With ONLY_IF_CHANGED set, the save is skipped when no status changed since the
				// last successful save started.
				if (!only_if_changed || hasUnsavedChanges()) {
					saveFile(filename);
				}
			} else {
				if (action.equals(ACTION_LOAD_CACHE)) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename == null || filename.length() == 0) {
						if (currentKey != null && currentKey.length() > 0) {
							filename = currentKey;
						}
					}
					loadFile(filename);
				} else {
					if (action.equals(ACTION_SET_ITEM)) {
						// NOOP
					} else {
						if (action.equals(ACTION_DOWNLOAD)) {
							String key = intent.getStringExtra(EXTRA_FROM_URI);
							boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

							boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
							// The autoplay PendingIntent is passed through and sent when the
							// downloader or the updater reports completion.
							PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							download(key, overwrite, autoplay, pending);
						} else {
							if (action.equals(ACTION_DELETE)) {
								String key = intent.getStringExtra(EXTRA_FROM_URI);
								deleteCache(key);
							}
						}
					}
				}
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Each bind gets a new LocalBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	/**
	 * Unregisters the receivers first, so later results, including that of the final save, are not
	 * handled. saveIfChanged then starts a save of any unsaved changes, and the map's callbacks
	 * are detached so it no longer calls into this service.
	 */
	@Override
	public void onDestroy()
	{
		// Unregister we are done
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentMap != null) {
			currentMap.statusCallback = null;
			currentMap.listener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// Switches to the cache of the given file, saving the current one first
	public final void selectFile(String filename)
	{
		// A null name throws here, and an empty name is ignored.
		if (filename.length() > 0) {
			if (currentMap != null) {
				if (filename.equals(currentKey)) {
					// Unchanged - no need to do anything
					return;
				} else {
					// With no current file yet, the entries gathered so far are merged into the
					// selected file's map instead of being saved.
					if (currentKey == null || currentKey.length() <= 0) {
						activateCache(filename, true);
						return;
					}
					// The outgoing map stays registered under its own name, so getCache returns it
					// if that file is selected again, and its save starts before the switch.
					AudioCacheService.register(currentKey, currentMap);
					saveFile(currentKey);
				}
			}

			// Switching between two named files does not merge; activateCache either reuses a
			// registered map or starts a load.
			activateCache(filename, false);
		}
	}

	// Loads the given cache file so it is merged into the current one and then deleted
	public final void loadAndMerge(String filename)
	{
		// Nothing is loaded for a file marked not found, or for the current file, which would
		// merge the map into itself. The result comes back through the merge_and_delete branch of
		// AudioCacheLoaderReceiver.
		if (filename.length() > 0) {
			if (getFilenameNotFound(filename)) {
				// NOOP
			} else {
				if (filename.equals(currentKey)) {
					// NOOP
				} else {
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(intent);
				}
			}
		}
	}

	private void saveFile(String filename)
	{
		saveCache(filename, currentMap);
	}

	/**
	 * A request for the file already being saved is dropped, not queued; changes made after that
	 * save started stay unsaved under the saveStartTime rule and are written by a later
	 * saveIfChanged.
	 */
	private void saveCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0) {
			if (map != null) {
				if (!filename.equals(savingFilename)) {
					Intent save_intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
					// The saver looks the map up by file name
					register(filename, map);
					save_intent.putExtra(EXTRA_FILENAME, filename);
					savingFilename = filename;
					// saveStartTime is taken before the saver starts; on success the saver
					// receiver copies it into lastSaveTime.
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(AudioCacheService.this, save_intent);
				}
			}
		}
	}

	/**
	 * Starts a save of the current map only when a change is newer than the last successful save.
	 * It runs when the last download hold ends and in onDestroy.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			saveCache(currentKey, currentMap);
		}
	}

	/**
	 * These setters change only the current map and do nothing after onDestroy has cleared
	 * currentMap.
	 */
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (currentMap != null) {
			currentMap.setStatus(key, status);
		}
	}

	public final void setItemIndex(String key, int index)
	{
		if (currentMap != null) {
			currentMap.setIndex(key, index);
		}
	}

	public final void setItemStateAt(String key, int index, CacheItem.Status state)
	{
		if (currentMap != null) {
			currentMap.setStatusAt(key, index, state);
		}
	}

	public final void setItemDownloaded(String key, boolean downloaded)
	{
		if (currentMap != null) {
			currentMap.setDownloaded(key, downloaded);
		}
	}

	/**
	 * Reads the flag written by markNotFound; false for an empty name or for a file that was never
	 * marked.
	 */
	private boolean getFilenameNotFound(String filename)
	{
		boolean notfound = false;

		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notfound = prefs.getBoolean(NOT_FOUND_KEY_PREFIX + filename, false);
			}
		}

		return notfound;
	}

	/**
	 * Makes the map for key current. Without a registered map, a new empty map is made current,
	 * registered at once and a load is started; the LOADED broadcast later calls back here with
	 * merge true. With a registered map, that map is adopted and, when merge is true, the old
	 * current entries are merged into it. currentKey is set in both cases so the loader's result
	 * matches the current file.
	 */
	private void activateCache(String key, boolean merge)
	{
		AudioCacheMap map = getCache(key);

		if (map == null) {
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			currentMap.statusCallback = statusListener;
			register(key, currentMap);

			loadFile(key);
		} else {
			map.listener = mapListener;
			map.statusCallback = statusListener;
			if (merge && currentMap != null && map != currentMap) {
				map.merge(currentMap);
			}
			currentMap = map;
		}

		currentKey = key;
	}

	/**
	 * Starts the loader unless the same file is already loading; loadingFilename blocks duplicates
	 * until a result for that file clears it.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingKey)) {
					pendingKey = "";
				}
			}
		}
	}

	/**
	 * Example: a change at 150 after a successful save that started at 100 gives 150 > 100, so the
	 * map is unsaved; once a save started at 200 succeeds, 150 > 200 is false.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Only a queued or downloading item can be cancelled. The request is tagged with the current
	 * file, so its CANCELLED broadcast counts as mineOnly; the hold is released by that broadcast,
	 * not here.
	 */
	public final void cancelDownload(String fromURI)
	{
		if (currentMap != null) {
			if (fromURI != null && fromURI.length() > 0) {
				CacheItem.Status status = currentMap.getStatus(fromURI);
				if (status == CacheItem.Status.QUEUED ||
						status == CacheItem.Status.DOWNLOADING) {
					Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromURI);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever the current map marks the key downloaded, before the background delete
	 * has finished. A file still on disk is deleted by a FileDeleteTask, and the map is reset to
	 * READY only if that succeeds; a file already gone resets the map at once.
	 */
	public final boolean deleteCache(String key)
	{
		boolean ok = false;

		if (currentMap != null) {
			if (key != null && key.length() > 0) {
				if (currentMap.isDownloaded(key)) {
					final String path = currentMap.getFilePath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success)
								{
									if (success) {
										currentMap.setDownloaded(key, false);
										currentMap.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, path);
									} else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}
							).execute(path);
						} else {
							// Nothing on disk, so only the map needs updating
							currentMap.setDownloaded(key, false);
							currentMap.setStatus(key, CacheItem.Status.READY);
						}
					}
					ok = true;
				}
			}
		}

		return ok;
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean download(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file present, or newly
	 * queued, and false when there is no current map, no key or no network.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent)
	{
		// A key already pending returns at once, so a second request takes no second hold and
		// sends no second intent.
		if (isPending(key)) {
			return true;
		}

		if (currentMap != null && key != null && key.length() > 0) {
			// A cached item counts only if its file still exists; a missing file falls through to
			// a fresh download.
			if (!overwrite && currentMap.isDownloaded(key)) {
				String path = currentMap.getFilePath(key);
				File file = new File(path);
				if (file.exists()) {
					currentMap.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			if (ConnectivityUtils.isAvailable()) {
				currentMap.setStatus(key, CacheItem.Status.QUEUED);
				// The cache directory is created if needed; the result of mkdirs is not checked.
				File file = new File(currentMap.getDirectory());
				file.mkdirs();
				// The file name is stored in the map before the intent is built, so EXTRA_TO_PATH
				// and later getFilePath calls give the same path.
				String filename = currentMap.makeFilename(key);
				currentMap.setFilename(key, filename);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(key));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Lets the receivers tell which cache file the download belongs to
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplay_intent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay_intent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				// An HTML response is a page, not audio
				unacceptable.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
				// Only a queued download adds one to foregroundCount; its terminal event gives it
				// back. A cached item, no network or no key takes no hold.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				// The hold is taken before the downloader starts, and the key is marked pending
				// right after, so a terminal event for it gives that hold back.
				startService(intent);

				addPending(key);
				return true;
			}
		}

		return false;
	}

	/**
	 * These getters fall back to empty values after onDestroy has cleared currentMap.
	 */
	public final String getCacheDirectory()
	{
		if (currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	public final String getItemName(String key)
	{
		if (currentMap != null) {
			return currentMap.getItemName(key);
		}
		return "";
	}

	public final boolean hasItem(String key)
	{
		if (currentMap != null) {
			return currentMap.isDownloaded(key);
		}
		return false;
	}

	public final CacheItem getItem(String key)
	{
		if (currentMap != null) {
			return currentMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * isReady reports whether the map has an entry for the key, whereas hasItem reports whether
	 * that entry is downloaded.
	 */
	public final boolean isReady(String key)
	{
		if (currentMap != null) {
			return currentMap.contains(key);
		}
		return false;
	}

	public final String getFilePath(String key)
	{
		if (currentMap != null) {
			return currentMap.getFilePath(key);
		}
		return "";
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, key);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent when download() finds the file already present and does not queue it.
	 */
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, key);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, key);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends ACTION_ERROR with an empty EXTRA_FILE and no message, for failures not tied to one
	 * item.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
