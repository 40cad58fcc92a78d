// Stand-in (stubs/): the BLE shield module, a device that is not rebuilt here.
package com.my.leo.bleshield;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Stand-in for the BLE shield module, a device that is not rebuilt here. On Robolectric's
 * Bluetooth shadows it advertises its name and address to the next scan, answers the app's GATT
 * connection, serves the Nordic UART service (or only a battery service when built without it),
 * keeps what the app wrote, notifies TX with the bytes it is given, and drops the link.
 */
public class BleModule {
	static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final UUID BATTERY = UUID.fromString(Constant.UUIDS_BATTERY_SERVER);

	public final String address;
	private final BluetoothGattCharacteristic tx;
	private final BluetoothGattService service;
	private BluetoothGatt gatt;

	public BleModule(String name, String address, int rssi, boolean uart) {
		this.address = address;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		if (uart) {
			service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(RX,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
			service.addCharacteristic(tx);
		} else {
			service = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		}
		shadowOf(device).setGattConnectionInterceptor(this::answer);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
	}

	private void answer(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(tx);
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
	}

	/** What the app wrote last, to RX or to a descriptor; null before any write. */
	public byte[] written() {
		return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
	}

	/** Sends these bytes to the app as a TX notification. */
	public void send(byte[] bytes) {
		tx.setValue(bytes);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
	}

	public void drop() {
		shadowOf(gatt).notifyDisconnection(address);
	}
}
