/*
 * Starts EZProRemote directly under different permission and adapter states and checks what it
 * requests, shows and whether it finishes. It also calls SoundPro and MyLog without any screen.
 * AppRun's setup grants nothing and turns the adapter on, so each test only changes the state it
 * is about.
 */
package com.my.leo.bleshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The main screen, the sounds and the log. */
public class MainScreenTest extends AppRun {

	@Test
	public void openAsksWhatIsMissingScansAndConfirmsBack() {
		// With the adapter off and nothing granted, the screen first asks for the permissions and
		// asks to enable Bluetooth only afterwards.
		shadowOf(adapter).setEnabled(false);
		ActivityController<EZProRemote> run = Robolectric.buildActivity(EZProRemote.class).setup();
		EZProRemote a = run.get();
		ShadowActivity screen = shadowOf(a);
		assertEquals("Scan", ((Button) a.findViewById(R.id.btnedit2)).getText().toString());
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
				screen.getLastRequestedPermission().requestedPermissions);
		// The permission request shows up as a started-for-result activity. The null right after
		// it proves the enable request is not sent at the same time.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivityForResult().intent.getAction());
		assertNull(screen.getNextStartedActivityForResult());
		grantAll();
		// Pausing and resuming runs the check again, now with every permission granted, which
		// leads to the enable request.
		run.pause().resume();
		Intent enable = screen.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// An OK result brings the toast, including its trailing space.
		screen.receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals("Bluetooth has turned on ", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btnedit2).performClick();
		assertEquals(Register.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

		// Back only opens a confirmation; the screen finishes once the positive button is pressed
		// and the looper has run.
		a.onBackPressed();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(a.isFinishing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void grantedPermissionsAreNotAskedAgain() {
		grantAll();
		// With everything granted and the adapter already on, setup sends neither request.
		EZProRemote a = Robolectric.buildActivity(EZProRemote.class).setup().get();
		assertNull(shadowOf(a).getLastRequestedPermission());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void refusingBluetoothOrHavingNoAdapterClosesTheScreen() {
		grantAll();
		shadowOf(adapter).setEnabled(false);
		EZProRemote refused = Robolectric.buildActivity(EZProRemote.class).setup().get();
		Intent enable = shadowOf(refused).getNextStartedActivityForResult().intent;
		shadowOf(refused).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertTrue(refused.isFinishing());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With no adapter at all, create alone is enough to close the screen.
		EZProRemote none = Robolectric.buildActivity(EZProRemote.class).create().get();
		assertTrue(none.isFinishing());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundsPlayAtTheMusicVolume() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// The expected playback volume is the music stream's level over its maximum, for example
		// 7/15 when the maximum is 15.
		float ratio = 7f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SoundPro.initSounds(app);
		// The pool is read through reflection so its shadow can report the playbacks.
		Field field = SoundPro.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(null));

		SoundPro.playSound(app, Constant.SOUND_SWITCHON);
		SoundPro.playSound(app, Constant.SOUND_SWITCHOFF);
		// Id 9 is played too, yet each of the two sound resources still records exactly one
		// playback.
		SoundPro.playSound(app, 9);
		List<ShadowSoundPool.Playback> on = pool.getResourcePlaybacks(R.raw.switchon);
		assertEquals(1, on.size());
		assertEquals(ratio, on.get(0).leftVolume, 1e-6);
		assertEquals(ratio, on.get(0).rightVolume, 1e-6);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.switchoff).size());
	}

	@Test
	public void logsArePrefixedSilencedAndCountMemoryInMegabytes() {
		MyLog.i("Scan", "found");
		MyLog.e("Scan", "lost");
		// The tag gets MAINTAG put in front of it, while the message is logged unchanged.
		assertEquals(2, ShadowLog.getLogsForTag(MyLog.MAINTAG + "Scan").size());
		assertEquals("found", ShadowLog.getLogsForTag(MyLog.MAINTAG + "Scan").get(0).msg);

		MyLog.mem("Heap", "start");
		String used = ShadowLog.getLogsForTag(MyLog.MAINTAG + "Heap").get(0).msg;
		// The memory line is the caller's text followed by the used heap in whole megabytes.
		assertTrue(used, used.matches("start usedMemory: \\d+MB"));

		// With log_enable off, both the level calls and mem write nothing.
		MyLog.log_enable = false;
		MyLog.d("Quiet", "x");
		MyLog.mem("QuietHeap", "x");
		assertTrue(ShadowLog.getLogsForTag(MyLog.MAINTAG + "Quiet").isEmpty());
		assertTrue(ShadowLog.getLogsForTag(MyLog.MAINTAG + "QuietHeap").isEmpty());
	}
}
