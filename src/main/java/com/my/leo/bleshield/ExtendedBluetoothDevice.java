/*
 * Pairs a BluetoothDevice with its signal reading, bond flag, distance and link flag, and makes
 * two wrappers equal when their devices share a MAC address, so a list search finds the same
 * device whatever its readings. AddressComparator searches such a list by a bare address string:
 * ArrayList.indexOf calls equals on the object passed in, so its equals is the one used.
 */
package com.my.leo.bleshield;

import android.bluetooth.BluetoothDevice;

public class ExtendedBluetoothDevice {

	public BluetoothDevice device;
	public int rssi;
	public boolean isBonded;
	public int distance;
	public boolean islink;

	public ExtendedBluetoothDevice(BluetoothDevice device, int rssi, boolean isBonded, int distance, boolean islink) {
		this.device = device;
		this.rssi = rssi;
		this.isBonded = isBonded;
		this.distance = distance;
		this.islink = islink;
	}

	@Override
    public boolean equals(Object o) {
        if(o instanceof ExtendedBluetoothDevice){
            ExtendedBluetoothDevice device = (ExtendedBluetoothDevice) o;
            // Both wrapped devices must be non-null, or getAddress throws.
            return this.device.getAddress().equals(device.device.getAddress());
        }else{
            return super.equals(o);
        }
    }

	public static class AddressComparator {
		/**
		 * Must be set before comparing, because equals calls address.equals.
		 */
		public String address;
		public AddressComparator() {
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof ExtendedBluetoothDevice){
				ExtendedBluetoothDevice device = (ExtendedBluetoothDevice) o;
				return this.address.equals(device.device.getAddress());
			}else{
				return super.equals(o);
			}
		}

	}
}
