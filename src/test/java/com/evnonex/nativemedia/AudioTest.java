/*
 * Tests the audio player and recorder through their static calls against Robolectric's media
 * shadows. @Before starts the activity and inits both classes. @After stops both, so no playback
 * or recording carries into the next test. Playback time is simulated: every source lasts CLIP_MS,
 * and advance() moves the main looper's clock, which is when a clip's completion is delivered. The
 * last test swaps in a throwing MediaRecorder.stop to check that a failed recorder leaves nothing
 * recording.
 */
package com.evnonex.nativemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Play a sound file, the book and comic folders, record from the microphone. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	/**
	 * Tests advance past this length to land after a clip's end, or half of it to land mid-clip.
	 */
	private static final int CLIP_MS = 2000;

	/**
	 * Its cache directory holds the sound files and recordings the tests create.
	 */
	private NativePermissions activity;

	@Before
	public void startAsTheGameDoes()
	{
		// the device's part: how long each source plays
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		activity = Robolectric.setupActivity(NativePermissions.class);
		NativeAudioPlayer.Init(activity);
		NativeAudioRecorder.Init(activity);
	}

	@After
	public void stopAll()
	{
		NativeAudioPlayer.Stop();
		NativeAudioRecorder.Stop();
	}

	private File soundFile(String name) throws IOException
	{
		File file = new File(activity.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[] { 'O', 'g', 'g', 'S', 0, 2 });
		}
		return file;
	}

	private static void advance(int millis)
	{
		// idleFor moves the main looper's clock forward by millis and runs everything that falls
		// due in that span, such as a clip's completion callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsAFileUntilStopped() throws IOException
	{
		assertTrue(NativeAudioPlayer.Play(soundFile("a.ogg").getPath()));
		assertTrue(NativeAudioPlayer.IsPlaying());

		NativeAudioPlayer.Stop();

		assertFalse(NativeAudioPlayer.IsPlaying());
		// The no-argument Play is expected to return false once the player has been stopped, since
		// nothing is left to play.
		assertFalse(NativeAudioPlayer.Play());
	}

	@Test
	public void aClipPlayedToItsEndFreesItsPlayer() throws IOException
	{
		NativeAudioPlayer.Play(soundFile("a.ogg").getPath());

		// 2000 + 100 = 2100 ms passes the clip's end, so completion is delivered; the player is
		// expected to be freed, which leaves no-argument Play with nothing to start.
		advance(CLIP_MS + 100);

		assertFalse(NativeAudioPlayer.IsPlaying());
		assertFalse(NativeAudioPlayer.Play());
	}

	@Test
	public void aNewClipReplacesThePlayingOne() throws IOException
	{
		NativeAudioPlayer.Play(soundFile("a.ogg").getPath());
		// Clip b starts 1000 ms into clip a. Advancing another 1100 ms reaches 2100 ms after a's
		// start, past its end, but only 1100 ms into b. IsPlaying must then still be true, so a's
		// end did not stop b.
		advance(CLIP_MS / 2);
		NativeAudioPlayer.Play(soundFile("b.ogg").getPath());

		advance(CLIP_MS / 2 + 100);

		assertTrue(NativeAudioPlayer.IsPlaying());
	}

	@Test
	public void playsNothingUnlessTheRingerIsNormal() throws IOException
	{
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);

		// The silent ringer mode set just above is expected to make Play refuse and return false.
		assertFalse(NativeAudioPlayer.Play(soundFile("a.ogg").getPath()));
	}

	@Test
	public void installFoldersLieUnderExternalStorage()
	{
		// resolved once, when the class loads: the external storage of whichever test came first
		String books = NativeAudioPlayer.GetInstallFolder(false);

		// Only the end of the path is checked, because the folder is fixed when the class loads
		// and the storage root can differ between tests.
		assertTrue(books, books.endsWith("/" + Environment.getExternalStorageDirectory().getName() + "/.MeBooks/products/"));
		assertEquals(books + "comics/", NativeAudioPlayer.GetInstallFolder(true));
	}

	@Test
	public void deletingAFolderRemovesAllItHoldsAndNothingBeside() throws IOException
	{
		File storage = Environment.getExternalStorageDirectory();
		File book = new File(storage, "books/book1");
		File nested = new File(book, "pages/big");
		// Creates book1/pages/big and puts files at two depths, so the delete has to recurse to
		// remove book1.
		assertTrue(nested.mkdirs());
		assertTrue(new File(nested, "p1.png").createNewFile());
		assertTrue(new File(book, "book.xml").createNewFile());
		File sibling = new File(storage, "books/book2");
		assertTrue(sibling.mkdirs());

		// The path is relative to external storage.
		NativeAudioPlayer.DeleteExternalFolder("books/book1");

		assertFalse(book.exists());
		// book2 shares the parent folder "books" and must survive.
		assertTrue(sibling.exists());
	}

	@Test
	public void recordsFromTheMicrophoneUntilStopped()
	{
		String path = new File(activity.getCacheDir(), "voice.3gp").getPath();

		assertTrue(NativeAudioRecorder.StartRecording3GP(path));
		assertTrue(NativeAudioRecorder.IsRecording());

		NativeAudioRecorder.Stop();

		assertFalse(NativeAudioRecorder.IsRecording());
	}

	/**
	 * The device's part when no sound reaches the microphone: Android's own MediaRecorder runs, so
	 * prepare() opens the output file, and stop() fails as it does when no audio was received.
	 */
	@Implements(MediaRecorder.class)
	public static class SilentMicrophone
	{
		@Implementation
		protected void stop()
		{
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = SilentMicrophone.class)
	public void aRecorderThatFailsIsLetGo()
	{
		// The "missing" folder is never created, so opening the output file fails and
		// StartRecording3GP is expected to return false and leave nothing recording.
		String unwritable = new File(activity.getCacheDir(), "missing/voice.3gp").getPath();
		assertFalse(NativeAudioRecorder.StartRecording3GP(unwritable));
		assertFalse(NativeAudioRecorder.IsRecording());

		// A new start after the failure must succeed, showing the failed recorder was let go. Stop
		// then meets the throwing stop(), and IsRecording must still read false.
		assertTrue(NativeAudioRecorder.StartRecording3GP(new File(activity.getCacheDir(), "voice.3gp").getPath()));
		NativeAudioRecorder.Stop();
		assertFalse(NativeAudioRecorder.IsRecording());
	}
}
