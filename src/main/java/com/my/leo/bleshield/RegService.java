/*
 * Holds the one GATT link that Register works through. A client binds, reaches the instance
 * through LocalBinder, calls initialize before connect, and then reacts to broadcasts. A
 * connection starts service discovery right away. The UART lookups in enableTXNotification and
 * writeRXCharacteristic read the services that discovery fills in. mBluetoothGatt is shared
 * between the client's calls and the GATT callbacks: connect sets it and close clears it.
 */
package com.my.leo.bleshield;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Bound service that holds the GATT link to one BLE module and speaks the UART profile over it:
 * the app writes RX, the module notifies TX. Every event reaches Register as a local broadcast
 * with the action strings that Register.makeGattUpdateIntentFilter lists.
 */
public class RegService extends Service {
	private final static String TAG = "RegService";

	/**
	 * Register's intent filter matches these exact strings, so an action renamed here and not
	 * there is silently never received.
	 */
	static final String ACTION_GATT_CONNECTED = "com.my.leo.reg.switchcontroller.ACTION_GATT_CONNECTED";
	static final String ACTION_GATT_DISCONNECTED = "com.my.leo.reg.switchcontroller.ACTION_GATT_DISCONNECTED";
	static final String ACTION_GATT_SERVICES_DISCOVERED = "com.my.leo.reg.switchcontrollerACTION_GATT_SERVICES_DISCOVERED";
	static final String ACTION_DATA_AVAILABLE = "com.my.leo.reg.switchcontroller.ACTION_DATA_AVAILABLE";
	static final String DEVICE_DOES_NOT_SUPPORT_BLE = "com.my.leo.reg.switchcontroller.DEVICE_DOES_NOT_SUPPORT_BLE";
	static final String EXTRA_DATA = "com.my.leo.reg.switchcontroller.EXTRA_DATA";

	/**
	 * The UART service and its two characteristics: the app writes to RX, and the module notifies
	 * on TX.
	 */
	static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * The Bluetooth client characteristic configuration descriptor; writing the enable value into
	 * it is what makes the module send TX notifications.
	 */
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set by initialize; while it is null, connect refuses every address.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until connect and again after close; each public method that uses it checks for null
	 * first.
	 */
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Hands back the service instance itself, so a client must run in the same process to use it.
	 */
	public class LocalBinder extends Binder {
		RegService getService() {
			return RegService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Each GATT event becomes an action-only broadcast; status codes are logged at most and never
	 * forwarded.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery is chained here so that a connection always leads to
				// onServicesDiscovered; connecting and disconnecting states fall through with no
				// broadcast.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				// A failed discovery sends nothing, so a receiver waiting for the discovered
				// action simply never hears back.
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications from any other characteristic are dropped; TX bytes go out as the raw
			// array under EXTRA_DATA.
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_DATA, characteristic.getValue());
				LocalBroadcastManager.getInstance(RegService.this).sendBroadcast(intent);
			}
		}
	};

	private void broadcastUpdate(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Takes the adapter from the BluetoothManager. False when the device has none.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing manager and a missing adapter both end as false.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Opens a GATT connection to the module at this address; the result arrives as a broadcast.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false the stack tries a direct connection to the module; the outcome
		// arrives later in onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Only the link is dropped here; the GATT object stays until close, and the
			// disconnected state still arrives through the callback.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Returns the UART characteristic, or null after telling Register that the module lacks it.
	 */
	private BluetoothGattCharacteristic uartCharacteristic(UUID uuid) {
		// Callers have already checked mBluetoothGatt for null. A missing service and a missing
		// characteristic both end in the same null result and broadcast.
		BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
		if (characteristic == null) {
			Log.e(TAG, "UART service or characteristic " + uuid + " not found");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_BLE);
		}
		return characteristic;
	}

	/**
	 * Asks the module to notify TX by writing its client configuration descriptor.
	 */
	public void enableTXNotification() {
		if (mBluetoothGatt == null) return;
		BluetoothGattCharacteristic txChar = uartCharacteristic(TX_CHAR_UUID);
		if (txChar == null) return;
		// The first call only routes notifications to mGattCallback on this side; the descriptor
		// write then switches them on at the module.
		mBluetoothGatt.setCharacteristicNotification(txChar, true);
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void writeRXCharacteristic(byte[] value) {
		if (mBluetoothGatt == null) return;
		BluetoothGattCharacteristic rxChar = uartCharacteristic(RX_CHAR_UUID);
		if (rxChar == null) return;
		rxChar.setValue(value);
		// False means the write could not be started; this is only logged, and the caller is never
		// told.
		boolean status = mBluetoothGatt.writeCharacteristic(rxChar);
		Log.d(TAG, "write RXchar - status=" + status);
	}
}
