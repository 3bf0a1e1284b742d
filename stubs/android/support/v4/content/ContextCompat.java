// Stand-in for the Android support library's ContextCompat, which the registries here do not serve.
// Only the member the plug-in calls, handed on to the Android framework.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat
{
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
