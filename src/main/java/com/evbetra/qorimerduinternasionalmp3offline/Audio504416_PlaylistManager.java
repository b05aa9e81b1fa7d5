/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through loadPlaylist, EXPAND adds tracks from resource arrays to the current playlist with a
 * PlaylistBuilder, and SAVE writes the current playlist through savePlaylist. The in-memory
 * playlist is a static field shared across service instances, and every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which the static helpers read
 * back from any Context. CANCEL is acted on in onStartCommand on the main thread, by marking the
 * active loader and builder cancelled so the running request ends with a CANCELLED status.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504416_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the STATUS key; getPrefsName returns it with
	 * a trailing dot.
	 */
	private static final String preferencesName = "com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager";
	
	/**
	 * Set by a successful load or expansion and by setCurrentPlaylist, and read by EXPAND and
	 * SAVE, so it outlives any one service instance within the process.
	 */
	private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy may set its state to
	 * CANCELLED from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelRequested;
	/** Set while an instance of this service is alive in this process. */
	private static volatile boolean running;
	
	/**
	 * The name is given to the worker thread that IntentService creates.
	 */
	public Audio504416_PlaylistManager() {
		super("Audio504416_PlaylistManager");
	}    

	/**
	 * Builds an intent that makes this service load the playlist saved in the
	 * given local file, whatever its age.
	 * 
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String localFilename) {
		// A max age of 0 makes loadPlaylist accept the file however old it is; an intent without
		// that extra gets one day instead.
		Intent intent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.LOAD", 
		                           null, 
		                           context, 
		                           Audio504416_PlaylistManager.class);
		intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", localFilename);
		intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN until some service has stored a status; a stored name must match a
	 * PlaylistStatus constant, since Enum.valueOf throws IllegalArgumentException for any other
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    SharedPreferences settings = contextWrapper.getSharedPreferences(Audio504416_PlaylistManager.preferencesName, Context.MODE_PRIVATE);
	    if (settings != null) {
	    	// Read preferences from persistent private storage
		    String statusName = settings.contains("STATUS") ? settings.getString("STATUS", status.name()) : null;
		    if (statusName != null) {
		    	status = PlaylistStatus.valueOf(statusName);
		    }
	    }
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return 	PlaylistStatus.EXPANDING.equals(Audio504416_PlaylistManager.getStatus(contextWrapper));
	}

	/**
	 * Reads the stored status once, so both comparisons see the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio504416_PlaylistManager.getStatus(contextWrapper);
		return 	PlaylistStatus.LOADING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSaved(ContextWrapper contextWrapper) {
		return PlaylistStatus.SAVED.equals(Audio504416_PlaylistManager.getStatus(contextWrapper));
	}

	/**
	 * True only while a manager service of this process is alive and loading or expanding, so a
	 * status left in the preferences by an ended process never stops a start from loading.
	 */
	static boolean isRunning(ContextWrapper contextWrapper) {
		return Audio504416_PlaylistManager.running && Audio504416_PlaylistManager.isLoadingOrExpanding(contextWrapper);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio504416_PlaylistManager.getStatus(contextWrapper);
		return 	PlaylistStatus.SAVING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status);
	}
	
	/**
	 * The trailing dot makes the name usable as a prefix for other keys or names.
	 */
	public static String getPrefsName() {
		return Audio504416_PlaylistManager.preferencesName + ".";
	}
 	
	/**
	 * Whatever is set here is the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio504416_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio504416_PlaylistManager.currentPlaylist;
	}

	@Override
    public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        running = true;
	}

	@Override
	public void onDestroy() {
		// A loader that is in the middle of a save is left alone while the status is SAVING;
		// otherwise a loader that is reading or writing is marked CANCELLED, and a builder that is
		// pending or building is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && 
					(this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.READING || 
					 this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.WRITING)) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.playlistBuilder != null && 
				(this.playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.PENDING || 
				 this.playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.BUILDING)) {
			this.playlistBuilder.cancel();
		}
		// Cleared so that isRunning reports false once this instance is gone.
		running = false;
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread, one at a time.
	 * 
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}. This may be null if the service is being restarted after its process has gone away; see {@link android.app.Service#onStartCommand}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, as on a restart after the process ended, is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.LOAD".equals(action)) {
				// Load a saved playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast that carries no filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
				// playlist only in the FRESH case.
				Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked first, so a playlist read just before a CANCEL arrived
				// is dropped and reported as CANCELLED_LOADING.
				if (this.cancelRequested || 
						(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
						(this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					
				} else if (playlist != null) {
					if (playlist != null) {
			            // The static playlist is replaced before the PLAYLIST_LOADED broadcast is
			            // sent, so receivers can fetch it with getCurrentPlaylist.
			            Intent localIntent = new Intent();
			            localIntent.setAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

			            Audio504416_PlaylistManager.currentPlaylist = playlist;
			            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", filename);
			            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            localBroadcaster.sendBroadcast(localIntent);
			        }
					
				} else {
		            // PLAYLIST_NOT_LOADED carries the status loadPlaylist left behind, such as
		            // STALE or NOT_FOUND, along with the filename.
		            Intent localIntent = new Intent();
		            localIntent.setAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.STATUS", status.name());
		            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", filename);
		            localBroadcaster.sendBroadcast(localIntent);
				}
					
			} else if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand a playlist using other resource files
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				
				// Expansion starts from the static playlist; when none is set the request ends
				// with ERROR_EXPANDING and an error broadcast with neither filename nor id.
				Playlist playlist = Audio504416_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Get the playlist identifier for albums expansion
					String playlistId = playlist.id;
					// Obtain the file id arrays for expansion
					int filesArrayId = intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each of these ids must name a string array resource, as all four are passed
					// to Resources.getStringArray below.
					int titleArrayId = intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionArrayId = intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeArrayId = intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Obtain the filename to save the expanded playlist to
					String filename = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the flag set and a filename that is not empty;
					// a missing filename passes this test but is then rejected by savePlaylist
					// with ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Proceed with the playlist expansion
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Obtain a reference to this app resources
						Resources resources = getResources();
						if (resources != null) {
							// Create a playlist builder to expand the built playlist
							this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.playlistBuilder != null) {
								// Obtain all arrays indicated (better performance than getting the array of arrays)
								String[] fileStringsArray = resources.getStringArray(filesArrayId);
								String[] titleStringArray = resources.getStringArray(titleArrayId);
								String[] descriptionStringArray = resources.getStringArray(descriptionArrayId);
								String[] trackTypeStringArray = resources.getStringArray(trackTypeArrayId);
								// Copy path attributes from current playlist
								this.playlistBuilder.rootPath = playlist.rootPath;
								this.playlistBuilder.storePath = playlist.storePath;
								this.playlistBuilder.mediaPath = playlist.mediaPath;
								this.playlistBuilder.imagePath = playlist.imagePath;
								// Add the tracks of the expansion
								this.playlistBuilder.addTracks(fileStringsArray, titleStringArray,
										descriptionStringArray, trackTypeStringArray);
								// Build the playlist
								expandedPlaylist = this.playlistBuilder.build();
							}
						}
					}
					// A builder cancelled during build ends with CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
						
					if (expandedPlaylist != null) {
						// EXPANDED is stored before any receiver is told, so a receiver that reads
						// getStatus sees it.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService.onPlaylistExpanded is given the playlist from before
						// expansion, not the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						// Notify all interested parties
						if (expandedPlaylist != null) {
				            Intent localIntent = new Intent();
				            localIntent.setAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

				            // As with a load, the static playlist is replaced before the broadcast
				            // goes out.
				            Audio504416_PlaylistManager.currentPlaylist = expandedPlaylist;
				            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				            localBroadcaster.sendBroadcast(localIntent);
				        }
						// Save the playlist if requested
						if (saveExpandedPlaylist) {
							// Runs after the PLAYLIST_EXPANDED broadcast; savePlaylist then moves
							// the status on to SAVING and then SAVED or ERROR_SAVING, with its own
							// broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
						return;

					} else {
						// Expanded playlist could not be successfully built
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when build returned null or no Resources object was available.
						broadcastError(null, playlistId);
						return;
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.SAVE".equals(action)) {
				// Playlist is already set in memory. Persist current playlist
				setStatus(PlaylistStatus.SAVING);
				
				// Get the playlist
				Playlist playlist = Audio504416_PlaylistManager.getCurrentPlaylist();
				// A null playlist or a null or empty filename makes savePlaylist report
				// ERROR_SAVING.
				String filename = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.CANCEL".equals(action)) {
				// Ignore since the cancel action is taken care with onStartCommand()
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	// Runs on the main thread, so a CANCEL reaches the loader and builder while the worker
    	// thread is still busy with an earlier request, instead of waiting behind it in the queue.
    	if (intent != null) {
			final String action = intent.getAction();
			if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}					
				// Stops the service once the active work has been flagged; onDestroy then runs its
				// own cancel checks.
				this.stopSelf();
			}
    	}
		// Every intent, CANCEL included, is still handed to IntentService to be queued for
		// onHandleIntent, where CANCEL does nothing more.
		return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a playlist only when the read completed without cancel or failure and the saved
     * timestamp is within the allowed age; every other path returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Obtain the playlist from the persisted data
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before the read, so the file's age is measured from when
				// loading began.
				long currentTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				
				// Finish with a null playlist if loading was cancelled or failed
				boolean noError = !this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED;
				if (noError) {
					// For example, with a max age of one day (86,400,000 ms) and a file saved
					// 90,000,000 ms earlier, the playlist is STALE; a timestamp later than now
					// gives a negative age, which is STALE unless the max age is 0 or less.
					long elapsedTime = currentTime - this.playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillisecs))) {
						// Build the playlist from loaded data and update current playlist
						Playlist playlist = new Playlist(this.playlistLoader, this);
						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
						
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gives NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// After a cancelled or FAILED read the status is left unchanged here, so onHandleIntent
		// decides what to report.
		return null;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist so it can serialize it; its WRITING state is what
			// onStartCommand and onDestroy inspect while a save runs.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.WRITING;
					DataOutputStream dos = null;
					try {
						// openFileOutput with MODE_PRIVATE replaces any earlier app-private file
						// of the same name.
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						this.playlistLoader.write(dos);
						this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.COMPLETED;
					} catch (IOException e) {
						// The state is marked FAILED and the exception rethrown, so the outer
						// catch leads to ERROR_SAVING below.
						this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
						throw e;
					} finally {
						// The stream is flushed and then closed, and close still runs if flush
						// throws; an exception from either also reaches the outer catch.
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					// SAVED is stored only after the stream has been closed without error.
					setStatus(PlaylistStatus.SAVED);

		            Intent localIntent = new Intent();
		            localIntent.setAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", filename);
		            localBroadcaster.sendBroadcast(localIntent);
		            // Returning here skips the error status and broadcast below.
		            return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or any IOException while writing
		// or closing.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);    	
    }
    
    /**
     * The field and the stored preference are both updated; commit writes synchronously, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
	    SharedPreferences settings = this.getSharedPreferences(Audio504416_PlaylistManager.preferencesName, MODE_PRIVATE);
	    if (settings != null) {
		    // Persist playlist status
	    	SharedPreferences.Editor preferencesEditor = settings.edit();
	        if (preferencesEditor != null) {
	            preferencesEditor.putString("STATUS", status.name());
	            preferencesEditor.commit();
	        }
	    }    	    	
    }
    
    /**
     * Sends the ERROR action with the current status name; the filename and id extras are added
     * only when not null, so an expansion failure carries the id but no filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }    
}
