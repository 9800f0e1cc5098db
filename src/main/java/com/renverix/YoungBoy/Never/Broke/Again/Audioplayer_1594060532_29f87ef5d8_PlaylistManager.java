/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the request by action strings built from getActionPrefix(). Load, expand and save
 * requests move a PlaylistStatus through setStatus, which sets the volatile field and also stores
 * its name in SharedPreferences, so the static readStatus helpers can report progress to other
 * components. The result is shared through the static loadedPlaylist: LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it to a file. Outcomes go out as local broadcasts carrying
 * filename, playlist id or status extras, and loaded or expanded playlists are also passed to
 * AudioService. A CANCEL intent is acted on in onStartCommand, before it is queued, so it can flag
 * work that is already running on the worker.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * asynchronously.
 */
public class Audioplayer_1594060532_29f87ef5d8_PlaylistManager extends IntentService {

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.renverix.YoungBoy.Never.Broke.Again.PlaylistManager.extra.";
    /**
     * Preferences file that holds the persisted status under the key "STATUS"; readStatus and
     * saveStatus must use the same name.
     */
    private static final String PREFERENCES_NAME =
            "com.renverix.YoungBoy.Never.Broke.Again.Audioplayer_1594060532_29f87ef5d8.PlaylistManager";

    /**
     * Static, so the playlist survives between queued intents and service instances; LOAD and
     * EXPAND replace it and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Common prefix for the action and broadcast names; onHandleIntent and onStartCommand match on
     * prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL".
     */
    public static String getActionPrefix ()
    {
        return "com.renverix.YoungBoy.Never.Broke.Again.Audioplayer_1594060532_29f87ef5d8.PlaylistManager.";
    }
    /**
     * Assigned in onCreate, so broadcasts may only be sent after the service has been created.
     */
    private   LocalBroadcastManager     broadcaster;
    /**
     * Volatile because onStartCommand on the main thread and onDestroy set their state to cancel
     * work that onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.FileHandler fileHandler;
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent and never reset on this instance, so later requests handled by the
     * same instance also see it.
     */
    private volatile boolean             cancelled;
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1594060532_29f87ef5d8_PlaylistManager()
    {
        super( "Audioplayer_1594060532_29f87ef5d8_PlaylistManager" );
    }
    /**
     * Builds a LOAD request for the given file; the caller still has to start the service with it.
     */
    static Intent createLoadIntent( Context ct, String filename )
    {
        Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, ct,
                                    Audioplayer_1594060532_29f87ef5d8_PlaylistManager.class );

        intent.putExtra (EXTRA_PREFIX + "FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a loaded file is accepted
        // however old it is.
        intent.putExtra (EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Reads the file through a new FileHandler and builds a Playlist only if the load was not
     * cancelled, did not fail and passes the age check; otherwise returns null after setting the
     * status that says why.
     */
    private Playlist loadPlaylist ( String fileName, long
            maxAgeInMillisec )
    {
        Playlist result = null;

        fileHandler = new Playlist.FileHandler();

        if ((fileHandler != null) )
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                long currentTimestamp = System.currentTimeMillis();
                fileHandler.load( this, fileName );

                if (!fileHandler.isCancelled() &&
                        (fileHandler.state != Playlist.FileHandler.State.FAILED ))
                {
                    long age = currentTimestamp - fileHandler.timestamp;

                    // Example: with maxAge 86400000 and a file stamped 7200000 ms earlier, age
                    // 7200000 is in range, so the result is FRESH; a timestamp later than now
                    // gives a negative age and STALE, unless maxAge is 0 or less.
                    if ((maxAgeInMillisec <= 0) || ((age >= 0) &&
                            (age <= maxAgeInMillisec )))
                    {
                        result = new Playlist( fileHandler, this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( result );
                    }
                    else
                        setStatus( PlaylistStatus.STALE );
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gives NOT_FOUND rather than ERROR_LOADING, so the not-loaded
                // broadcast can tell the two apart.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

    /**
     * Static so other components can query progress without binding to the service; returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus( ContextWrapper ct )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ct.getSharedPreferences(PREFERENCES_NAME, 0);
        if ((settings != null) && (settings.contains( "STATUS" )))
            status = PlaylistStatus.valueOf( settings.getString( "STATUS",status.name() ) );
        return status;
    }

    static void setLoadedPlaylist( Playlist value )
    {
        loadedPlaylist = value;
    }

    /**
     * Writes the playlist through a FileHandler built from it and broadcasts PLAYLIST_SAVED; a
     * null playlist, a null or empty file name, or an IOException all end at ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist (Playlist value, String file )
    {
        if ((value != null) && (file != null) && (!"".equals( file )))
        {
            setStatus( PlaylistStatus.SAVING );
            fileHandler = new Playlist.FileHandler( value );

            try
            {
                fileHandler.save( this, file );
                setStatus( PlaylistStatus.SAVED );
                broadcastSaved( file );
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached only when the save did not return early, so success never falls through to here.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( file, null );
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay the same.
     */
    private void setStatus( PlaylistStatus value )
    {
        status = value;
        saveStatus( "STATUS", status );
    }
    private void broadcastSaved( String file )
    {
        Intent intent = new Intent();
        intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_PREFIX + "FILENAME", file );
        broadcaster.sendBroadcast( intent );
    }

    private void saveStatus( String key, PlaylistStatus status )
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString( key, status.name() );
                // commit() writes synchronously on the calling thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }
    /**
     * Sends the current status field as the STATUS extra, so setStatus has to be called before
     * this method; the file and id extras are added only when they are not null.
     */
    private void broadcastError( String file, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( getActionPrefix() + "broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_PREFIX + "STATUS",
                         status.name() );

        if (file != null)
            intent.putExtra( EXTRA_PREFIX + "FILENAME", file );

        if (playlistId != null)
            intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistId );

        broadcaster.sendBroadcast( intent );
    }
    static Playlist getLoadedPlaylist ()
    {
        return loadedPlaylist;
    }

    /**
     * Checks the persisted status rather than the instance field, so the answer reflects the last
     * status written by any instance.
     */
    static boolean isExpanding( ContextWrapper ct )
    {
        return readStatus( ct ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper ct )
    {
        PlaylistStatus status = readStatus( ct );
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding( ContextWrapper ct )
    {
        PlaylistStatus status = readStatus( ct );
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // A save in progress is left running; pending or running loads are marked cancelled
        // directly through the handler's state.
        if ((status != PlaylistStatus.SAVING) &&
                (fileHandler != null) &&
                ((fileHandler.state == Playlist.FileHandler.State.PENDING) ||
                        (fileHandler.state == Playlist.FileHandler.State.RUNNING)))
            fileHandler.state = Playlist.FileHandler.State.CANCELLED;

        // A pending or running expansion is stopped through its cancel() method.
        if ((expander != null) && ((expander.state ==
                Playlist.Expander.State.PENDING) ||
                (expander.state == Playlist.Expander.State.RUNNING)))
            expander.cancel();

        super.onDestroy();
    }
    /**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link
     * #startService(Intent)}.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Only one intent is handled at a time, so the static loadedPlaylist is not changed by two
        // requests at once.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals( action ))
            {
                setStatus( PlaylistStatus.LOADING );

                final String fileName =
                        intent.getStringExtra( EXTRA_PREFIX +
                                         "FILENAME" );
                // The default of 86400000 ms applies only when the intent lacks the extra;
                // createLoadIntent always sets it to 0.
                final long maxAgeInMillisec =
                        intent.getLongExtra( EXTRA_PREFIX +
                                        "MAX_AGE_MILLISECS",
                                        86400000L );
                if ((fileName != null) && (!"".equals( fileName )))
                {
                    Playlist playlist = loadPlaylist( fileName, maxAgeInMillisec );

                    // Cancellation is checked after loading and takes priority over the result, so
                    // a cancelled load reports CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled()) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                        return;
                    }

                    if (playlist != null)
                    {
                        final String PLAYLIST_LOADED_ACTION =
                                getActionPrefix() + "broadcast.PLAYLIST_LOADED";

                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(PLAYLIST_LOADED_ACTION);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers that call getLoadedPlaylist see the new one.
                        loadedPlaylist = playlist;
                        intentPlaylistLoaded.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        intentPlaylistLoaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intentPlaylistLoaded);
                    }
                    else
                    {
                        final String PLAYLIST_NOT_LOADED_ACTION =
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        intentPlaylistNotLoaded.addCategory(
                                Intent.CATEGORY_DEFAULT );
                        // The status tells receivers why nothing was loaded, for example
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        intentPlaylistNotLoaded.putExtra(EXTRA_PREFIX + "STATUS",
                                status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_PREFIX + "FILENAME",
                                fileName);
                        broadcaster.sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Works from a copy of the shared playlist; the replacement is written back only
                // after the expansion succeeds.
                Playlist oldPlaylist = loadedPlaylist;

                if (oldPlaylist != null)
                {
                    Playlist newPlaylist = null;
                    String playlistId = oldPlaylist.id;
                    int    filesResId = intent.getIntExtra( EXTRA_PREFIX +
                            "FILES_RES_ID", 0 );
                    int    titlesResId = intent.getIntExtra( EXTRA_PREFIX +
                            "TITLES_RES_ID", 0 );
                    int    descriptionsResId = intent.getIntExtra( EXTRA_PREFIX +
                            "DESCRIPTIONS_RES_ID", 0 );
                    int    trackTypesResId = intent.getIntExtra( EXTRA_PREFIX +
                                                                         "TRACK_TYPES_RES_ID", 0 );
                    String fileName = intent.getStringExtra( EXTRA_PREFIX +
                            "FILENAME" );

                    // A null file name passes the empty-string test, so if saving was requested
                    // savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals( fileName )) &&
                            intent.getBooleanExtra( EXTRA_PREFIX +
                                    "SAVE_AFTER_EXPANDING", false );

                    // An earlier CANCEL stops the request before any resource arrays are read.
                    if (cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the old id and name and copies its
                            // description, image, author and category; the tracks come from the
                            // four string-array resources named in the intent.
                            expander = new Playlist.Expander( oldPlaylist.id,
                                                            oldPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                newPlaylist = expander.addTracks(files, titles,
                                                              descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while it was
                    // building, so its result is discarded.
                    if ((expander != null) && (expander.isCancelled()) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    }

                    if (newPlaylist != null)
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // The playback service moves on through the expanded playlist.
                        AudioService.onPlaylistExpanded( newPlaylist );

                        final String PLAYLIST_EXPANDED_ACTION =
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(PLAYLIST_EXPANDED_ACTION);
                        intentPlaylistExpanded.addCategory(
                                                          Intent.CATEGORY_DEFAULT );
                        // The shared playlist is replaced before the broadcast, as in LOAD, and is
                        // saved after the broadcast only when requested.
                        loadedPlaylist = newPlaylist;
                        intentPlaylistExpanded.putExtra( EXTRA_PREFIX + "PLAYLIST_ID",
                                                    newPlaylist.id );
                        broadcaster.sendBroadcast( intentPlaylistExpanded );
                        if (savePlaylist)
                        {
                            savePlaylist( newPlaylist, fileName );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals( action ))
            {
                // SAVE writes whatever playlist LOAD or EXPAND last stored; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra( EXTRA_PREFIX +
                        "FILENAME" );
                savePlaylist( playlist, fileName );
            }
            else if ((getActionPrefix() + "action.CANCEL").equals( action ))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can flag
     * work that the worker thread is already doing.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ((intent != null) &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (fileHandler != null)
            {
                fileHandler.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stops the service, so onDestroy also runs its cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still queued; its branch in onHandleIntent does nothing.
        return super.onStartCommand( intent, flags, startId );
    }
}
