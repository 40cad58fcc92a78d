/*
 * Checks the control screen end to end: each test calls open, which scans, taps a UART module and
 * waits for UserInterface. It then reads two things: the bytes the app last wrote to RX, through
 * module.written, and the static fields that UserInterface and Register expose. module.send plays
 * the module's replies, and idle advances the main looper so that posted timers and handlers run.
 * Dialogs are opened by calling the non-public showDialogNew through reflection. The test then
 * takes the latest dialog Robolectric recorded, which is the one just shown.
 */
package com.my.leo.bleshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/** The control screen and its two dialogs. */
public class ControlTest extends AppRun {
	/**
	 * Both fields are filled by open and used by the helpers below.
	 */
	private BleModule module;
	private UserInterface control;

	/**
	 * The module advertises the UART service, so connect runs through to the control screen.
	 */
	private void open() {
		module = new BleModule("Shield", A1, -50, true);
		control = connect(module);
	}

	private void click(int id) {
		control.findViewById(id).performClick();
	}

	/**
	 * Only the latest write is kept, so this decodes the most recent command as UTF-8.
	 */
	private String sent() {
		return new String(module.written(), StandardCharsets.UTF_8);
	}

	private AlertDialog dialog(int num) throws Exception {
		Method show = UserInterface.class.getDeclaredMethod("showDialogNew", int.class);
		show.setAccessible(true);
		show.invoke(control, num);
		// Lets anything the dialog posts while showing run before the dialog is read.
		idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(0);
	}

	/**
	 * The background keeps no resource id, so the test compares its pixels with the decoded
	 * drawable.
	 */
	private boolean shows(View view, int drawable) {
		return ((BitmapDrawable) view.getBackground()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
	}

	@Test
	public void textIsSentWithANewlineOnlyWhileConnected() {
		open();
		((EditText) control.findViewById(R.id.sendText)).setText("hello");
		click(R.id.sendButton);
		assertEquals("hello\n", sent());
		Register.isConnect = false;
		((EditText) control.findViewById(R.id.sendText)).setText("lost");
		click(R.id.sendButton);
		assertEquals("hello\n", sent());
	}

	@Test
	public void ledSwitchesInBothCommandForms() {
		// The toggle state survives the switch of command form: the clicks write 0, then 1, then
		// "LedOn\n", then "LedOf\n".
		open();
		click(R.id.ledbut);
		assertArrayEquals(new byte[] {0}, module.written());
		click(R.id.ledbut);
		assertArrayEquals(new byte[] {1}, module.written());
		assertEquals("Control remote LED.", UserInterface.ATStr);
		UserInterface.is_bluenor = true;
		click(R.id.ledbut);
		assertEquals("LedOn\n", sent());
		click(R.id.ledbut);
		assertEquals("LedOf\n", sent());
	}

	@Test
	public void blinkTestSendsEveryFifthTickAndCountsAcks() {
		// Each idle of 1000 ms yields one send while the test runs, alternating 0 and 1. An 'A'
		// reply counts as one ack, which gives "1/2". After the test is disabled, a further second
		// leaves the count at 3.
		open();
		click(R.id.bidbut);
		assertEquals("test enabled", UserInterface.ATStr);
		idle(1000);
		assertEquals(1, UserInterface.ble_send_cnt);
		assertArrayEquals(new byte[] {0}, module.written());
		idle(1000);
		assertEquals(2, UserInterface.ble_send_cnt);
		assertArrayEquals(new byte[] {1}, module.written());
		module.send(new byte[] {'A'});
		idle(200);
		assertEquals("BLE module ack:1/2", ((TextView) control.findViewById(R.id.mAtt1)).getText().toString());
		UserInterface.is_bluenor = true;
		idle(1000);
		assertEquals("LedOn\n", sent());
		click(R.id.bidbut);
		assertEquals("test disabled", UserInterface.ATStr);
		idle(1000);
		assertEquals(3, UserInterface.ble_send_cnt);
		Register.isConnect = false;
		click(R.id.bidbut);
		assertEquals("No connect", UserInterface.ATStr);
	}

	@Test
	public void remoteButtonsFlipTheIndicatorAndMapPerModuleType() {
		open();
		View indicator = control.findViewById(R.id.ledremotebut);
		// Each notification is "But", then a code, then a trailing byte. In basic mode the codes
		// "=>?0" map to buttons 1 to 4; in the other mode the codes are ">?01". The indicator
		// shows green on buttons 1 and 3 and gray on buttons 2 and 4.
		String basic = "=>?0", bluenor = ">?01";
		for (int i = 0; i < 4; i++) {
			module.send(utf8("But" + basic.charAt(i) + "x"));
			idle(200);
			assertEquals("Remote button " + (i + 1) + " pressed.", UserInterface.ATStr);
			assertTrue(shows(indicator, i % 2 == 0 ? R.drawable.ledgreen : R.drawable.ledgray));
		}
		UserInterface.is_bluenor = true;
		for (int i = 0; i < 4; i++) {
			module.send(utf8("But" + bluenor.charAt(i) + "x"));
			idle(200);
			assertEquals("Remote button " + (i + 1) + " pressed.", UserInterface.ATStr);
		}
	}

	@Test
	public void adcSamplesAreCappedAndScaledToThePlot() {
		open();
		// The plot is taken as the fourth child of the label's parent, so reordering that layout
		// breaks this lookup.
		View plot = ((ViewGroup) control.findViewById(R.id.mAtt1).getParent()).getChildAt(3);
		assertTrue(plot instanceof MyViewPing);
		assertEquals(plot.getHeight(), MyViewPing.BottomY);
		// For example, a 300 px plot gives mYOffset 150 and top 290. An 'x' sample (120) sits at
		// 290. A '2' sample (50) gives 50*290/100 = 145, and the older sample moves to slot 1.
		float top = MyViewPing.BottomY - MyViewPing.mYOffset / 15f;
		module.send(utf8("Adcxx"));
		idle(500);
		assertEquals((int) top, MyViewPing.PingUpTime[0], 0);
		module.send(utf8("Adc2x"));
		idle(500);
		assertEquals((int) ('2' * top / 100), MyViewPing.PingUpTime[0], 0);
		assertEquals((int) top, MyViewPing.PingUpTime[1], 0);
	}

	@Test
	public void renameReplacesTheEntrySendsItAndEndsRegistration() throws Exception {
		open();
		// The list is filled up to MAX_DEVICES so that slot 1 exists; regposition picks the entry
		// that the rename replaces.
		for (int i = 0; i < Constant.MAX_DEVICES; i++) Register.mRegisterBT.add(new RegisterBluetoothDevice("R" + i, "AA:" + i, 10));
		EZProRemote.regposition = 1;
		AlertDialog rename = dialog(Constant.SHOW_DIALOG_EDITNAME);
		((EditText) rename.findViewById(R.id.searchentry_edit)).setText("Lamp");
		press(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals("rename:Lamp", sent());
		assertEquals("Lamp", Register.mRegisterBT.get(1).name);
		// The replaced entry takes the connected module's address as well as the new name.
		assertEquals(A1, Register.mRegisterBT.get(1).Address);
		// Register shows the wait text 300 ms after the rename, but it only finishes once the
		// further 8000 ms have passed.
		idle(300);
		assertEquals("Please wait…", ((TextView) register.findViewById(R.id.brokel)).getText().toString());
		assertFalse(register.isFinishing());
		idle(8000);
		assertTrue(register.isFinishing());
	}

	@Test
	public void renameNeedsANameAConnectionAndCancelDisconnects() throws Exception {
		// An empty name only raises a toast. With no connection, a named rename raises a different
		// toast and leaves quit_register false. Cancel is the only path shown here that ends
		// registration and marks the link as down.
		open();
		AlertDialog rename = dialog(Constant.SHOW_DIALOG_EDITNAME);
		press(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The name is too short.", ShadowToast.getTextOfLatestToast());
		Register.isConnect = false;
		rename = dialog(Constant.SHOW_DIALOG_EDITNAME);
		((EditText) rename.findViewById(R.id.searchentry_edit)).setText("Lamp");
		press(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Not connected.", ShadowToast.getTextOfLatestToast());
		assertFalse(Register.quit_register);
		Register.isConnect = true;
		press(dialog(Constant.SHOW_DIALOG_EDITNAME), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Register.quit_register);
		assertFalse(Register.isConnect);
	}

	@Test
	public void pinTypeDialogStoresTheCheckedChoiceAndIgnoresKeys() throws Exception {
		open();
		// seltype preselects the checked row, and whichsel 3 routes the confirmed choice into
		// P03type.
		UserInterface.seltype = Constant.GPIO_PWM;
		UserInterface.whichsel = 3;
		AlertDialog type = dialog(Constant.SHOW_DIALOG_GTYPE);
		assertEquals(Constant.GPIO_PWM, type.getListView().getCheckedItemPosition());
		// A full back-key press leaves the dialog open, so the choice can only be ended through
		// its buttons.
		type.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		type.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(type.isShowing());
		press(type, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Constant.GPIO_PWM, UserInterface.P03type);

		type = dialog(Constant.SHOW_DIALOG_GTYPE);
		// A clicked row overrides the preselection when the dialog is confirmed.
		shadowOf(type).clickOnItem(Constant.GPIO_INPUT);
		press(type, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Constant.GPIO_INPUT, UserInterface.P03type);
	}
}
