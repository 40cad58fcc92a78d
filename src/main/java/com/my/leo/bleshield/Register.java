/*
 * Scans for Bluetooth LE devices, lists them, and connects to the one the user taps through a
 * bound RegService, then opens UserInterface once the link is up. Scan results go into the static
 * mExtendBT list, which RegisterAdapter reads for the list view and the item-click handler indexes
 * by position. Broadcasts from the service set the connection state in isConnect and copy incoming
 * data into static fields of UserInterface. A repeating quitTask polls the static quit_register
 * flag so other code can make this screen stop scanning and close. onCreate must measure the
 * screen before findViews, because findViews sizes the views from those numbers.
 */
package com.my.leo.bleshield;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class Register extends Activity{
	private final static long SCAN_PERIOD = 10000; //Stops scanning after 10 seconds.
	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True between a scan start and its stop; onResume and the Scan button read it to choose
	 * between starting and stopping.
	 */
	private boolean mScanning;
	private Handler mHandler;
	/**
	 * Set once UserInterface has been launched, so the next onResume finishes this activity
	 * instead of scanning again.
	 */
	private boolean is_ForceOut=false;
	private final String TAG = "RegService";
	/**
	 * qHandler runs the quitTask polling loop and finishTask; linkHandler runs linkTask after a
	 * connect.
	 */
	private Handler qHandler,linkHandler;
	private ProgressBar ScanBar;
	private Button ScanBut;
	private TextView BTText;
	/**
	 * Set to 1 by the connect broadcast only when a device was picked; linkTask opens
	 * UserInterface only while it is 1.
	 */
	private int send_cmd=0;
	/**
	 * Screen size in pixels, filled by getScreenInch and used by findViews to size the button and
	 * the list.
	 */
	private float TFT_Width,TFT_Height;
	private ListView BT_AllList;
	/**
	 * Static so other screens can read the connection state and set quit_register, which quitTask
	 * polls.
	 */
	static boolean isConnect=false,quit_register=false;
	static RegService mService=null;
	static BluetoothDevice mDevice=null;
	/**
	 * Backing list of the device list view; RegisterAdapter adds to, reads and clears it, and list
	 * position i maps to element i.
	 */
	static ArrayList<ExtendedBluetoothDevice> mExtendBT;
	private RegisterAdapter AdaAllBT;
	static  ArrayList<RegisterBluetoothDevice> mRegisterBT=null;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//1.取得螢幕解析度
		getScreenInch();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//3.設定主畫面
		setContentView(R.layout.listallbt);
		//4-1.取出所有元件的ID
		findViews();
		//4-2.初始化所有變數
		InitialAll();			       	        	
		//5.監聽所有元件
		setListen();
	}
	@Override
	protected void onResume() {
		// Code continues after finish(), so the scan check below still runs before the activity
		// closes.
		if(is_ForceOut)//如果強制要退出則離開程式
		{
			finish();
		}
		if(!mScanning)//檢查是否在掃描中
		{
			scanLeDevice(true);	
		}			
		super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onDestroy() {		
		// Removes the pending quit and link tasks so they do not run against this destroyed
		// activity.
		qHandler.removeCallbacks(quitTask);
		linkHandler.removeCallbacks(linkTask);
		scanLeDevice(false);		
		AdaAllBT.clear();
		// mService is static, so this disconnect reaches the shared service instance.
		if(mService!=null)
			mService.disconnect();
		// Each teardown step is wrapped so that one failing call does not stop super.onDestroy
		// from running.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		} catch (Exception ignore) {
			Log.e(TAG, ignore.toString());
		}             
		try {
			unbindService(mServiceConnection);
		} catch (Exception ignore) {
		}
		super.onDestroy();
	}
	private void getScreenInch()
	{
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);//取得螢幕解析度  
		TFT_Width=dm.widthPixels;                       
		TFT_Height=dm.heightPixels;
	}
	private void InitialAll()
	{	
		// Binding is asynchronous, so mService stays null until onServiceConnected; a list tap
		// before that does nothing because onItemClick checks mService.
		service_init();		
		is_ForceOut=false;
		quit_register=false;
		qHandler = new Handler();
		linkHandler = new Handler();
		qHandler.removeCallbacks(quitTask);
		// Starts the quitTask loop, which first runs after 200 ms and then re-posts itself every
		// 300 ms until quit_register turns true.
		qHandler.postDelayed(quitTask, 200);
		mHandler = new Handler();
		// A fresh list on each creation, so devices found by an earlier instance are not shown.
		mExtendBT=new ArrayList<ExtendedBluetoothDevice>();		
		// Kept across activity instances because it is only created while still null.
		if(mRegisterBT==null)
			mRegisterBT=new ArrayList<RegisterBluetoothDevice>();    
		AdaAllBT=new RegisterAdapter(this);        
		BT_AllList.setAdapter(AdaAllBT);//關聯好一定要顯示
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();		
		// The result is ignored; a scan only starts later if a scanner is then available.
		checkBluetooth(this);
	}
	//Code to manage Service lifecycle.
		private ServiceConnection mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder rawBinder) { 	
				mService = ((RegService.LocalBinder) rawBinder).getService();
				Log.d(TAG, "onServiceConnected mService= " + mService);
				// If the service cannot set up Bluetooth, this screen closes.
				if (!mService.initialize()) {
					Log.e(TAG, "Unable to initialize Bluetooth");
					finish();            	
				}
			}
			public void onServiceDisconnected(ComponentName classname) {
		       mService = null;
			}
		};
		private void service_init() {
		Intent bindIntent = new Intent(this, RegService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the receiver registered next
		// only gets broadcasts sent through LocalBroadcastManager.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);		
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
		}	
		
		/**
		 * Returns false when there is no adapter or no LE support; otherwise returns whether the
		 * adapter is on right now, which can still be false just after enable(), since enable()
		 * only starts switching the radio on.
		 */
		private boolean checkBluetooth(Context context){
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "BluetoothAdapter not available!");
				return false;
			}
			if (!mBluetoothAdapter.isEnabled()){
				Log.w(TAG, "BluetoothAdapter not enabled!");
				mBluetoothAdapter.enable();
			}
			
	        if (!context.getPackageManager().hasSystemFeature(
	                PackageManager.FEATURE_BLUETOOTH_LE)) {            
	        	Log.e(TAG, "Bluetooth LE is not supported");
	        	return false;
	        }
			
			// Only logged; missing multiple-advertisement support does not block scanning.
			if(!mBluetoothAdapter.isMultipleAdvertisementSupported())
			{
				Log.i(TAG, "No Multiple Advertisement Support!");
			}
			return mBluetoothAdapter.isEnabled();
		}
		/**
		 * Each action string here must match the one onReceive compares against exactly, character
		 * for character.
		 */
		private static IntentFilter makeGattUpdateIntentFilter() {			
			final IntentFilter intentFilter = new IntentFilter();			
			intentFilter.addAction("com.my.leo.reg.switchcontroller.ACTION_GATT_CONNECTED");
			intentFilter.addAction("com.my.leo.reg.switchcontroller.ACTION_GATT_DISCONNECTED");
			intentFilter.addAction("com.my.leo.reg.switchcontrollerACTION_GATT_SERVICES_DISCOVERED");
			intentFilter.addAction("com.my.leo.reg.switchcontroller.ACTION_DATA_AVAILABLE");
			intentFilter.addAction("com.my.leo.reg.switchcontroller.DEVICE_DOES_NOT_SUPPORT_BLE");
			return intentFilter;
			}	
		//UART service connected/disconnected
		private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
			// Each action is tested separately; the connect, disconnect and data branches move
			// their work onto the main thread, where views and linkHandler are used.
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
					
		        if (action.equals("com.my.leo.reg.switchcontroller.ACTION_GATT_CONNECTED")) {
		        	 runOnUiThread(new Runnable() {
		            public void run() {
		            	Log.d(TAG, "UART_CONNECT_MSG");
						isConnect=true;
						UserInterface.ble_ack_cnt=0;
						UserInterface.ble_send_cnt=0;
		            	// A connect with no device picked on this screen resets the counters but
		            	// never opens UserInterface.
		            	if (mDevice==null) return;	            	    
		        		send_cmd=1;
		        		// linkTask runs 2 s later and opens UserInterface only if the link is
		        		// still up by then.
		        		linkHandler.postDelayed(linkTask, 2000);		        		
		            }
		        	 });             
		        }
		        if (action.equals("com.my.leo.reg.switchcontroller.ACTION_GATT_DISCONNECTED")) {
		        	 runOnUiThread(new Runnable() {
		            public void run() {
		            	Log.d(TAG, "UART_DISCONNECT_MSG");
		            	isConnect=false;
		                UserInterface.ble_ack_cnt=0;
						UserInterface.ble_send_cnt=0;
		                // mService is read when the Runnable runs, after the hop to the UI thread.
		                mService.close();
		            }
		        	 });
		        }
		        
		        if (action.equals("com.my.leo.reg.switchcontrollerACTION_GATT_SERVICES_DISCOVERED")) {
		        	
		        	// Runs on the receiving thread directly, unlike the branches that post to the
		        	// UI thread.
		        	mService.enableTXNotification();
		            
		        }
		        
		        if (action.equals("com.my.leo.reg.switchcontroller.ACTION_DATA_AVAILABLE")) {
		        	// If the extra is absent txValue is null; new String then throws and the catch
		        	// below logs it.
		        	final byte[] txValue = intent.getByteArrayExtra("com.my.leo.reg.switchcontroller.EXTRA_DATA");
		            runOnUiThread(new Runnable() {
		                public void run() {

		                	try {
		                		// Messages are told apart by decoded length and first three
		                		// characters; for example the 5-character text "But7" sets
		                		// isremotebut and stores '7' as But_value.
		                		String text = new String(txValue, "UTF-8");                			
		                		int len=text.length();
		                		// A 7-character text starting with "Tes" is written back to the
		                		// device unchanged, and because this branch does not return it is
		                		// also stored in ATStr.
		                		if(len==7)
		                		{
		                			
		                			if((text.charAt(0)=='T')&&(text.charAt(1)=='e')&&(text.charAt(2)=='s'))
		                			{
		                				mService.writeRXCharacteristic(txValue);
		                			}
		                		}
		                		else if(len==5)
		                		{
		                			if((text.charAt(0)=='B')&&(text.charAt(1)=='u')&&(text.charAt(2)=='t'))
		                			{
		                				UserInterface.isremotebut=true;
		                				UserInterface.But_value=text.charAt(3);
		                				return;
		                			}
		                			else if((text.charAt(0)=='A')&&(text.charAt(1)=='d')&&(text.charAt(2)=='c'))
		                			{
		                				UserInterface.isremoteadc=true;
		                				UserInterface.ADC_value=text.charAt(3);
		                				return;
		                			}
		                		}
		                		else if(len==1)
		                		{
		                			// Single-byte messages count as button presses only when
		                			// is_bluenor is false; otherwise they fall through to ATStr.
		                			if(!UserInterface.is_bluenor)
		                			{
		                				// Bytes 0x00 and 0x01 are dropped without updating
		                				// anything.
		                				if(txValue[0]==0x00)
		                				{
		                					return;
		                				}
		                				else if(txValue[0]==0x01)
		                				{
		                					return;
		                				}
		                				else
		                				{
		                					UserInterface.isremotebut=true;
			                				UserInterface.But_value=text.charAt(0);
			                				Log.d("1234","UserInterface.But_value="+UserInterface.But_value);
			                				return;
		                				}
		                			}
		                		}
		                		// any message not consumed above is kept as AT response text
		                		UserInterface.ATStr=text;
		                		}catch (Exception e) {
		                			Log.e(TAG, e.toString());
		                			}                	
		                	}
		            });
		        }
		        if (action.equals("com.my.leo.reg.switchcontroller.DEVICE_DOES_NOT_SUPPORT_BLE")){	            	
		        	mService.disconnect();
		        }        
			}
		};
		/**
		 * Sets is_ForceOut after launching UserInterface, so returning to this screen finishes it.
		 */
		private Runnable linkTask =new Runnable() {
			@Override
			public void run() {
				// Checked again because a disconnect may arrive during the 2 s wait.
				if(isConnect&&send_cmd==1)
				{
					ScanBar.setVisibility(View.INVISIBLE);
					startActivity(new Intent(Register.this, UserInterface.class));//啟動至畫面
					is_ForceOut=true;
				}
			}
		};
		/**
		 * Once quit_register is true it stops the scan, shows a wait state with the list hidden,
		 * and schedules finish 8 s later; until then it re-posts itself every 300 ms.
		 */
		private Runnable quitTask =new Runnable() {
			@Override
			public void run() {
				if(quit_register)
				{
					scanLeDevice(false);
					ScanBar.setVisibility(View.VISIBLE);
					ScanBut.setEnabled(false);
					BT_AllList.setEnabled(false);
					BT_AllList.setVisibility(View.GONE);
					BTText.setText(getResources().getString(R.string.pleasewait));					
					Toast.makeText(Register.this, getResources().getString(R.string.pleasewait), Toast.LENGTH_LONG).show();
					// quitTask is not re-posted from this branch, which ends the polling loop.
					qHandler.postDelayed(finishTask, 8000);
				}
				else
					qHandler.postDelayed(quitTask, 300);
			}
		};
		private Runnable finishTask =new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};
		private void setListen() {
        //掃描按鈕
        ScanBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// The button toggles: it stops a running scan, or clears the list and scans again.
	        	if (mScanning){
		             scanLeDevice(false);		                
	        	}else {
	        		AdaAllBT.clear();
	        		scanLeDevice(true);       		
	            }
			}
		});
        //連接按鈕
        BT_AllList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// position indexes mExtendBT directly because the adapter backs the list with it
				// in the same order.
				mDevice = mExtendBT.get(position).device;//點到哪個藍芽
				// Without a bound service the tap does nothing and the list stays usable for
				// another tap.
				if (mDevice!=null && mService!=null){
                    scanLeDevice(false);//停止搜尋
                    ScanBar.setVisibility(View.VISIBLE);
        			ScanBut.setVisibility(View.GONE);
        			BT_AllList.setEnabled(false);
        			BT_AllList.setVisibility(View.GONE);                    
                    // Connects by MAC address while the list is hidden and the progress bar shows
                    // the attempt.
                    mService.connect(mDevice.getAddress());
					if (mScanning) 
					{
						scanLeDevice(false);
						mScanning = false;
					}
                }//if (mDevice!=null && mService!=null)
			}
		});
	}
	/**
	 * Each start replaces the stop timer of an earlier scan with its own, SCAN_PERIOD from now.
	 * With Bluetooth off or absent there is no scanner: nothing starts, and Scan or the next
	 * resume tries again.
	 */
	private void scanLeDevice(final boolean enable) {
		 final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
		if (enable) {
			if (bluetoothLeScanner == null) return;
			// removeCallbacksAndMessages(null) clears every pending message on mHandler, and the
			// stop timer is the only thing ever posted to it.
			mHandler.removeCallbacksAndMessages(null);
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While connected the timer leaves the scan running and mScanning true.
                    if (isConnect) return;
                	mScanning = false;
                    // Stops the scanner captured when the scan started, not a fresh lookup.
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                    ScanBut.setText(getResources().getString(R.string.scan));
                    // While quitting, the bar stays visible as the wait indicator.
                    if(!quit_register)
                    	ScanBar.setVisibility(View.GONE);                    
                    
                    invalidateOptionsMenu();
                }
            }, SCAN_PERIOD);
            
			mScanning = true;
            bluetoothLeScanner.startScan(mLeScanCallback);
            ScanBut.setText(getResources().getString(R.string.cancel));
        	ScanBar.setVisibility(View.VISIBLE);
		}else{
			mScanning = false;
            if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(mLeScanCallback);
            ScanBut.setText(getResources().getString(R.string.scan));
            if(!quit_register)
            	ScanBar.setVisibility(View.GONE);
		}
		invalidateOptionsMenu();
	}
	private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
        	// Any result whose MAC address is already in the list is ignored, so each device
        	// appears once with the RSSI of its first sighting.
        	int rssi=result.getRssi();
        	final int count=AdaAllBT.getCount();
        	if(count>0)	  
        	{
        		// The "new" log lines fire for every non-matching entry, not once per new device.
        		for(int i=0;i<count;i++)
            	{
               	 	if(AdaAllBT.getDevice(i).getAddress().equals(result.getDevice().getAddress()))
               	 	{
               	 		MyLog.i("Repeat", "MAC="+result.getDevice().getAddress());
               	 		MyLog.i("Repeat", "MAC="+AdaAllBT.getDevice(i).getAddress());
               	 		return;
               	 	}
               	 	else
               	 	{
               	 		MyLog.i("new", "MAC="+result.getDevice().getAddress());
               	 		MyLog.i("new", "MAC="+result.getDevice().getName());
               	 	}
            	}
        	}
        	// Maps RSSI linearly onto about 0..100: -127 dBm gives 0, +20 dBm gives 100, and -60
        	// dBm gives 100*67/147 = 45.
        	final int level=(int)(100*(rssi+127.0f)/147.0f);
        	AdaAllBT.addDevice(new ExtendedBluetoothDevice(result.getDevice(), rssi,false,level,false));        	
            AdaAllBT.notifyDataSetChanged();			
            super.onScanResult(callbackType, result);
        }
    };
	private void findViews() {
		BT_AllList=findViewById(R.id.btlist);
		ScanBut=findViewById(R.id.scan2but);
		ScanBar=findViewById(R.id.mPBfind); 
		BTText=findViewById(R.id.brokel);
		// The button is set to 70% of the screen width and the list to 30% of the height; a
		// 1080x1920 screen gives a 756 px button and a 576 px list.
		ViewGroup.LayoutParams params=ScanBut.getLayoutParams();
		int wth=(int)TFT_Width;
		params.width=(wth*70)/100;
		ScanBut.setLayoutParams(params);
		params=BT_AllList.getLayoutParams();
		int hgt=(int)TFT_Height;
		params.height=(hgt*30)/100;
		BT_AllList.setLayoutParams(params);
	}
}
