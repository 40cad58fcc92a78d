/*
 * Runs the starting screen: it locks portrait, records the screen size in static fields, inflates
 * the layout, sets up the Bluetooth adapter and sounds, and wires the one button to open Register.
 * It then checks coarse and fine location, Bluetooth scan and Bluetooth connect permissions,
 * asking for them with or without an explanation dialog, and recreates itself once all four are
 * granted. Each resume asks to turn Bluetooth on, and refusing closes the activity. Static fields
 * such as regposition, BtAdapter and the screen size are shared with other classes, and
 * MyDialogFragment gets this activity through setActivity.
 */
package com.my.leo.bleshield;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class EZProRemote extends Activity {
    /**
     * Log tag used for every log call in this activity.
     */
    public static final String TAG = "ST2118";
    /**
     * Kept apart from the device-selection codes 0 to 4 so onActivityResult can tell the
     * enable-Bluetooth result from them.
     */
    final static int REQUEST_ENABLE_BT = 99;
    
    static final int BLE0_REQUEST_SELECT_DEVICE = 0;
    static final int BLE1_REQUEST_SELECT_DEVICE = 1;
    static final int BLE2_REQUEST_SELECT_DEVICE = 2;
    static final int BLE3_REQUEST_SELECT_DEVICE = 3;
    static final int BLE4_REQUEST_SELECT_DEVICE = 4;
    
	/**
	 * Filled by getScreenInch in onCreate, before the layout is inflated.
	 */
	static float TFT_Width, TFT_Height;
	final private int MY_PERMISSIONS_REQUEST = 100;
	/**
	 * Index into Register.mRegisterBT that the rename dialog in MyDialogFragment overwrites; it
	 * starts at 1.
	 */
	static int regposition = 1;
	static boolean screen_landscape = false;

    private Button ScanBtn;

	/**
	 * Set in InitialAll; null only on a device without Bluetooth, and then the activity finishes
	 * during onCreate.
	 */
	static BluetoothAdapter BtAdapter;

	static boolean is_set_on = false;
	static int setPosition;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Orientation and screen metrics are set before the layout is inflated.
		getScreenInch();
		setContentView(R.layout.main);
		
		
		// FindViews must run before setListen, which dereferences ScanBtn.
		FindViews();
		InitialAll();
		setListen();


		Get_Permission();
	}
	
	/**
	 * If any of the four permissions is missing, shows a dialog for the first permission whose
	 * rationale should be shown and requests the permissions from its OK button; otherwise it
	 * requests all four at once. Every request uses MY_PERMISSIONS_REQUEST, so the answer arrives
	 * in onRequestPermissionsResult.
	 */
	private void Get_Permission() {
		
		// This first check only logs the coarse location state; the decision is made by the check
		// below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		    Log.i(TAG, "Permission is not granted");
		} else {
			Log.i(TAG, "Permission is granted");
		}
				
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		        // Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.
		    	Log.i(TAG, "should Show Request Permission ACCESS_COARSE_LOCATION");
		    	// OK here requests only the two location permissions, and Cancel closes the dialog
		    	// without asking.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Please enable permissions for audio record and write storage.")
		    		.setTitle("Permissions");
		    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			ActivityCompat.requestPermissions(EZProRemote.this, new String[]{
		    					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
		    					MY_PERMISSIONS_REQUEST);
		    		}
		    	});
		    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    		}
		    	});
		    	builder.show();
		    	
		    }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
		    	Log.i(TAG, "should Show Request Permission WRITE_EXTERNAL_STORAGE");
		    	// This dialog has no negative button; OK requests the two location permissions.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Please enable permissions for audio record and write storage.")
		    		.setTitle("Permissions");
		    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			ActivityCompat.requestPermissions(EZProRemote.this, new String[]{
		    					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
		    					MY_PERMISSIONS_REQUEST);
		    		}
		    	});
		    	builder.show();
		    	
		    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
		    	Log.i(TAG, "should Show Request Permission BLUETOOTH_SCAN");
		    	// The Bluetooth rationale dialogs request all four permissions from their OK
		    	// button.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Please enable permissions for BLUETOOTH_SCAN.")
		    		.setTitle("Permissions");
		    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			ActivityCompat.requestPermissions(EZProRemote.this, new String[]{
		    					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
		    					MY_PERMISSIONS_REQUEST);
		    		}
		    	});
		    	builder.show();
		    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
		    	Log.i(TAG, "should Show Request Permission BLUETOOTH_CONNECT");
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Please enable permissions for BLUETOOTH_CONNECT.")
		    		.setTitle("Permissions");
		    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			ActivityCompat.requestPermissions(EZProRemote.this, new String[]{
		    					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
		    					MY_PERMISSIONS_REQUEST);
		    		}
		    	});
		    	builder.show();
		    	
		    } else {
		        // No explanation needed; request the permission
		    	Log.i(TAG, " No explanation needed; request the permission");
		        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
								MY_PERMISSIONS_REQUEST);
		        
		        // MY_PERMISSIONS_REQUEST is an 
		        // app-defined int constant. The callback method gets the
		        // result of the request.
		    }
		    
		} else {
		    // Permission has already been granted
			Log.i(TAG, " All permission has already been granted");
		}
		
		
		
	}

	//on getting the result with similar int code  when permission is GRANTED or REJECTED
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		// Only MY_PERMISSIONS_REQUEST is handled; any other request code is ignored.
		switch(requestCode)
		{
		case MY_PERMISSIONS_REQUEST:
			// Only the first result is checked, and it is for coarse location, which is first in
			// every request array; all four permissions are then checked again directly.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "permission was granted,");
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
				    // Recreating runs onCreate again, so Get_Permission finds everything granted
				    // and only logs.
				    super.recreate();
				}
			} else {
				Log.i(TAG, "permission denied,");
			}
			return;
		}
	}

    /**
     * Registers this activity with MyDialogFragment, fetches the default Bluetooth adapter, and
     * loads sounds only when an adapter exists.
     */
    private void InitialAll() {
    	
    	MyDialogFragment.setActivity(this);
    	
    	BtAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (BtAdapter == null) {                
    		Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
    		// Returning right after finish keeps SoundPro from being set up on a device without
    		// Bluetooth.
    		finish();
    		return;
    	}
		SoundPro.initSounds(this);
    	
    }


	@Override
	public void onStart() {
		super.onStart();

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");

	}


	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
        Show_Hide_Pages();
        
    	// Ask to turn Bluetooth on if it is off. From Android 12 the request needs BLUETOOTH_CONNECT,
    	// so it waits for that grant; the resume after the permission dialog asks again.
        if (!BtAdapter.isEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        		ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)){
	        Log.i(TAG,"onResume - BT not enabled yet");
	        // The answer comes back to onActivityResult under REQUEST_ENABLE_BT.
	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		// The device-selection result for code 1 is accepted and does nothing; codes 0, 2, 3 and 4
		// reach default and are logged as wrong.
		case BLE1_REQUEST_SELECT_DEVICE:
			break;
		case REQUEST_ENABLE_BT:
            // Any result other than RESULT_OK, including a cancelled prompt, closes the activity.
            if (resultCode == Activity.RESULT_OK) {
            	Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
            }else{
            	// User did not enable Bluetooth or an error occurred
            	Log.d(TAG, "BT not enabled");
            	Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
            	finish();
            }
            break;
            
        default:
        	Log.e(TAG, "wrong request code");
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation; Yes finishes the activity and No, with a null listener, only
		// dismisses the dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.popup_title)
		.setMessage(R.string.popup_message)
		.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		})
		.setNegativeButton(R.string.popup_no, null)
		.show();
	}

	/**
	 * Requests portrait and stores the display size in pixels, for example 1080 by 2340 becomes
	 * TFT_Width 1080 and TFT_Height 2340 because TFT_TITLE is 0.
	 */
	private void getScreenInch()
	{
		screen_landscape = false;

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        EZProRemote.TFT_Width = dm.widthPixels;
        EZProRemote.TFT_Height = dm.heightPixels - Constant.TFT_TITLE;
       
	}
	

	private void FindViews()
	{

		// The button with id btnedit2 is kept as ScanBtn and opens Register when tapped.
		ScanBtn = findViewById(R.id.btnedit2);


	}
	
	private void setListen() {

		ScanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Register_Pro();
			}
		});


	}

    
    /**
     * Called from every onResume; its body is empty.
     */
    private void Show_Hide_Pages() {
        
    }
    
    private void Register_Pro()
    {
 		Intent intent = new Intent(this, Register.class);
 		startActivity(intent);
    	
    }

}
