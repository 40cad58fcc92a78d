package com.my.leo.bleshield;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Runs the app as the manifest joins it: EZProRemote's Scan button opens Register, a tap on a
 * listed module connects it, and Register opens UserInterface. The app's statics outlive a test,
 * so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	static final String A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02";
	Application app;
	BluetoothAdapter adapter;
	EZProRemote main;
	Register register;

	@Before
	public void freshApp() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Register.isConnect = false;
		Register.quit_register = false;
		Register.mService = null;
		Register.mDevice = null;
		Register.mRegisterBT = null;
		UserInterface.is_bluenor = false;
		UserInterface.isremotebut = false;
		UserInterface.ADC_value = 0;
		MyLog.log_enable = true;
	}

	void grantAll() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the app and taps Scan; the modules in range are listed by the scan that starts. */
	Register scan() {
		grantAll();
		main = Robolectric.buildActivity(EZProRemote.class).setup().get();
		main.findViewById(R.id.btnedit2).performClick();
		register = next(main, Register.class);
		idle(0);
		return register;
	}

	/** The scan hands its results out in no set order, so rows are found by address. */
	static int position(String address) {
		for (int i = 0; i < Register.mExtendBT.size(); i++) {
			if (Register.mExtendBT.get(i).device.getAddress().equals(address)) return i;
		}
		return -1;
	}

	void tap(String address) {
		int position = position(address);
		ListView list = register.findViewById(R.id.btlist);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Scans, taps the module and waits for the control screen. */
	UserInterface connect(BleModule module) {
		scan();
		tap(module.address);
		idle(2100);
		return next(register, UserInterface.class);
	}
}
