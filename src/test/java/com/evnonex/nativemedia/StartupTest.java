/*
 * Checks what Init leaves in the static fields of each class. The first test uses a
 * NativePermissions activity, whose content the test expects to be a SurfaceView, so both
 * NativeDialogs and NativePermissions settle on it as topMostView. The second test builds its own
 * tree: an empty FrameLayout, then two TextViews. It expects the first TextView as the leaf and
 * its LinearLayout as leafParent, so an empty group is passed over and the search stops at the
 * first leaf.
 */
package com.evnonex.nativemedia;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Init hands each class the game's activity; dialogs and permissions find its first leaf view. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	@Test
	public void initHandsEveryClassTheActivity()
	{
		NativePermissions activity = Robolectric.setupActivity(NativePermissions.class);

		NativeAudioPlayer.Init(activity);
		NativeAudioRecorder.Init(activity);
		NativeDialogs.Init(activity);
		NativePermissions.Init(activity);

		assertSame(activity, NativeAudioPlayer.mActivity);
		assertSame(activity, NativeAudioRecorder.mActivity);
		assertSame(activity, NativeDialogs.mActivity);
		assertSame(activity, NativePermissions.mActivity);
		assertTrue(NativeDialogs.topMostView instanceof SurfaceView);
		assertTrue(NativePermissions.topMostView instanceof SurfaceView);
	}

	@Test
	public void initPassesOverEmptyGroupsToTheFirstLeaf()
	{
		// A plain Activity is enough here, since only these two Init calls are made.
		Activity activity = Robolectric.setupActivity(Activity.class);
		LinearLayout layout = new LinearLayout(activity);
		// A group with no children comes first and must not count as a leaf.
		layout.addView(new FrameLayout(activity));
		TextView leaf = new TextView(activity);
		layout.addView(leaf);
		// A later leaf, which must not be chosen over the first one.
		layout.addView(new TextView(activity));
		activity.setContentView(layout);

		NativeDialogs.Init(activity);
		NativePermissions.Init(activity);

		assertSame(leaf, NativeDialogs.topMostView);
		assertSame(layout, NativeDialogs.leafParent);
		assertSame(leaf, NativePermissions.topMostView);
		assertSame(layout, NativePermissions.leafParent);
	}
}
