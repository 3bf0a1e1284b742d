// Stand-in for the Android support library's ActivityCompat, which the registries here do not serve.
// Only the member the plug-in calls, handed on to the Android framework.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat
{
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}
