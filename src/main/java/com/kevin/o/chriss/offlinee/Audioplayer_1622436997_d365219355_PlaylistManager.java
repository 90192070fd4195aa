/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Every step goes through setStatus, which keeps the
 * status in a field and commits it to shared preferences, so the static readStatus helpers let
 * other components check progress without a reference to the service. A successful load or expand
 * stores its playlist in the static loadedPlaylist, which a later expand or save works on, so a
 * load must succeed first. A cancel intent is acted on in onStartCommand on the main thread,
 * setting flags that the worker checks once loading or expanding returns.
 */
package com.kevin.o.chriss.offlinee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1622436997_d365219355_PlaylistManager extends IntentService {

   /**
    * A static method rather than a constant field, so the static initializers below can call it
    * while the class is being set up.
    */
   public static String getActionPrefix() {
      return "com.kevin.o.chriss.offlinee.Audioplayer_1622436997_d365219355.PlaylistManager.";
   }

   public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
   public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

   public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   /**
    * Extras use a prefix without the class-name segment that actions and broadcasts carry, so the
    * two sets of keys differ.
    */
   public static final String EXTRA_PREFIX = "com.kevin.o.chriss.offlinee.PlaylistManager.";
   public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

   /**
    * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
    * volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by each load or save, and the expander by each expand; volatile so that a cancel
    * arriving on the main thread reaches the object the worker is using.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcaster;
   /**
    * Set only by a cancel intent; load and expand check it after their work returns.
    */
   private volatile boolean cancelled;

   /**
    * Static, so it is shared across service instances and with callers of the accessors below;
    * written after a successful load or expand and read by expand and save.
    */
   private static Playlist loadedPlaylist;

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   public Audioplayer_1622436997_d365219355_PlaylistManager() {
      super("Audioplayer_1622436997_d365219355_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String playlistFilename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1622436997_d365219355_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
      // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when the
      // age limit is above 0, so any readable file counts as fresh.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);     // max age
      return intent;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A load in progress is marked cancelled, but not while status is SAVING, so a save that is
      // under way is left to finish.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancellation of a running
            // loader or expander.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long ttlMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L); // one day
            // An empty or null name reports ERROR_LOADING without creating a loader.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
            }
            else {
               Playlist playlist = loadPlaylist(filename, ttlMillisecs);
               // Checked after loadPlaylist returns, so a cancel wins even over a successful load;
               // the playlist is then dropped and loadedPlaylist left as it was.
               if (cancelled ||
                     (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
               }
               else if (playlist != null) {
                  // No status change here: loadPlaylist already left FRESH.
                  loadedPlaylist = playlist;
                  sendLoadedBroadcast(filename, playlist.id);
               }
               else {
                  // The broadcast carries the status that loadPlaylist left: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  sendNotLoadedBroadcast(filename);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken from the last successful load or expand; with none, the branch at the bottom
            // reports ERROR_EXPANDING with no ids.
            final Playlist playlist = loadedPlaylist;
            String playlistId = null;
            if (playlist != null) {
               playlistId = playlist.id;
               final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
               final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
               final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
               final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename also passes this test; savePlaylist then reports ERROR_SAVING
               // after the expansion has been broadcast.
               boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist expandedPlaylist = null;
               // A cancel seen before expanding is reported here, and not again below.
               final boolean cancelledBeforeExpanding = cancelled;
               if (cancelledBeforeExpanding) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, playlist.id);
               }
               else {
                  Resources resources = getResources();
                  // A null Resources leaves expandedPlaylist null, which the chain below reports
                  // as ERROR_EXPANDING.
                  if (resources == null) {
                     expandedPlaylist = null;
                  }
                  else {
                     // Stored in the field before expanding, so a cancel from onStartCommand or
                     // onDestroy can reach it while expand runs.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.rootUrl);
                     String[] files = resources.getStringArray(filesResourceId);
                     String[] titles = resources.getStringArray(titlesResourceId);
                     String[] descriptions = resources.getStringArray(descriptionsResourceId);
                     String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                     // The expanded playlist keeps the loaded playlist's title, subtitle,
                     // description and image.
                     expander.title = playlist.title;
                     expander.subtitle = playlist.subtitle;
                     expander.description = playlist.description;
                     expander.imageUrl = playlist.imageUrl;
                     expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                  }
               }
               // A cancel seen during expansion takes precedence over any result it returned.
               if (!cancelledBeforeExpanding && expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, playlistId);
               }
               else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  // This also replaces loadedPlaylist with the expanded playlist, the one that
                  // AudioService was handed.
                  sendExpandedBroadcast(expandedPlaylist);
                  // Saving comes after the expanded broadcast, so receivers see EXPANDED before
                  // the SAVING and SAVED statuses.
                  if (saveAfterExpanding) {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else if (!cancelledBeforeExpanding) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendErrorBroadcast(null, playlistId);
               }
            }
            else { // playlist == null
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null loadedPlaylist, for example when no load has succeeded, ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
         }
      }
   }

   /**
    * Returns the playlist only when the file loads and is fresh; every other path returns null and
    * leaves its reason in status. Age is the start time minus the loader's stored timestamp: with
    * a one-day limit of 86400000 ms and a file saved two days earlier, age is 172800000, above the
    * limit, so status becomes STALE. A negative age, meaning a timestamp after the start time, is
    * also treated as stale. A cancelled but not failed loader leaves status at LOADING, and the
    * caller then reports CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(String filename, long ttlMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      try {
         long startLoadTime = System.currentTimeMillis();
         loader.load(this, filename);
         if (!loader.isCancelled() && !loader.isFailed() ) {
            long age = startLoadTime - loader.timestampMillis;
            if (ttlMillisecs > 0 && (age < 0 || age > ttlMillisecs)) {
               setStatus(PlaylistStatus.STALE);
            }
            else {
               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);

               // AudioService receives the playlist before the loaded broadcast goes out.
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         else if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      } catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename) ) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(filename, null);
      }
      else {
         setStatus(PlaylistStatus.SAVING);
         // The new loader replaces the field while status is SAVING, so onDestroy does not cancel
         // it.
         loader = new Playlist.PlaylistLoader(playlist);
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
         }
      }
   }

   private void saveStatus(String key, PlaylistStatus status) {
      // The preference file name must match the one in readStatus. commit writes synchronously, so
      // the new status can be read as soon as setStatus returns.
      SharedPreferences sp = getSharedPreferences("com.kevin.o.chriss.offlinee.Audioplayer_1622436997_d365219355.PlaylistManager", MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus("STATUS", status);
   }

   /**
    * Returns UNKNOWN when no status has ever been stored; otherwise the last value written by
    * setStatus, which may be from a run that has already finished.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences("com.kevin.o.chriss.offlinee.Audioplayer_1622436997_d365219355.PlaylistManager", MODE_PRIVATE);
      if (sp != null && sp.contains("STATUS")) {
         status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * These helpers read the stored status rather than a live instance, so they work from any
    * component holding a context.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   private void sendLoadedBroadcast(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   private void sendExpandedBroadcast(Playlist playlist) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   private void sendSavedBroadcast(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   private void sendNotLoadedBroadcast(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status at send time, as left by the step that failed or was not loaded.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      // Null values are left out rather than sent, so receivers find the extra missing.
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(broadcastIntent);
   }
}
