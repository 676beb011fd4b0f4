/*
 * Background service that runs playlist load, expand and save requests one intent at a time on the
 * IntentService worker thread, while a CANCEL request is acted on at once in onStartCommand. Each
 * step records a LoadStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers, and results go out as local broadcasts. A
 * static current playlist links the steps: a successful load or expand stores its result there,
 * and later EXPAND and SAVE requests read from it. Cancellation sets a flag and marks any store or
 * expander in progress, which the worker checks after each step.
 */
package com.bridefen.mobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bridefen.mobilelegend.Playlist.PlaylistExpander;
import com.bridefen.mobilelegend.Playlist.PlaylistExpander.ExpanderState;
import com.bridefen.mobilelegend.Playlist.PlaylistStore;
import com.bridefen.mobilelegend.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages the background loading, expanding and storing
 * of playlists.
 */
public class Audio498746_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast goes through it, so results stay within the app
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives one service instance; set by setCurrentPlaylist and by both announce
	 * methods, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark the store or
	 * expander cancelled while the worker thread is using it.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Mirrors the last value given to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared here, so every later LOAD or EXPAND handled
	 * by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio498746_PlaylistManager() {
		super("Audio498746_PlaylistManager");
	}

	/**
	 * Creates an intent to kick off loading of the given
	 * playlist.
	 * 
	 * @param context A Context of the application package implementing this class.
	 * @param fileName The name of the file to load.
	 * @return An intent to use to kick off loading of the given playlist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.LOAD", null, context, Audio498746_PlaylistManager.class);
		intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so any stored file is accepted
		// however old.
		intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file if it exists and
	 * is no older than given maximum age.
	 * 
	 * @param fileName The name of the file to load.
	 * @param maxAgeMillisecs The maximum file age in milliseconds to accept.
	 * @return A Playlist instance, if the given file is found and
	 * is no older than a given maximum age, in milliseconds. NULL if
	 * no file was found or when there was an error reading the file.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		playlistStore = new PlaylistStore();
		Playlist result = null;
		if (playlistStore != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// A cancelled or FAILED store leaves result null without changing the status, so
				// when called from onHandleIntent the status stays LOADING.
				if (!playlistStore.isCancelled() && playlistStore.state != StoreState.FAILED) {
					long age = now - playlistStore.timestamp;
					// A timestamp in the future (negative age) counts as stale too. Example: with
					// the 24 hour default of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// yields STALE and a null result.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
					} else {
						result = new Playlist(playlistStore, this);
						setStatus(LoadStatus.FRESH);
						// The audio service learns of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it has to be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.bridefen.mobilelegend.Audio498746.PlaylistManager.";
	}
	 /**
	  * Reads back what setStatus stored in the same preferences file; UNKNOWN when nothing has
	  * been stored yet.
	  */
	 static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.bridefen.mobilelegend.Audio498746.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	 static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}
	 
	 static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	 
	 static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	 static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio498746_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Null or empty arguments skip the write and go straight to ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(LoadStatus.SAVING);
			
			playlistStore = new PlaylistStore(playlist);
			
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.state = StoreState.RUNNING;
				DataOutputStream stream = null;
				try {
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
					playlistStore.write(stream);
					playlistStore.state = StoreState.FINISHED;
				} catch (IOException e) {
					// Marks the store FAILED, then rethrows so the outer catch skips the success
					// broadcast and falls through to ERROR_SAVING.
					playlistStore.state = StoreState.FAILED;
					throw e;
				} finally {
					if (stream != null) {
						// The nested finally closes the stream even if the flush throws; a flush
						// failure then also reaches the outer catch.
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}
				setStatus(LoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
				// Returns early so the error tail below runs only on invalid input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store being written while SAVING is left alone; only a pending or running store in
		// other states is marked cancelled.
		if (status != LoadStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.state == StoreState.PENDING || playlistStore.state == StoreState.RUNNING)) {
			playlistStore.state = StoreState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LoadStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 hours (86,400,000 ms); createLoadIntent always
				// sends 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.bridefen.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any cancellation, by flag or by store or expander state, overrides the load
					// result and is reported as CANCELLED_LOADING instead.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled()) ) {
						if (playlist != null) {
							announcePlaylistLoaded(fileName, playlist);
						} else {
							// A null playlist here means not found, stale or unreadable; the
							// status name tells receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Resource ids of the four string arrays handed to the expander.
					int filesResId = intent.getIntExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
					int namesResId = intent.getIntExtra("com.bridefen.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.bridefen.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.bridefen.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String fileName = intent.getStringExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = (!"".equals(fileName) &&
							intent.getBooleanExtra("com.bridefen.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						// Reported here once; an expander left from an earlier intent is dropped.
						playlistExpander = null;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] manifestFiles = resources.getStringArray(filesResId);
								String[] manifestNames = resources.getStringArray(namesResId);
								String[] manifestDescriptions = resources.getStringArray(descriptionsResId);
								String[] manifestTrackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata onto the expander before
								// expanding.
								playlistExpander.source = playlist.source;
								playlistExpander.language = playlist.language;
								playlistExpander.category = playlist.category;
								playlistExpander.version = playlist.version;
								expandedPlaylist = playlistExpander.expand(manifestFiles, manifestNames, manifestDescriptions, manifestTrackTypes).build();
							}
						}
					}
					
					// A cancel that arrived during expansion wins over any built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (expandedPlaylist != null) {
						// Status becomes EXPANDED before the service callback and broadcast, so
						// receivers polling readStatus see it; saving comes last and moves the
						// status on to SAVING, then SAVED or ERROR_SAVING.
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						announcePlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no current playlist exists to expand.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(LoadStatus.SAVING);
				
				// Saves whatever currentPlaylist holds now, the result of the latest load or
				// expand unless setCurrentPlaylist replaced it.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents one at a
			// time and would not see the cancel until the current work finished; the intent still
			// reaches super, and the worker does nothing with it.
			if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Both announce methods also make the announced playlist the current one, for later EXPAND and
	 * SAVE requests.
	 */
	private void announcePlaylistLoaded(final String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);		    		
		}
	}

	private void announcePlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);		    		
		}
	}

	/**
	 * Carries the current status name; file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);		    		
	}

	/**
	 * The field is set first so broadcasts built right after carry the new status; commit writes
	 * synchronously, so a readStatus call after this returns sees the new value.
	 */
	private void setStatus(LoadStatus loadStatus) {
		status = loadStatus;
		
		SharedPreferences preferences = getSharedPreferences("com.bridefen.mobilelegend.Audio498746.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", loadStatus.name());
				editor.commit();
			}
		}
	}

	 static Playlist getCurrentPlaylist() {
		Playlist result = currentPlaylist;
		return result;
	}

}
