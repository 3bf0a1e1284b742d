/*
 * Tests the toast, the message dialog and the confirm dialog, reading what reached the game from
 * the "Unity" log. Each test inits NativeDialogs with a fresh activity. @After sets the
 * Unity-project flag back to true, because the flag is static and one test turns it off. Each
 * click is followed by idling the main looper, so posted work runs before the log is checked.
 */
package com.evnonex.nativemedia;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Toast, message dialog, confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	/** What reached the game: the Unity stand-in's log lines. */
	static List<String> unityMessages()
	{
		// Returns the messages of all "Unity"-tagged log entries in the order logged, so
		// assertions compare the whole sequence. PermissionsTest reuses this method.
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Before
	public void startAsTheGameDoes()
	{
		NativeDialogs.Init(Robolectric.setupActivity(NativePermissions.class));
	}

	@After
	public void backToUnity()
	{
		NativeDialogs.SetUnityProject(true);
	}

	private static void click(int button)
	{
		// Clicks the given button of the dialog shown last, then runs what the click posted to the
		// main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsAToast()
	{
		NativeDialogs.getInstance().ShowMessage("Book saved");

		assertEquals("Book saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageDialogConfirms()
	{
		NativeDialogs.getInstance().ShowDialogMessage("Download", "The book is ready.", "OK");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download", shadowOf(dialog).getTitle().toString());
		assertEquals("The book is ready.", shadowOf(dialog).getMessage().toString());
		// The neutral button is the only one the message dialog gets, and clicking it should send
		// exactly one confirm message.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(asList("NativeDialogs.Notify_DialogConfirmed(Acme Works)"), unityMessages());
	}

	@Test
	public void confirmDialogSendsTheButtonPressed()
	{
		NativeDialogs.getInstance().ShowDialogConfirm("Delete", "Delete this book?", "Yes", "No");
		click(DialogInterface.BUTTON_POSITIVE);
		// The second dialog is now the latest, so the negative click targets it. The expected log
		// order is confirm, then cancel.
		NativeDialogs.getInstance().ShowDialogConfirm("Delete", "Delete this book?", "Yes", "No");
		click(DialogInterface.BUTTON_NEGATIVE);

		assertEquals(asList("NativeDialogs.Notify_DialogConfirmed(Acme Works)",
				"NativeDialogs.Notify_DialogCancelled(Acme Works)"), unityMessages());
	}

	@Test
	public void outsideUnityAClickSendsNothing()
	{
		// With the flag false, the click below must send nothing to the game.
		NativeDialogs.SetUnityProject(false);
		NativeDialogs.getInstance().ShowDialogConfirm("Delete", "Delete this book?", "Yes", "No");

		click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(emptyList(), unityMessages());
	}
}
