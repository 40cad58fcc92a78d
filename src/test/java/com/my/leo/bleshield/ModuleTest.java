/*
 * Covers Register's scan list, the connection sequence, and how UserInterface sorts the module's
 * notifications. Each BleModule registers its scan result and its GATT answer when it is
 * constructed, so modules are built before scan() or connect(). Rows are checked by rendering
 * fresh views from the list adapter. Timing comes from idle, which runs the main looper's delayed
 * work.
 */
package com.my.leo.bleshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;


/** Scanning, connecting, receiving from the module and losing it. */
public class ModuleTest extends AppRun {

	/**
	 * Builds a new row view for the position on each call, so it reflects the adapter's data at
	 * that moment.
	 */
	private View row(int position) {
		ListView list = register.findViewById(R.id.btlist);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void scanListsEachModuleOnceAndStops() {
		// A1 is advertised twice with different levels but listed once, and the nameless A2 shows
		// as "Unknown device".
		new BleModule("Shield", A1, -50, true);
		new BleModule(null, A2, -100, true);
		new BleModule("Shield", A1, -90, true);
		scan();
		Button scanBut = register.findViewById(R.id.scan2but);
		assertEquals("Cancel", scanBut.getText().toString());
		assertEquals(View.VISIBLE, register.findViewById(R.id.mPBfind).getVisibility());
		ListView list = register.findViewById(R.id.btlist);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(position(A1)), second = row(position(A2));
		assertEquals("Shield", text(first, R.id.text1));
		assertEquals(A1, text(first, R.id.text_size));
		assertEquals("Unknown device", text(second, R.id.text1));
		assertEquals("-100 dBm", text(second, R.id.text_level));

		// The scan stops on its own after 10 s: the button reads Scan again and the progress bar
		// is gone.
		idle(10000);
		assertEquals("Scan", scanBut.getText().toString());
		assertEquals(View.GONE, register.findViewById(R.id.mPBfind).getVisibility());

		scanBut.performClick();
		assertEquals("Cancel", scanBut.getText().toString());
		// A new scan keeps the rows already found; a second click cancels it.
		assertEquals(2, list.getAdapter().getCount());
		scanBut.performClick();
		assertEquals("Scan", scanBut.getText().toString());

		// With the adapter off the click starts no scan. Once the adapter is back on, the same
		// click starts one.
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		shadowOf(adapter).setEnabled(false);
		scanBut.performClick();
		assertEquals("Scan", scanBut.getText().toString());
		shadowOf(adapter).setEnabled(true);
		scanBut.performClick();
		assertEquals("Cancel", scanBut.getText().toString());
	}

	@Test
	public void signalBarsFollowTheLevelThresholds() {
		// Each pair sits on either side of a threshold: -59 shows 3 bars, -60 to -84 show 2, -85
		// to -110 show 1, and -111 shows 0.
		int[] rssi = {-59, -60, -84, -85, -110, -111};
		int[] icon = {R.drawable.ic_rssi_3_bars, R.drawable.ic_rssi_2_bars, R.drawable.ic_rssi_2_bars,
				R.drawable.ic_rssi_1_bar, R.drawable.ic_rssi_1_bar, R.drawable.ic_rssi_0_bar};
		for (int i = 0; i < rssi.length; i++) new BleModule("M" + i, "00:11:22:33:45:0" + i, rssi[i], true);
		scan();
		for (int i = 0; i < rssi.length; i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) row(position("00:11:22:33:45:0" + i)).findViewById(R.id.level)).getDrawable()).getBitmap();
			Bitmap expected = BitmapFactory.decodeResource(app.getResources(), icon[i]);
			assertTrue("rssi " + rssi[i], shown.sameAs(expected));
		}
	}

	@Test
	public void tappedModuleConnectsAndOpensTheControlScreen() {
		BleModule module = new BleModule("Shield", A1, -50, true);
		new BleModule("Other", A2, -70, true);
		scan();
		tap(A1);
		// The tap hides the list and shows the progress bar until the link is ready.
		assertEquals(View.GONE, register.findViewById(R.id.btlist).getVisibility());
		assertEquals(View.VISIBLE, register.findViewById(R.id.mPBfind).getVisibility());
		idle(1000);
		assertTrue(Register.isConnect);
		// The last write one second in is the descriptor's enable value, so TX notification is
		// already switched on.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, module.written());
		// The control screen opens only after a further 1.1 s, about 2 s after the tap.
		assertNull(shadowOf(register).getNextStartedActivity());
		idle(1100);
		assertNotNull(next(register, UserInterface.class));
	}

	@Test
	public void moduleMessagesReachTheControlScreen() {
		BleModule module = new BleModule("Shield", A1, -50, true);
		connect(module);
		// A plain text message ends up as the app's next write to RX.
		module.send(utf8("Test123"));
		idle(0);
		assertArrayEquals(utf8("Test123"), module.written());

		// A message is sorted by its first three bytes. "But" sets the button flag and code, and
		// "Adc" sets the ADC flag and value. Anything else lands whole in ATStr.
		module.send(utf8("But=x"));
		idle(0);
		assertTrue(UserInterface.isremotebut);
		assertEquals('=', UserInterface.But_value);
		UserInterface.isremotebut = false;

		module.send(utf8("Adc7x"));
		idle(0);
		assertTrue(UserInterface.isremoteadc);
		assertEquals('7', UserInterface.ADC_value);

		module.send(utf8("OK+ready"));
		idle(0);
		assertEquals("OK+ready", UserInterface.ATStr);
	}

	@Test
	public void singleBytesAreButtonCodesExceptZeroAndOne() {
		BleModule module = new BleModule("Shield", A1, -50, true);
		connect(module);
		UserInterface.ATStr = "";
		// A single byte of 0 or 1 is dropped without a trace, while any other single byte counts
		// as a button code.
		module.send(new byte[] {0x00});
		module.send(new byte[] {0x01});
		idle(0);
		assertFalse(UserInterface.isremotebut);
		assertEquals("", UserInterface.ATStr);
		module.send(new byte[] {'?'});
		idle(0);
		assertTrue(UserInterface.isremotebut);
		assertEquals('?', UserInterface.But_value);
		module.send(utf8("Tes"));
		idle(0);
		assertEquals("Tes", UserInterface.ATStr);
	}

	@Test
	public void droppedLinkClosesAndTheControlScreenSaysSo() {
		BleModule module = new BleModule("Shield", A1, -50, true);
		UserInterface control = connect(module);
		// 2.4 s after the drop, the link is marked down and the screen says so. A later message no
		// longer reaches RX, so the last write stays the descriptor value.
		module.drop();
		idle(2400);
		assertFalse(Register.isConnect);
		assertEquals("Disconnected", ((TextView) control.findViewById(R.id.mAtt1)).getText().toString());
		module.send(utf8("Test123"));
		idle(0);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, module.written());
	}

	@Test
	public void moduleWithoutUartIsDisconnected() {
		// A module without UART never reaches the connected state, and no control screen opens
		// within 2.1 s.
		new BleModule("Plain", A1, -50, false);
		scan();
		tap(A1);
		idle(2100);
		assertFalse(Register.isConnect);
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void disconnectWithinTwoSecondsKeepsTheControlScreenShut() {
		BleModule module = new BleModule("Shield", A1, -50, true);
		scan();
		tap(A1);
		idle(1000);
		// A drop one second after the tap is early enough that nothing is started by the 2.1 s
		// mark.
		module.drop();
		idle(1100);
		assertNull(shadowOf(register).getNextStartedActivity());
	}
}
