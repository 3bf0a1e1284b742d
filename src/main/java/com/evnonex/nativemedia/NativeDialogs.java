/*
 * Shows toasts and alert dialogs over the Unity activity and reports dialog button presses back to
 * Unity. Init stores the activity and context, and keeps the content root, the first non-group
 * view beneath it and that view's parent. The public Show methods are instance methods reached
 * through the singleton. Each one posts its work with runOnUiThread, because toasts and dialogs
 * must be built on the UI thread, and only logs when Init has not yet set mActivity. When
 * isUnityCaller is true, the dialog buttons send Notify_DialogConfirmed or Notify_DialogCancelled
 * to a Unity object named NativeDialogs.
 */
package com.evnonex.nativemedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class NativeDialogs
{
	private static final String TAG = "NativeDialogs-Plugin";
	
	static Activity mActivity = null;
	static Context context;
	static ViewGroup rootView = null;
	/**
	 * Set by Init to the first non-ViewGroup view found under the content root.
	 */
	public static View topMostView = null;
	/**
	 * Set by Init to the parent of topMostView.
	 */
	public static ViewGroup leafParent = null;
	private static NativeDialogs _instance;
	public static boolean isUnityCaller = true;
	
	static int MIN_SDK_LEVEL = Build.VERSION_CODES.JELLY_BEAN_MR2;

	static boolean showDebug = true;
	
	
    private NativeDialogs()
	{
	}

    public static synchronized NativeDialogs getInstance()
    {
    	if(_instance == null)
    	{
			_instance = new NativeDialogs();
    	}
		
		return _instance;	
    }
    
    
    public void setContext(Context context)
    {
    	NativeDialogs.context = context;
    }
    

    
	// CALLED FROM UNITY
	public static void ShowDebug(boolean enableDebug)
	{
		showDebug = enableDebug;
		
		if (showDebug)
			Log.v(NativeDialogs.TAG, " : ShowDebug() debug enabled");
		
	}

	// CALLED FROM UNITY
	public static void Init(Activity currentActivity)
	{
		if (showDebug)
			Log.v(NativeDialogs.TAG, " Init() called");

		mActivity = currentActivity;
		context = mActivity.getBaseContext();
		
		
		// Getting the parent content view from activity
		rootView = (ViewGroup) currentActivity.findViewById(android.R.id.content);

		// Init needs at least one non-group view under the content root; otherwise topMostView is
		// null and the getParent() call below throws NullPointerException.
		topMostView = getLeafView(rootView);
		
		leafParent = (ViewGroup)topMostView.getParent();
		
		if (showDebug)
			Log.v(NativeDialogs.TAG, " Init() calling getInstance() ");

		getInstance();
		
	}


	public static void SetUnityProject(boolean isUnity)
	{
		isUnityCaller = isUnity;
		
	}


	/**
	 * Depth-first search in child order that returns the first view that is not a ViewGroup.
	 * Example: content holds an empty FrameLayout followed by a SurfaceView; the FrameLayout
	 * returns null, so the loop goes on and returns the SurfaceView.
	 */
	private static View getLeafView(final View view) 
	{
	    if (view instanceof ViewGroup) 
	    {
	        final ViewGroup vg = (ViewGroup)view;
	        
	        for (int i = 0; i < vg.getChildCount(); i++) 
	        {
	            final View childview = vg.getChildAt(i);
	            final View leafView = getLeafView(childview);

	            if (leafView != null) 
	            {
	                return leafView;
	            }
	        }
	        // An empty group, or one holding only empty groups, yields null, so the caller's loop
	        // tries that group's next sibling.
	        return null;
	    }
	    else 
	    {
	    	if (showDebug)
				Log.v(NativeDialogs.TAG, " Found leaf view");

	    	return view;
	    }
	}

	

	// CALLED FROM UNITY
	public void ShowMessage(final String message)
	{
		if (showDebug)
			Log.v(TAG, " ShowMessage() ");
		
		if (mActivity != null)
		{
			// Unity calls arrive on a thread other than the UI thread, and Toast needs a Looper
			// thread, so the toast is posted to the activity's UI thread.
			mActivity.runOnUiThread(new Runnable() 
			{  
				public void run() 
				{        
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

				}
			});			
		}
		else
		{
			if (showDebug)
				Log.v(TAG, " ShowMessage() mActivity NULL");
			
		}
		
	}
	
	
	// CALLED FROM UNITY
	public void ShowDialogMessage(final String title, final String message, final String confirm)
	{
		if (showDebug)
			Log.v(TAG, " ShowDialogMessage() ");
		
		if (mActivity != null)
		{
			mActivity.runOnUiThread(new Runnable() 
			{  
				public void run() 
				{        
					// Runs on the UI thread, where AlertDialog.Builder and show() must be called.
					showDialogMessage(title, message, confirm);
					
				}
			});			
		}		
		else
		{
			if (showDebug)
				Log.v(TAG, " ShowDialogMessage() mActivity NULL");
			
		}
		
	}

	
	// CALLED FROM UNITY
	public void ShowDialogConfirm(final String title, final String message, final String confirm, final String cancel)
	{
		if (showDebug)
			Log.v(TAG, " ShowDialogConfirm() ");
		
		if (mActivity != null)
		{
			mActivity.runOnUiThread(new Runnable() 
			{  
				public void run() 
				{        
					showDialogConfirm(title, message, confirm, cancel);
					
				}
			});			
		}		
		else
		{
			if (showDebug)
				Log.v(TAG, " ShowDialogConfirm() mActivity NULL");
			
		}
		
	}

	
	
	private void showDialogMessage(String title, String message, String confirm)
	{
		if (showDebug)
			Log.v(TAG, " showDialogMessage() title: " + title);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int buttonID)
		    {
				// buttonID is ignored because the dialog has only the neutral button.
				if (showDebug)
					Log.v(TAG, " showDialogMessage() OK");
				// isUnityCaller is read when the button is pressed, not when the dialog is shown.
				// The third argument is a fixed string, so the Unity handler learns only which
				// callback fired.
				if (isUnityCaller)
					UnityPlayer.UnitySendMessage("NativeDialogs", "Notify_DialogConfirmed", "Acme Works");

		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		
		// Not cancelable, so back or an outside tap cannot close it; the neutral button is the
		// only way out, and every close sends a confirmation.
		builder.setTitle(title)
			.setMessage(message)
		    .setNeutralButton(confirm, dialogClickListener)				    
		    .setCancelable(false)
		    .show();
		
	}

	private void showDialogConfirm(String title, String message, String confirm, String cancel)
	{
		if (showDebug)
			Log.v(TAG, " showDialogConfirm() title: " + title);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int buttonID)
		    {
		        // Only the positive and negative buttons are set, so these two cases cover every
		        // press.
		        switch(buttonID)
		        {
		        	case DialogInterface.BUTTON_POSITIVE: 
						if (showDebug)
							Log.v(TAG, " showDialogConfirm() OK");
						
		        		if (isUnityCaller)
		        			UnityPlayer.UnitySendMessage("NativeDialogs", "Notify_DialogConfirmed", "Acme Works");
					break;
		
		        	case DialogInterface.BUTTON_NEGATIVE: 
						if (showDebug)
							Log.v(TAG, " showDialogConfirm() DISMISS");

		        		if (isUnityCaller)
		        			UnityPlayer.UnitySendMessage("NativeDialogs", "Notify_DialogCancelled", "Acme Works");
					break;
		        } // switch

		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		
		// Not cancelable, so the dialog closes only through one of its two buttons; when
		// isUnityCaller is true, each close sends exactly one of the two notifications.
		builder.setTitle(title)
			.setMessage(message)
			.setPositiveButton(confirm, dialogClickListener)
			.setNegativeButton(cancel, dialogClickListener)
		    .setCancelable(false)
		    .show();
	}
		
		
		
}
