// Stand-in for the Unity engine's UnityPlayerActivity, which Unity brings at run time and no registry
// serves. Like Unity's, it shows one render view (a SurfaceView) as its content; nothing is rendered.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new SurfaceView(this));
	}
}
