/*
 * Records microphone audio in 3GP format with AMR-NB encoding into a path given by the caller,
 * through one static MediaRecorder that all the static methods share. StartRecording3GP stops any
 * earlier recorder and builds a new one with the singleton as its listener. It then configures,
 * prepares and starts it, and releases it again if that fails. Stop stops, resets, releases and
 * nulls the recorder, and IsRecording only tests whether it is non-null. Init stores the activity
 * and its base context and creates the singleton, and ShowDebug switches the logging that every
 * method checks.
 */
package com.evnonex.nativemedia;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Static-only microphone recorder bridge for Unity; the singleton is the info and error listener of
 * the recorder.
 */
public class NativeAudioRecorder implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener
{
	private static final String TAG = "NativeAudioR-Plugin";
	
	static Activity mActivity = null;
	static Context context;
	private static NativeAudioRecorder _instance;
	public static boolean isUnityCaller = true;
	
	/**
	 * Set only by StartRecording3GP; cleared by Stop or by a failed start.
	 */
	private static MediaRecorder recorder = null;

	static boolean showDebug = true;
	

	private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
	private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
	private static final String AUDIO_RECORDER_FOLDER = "MeBooksAudio";
	private String fileName; // audio file
	private int currentFormat = 0;
	private int[] output_formats = { MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP };
	private String[] file_exts = { AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP };


    private NativeAudioRecorder()
	{
	}

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance, and that
     * instance receives every recorder callback.
     */
    public static synchronized NativeAudioRecorder getInstance()
    {
    	if(_instance == null)
    	{
			_instance = new NativeAudioRecorder();
    	}
		
		return _instance;	
    }
    
    
    public void setContext(Context context)
    {
    	NativeAudioRecorder.context = context;
    }
    

    
	// CALLED FROM UNITY
	public static void ShowDebug(boolean enableDebug)
	{
		showDebug = enableDebug;
		
		if (showDebug)
			Log.v(NativeAudioRecorder.TAG, " : ShowDebug() debug enabled");
		
	}

	// CALLED FROM UNITY
	public static void Init(Activity currentActivity)
	{
		if (showDebug)
			Log.v(NativeAudioRecorder.TAG, " Init() called");

		mActivity = currentActivity;
		// currentActivity must be non-null, or this line throws NullPointerException.
		context = mActivity.getBaseContext();
		
		if (showDebug)
			Log.v(NativeAudioRecorder.TAG, " Init() calling getInstance() ");

		getInstance();	
	}

	public static void SetUnityProject(boolean isUnity)
	{
		isUnityCaller = isUnity;
		
	}


	@Override
	public void onError(MediaRecorder mr, int what, int extra)
	{
		// Only extra is logged and the what code is dropped; the recorder is not released here, so
		// IsRecording stays true until Stop is called.
		if (showDebug)
			Log.v(TAG, "MediaRecorder.OnErrorListener: Error: " + extra);

	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		if (showDebug)
			Log.v(TAG, "MediaRecorder.OnInfoListener: Warning: " + extra);

	}

    
    // CALLED FROM UNITY
	public static boolean StartRecording3GP(String pathAndFilename)
	{
		boolean success = false;

		if (showDebug)
			Log.v(NativeAudioRecorder.TAG, "StartRecording3GP: pathAndFilename: " + pathAndFilename);

		// if previous recording was not stopped, stop now
        if (recorder != null) 
		{
            Stop();
        }
		
        recorder = new MediaRecorder();
        // The same singleton is passed for both listeners, so each new recorder reports to the
        // onInfo and onError methods of this class.
        recorder.setOnInfoListener(getInstance());
        recorder.setOnErrorListener(getInstance());
        
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, all before prepare(); a different order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(pathAndFilename);

        try 
		{
        	// prepare() throws IOException when the output path cannot be opened, for example when
        	// its folder does not exist.
        	recorder.prepare();
			recorder.start();   // Recording is now started
			// Set only after start() succeeds; on failure the recorder is released below, so
			// IsRecording() returns false.
			success = true;
		} 
        catch (IllegalStateException e) 
		{
			e.printStackTrace();
		}
        catch (IOException e) 
        {
			e.printStackTrace();
		}

        if (!success)
        {
            recorder.release();
            recorder = null;
        }

		return success;
	}
	
	
    // CALLED FROM UNITY
	public static void Stop() 
	{
		if (showDebug)
			Log.v(NativeAudioRecorder.TAG, " Stop() ");

		if (recorder != null)
		{
			try 
			{
				recorder.stop();
				recorder.reset();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// stop() throws if nothing was recorded yet; the recorder is released all the same.
			recorder.release();
			recorder = null;
		}
    }


	// CALLED FROM UNITY
	public static boolean IsRecording()
	{
		boolean isRecording = false;
		
		if (recorder != null)
		{
			// True from the moment StartRecording3GP creates the recorder until Stop, whatever the
			// recorder's real state; an error reported through onError does not change it.
			isRecording = true;
		}
		
		return isRecording;
		
	}

	
}
