/*
 * Plain holder for a name, an address and an int dimlevel, all set once in the constructor.
 */
package com.my.leo.bleshield;

public class RegisterBluetoothDevice {
	public String name;
	public String Address;
	public int dimlevel;
	public RegisterBluetoothDevice(String input_name,String input_Address,int input_dimlevel)
	{
		name=input_name;
		Address=input_Address;
		dimlevel=input_dimlevel;
	}
}
