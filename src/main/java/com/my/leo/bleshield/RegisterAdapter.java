/*
 * Adapter for the device list on the Register screen; it reads and writes the static
 * Register.mExtendBT list instead of keeping its own, so list positions and that list's indexes
 * are the same. Each row shows the name, the MAC address, the RSSI in dBm and one of four signal
 * icons, picked with the same 0..100 level formula that Register uses when adding devices. The
 * icons are decoded once in the constructor and shared by every row.
 */
package com.my.leo.bleshield;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RegisterAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Bitmap rssiIcon0;
	private Bitmap rssiIcon1;
	private Bitmap rssiIcon2;
	private Bitmap rssiIcon3;

	  public RegisterAdapter(Context context) {
	    super();

	    mInflater = LayoutInflater.from(context);    
	    rssiIcon0 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rssi_0_bar);
	    rssiIcon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rssi_1_bar);
	    rssiIcon2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rssi_2_bars);
	    rssiIcon3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rssi_3_bars);
	  }

	  /**
	   * Does not refresh the view; the caller must call notifyDataSetChanged afterwards, as the
	   * scan callback does.
	   */
	  public void addDevice(ExtendedBluetoothDevice device) {
	    Register.mExtendBT.add(device);
	  }

	  public BluetoothDevice getDevice(int position) {
	    return Register.mExtendBT.get(position).device;
	  }
	  
	  public void clear() {
		  Register.mExtendBT.clear();
	  }
	  
	  @Override
	  public int getCount() {
	    return Register.mExtendBT.size();
	  }

	  @Override
	  public Object getItem(int position) {
	    return Register.mExtendBT.get(position).device;
	  }

	  @Override
	  public long getItemId(int position) {
	    // Ids are positions, so they shift when the list is cleared and refilled.
	    return position;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

	    ViewHolder holder;
	    // General ListView optimization code.
	    if (convertView == null) {
	      convertView = mInflater.inflate(R.layout.ada_pdx_row, null);
	      holder = new ViewHolder();
	      holder.deviceName = convertView.findViewById(R.id.text1);
	      holder.deviceAddress = convertView.findViewById(R.id.text_size);
	      holder.deviceDb = convertView.findViewById(R.id.text_level);
	      holder.iconImg = convertView.findViewById(R.id.icon);
	      holder.levelImg = convertView.findViewById(R.id.level);
			holder.deviceName.setTextColor(Color.BLACK);
	      convertView.setTag(holder);
	    }
	    else {
	      holder = (ViewHolder) convertView.getTag();
	    }

	    BluetoothDevice device = Register.mExtendBT.get(position).device;
	    String deviceName = device.getName();
	    // A null or empty name shows the unknown_device string.
	    if (deviceName != null && deviceName.length() > 0){
	    		holder.deviceName.setText(deviceName);
	    }
	    else{
	      holder.deviceName.setText(R.string.unknown_device);
	    }
	    holder.deviceAddress.setText(device.getAddress());
	    int rssi = Register.mExtendBT.get(position).rssi;
	    holder.deviceDb.setText(rssi+" dBm");
	    // For example -60 dBm gives level 45, which selects rssiIcon2, while -50 dBm gives 52 and
	    // selects rssiIcon3.
	    final int level = (int)(100*(rssi+127.0f)/147.0f);
	    
	    // Bands: above 45 selects rssiIcon3, 29 to 45 rssiIcon2, 11 to 28 rssiIcon1, and 10 or
	    // less rssiIcon0.
	    if(level>45)
	    	holder.levelImg.setImageBitmap(rssiIcon3);
        else if(level>28 && level<=45)
        	holder.levelImg.setImageBitmap(rssiIcon2);
        else if(level>10 && level<=28)
        	holder.levelImg.setImageBitmap(rssiIcon1);
        else     
        	holder.levelImg.setImageBitmap(rssiIcon0);  
	    return convertView;
	  }

	  private class ViewHolder {
	    TextView deviceName;
	    TextView deviceAddress;
	    TextView deviceDb;
	    ImageView iconImg;
	    ImageView levelImg;
	    
	  }

}
