package com.evnonex.nativemedia;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Static-only audio bridge for Unity: one shared MediaPlayer; the singleton instance is its
 * completion listener, so a clip that has played to its end frees the player.
 */
public class NativeAudioPlayer implements MediaPlayer.OnCompletionListener
{
	private static final String TAG = "NativeAudio-Plugin";
	
	static Activity mActivity = null;
	static Context context;
	private static NativeAudioPlayer _instance;
	private static MediaPlayer mediaPlayer;
	public static boolean isUnityCaller = true;

	private static boolean isPlaying = false;

	static boolean showDebug = true;
	
    /**
     * Resolved once at class load, so later changes to the external storage directory are not
     * picked up.
     */
    public static final String ROOT_INSTALL_FOLDER = Environment.getExternalStorageDirectory() + "/.MeBooks/products/";
    public static final String INSTALL_FOLDER_BOOKS = ROOT_INSTALL_FOLDER + "";
    public static final String INSTALL_FOLDER_COMICS = ROOT_INSTALL_FOLDER + "comics/";

	
    private NativeAudioPlayer()
	{
	}

    public static synchronized NativeAudioPlayer getInstance()
    {
    	if(_instance == null)
    	{
			_instance = new NativeAudioPlayer();
    	}
		
		return _instance;	
    }
    
    
    public void setContext(Context context)
    {
    	NativeAudioPlayer.context = context;
    }


	// CALLED FROM UNITY
	public static void ShowDebug(boolean enableDebug)
	{
		showDebug = enableDebug;
		
		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " : ShowDebug() debug enabled");
		
	}

	// CALLED FROM UNITY
	public static void Init(Activity currentActivity)
	{
		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " Init() called");

		mActivity = currentActivity;
		context = mActivity.getBaseContext();
		
		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " Init() calling getInstance() ");

		getInstance();	
	}

	public static void SetUnityProject(boolean isUnity)
	{
		isUnityCaller = isUnity;
		
	}


  	/**
  	 * Releases any earlier player, then builds a new MediaPlayer with the singleton as its
  	 * completion listener.
  	 */
  	public static void LoadAudioPlayer(String pathAndFilename)
	{
		if (showDebug)
			Log.v(TAG, "LoadAudioPlayer: " + pathAndFilename);
				
		// The parsed Uri is discarded; the path is read as a plain file below.
		Uri.parse(pathAndFilename);
		
		Stop();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(getInstance());

		File audioFile = new File(pathAndFilename );
		FileInputStream fis = null;
		
		try 
		{		
			fis = new FileInputStream(audioFile);
			
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();		
		}
		catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e1) 
		{
			e1.printStackTrace();
			Stop();
		} 					
		finally
		{
			// Closed whether or not the load worked; a prepared player keeps its own duplicated
			// descriptor.
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Nulls the shared player so Play() and IsPlaying() see no player afterwards.
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer = null;
		
	}

	// CALLED FROM UNITY
	public static boolean Play(String pathAndFilename)
	{
		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, "Play: " + pathAndFilename);

		LoadAudioPlayer(pathAndFilename);
		
		return Play();
	}

	// CALLED FROM UNITY
	public static boolean Play()
	{
		boolean success = false;
		// Requires Init or setContext first; context is null until one of them runs.
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// only play when the ringer is in normal mode (not silent or vibrate)
		if ( audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.start();

				// Reports whether playback actually began; false when the ringer is silent or
				// vibrate, or no player is loaded.
				success = mediaPlayer.isPlaying();
			}
		}

		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " Play() success: " + success);
		
		return success;
	}

	
	// CALLED FROM UNITY
	public static void Stop()
	{
		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " Stop() ");
		
		if (mediaPlayer != null)
		{
			try
			{
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
	   		catch (IllegalStateException e)
	   		{
			}
			// Released whether or not stop() worked, so no broken player is kept.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
	}

	// CALLED FROM UNITY
	public static boolean IsPlaying()
	{
		if (mediaPlayer != null)
		{
	   		try
	   		{
	   			isPlaying = mediaPlayer.isPlaying();
			}
	   		catch (Exception e)
	   		{
	   			isPlaying = false;
	   		}

		}
		else
		{
			isPlaying = false;
		}

		return isPlaying;
	}

	// CALLED FROM UNITY
	public static String GetInstallFolder(boolean isComic)
	{
		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " GetInstallFolder()");
		
        return isComic ? INSTALL_FOLDER_COMICS : INSTALL_FOLDER_BOOKS;

	}


	// CALLED FROM UNITY
	public static void DeleteExternalFolder(String folder)
	{
		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " DeleteExternalFolder() folder: " + folder);

		// The folder is relative to external storage root; an empty string targets the root
		// itself.
		String pathAndFolder = Environment.getExternalStorageDirectory() + "/" + folder;

		if (showDebug)
			Log.v(NativeAudioPlayer.TAG, " DeleteExternalFolder() full path of folder: " + pathAndFolder);

		DeleteRecursive(new File(pathAndFolder));
	}


	public static void DeleteRecursive(File fileOrDirectory)
	{
		// listFiles() returns null for a file, or a directory that cannot be read; its contents are
		// then left.
		File[] children = fileOrDirectory.listFiles();
    	if (children != null)
		{
    		for (File child : children)
    		{
    			DeleteRecursive(child);
			}
		}

    	fileOrDirectory.delete();
	}
    
    
}
