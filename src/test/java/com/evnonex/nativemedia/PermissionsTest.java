/*
 * Tests the permission checks, the permission requests and the country code, each with a fresh
 * activity. A request is observed as the system prompt the activity started for result. prompt()
 * fetches that prompt, and answer() plays back the user's choice as its result, for one permission
 * and one outcome. The tests set and read the public static flags such as hasCameraPermission
 * directly, to show that an answer overwrites them. Messages to the game are read through
 * DialogsTest.unityMessages.
 */
package com.evnonex.nativemedia;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Check a permission, ask for one, the country code. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
	private NativePermissions activity;

	@Before
	public void startAsTheGameDoes()
	{
		activity = Robolectric.setupActivity(NativePermissions.class);
		NativePermissions.Init(activity);
	}

	private void grant(String permission)
	{
		// Grants in the shadow application, whose grant state the Has checks follow.
		shadowOf(activity.getApplication()).grantPermissions(permission);
	}

	/** The system prompt that the last request started; null when none was. */
	private ShadowActivity.IntentForResult prompt()
	{
		// Robolectric consumes the entry it returns, so a second call yields the next prompt, or
		// null.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The user's answer, delivered as Android delivers it: the prompt's activity result. */
	private void answer(ShadowActivity.IntentForResult prompt, String permission, int result)
	{
		// The names and results arrays are parallel: index 0 pairs the permission with its
		// outcome.
		Intent data = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void eachCheckFollowsTheGrant()
	{
		// Pairs each permission with the check meant to follow it. The casts are needed because
		// the table is Object[][].
		Object[][] checks = {
				{ Manifest.permission.INTERNET, (BooleanSupplier) NativePermissions::HasInternetPermission },
				{ Manifest.permission.ACCESS_NETWORK_STATE, (BooleanSupplier) NativePermissions::HasAccessNetworkStatePermission },
				{ Manifest.permission.GET_ACCOUNTS, (BooleanSupplier) NativePermissions::HasGetAccountsPermission },
				{ Manifest.permission.CAMERA, (BooleanSupplier) NativePermissions::HasCameraPermission },
				{ Manifest.permission.RECORD_AUDIO, (BooleanSupplier) NativePermissions::HasMicrophonePermission },
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE, (BooleanSupplier) NativePermissions::HasPhotoAlbumAccessPermission },
		};
		for (Object[] check : checks)
		{
			BooleanSupplier has = (BooleanSupplier) check[1];
			// Each check must be false before its grant and true after it; the permission name
			// labels any failure.
			assertFalse((String) check[0], has.getAsBoolean());
			grant((String) check[0]);
			assertTrue((String) check[0], has.getAsBoolean());
		}
		// Camera was granted in the loop, so refreshing the camera status returns true.
		assertTrue(NativePermissions.refreshServicePermissionStatus(activity, NativePermissions.PermissionRequestType.camera));
	}

	@Test
	public void askingAndGrantingSendsGranted()
	{
		NativePermissions.getInstance().RequestMicrophonePermission();

		ShadowActivity.IntentForResult prompt = prompt();
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		// The grant comes before the answer, so the state the plug-in reads agrees with the
		// granted result.
		grant(Manifest.permission.RECORD_AUDIO);
		answer(prompt, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

		assertEquals(asList("NativePermissions.Notify_MicrophonePermissionGranted(Example Studio)"), DialogsTest.unityMessages());
		assertTrue(NativePermissions.hasMicrophonePermission);
	}

	@Test
	public void aDeniedOrCancelledPromptSendsRequired()
	{
		// Presetting the flag to true proves that the denial sets it false, instead of just
		// leaving it unchanged.
		NativePermissions.hasCameraPermission = true;
		NativePermissions.getInstance().RequestCameraPermission();
		answer(prompt(), Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
		assertFalse(NativePermissions.hasCameraPermission);

		NativePermissions.hasPhotoAlbumAccessPermission = true;
		NativePermissions.getInstance().RequestPhotoAlbumAccessPermission();
		// A cancelled prompt with no data is expected to count as not granted, turning the preset
		// flag false.
		shadowOf(activity).receiveResult(prompt().intent, Activity.RESULT_CANCELED, null);
		assertFalse(NativePermissions.hasPhotoAlbumAccessPermission);

		assertEquals(asList("NativePermissions.Notify_CameraPermissionRequired(Example Studio)",
				"NativePermissions.Notify_PhotoAlbumAccessPermissionRequired(Example Studio)"), DialogsTest.unityMessages());
	}

	@Test
	public void aPermissionAlreadyHeldIsNotAskedFor()
	{
		grant(Manifest.permission.GET_ACCOUNTS);
		// With the flag false but the permission held, the request should find the grant, start no
		// prompt, send nothing and set the flag true.
		NativePermissions.hasGetAccountsPermission = false;

		NativePermissions.getInstance().RequestGetAccountsPermission();

		assertNull(prompt());
		assertEquals(emptyList(), DialogsTest.unityMessages());
		assertTrue(NativePermissions.hasGetAccountsPermission);
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void countryCodeFollowsTheLocale()
	{
		// The fr-rFR qualifier puts the device in a French locale for France, so the country code
		// is "FR".
		assertEquals("FR", NativePermissions.GetCountryCode());
	}
}
