/*
 * Runs the plug-in's calls in the order a game's scripts would, under Robolectric, and prints each
 * call with its result instead of asserting anything. One NativePermissions activity is started
 * and passed to all four Init calls before any other call. The microphone grant is simulated
 * before recording starts. Media timing comes only from the provider set at the start, so playback
 * needs no real decoding.
 */
package com.evnonex.nativemedia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Unity's part for the plug-in under Robolectric, which plays Android. It launches
 * NativePermissions as the game's activity, hands it to Init of all four classes and makes the calls a
 * game's scripts would, one for each thing the plug-in does. Run it with
 * mvn -q test -Dtest=UnityHostExample -Daudio=<a sound file>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/** How long the device says the sound file plays; Robolectric's media player decodes nothing. */
	private static final int CLIP_MS = 3000;

	/**
	 * Prints one line as "call -> result". The result is joined by string concatenation, so a null
	 * result prints as "null".
	 */
	private static void show(String call, Object result)
	{
		System.out.println(call + " -> " + result);
	}

	@Test
	public void run()
	{
		// Sends android.util.Log output to standard output, so the "Unity" log lines that carry
		// messages for the game appear among the printed results.
		ShadowLog.stream = System.out;
		// Reports every data source as lasting CLIP_MS with a preparation delay of 0, whatever
		// path is played.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));

		// Android launches the game's activity; the scripts hand it to every class
		NativePermissions activity = Robolectric.setupActivity(NativePermissions.class);
		// Each class keeps this activity; StartupTest asserts that the mActivity field of each of
		// the four is this same object.
		NativeAudioPlayer.Init(activity);
		NativeAudioRecorder.Init(activity);
		NativeDialogs.Init(activity);
		NativePermissions.Init(activity);

		show("NativePermissions.GetCountryCode()", NativePermissions.GetCountryCode());
		show("NativePermissions.HasMicrophonePermission()", NativePermissions.HasMicrophonePermission());
		NativePermissions.getInstance().RequestMicrophonePermission();
		// The request is expected to start the system prompt as an activity for result. This
		// returns null when none was started, as PermissionsTest expects when the permission is
		// already held.
		ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
		show("NativePermissions.RequestMicrophonePermission()", prompt == null ? "no prompt" : "system prompt, answered: grant");
		if (prompt != null)
		{
			// Answers for exactly the permissions the prompt asked for. The results array has one
			// entry, which pairs by index with a single requested permission.
			String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			// The grant is made before the result is delivered, so the later
			// HasMicrophonePermission check, which follows the application's grants, reports true.
			shadowOf(activity.getApplication()).grantPermissions(asked);
			Intent answer = new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED });
			// Delivers the answer as the prompt's activity result, with RESULT_OK and the names
			// and results as extras.
			shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, answer);
		}
		show("NativePermissions.HasMicrophonePermission()", NativePermissions.HasMicrophonePermission());

		// Recording goes under Robolectric's external storage directory.
		String recording = new File(Environment.getExternalStorageDirectory(), "voice.3gp").getPath();
		show("NativeAudioRecorder.StartRecording3GP(" + recording + ")", NativeAudioRecorder.StartRecording3GP(recording));
		show("NativeAudioRecorder.IsRecording()", NativeAudioRecorder.IsRecording());
		NativeAudioRecorder.Stop();
		show("NativeAudioRecorder.Stop(); IsRecording()", NativeAudioRecorder.IsRecording());

		String audio = System.getProperty("audio");
		// A missing -Daudio property, or a path that is not an existing regular file, skips
		// playback instead of failing the run.
		if (audio == null || !new File(audio).isFile())
		{
			System.out.println("No sound file to play: give an existing one with -Daudio=<file> (was " + audio + ")");
		}
		else
		{
			show("NativeAudioPlayer.Play(" + audio + ")", NativeAudioPlayer.Play(audio));
			show("NativeAudioPlayer.IsPlaying()", NativeAudioPlayer.IsPlaying());
			NativeAudioPlayer.Stop();
			show("NativeAudioPlayer.Stop(); IsPlaying()", NativeAudioPlayer.IsPlaying());
		}

		// false gives the book folder; true gives the comic folder, which AudioTest expects to be
		// the book folder plus "comics/".
		show("NativeAudioPlayer.GetInstallFolder(false)", NativeAudioPlayer.GetInstallFolder(false));
		show("NativeAudioPlayer.GetInstallFolder(true)", NativeAudioPlayer.GetInstallFolder(true));

		NativeDialogs.getInstance().ShowMessage("Hello from the plug-in");
		show("NativeDialogs.ShowMessage(...); toast shown", ShadowToast.getTextOfLatestToast());

		NativeDialogs.getInstance().ShowDialogConfirm("Delete", "Delete this book?", "Yes", "No");
		// Takes the most recently shown alert dialog, which is the confirm dialog just requested.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		show("NativeDialogs.ShowDialogConfirm(...); dialog shown", shadowOf(dialog).getMessage());
		System.out.println("Clicking the dialog's confirm button");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper, so any message sent to the game is
		// logged before the run ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
