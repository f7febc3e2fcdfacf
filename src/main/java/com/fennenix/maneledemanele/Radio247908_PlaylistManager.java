/*
 * An IntentService loads, expands and saves one playlist on its worker thread, and keeps the
 * current playlist in a static field for the rest of the app. onHandleIntent picks the work by the
 * action suffix (LOAD, EXPAND or SAVE) and calls loadPlaylist or savePlaylist. Results go to
 * in-app receivers as LocalBroadcastManager broadcasts named from getActionPrefix. setStatus
 * records each PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can answer from any context. A CANCEL intent is handled in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247908_PlaylistManager extends IntentService 
{
	/**
	 * Static, so the playlist outlives any service instance; the worker thread and callers of
	 * getCurrentPlaylist or setCurrentPlaylist share it without locking.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast copy this field's name into their extras, so
	 * setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio247908_PlaylistManager()
	{
		super("Radio247908_PlaylistManager");
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix()
	{
		return "com.fennenix.maneledemanele.Radio247908.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is accepted
	 * whatever its timestamp; without this extra onHandleIntent would use one day.
	 */
	final static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent=new Intent(getActionPrefix()+"action.LOAD", null, context, Radio247908_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist or null, and on null the status holds the reason. Age is start minus
	 * the loader's timestamp: with a max age of 86,400,000 ms and a timestamp 1,000 ms before
	 * start, age is 1,000 and the playlist is FRESH. A timestamp after start gives a negative age,
	 * which is STALE unless max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMs)
	{
		Playlist playlist;
		loader=new Playlist.PlaylistLoader();
		if (loader==null)
		{
			playlist=null;
		}
		else
		{
			try
			{
				// Taken before load runs, so the time spent reading the file is not counted as
				// age.
				long start=System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load keeps status LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled()||loader.isFailed())
				{
					playlist=null;
				}
				else
				{
					long age=start-loader.timestamp;
					if (maxAgeInMs<=0||(age>=0&&age<=maxAgeInMs))
					{
						playlist=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in the
						// static loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						playlist=null;
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist=null;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist=null;
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
	 * no playlist id. Success broadcasts PLAYLIST_SAVED with the filename. The save loader
	 * replaces the shared loader field, and onDestroy leaves it running while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist==null||filename==null||"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader==null)
			{
			}
			else
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent=new Intent();
					intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is written first so that broadcasts sent next carry this status. commit writes
	 * synchronously on the calling thread before the method returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status=newStatus;
		SharedPreferences prefs=this.getSharedPreferences("com.fennenix.maneledemanele.Radio247908.PlaylistManager", MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field. Filename and playlist id are added only when
	 * non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent=new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null)
		{
			intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null)
		{
			intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	final static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	final static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist=playlist;
	}

	/**
	 * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name
	 * matches no constant.
	 */
	final static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus resultStatus=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=contextWrapper.getSharedPreferences("com.fennenix.maneledemanele.Radio247908.PlaylistManager", MODE_PRIVATE);
		if (prefs!=null&&prefs.contains("STATUS"))
		{
			String statusName=prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			resultStatus=PlaylistStatus.valueOf(statusName);
		}
		return resultStatus;
	}

	/**
	 * True only while an EXPAND intent is being handled and no later status has been written.
	 */
	final static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	final static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}

	final static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcast manager is set for every
		// broadcast.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so the file write can finish. A pending or running
		// load is stopped by setting its state to CANCELLED.
		if (status!=PlaylistStatus.SAVING&&loader!=null
				&&(loader.isPending()||loader.isRunning()))
		{
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null&&(expander.isPending()||expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent!=null)
		{
			String action=intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
				// One day is the default when the extra is missing; createLoadIntent always sends
				// 0.
				long maxAgeInMs=intent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				if (filename==null||"".equals(filename))
				{
					// Error: no filename passed to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist resultPlaylist=loadPlaylist(filename, maxAgeInMs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (resultPlaylist!=null)
					{
						if (resultPlaylist!=null)
						{
							Intent loadedIntent=new Intent();
							loadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// the new playlist.
							loadedPlaylist=resultPlaylist;
							loadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent=new Intent();
						notLoadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ((getActionPrefix()+"action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current static playlist. If there is none, an
				// ERROR_EXPANDING broadcast goes out with neither filename nor id.
				Playlist obsoleteLoadedPlaylist=getCurrentPlaylist();
				String obsoletePlaylistId;
				Playlist resultPlaylist;
				boolean saveAfter;

				if (obsoleteLoadedPlaylist!=null)
				{
					obsoletePlaylistId=obsoleteLoadedPlaylist.id;

					int filesResId=intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId=intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId=intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId=intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename=intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename keeps the sent flag, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfter="".equals(filename)?false:intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, obsoleteLoadedPlaylist.id);
						resultPlaylist=null;
						// Returning here leaves status CANCELLED_EXPANDING and the current
						// playlist unchanged.
						return;
					}
					else if (obsoleteLoadedPlaylist!=null)
					{
						Resources resources=getResources();
						if (resources==null)
						{
							resultPlaylist=null;
						}
						else
						{
							// The expanded playlist keeps the old id and name, and the next lines
							// copy folder, shuffle, source and repeat settings into it.
							expander=new Playlist.PlaylistExpander(obsoleteLoadedPlaylist.id, obsoleteLoadedPlaylist.name);
							if (expander==null)
							{
								resultPlaylist=null;
							}
							else
							{
								String[] files=resources.getStringArray(filesResId);
								String[] titles=resources.getStringArray(titlesResId);
								String[] descriptions=resources.getStringArray(descriptionsResId);
								String[] trackTypes=resources.getStringArray(trackTypesResId);

								// Carry the old playlist's state over to the expanded one
								expander.folder=obsoleteLoadedPlaylist.folder;
								expander.shuffleMode=obsoleteLoadedPlaylist.shuffleMode;
								expander.source=obsoleteLoadedPlaylist.source;
								expander.repeatMode=obsoleteLoadedPlaylist.repeatMode;

								// The four resource arrays are handed to expand, and build
								// produces the new Playlist.
								resultPlaylist=expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else
					{
						resultPlaylist=null;
					}
					if (expander!=null&&expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, obsoletePlaylistId);
					}
					else if (resultPlaylist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, before the static field is
						// replaced below.
						AudioService.onPlaylistExpanded(obsoleteLoadedPlaylist);
						if (resultPlaylist!=null)
						{
							Intent expandedIntent=new Intent();
							expandedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// the expanded playlist.
							loadedPlaylist=resultPlaylist;
							expandedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfter)
						{
							// Saving runs after the expanded broadcast. Status then moves from
							// EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(resultPlaylist, filename);
						}
					}
					else
					{
						// Error: expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, obsoletePlaylistId);
					}
				}
				else
				{
					// Error: no obsoletePlaylist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if ((getActionPrefix()+"action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ((getActionPrefix()+"action.CANCEL").equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
	 * still busy with an earlier intent. It sets the cancelled flag, marks the loader and expander
	 * cancelled, and calls stopSelf. The intent is still passed to the superclass as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent!=null)
		{
			String action=intent.getAction();
			if ((Radio247908_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action))
			{
				cancelled=true;
				if (loader!=null)
				{
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
