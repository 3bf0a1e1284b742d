/*
 * Bridges Android runtime permissions to a Unity game. Unity code calls the static Has* methods to
 * read whether a permission is held, and the instance Request* methods to ask for one. Init should
 * run first: without its activity the Request* methods only log, and the Has* methods return
 * cached flags. A request records its kind in currentPermissionRequest, maps it to a manifest
 * permission string and, when the permission is missing, opens the system dialog. The answer
 * returns through onRequestPermissionsResult, which updates that kind's cached flag and sends a
 * granted or required message to the Unity object named NativePermissions.
 */
package com.evnonex.nativemedia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Extends the Unity player activity so that, when it is the running activity, permission results
 * reach its own onRequestPermissionsResult override. Objects made by getInstance are plain
 * instances, not started activities; they serve as receivers for the instance methods, while
 * nearly all state is static and shared.
 */
public class NativePermissions extends UnityPlayerActivity {
	public static final int RECORD_PERMISSION_REQUEST_CODE = 1;
	public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
	public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    private static final String TAG = "NativePermission-Plugin";
    /**
     * Created lazily by getInstance; Init calls getInstance, so an instance exists after setup.
     */
    private static NativePermissions _instance = null;
	/**
	 * Set by Init from the activity's base context, or by setContext; GetCountryCode reads it and
	 * needs it to be non-null.
	 */
	static Context context;
	static Activity mActivity= null;
    static ViewGroup rootView = null;
	/**
	 * Init sets this to the first non-group view under the content view, and leafParent to that
	 * view's parent; nothing in this class reads either afterwards.
	 */
	public static View topMostView = null;
	public static ViewGroup leafParent = null;
    /**
     * When false, the notify methods still update the cached flags but send no message to Unity.
     */
    public static boolean isUnityCaller = true;

    private static Handler handlerForUI = null;
    static int MIN_SDK_LEVEL = Build.VERSION_CODES.JELLY_BEAN_MR2;

    //internal permission state
    public static boolean hasCameraPermission = false;
	public static boolean hasMicrophonePermission = false;
	public static boolean hasPhotoAlbumAccessPermission = false;
    public static boolean hasInternetAccessPermission = false;
    public static boolean hasAccessNetworkStatePermission = false;
    public static boolean hasGetAccountsPermission = false;
    /**
     * Only one request is tracked at a time: starting another before the dialog is answered
     * replaces this value, and the answer is then credited to the newer kind.
     */
    public static PermissionRequestType currentPermissionRequest = PermissionRequestType.none;

    /**
     * Defaults to true, so verbose logging stays on until ShowDebug(false); the null-activity log
     * lines in the Request* methods are written regardless.
     */
    static boolean showDebug = true;

	public NativePermissions() {	
	}

	public void setContext(Context context)
	{
		// Writes the shared static, so it replaces the context that Init stored, for every caller.
		NativePermissions.context = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NativePermissions getInstance() {
		if (_instance == null) {
			_instance = new NativePermissions();
        }
		return _instance;
	}
	
	/**
	 * The log line comes after the assignment, so it appears only when logging is being switched
	 * on.
	 */
	public static void ShowDebug(boolean enableDebug) {
        showDebug = enableDebug;

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " : ShowDebug() debug enabled");
        }
    }

	/**
	 * A null activity throws at the getBaseContext call, before any state other than mActivity is
	 * set.
	 */
	public static void Init(Activity currentActivity) {

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " Init() called");
        }

		mActivity = currentActivity; // or since this is a subclass of Activity you could pass in "this" instead

		context = mActivity.getBaseContext();

        //get the root view
        rootView = (ViewGroup) currentActivity.findViewById(android.R.id.content);

		//save the top most view
		topMostView = getLeafView(rootView);
        // getLeafView returns null when the content view holds no non-group view, and getParent
        // would then throw, so Init expects the layout to contain at least one leaf. The cast
        // holds because a leaf found below rootView always has a ViewGroup parent.
        leafParent = (ViewGroup) topMostView.getParent();

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " Init() calling getInstance() ");
        }
        //need to perform init first
        NativePermissions.getInstance();
	}

	/**
	 * One request code is shared by every permission kind; the result handler recognizes only this
	 * value and recovers the kind from currentPermissionRequest, not from the code.
	 */
	private  final int REQUEST_CODE_ASK_PERMISSIONS = 123;


    /**
     * Switching this off keeps the native permission flow working without any UnitySendMessage
     * calls.
     */
    public static void SetUnityProject(boolean isUnity) {

        isUnityCaller = isUnity;
    }

    //recursively look for the first leaf view
	private static View getLeafView(View view)
    {
        // Depth-first: each child is searched in order, and the first leaf found in any subtree is
        // returned, so empty groups before it are skipped. Example: a FrameLayout holding an empty
        // LinearLayout and then a SurfaceView yields the SurfaceView.
        if(view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)view;
            // do iteration
            for(int i = 0; i < vg.getChildCount(); i++)
            {
                View childview = vg.getChildAt(i);
                //recurse
                View leafView = getLeafView(childview);
                if(leafView == null)
                {
                    continue;
                }

                return leafView;
            }
        }
        else
        {
            if(showDebug)
            {
                Log.v(TAG, " Found leaf view");
            }
            return view;
        }

        // Reached for a group with no children, or one whose children are all leafless groups.
        return null;
    }


	
	/**
	 * none maps to no manifest permission, so a check on it reports not granted and setting its
	 * flag changes nothing.
	 */
	public enum PermissionRequestType
	{
		none,
        internetAccess,
        accessNetworkState,
		getAccounts,
        camera,
		microphone,
		photoAlbum
    }

    /**
     * Returns null for none, which no case matches; the photo album kind is backed by the external
     * storage write permission.
     */
    public static String GetPermissionManifestType(PermissionRequestType requestType)
    {
        String manifestType = null;
        switch(requestType)
        {
            case internetAccess:
                manifestType = Manifest.permission.INTERNET;
                break;
            case accessNetworkState:
                manifestType = Manifest.permission.ACCESS_NETWORK_STATE;
                break;
			case getAccounts:
                manifestType = Manifest.permission.GET_ACCOUNTS;
                break;
            case camera:
                manifestType = Manifest.permission.CAMERA;
                break;
            case microphone:
                manifestType = Manifest.permission.RECORD_AUDIO;
                break;
            case photoAlbum:
                manifestType = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;                
        }

        return manifestType;
    }

    /**
     * Updates only the cached field for the given kind; none leaves every flag unchanged.
     */
    public static void SetPermissionRequestFlag(PermissionRequestType requestType, boolean granted)
    {
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " SetPermissionRequestFlag( " + requestType+ " , " + granted +" )");
        }
        switch(requestType)
        {
            case internetAccess:
                hasInternetAccessPermission = granted;
                break;
            case accessNetworkState:
                hasAccessNetworkStatePermission = granted;
                break;
            case getAccounts:
                hasGetAccountsPermission = granted;
                break;
            case camera:
                hasCameraPermission = granted;
                break;
            case microphone:
                hasMicrophonePermission = granted;
                break;
            case photoAlbum:
                hasPhotoAlbumAccessPermission = granted;
                break;
        }
    }

    /**
     * Each Has* method re-reads the real grant state when an activity is set and stores it in the
     * cached flag. Before Init it returns the last cached value, which starts as false.
     */
    public static boolean HasInternetPermission()
    {
        if(mActivity != null)
        {
            int hasPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.INTERNET);
            hasInternetAccessPermission = (hasPermission == PackageManager.PERMISSION_GRANTED);
        }

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " HasInternetPermission() : " + hasInternetAccessPermission);
        }

        return hasInternetAccessPermission;
    }

    /**
     * Each Request* method posts checkForServicePermissions to the UI thread and returns at once,
     * so it yields no result. A missing permission's outcome reaches Unity later through the
     * notify methods; an already held one only sets its flag, and no message is sent.
     */
    public void RequestInternetPermission()
    {
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " HasInternetPermission()");
        }

        // Without Init the request is dropped after a log line.
        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    checkForServicePermissions(mActivity, PermissionRequestType.internetAccess);
                }
            });
        }
        else
        {
            Log.v(NativePermissions.TAG, " HasInternetPermission() mActivity NULL");
        }
    }

    /**
     * Same pattern as HasInternetPermission, for the network state permission.
     */
    public static boolean HasAccessNetworkStatePermission()
    {
        if(mActivity != null)
        {
            int hasPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_NETWORK_STATE);
            hasAccessNetworkStatePermission = (hasPermission == PackageManager.PERMISSION_GRANTED);
        }

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " HasAccessNetworkStatePermission() : " + hasAccessNetworkStatePermission);
        }

        return hasAccessNetworkStatePermission;
    }

    public void RequestAccessNetworkStatePermission()
    {
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " RequestAccessNetworkStatePermission()");
        }

        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    checkForServicePermissions(mActivity, PermissionRequestType.accessNetworkState);
                }
            });
        }
        else
        {
            Log.v(NativePermissions.TAG, " RequestAccessNetworkStatePermission() mActivity NULL");
        }
    }

    /**
     * Same pattern, for the accounts permission.
     */
    public static boolean HasGetAccountsPermission()
    {
        if(mActivity != null)
        {
            int hasPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS);
            hasGetAccountsPermission = (hasPermission == PackageManager.PERMISSION_GRANTED);
        }

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " HasGetAccountsPermission() : " + hasGetAccountsPermission);
        }

        return hasGetAccountsPermission;
    }

    public void RequestGetAccountsPermission()
    {
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " RequestGetAccountsPermission()");
        }

        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    checkForServicePermissions(mActivity, PermissionRequestType.getAccounts);
                }
            });
        }
        else
        {
            Log.v(NativePermissions.TAG, " RequestGetAccountsPermission() mActivity NULL");
        }
    }
    /**
     * Same pattern, for the camera permission.
     */
    public static boolean HasCameraPermission()
    {
        if(mActivity != null)
        {
            int hasPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
            hasCameraPermission = (hasPermission == PackageManager.PERMISSION_GRANTED);
        }

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " HasCameraPermission() : " + hasCameraPermission);
        }

        return hasCameraPermission;
    }

    public void RequestCameraPermission()
    {
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " RequestCameraPermission()");
        }

        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    checkForServicePermissions(mActivity, PermissionRequestType.camera);
                }
            });
        }
        else
        {
            Log.v(NativePermissions.TAG, " RequestCameraPermission() mActivity NULL");
        }
    }

    /**
     * Same pattern, for the audio recording permission.
     */
    public static boolean HasMicrophonePermission()
    {
        if(mActivity != null)
        {
            int hasPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO);
            hasMicrophonePermission = (hasPermission == PackageManager.PERMISSION_GRANTED);
        }

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " HasMicrophonePermission() : " + hasMicrophonePermission);
        }

        return hasMicrophonePermission;
    }

    /**
     * Posts the microphone kind, so a later dialog answer sends the Microphone messages.
     */
    public void RequestMicrophonePermission()
    {
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " RequestMicrophonePermission()");
        }

        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    checkForServicePermissions(mActivity, PermissionRequestType.microphone);
                }
            });
        }
        else
        {
            Log.v(NativePermissions.TAG, " RequestMicrophonePermission() mActivity NULL");
        }
    }

    /**
     * The photo album state is read from the external storage write permission.
     */
    public static boolean HasPhotoAlbumAccessPermission()
    {
        if(mActivity != null)
        {
            int hasPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            hasPhotoAlbumAccessPermission = (hasPermission == PackageManager.PERMISSION_GRANTED);
        }

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " HasPhotoAlbumAccessPermission() : " + hasPhotoAlbumAccessPermission);
        }

        return hasPhotoAlbumAccessPermission;
    }

    /**
     * Returns the country part of the current configuration locale, such as "US" or "GB"; it reads
     * the shared context, so Init or setContext must have run.
     */
    public static String GetCountryCode()
    {
        String locale = context.getResources().getConfiguration().locale.getCountry();

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " GetCountryCode() : " + locale );
        }

        return locale;
    }

    /**
     * Posts the photoAlbum kind, which asks for external storage write access.
     */
    public void RequestPhotoAlbumAccessPermission()
    {
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " RequestPhotoAlbumAccessPermission()");
        }

        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    checkForServicePermissions(mActivity, PermissionRequestType.photoAlbum);
                }
            });
        }
        else
        {
            Log.v(NativePermissions.TAG, " RequestPhotoAlbumAccessPermission() mActivity NULL");
        }
    }

    /**
     * Reads the state without opening a dialog or updating the cached flags. It still overwrites
     * currentPermissionRequest, which changes the kind that a pending dialog result is credited
     * to.
     */
    public static boolean refreshServicePermissionStatus(Activity activity, PermissionRequestType requestType)
    {
        currentPermissionRequest = requestType;
        String manifestType = GetPermissionManifestType( requestType);

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " RefreshServicePermissionStatus() manifestType: " +manifestType);
        }

        int hasPermission = ContextCompat.checkSelfPermission(activity, manifestType);

        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }
	
	/**
	 * Checks one permission and either records it granted or asks the system for it; the user's
	 * answer arrives in onRequestPermissionsResult. Returns true only when the permission is
	 * already held.
	 */
	public boolean checkForServicePermissions(Activity activity, PermissionRequestType requestType) {
        // Starts true and is cleared whenever the permission is not granted, so true means held at
        // the moment of the call.
        boolean result = true;
        // Recorded before the dialog opens, because the result handler learns the kind only from
        // this field.
        currentPermissionRequest = requestType;
        String manifestType = GetPermissionManifestType( requestType);

        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " checkForServicePermissions() manifestType: " +manifestType);
        }

        // Starts as PERMISSION_DENIED. A null manifest type (the none case)
        // therefore falls through to false below.
        int hasPermission = PackageManager.PERMISSION_DENIED;
        if(manifestType != null) {
            hasPermission = ContextCompat.checkSelfPermission(activity, manifestType);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // Asked whether or not a rationale is due; a permission never asked for has none.
                if(showDebug)
                {
                    Log.v(NativePermissions.TAG, " checkForServicePermissions() calling requestPermissions");
                }

                result = false;

                // Asynchronous: the dialog is shown and this method returns false straight away.
                // The answer arrives in onRequestPermissionsResult of the given activity, which is
                // this class's override only when that activity is a NativePermissions.
                ActivityCompat.requestPermissions(activity, new String[]{manifestType}, REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                // Already held: only the cached flag is set, and no Unity message is sent.
                SetPermissionRequestFlag(requestType, true);
            }
        }
        else
        {
            if(showDebug)
            {
                Log.v(NativePermissions.TAG, " checkForServicePermissions() manifestType NULL !!!");

            }
        }

        if(hasPermission != PackageManager.PERMISSION_GRANTED)
            result = false;

        return result;
    }

    /**
     * Called when the user responds to the Permissions alert
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Runtime permission dialogs exist only from API 23. On older versions the result is
        // ignored and super is not called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            switch (requestCode) {
                case REQUEST_CODE_ASK_PERMISSIONS:
                    // One permission is requested at a time, so only the first result is read; an
                    // empty result array counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {

                        notifyServicePermissionGranted();
                    } else {
                        // Permission Denied
                        notifyServicePermissionDenied();
                    }
                    break;
                default:
                    // Other request codes go to the Unity player activity's own handling.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Handles a grant from the dialog. It marks the current kind granted, then, for Unity callers,
     * calls Notify_<Kind>PermissionGranted on the Unity object NativePermissions with a fixed
     * string argument. A current kind of none sends nothing.
     */
    public void notifyServicePermissionGranted() {

		if(showDebug)
        {
            Log.v(NativePermissions.TAG, " notifyServicePermissionGranted() currenPermissionRequest: " +currentPermissionRequest.toString());
        }

        SetPermissionRequestFlag(currentPermissionRequest, true);
	   // Each case names a Unity method, and UnitySendMessage calls it by name, so these strings
	   // must match methods on a script attached to that Unity object.
	   switch(currentPermissionRequest)
	   {
           case internetAccess:
               if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_InternetPermissionGranted", "Example Studio");
               }
               break;
           case accessNetworkState:
               if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_AccessNetworkStatePermissionGranted", "Example Studio");
               }
               break;
           case getAccounts:
               if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_GetAccountsPermissionGranted", "Example Studio");
               }
               break;
           case camera:
               if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_CameraPermissionGranted", "Example Studio");
               }
               break;
		   case microphone:
		       if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_MicrophonePermissionGranted", "Example Studio");
               }
               break;
		   case photoAlbum:
		       if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_PhotoAlbumAccessPermissionGranted", "Example Studio");
               }
               break;
	   }
	}//end notifyServicePermissionGranted
	
    /**
     * Reports the current request as denied, from the dialog result.
     */
    public void notifyServicePermissionDenied() {

        // Denial messages use the Required suffix instead of Granted; the target object and the
        // argument are the same as for grants.
        if(showDebug)
        {
            Log.v(NativePermissions.TAG, " notifyServicePermissionDenied() currenPermissionRequest: " +currentPermissionRequest.toString());
        }

        // A later Has* call with an activity set re-reads the real state.
        SetPermissionRequestFlag(currentPermissionRequest, false);

        // none matches no case, so a denial for it sends nothing.
        switch(currentPermissionRequest)
	   {
           case internetAccess:
               if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_InternetPermissionRequired", "Example Studio");
               }
               break;
           case accessNetworkState:
               if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_AccessNetworkStatePermissionRequired", "Example Studio");
               }
               break;
            case getAccounts:
               if(isUnityCaller) {
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_GetAccountsPermissionRequired", "Example Studio");
               }
               break;
           case camera:
               if(isUnityCaller)
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_CameraPermissionRequired", "Example Studio");
               break;
		   case microphone:
               if(isUnityCaller)
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_MicrophonePermissionRequired", "Example Studio");
               break;
		   case photoAlbum:
               if(isUnityCaller)
                   UnityPlayer.UnitySendMessage("NativePermissions", "Notify_PhotoAlbumAccessPermissionRequired", "Example Studio");
               break;
	   }
    }
}
