/*
 * Holds the fixed values the app shares: GATT service and characteristic UUID strings, text
 * commands named for sending to or receiving from the device, dialog selector codes, a device
 * count limit, signal thresholds, sound indices and pin-mode codes.
 */
package com.my.leo.bleshield;

public class Constant {

	/*Services UUID*/
	final static String UUIDS_BATTERY_SERVER = 	"0000180f-0000-1000-8000-00805f9b34fb";		//Battery Level characteristic 2a19
	final static String UUIDS_IMMEDIATE_ALERT = "00001802-0000-1000-8000-00805f9b34fb";		//Alert
	
	/*Characteristic UUID*/
	final static String UUIDC_BATTERY_VOLUME = "00002a19-0000-1000-8000-00805f9b34fb";
	final static String UUIDC_ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";
	
	
	/*BLE Send Command*/
	static final String BLE_SCMD_ON = "sbleon";
	static final String BLE_SCMD_OFF = "sbleof";
	static final String BLE_SCMD_INI = "Ini=?";
	
	static final String BLE_SCMD_LOUT = "ezs602";
	static final String BLE_SCMD_LIN = "ezs603";
	static final String BLE_SCMD_LALL = "ezs601";
	static final String BLE_SCMD_DIM = "ezs501";

	/**
	 * MyDialogFragment appends the new name to this prefix, so "Lamp" is sent as the UTF-8 bytes
	 * of "rename:Lamp".
	 */
	static final String BLE_SCMD_RENAME = "rename:";
	static final String BLE_SCMD_BEEP = "sblebee";
	
	/*BLE Receive Command*/
	static final String BLE_RCMD_RSSI = "rsi:";
	static final String BLE_RCMD_BATLEVEL = "bat:";
	
	static final String BLE_RCMD_INIOFF = "Initial Off";
	static final String BLE_RCMD_INION = "Initial On";
	
	static final String BLE_RCMD_INCBUT = "ButInc";
	static final String BLE_RCMD_DECBUT = "ButDec";
	
	
	
	/**
	 * MyDialogFragment.onCreateDialog builds a dialog only for EDITNAME and GTYPE; any other "num"
	 * value makes it return null.
	 */
	static final int SHOW_DIALOG_EDITNAME = 1;
	static final int SHOW_DIALOG_ONTIMER = 2;
	static final int SHOW_DIALOG_OFFTIMER = 3;
	static final int SHOW_DIALOG_RESET = 4;
	static final int SHOW_DIALOG_GTYPE = 5;
	
	/**
	 * The rename dialog stores a name only when Register.mRegisterBT holds at least this many
	 * entries.
	 */
	static final int MAX_DEVICES = 4;
	
	/**
	 * Subtracted from the pixel height in EZProRemote.getScreenInch; at zero the full height is
	 * kept.
	 */
	static final float TFT_TITLE = 0;
	
	/*Gain Signal Level*/
	static final int SIGNAL_0 = 0;
	static final int SIGNAL_1 = -98;
	static final int SIGNAL_2 = -90;
	static final int SIGNAL_3 = -80;
	static final int SIGNAL_4 = -70;
	static final int SIGNAL_5 = -54;
	
	/*Sound*/
	final static int SOUND_SWITCHON = 2;
	final static int SOUND_SWITCHOFF = 3;
	
	/*IO*/
	final static int GPIO_OUTPUT = 0;
	final static int GPIO_INPUT = 1;
	final static int GPIO_PWM = 2;
	
	public Constant() {
	}
}
