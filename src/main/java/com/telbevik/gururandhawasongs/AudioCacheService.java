/*
 * Runs an Android service that owns the in-memory audio cache map, answers the AudioCacheStore
 * calls by delegating to it, and turns cache events into app broadcasts. Downloads, cache loads
 * and cache saves are handed by intent to the FileDownloader, AudioCacheLoader and AudioCacheSaver
 * services. Their result broadcasts come back to three inner receivers, which update the map and
 * rebroadcast under AudioCache actions. Loads and saves are tracked by loadingFile, savingFile and
 * pendingFile, so switching cache files saves the current one first and loads the next only after
 * the save reports back. Status changes on the map are forwarded both as a STATUS_CHANGE broadcast
 * and to the optional bound listener.
 */
package com.telbevik.gururandhawasongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.telbevik.gururandhawasongs.CacheItem.CacheState;
import com.telbevik.gururandhawasongs.FileDeleteTask.DeleteListener;

import java.io.File;
import java.util.ArrayList;

/**
 * The cache field becomes null only in onDestroy; the AudioCacheStore getters and setters below
 * check for that and fall back to a neutral result or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheListener listener;
	/**
	 * Name of the cache file whose contents are in cache; it stays empty until a LOADED result
	 * arrives, and onItemSelected treats empty as "load directly without saving first".
	 */
	private String loadedFile = "";
	// cache file to load once the current save has finished
	private String pendingFile = "";
	/**
	 * The map every store call delegates to; a LOADED result replaces this object, and startSave
	 * sends it out as a parcelable.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private boolean loading;
	private boolean saving;
	/**
	 * Name of the load in flight; loader results for any other name are ignored, and startLoad
	 * skips a repeat request for this name.
	 */
	private String loadingFile;
	/**
	 * Name of the save in flight, used the same way by startSave and the saver receiver.
	 */
	private String savingFile;
	
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        // Replaces a missing or EMPTY map with a fresh one, so the forwarding listener below is
        // attached to a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
        	cache = new AudioCacheMap();
        }
        
        // Each status change is broadcast as STATUS_CHANGE and also passed to the bound listener
        // when one is set.
        cache.setListener(new AudioCacheListener(){
			@Override
			public final void onStatusChanged(String filename, CacheState state) {
				broadcastStatus(filename, state);
				if (listener != null) listener.onStatusChanged(filename, state);
			}
        });
        
        // Each receiver is created and registered only when absent, so one instance registers each
        // receiver once; onDestroy unregisters it and nulls it again.
        if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telbevik.gururandhawasongs.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telbevik.gururandhawasongs.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.telbevik.gururandhawasongs.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.telbevik.gururandhawasongs.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
        }
        
        if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telbevik.gururandhawasongs.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.telbevik.gururandhawasongs.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.telbevik.gururandhawasongs.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Save tracking starts cleared, so the first startSave of any name goes ahead.
				saving = false;
				savingFile = "";
			}
        }
        
        if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telbevik.gururandhawasongs.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.telbevik.gururandhawasongs.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.telbevik.gururandhawasongs.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
        }
    }
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps away from these receivers; older versions only have the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results of the save started below no longer reach this
        // instance.
        if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
        }
        
        if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
        }
        
        // Writes the loaded cache file out one last time while cache is still set; savingFile was
        // just cleared, so this is not skipped even if a save of the same name was in flight, and
        // nothing happens when no file was ever loaded because loadedFile is then empty.
        startSave(loadedFile);
		
		// Detaching the listener and dropping the map makes every delegating method fall back to
		// its neutral result from here on.
		if (cache != null) cache.setListener(null);
        cache = null;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		
		// Dispatches on the intent action; an unknown action does nothing.
		if (action.equals("com.telbevik.gururandhawasongs.AudioCache.action.START")) {
			// starting the service needs no further work

		} else if (action.equals("com.telbevik.gururandhawasongs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name; for example,
			// SAVE_CACHE with no extra saves to com.telbevik.gururandhawasongs_cache.dat.
			if (filename == null || filename.length() == 0) filename = "com.telbevik.gururandhawasongs_cache.dat";
			startSave(filename);
			
		} else if (action.equals("com.telbevik.gururandhawasongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.telbevik.gururandhawasongs_cache.dat";
			startLoad(filename);
			
		} else if (action.equals("com.telbevik.gururandhawasongs.AudioCache.action.SET_ITEM")) {
			// setting an item is not handled here
			
		} else if (action.equals("com.telbevik.gururandhawasongs.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FROM_URI");
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			boolean overwrite = intent.getBooleanExtra("com.telbevik.gururandhawasongs.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoPlay);
			
		} else if (action.equals("com.telbevik.gururandhawasongs.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
    public boolean onUnbind(Intent intent) {
        // return true to indicate that any previous service consumer 
        // should receive onRebind() when a new consumer calls onBind()
        
        return true;
    }

	/**
	 * Like the other getters below, this returns a neutral value once onDestroy has released the
	 * map: here an empty item.
	 */
	@Override
	public final CacheItem getItem(String fileName) {
		return (cache != null ? cache.getItem(fileName) : CacheItem.empty());
	}

	@Override
	public final String getCachePath() {
		return (cache != null ? cache.getCachePath() : "");
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		// The listener lives on the service rather than on the map, so it keeps working after a
		// load swaps the map, because each map's forwarding listener reads this field.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fileName, int progress) {
		if (cache != null) cache.setProgress(fileName, progress);
	}

	@Override
	public final void setStatusWithProgress(String fileName, int progress, CacheState state) {
		if (cache != null) cache.setStatusWithProgress(fileName, progress, state);
	}

	@Override
	public final void setStatus(String fileName, CacheState state) {
		if (cache != null) cache.setStatus(fileName, state);
	}

	@Override
	public final void setPath(String fileName, String filePath) {
		if (cache != null) cache.setPath(fileName, filePath);
	}

	@Override
	public final void setDownloaded(String fileName, boolean downloaded) {
		if (cache != null) cache.setDownloaded(fileName, downloaded);
	}

	/**
	 * Returns true when the file is already on disk or when a download was handed to
	 * FileDownloader. It returns false when the map is gone, fromUri is null or empty, or
	 * CachePolicy reports no cache available. For example, an item marked cached whose file was
	 * removed falls through to a fresh download.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				// When overwrite is set, this check is skipped and the file is downloaded again.
				if (!overwrite && cache.isCached(fromUri)) {
					String filePath = cache.getFilePath(fromUri);
					File f = new File(filePath);
					
					if (f != null && f.exists())  {
						// The item is marked READY and callers get ALREADY_IN_CACHE with the
						// existing path instead of a download.
						cache.setStatus(fromUri, CacheState.READY);
	
						Intent intent = new Intent();
						intent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);		
						intent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", fromUri);
						intent.putExtra("com.telbevik.gururandhawasongs.extra.TO_PATH", filePath);
						intent.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", autoPlay);
						sendBroadcast(intent);
		
						return true;
					}
				}
				if (CachePolicy.isCacheAvailable()) {
					// Status becomes QUEUED before the downloader starts; the downloader's
					// DOWNLOADING and DOWNLOADED broadcasts later move it on, and cancelDownload
					// acts only in QUEUED or DOWNLOADING.
					cache.setStatus(fromUri, CacheState.QUEUED);
					
					File dir = new File(cache.getCachePath()); 
					// Creates the cache directory if needed; the result is not checked, and mkdirs
					// also returns false when the directory already exists.
					dir.mkdirs();

					// A fresh path is generated and stored before the intent is built, so TO_PATH
					// below reads back the path just stored.
					String filePath = cache.generatePath(fromUri);
					cache.setPath(fromUri, filePath);
					
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", fromUri);
					intent.putExtra("com.telbevik.gururandhawasongs.extra.TO_PATH", cache.getFilePath(fromUri));
					intent.putExtra("com.telbevik.gururandhawasongs.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", autoPlay);
					// The downloader always gets OVERWRITE false; this method's overwrite argument
					// only decides whether the cache check above runs.
					intent.putExtra("com.telbevik.gururandhawasongs.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					// text/html responses are passed to the downloader as an unacceptable MIME
					// type.
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.telbevik.gururandhawasongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a generic AudioCache ERROR with an empty FILE extra, for cases with no error text or
	 * name at hand.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.telbevik.gururandhawasongs.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The state travels as its enum name, so receivers can turn it back with CacheState.valueOf.
	 */
	final void broadcastStatus(String filename, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.telbevik.gururandhawasongs.extra.STATUS", state.name());
		intent.putExtra("com.telbevik.gururandhawasongs.extra.FILE", filename);
		sendBroadcast(intent);
	}

	@Override
	public final boolean containsItem(String fileName) {
		return (cache != null ? cache.containsItem(fileName) : false);
	}

	@Override
	public final boolean isCached(String fileName) {
		return (cache != null ? cache.isCached(fileName) : false);
	}

	@Override
	public final CacheState getStatus(String fileName) {
		return (cache != null ? cache.getStatus(fileName) : CacheState.NONE);
	}

	@Override
	public final String getFilePath(String fileName) {
		return (cache != null ? cache.getFilePath(fileName) : "");
	}

	@Override
	public final String getTempPath(String fileName) {
		return (cache != null ? cache.getTempPath(fileName) : "");
	}

	@Override
	public final String generatePath(String fileName) {
		return (cache != null ? cache.generatePath(fileName) : "");
	}
	
	/**
	 * Maps FileDownloader results onto item states and rebroadcasts them under AudioCache actions;
	 * results for a fromUri that the map does not contain are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.telbevik.gururandhawasongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.TO_PATH");
					
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
	
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
					broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.TO_PATH", toPath);
					sendBroadcast(broadcastIntent);
				}
			}
			
			// Each action string matches only one branch, so the separate if above and this chain
			// never both handle one intent.
			if ("com.telbevik.gururandhawasongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.TO_PATH");
					
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheState.DOWNLOADED);
	
					boolean autoPlay = intent.getBooleanExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", false);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
					broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.TO_PATH", toPath);
					broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcastIntent);
				}
		
			} else if ("com.telbevik.gururandhawasongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					// A cancelled download only changes the item's status; no AudioCache broadcast
					// of its own is sent here.
					cache.setStatus(fromUri, CacheState.CANCELLED);
				}
		
			} else if ("com.telbevik.gururandhawasongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					cache.setStatus(fromUri, CacheState.ERROR);
					
					// The downloader's error text, when present, is passed on in the FILE extra of
					// the AudioCache ERROR broadcast; without it, the generic empty-FILE error is
					// sent.
					String errMessage = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.ERROR_MESSAGE");
					if (errMessage != null && errMessage.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
						broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.FILE", errMessage);
						sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}		

	/**
	 * Accepts a loader result only when its FILENAME matches loadingFile, so results for an
	 * earlier or unknown load are ignored; each handled result clears the load tracking.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.telbevik.gururandhawasongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");
		
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The map arrives as a parcelable in the result and replaces the current map
					// object outright.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.telbevik.gururandhawasongs.extra.AUDIO_CACHE");
					// A pending request for the same file is now fulfilled, so it is cleared.
					if (filename.equals(pendingFile)) pendingFile = "";
					
					// The new map gets the same forwarding listener as in onCreate, so its status
					// changes are broadcast and passed to the listener like those of the first
					// map.
					cache.setListener(new AudioCacheListener(){
						@Override
						public final void onStatusChanged(String filename, CacheState state) {
							broadcastStatus(filename, state);
							if (listener != null) listener.onStatusChanged(filename, state);
						}
					});
			
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
					broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					loading = false;
					loadingFile = "";
				}
			}
		
			else if ("com.telbevik.gururandhawasongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
		
			else if ("com.telbevik.gururandhawasongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Starts AudioCacheLoader unless the name is null or empty, the map was released, or that name
	 * is already loading; two LOAD_CACHE intents for a.dat in a row start one load while the first
	 * is in flight.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0  &&  cache != null  &&  !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.telbevik.gururandhawasongs.extra.FILENAME", filename);
			// Tracking is set before the service starts, so the loader receiver accepts the LOADED
			// result for this name.
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) pendingFile = "";
		}
	}

	/**
	 * Sends the current map itself as a parcelable extra, together with the target name; a save of
	 * the name already in savingFile is skipped. The cast requires the map to be an AudioCacheMap,
	 * as it is when created here or by a load.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0  &&  cache != null &&  !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.telbevik.gururandhawasongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.telbevik.gururandhawasongs.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}

	/**
	 * Every save outcome (saved, cancelled or error) clears save tracking and then starts the load
	 * that onItemSelected parked in pendingFile, so a file switch goes ahead even when the save
	 * fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telbevik.gururandhawasongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");
		
				if (filename != null && filename.equals(savingFile)) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
					broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					saving = false;
					savingFile = "";
					
					// startLoad already clears pendingFile when it starts; clearing it again here
					// also drops a pending name that startLoad skipped because it is already
					// loading.
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		
			else if ("com.telbevik.gururandhawasongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		
			else if ("com.telbevik.gururandhawasongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Switches the active cache file. For example, with a.dat loaded, selecting b.dat sets
	 * pendingFile to b.dat and saves a.dat; the save result for a.dat calls startLoad(b.dat), and
	 * LOADED for b.dat makes it loadedFile and swaps in its map. filename must not be null, and an
	 * empty name does nothing.
	 */
	public final void onItemSelected(String filename) {
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				// no cache file loaded... so load it now
				startLoad(filename);
				
			} else if (!filename.equals(loadedFile)) {
				// save the loaded file; the new file is loaded once saving has finished
				pendingFile = filename;
				startSave(loadedFile);
				
			} else {
				// no need to load and save this file
				pendingFile = "";
			}
		}
	}

	/**
	 * Shared by the loader and saver receivers, so FILENAME names the cache file whose load or
	 * save was cancelled.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.telbevik.gururandhawasongs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Only asks FileDownloader to cancel; the CANCELLED status is set later, when its CANCELLED
	 * broadcast reaches FileDownloaderReceiver. Items in any other state, and a released map, are
	 * left alone.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheState state = cache.getStatus(fromUri);
			
				// A queued download is cancelled too: FileDownloader keeps the request and stops that
				// download as soon as it starts.
				if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
					// tell FileDownloader to cancel the operation
					Intent i = new Intent("com.telbevik.gururandhawasongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					i.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", fromUri);
					startService(i);
				}
			}
		}
	}

	/**
	 * Returns true whenever the item is cached and the cache is available, even if the stored path
	 * is empty or the delete later fails; the outcome of a real file delete comes back through the
	 * listener below. It returns false when nothing was attempted.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (CachePolicy.isCacheAvailable()) {
					if (cache.isCached(fromUri)) {
						final String path = cache.getFilePath(fromUri);
						if (path != null && path.length() > 0) {
							File f = new File(path);
							
							if (f != null &&  f.exists()) {
								FileDeleteTask deleteTask = new FileDeleteTask(new DeleteListener(){
									@Override
									public final void onResult(boolean success) {
										// This runs when the delete task ends; the item stays
										// downloaded until success, so a failed delete keeps its
										// status and only sends an error. The service's own
										// setters skip a cache that onDestroy has released.
										if (success) {
											setDownloaded(fromUri, false);
											setStatus(fromUri, CacheState.READY);
								
											Intent broadcastIntent = new Intent();
											broadcastIntent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.DELETED");
											broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
											broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", fromUri);
											broadcastIntent.putExtra("com.telbevik.gururandhawasongs.extra.TO_PATH", path);
											sendBroadcast(broadcastIntent);

										} else {
											// The message names the path via the
											// unable_to_delete_file resource, while FILE here
											// holds the URI rather than an error text.
											String errMessage = getString(R.string.unable_to_delete_file, path);
											Intent intent = new Intent();
											intent.setAction("com.telbevik.gururandhawasongs.AudioCache.broadcast.ERROR");
											intent.addCategory(Intent.CATEGORY_DEFAULT);		
											intent.putExtra("com.telbevik.gururandhawasongs.extra.ERROR_MESSAGE", errMessage);
											intent.putExtra("com.telbevik.gururandhawasongs.extra.FILE", fromUri);
											sendBroadcast(intent);
										}
									}
								});
						
								// The listener above receives the outcome; deleteItem's return
								// value only reports that a delete was attempted.
								deleteTask.execute(path);
								
							} else {
								// already deleted
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

}
