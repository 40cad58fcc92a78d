/*
 * Builds one of two dialogs, chosen by the "num" argument. The rename dialog checks the entered
 * name, the connection and the registered list, stores the name at EZProRemote.regposition, sends
 * the rename command to the device through Register.mService and sets Register.quit_register. The
 * type dialog picks output, input or PWM for the pin chosen by UserInterface.whichsel, writes it
 * into the matching UserInterface field and calls UserInterface.ReType. The static activity, set
 * by EZProRemote, gives the toasts their context.
 */
package com.my.leo.bleshield;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class MyDialogFragment extends DialogFragment {
	int mNum;
	private int select_buff = 0;
	/**
	 * Set by EZProRemote.InitialAll; used only as the context for toasts.
	 */
	static EZProRemote activity;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
  
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment must be created with arguments holding "num"; a missing bundle makes
        // getArguments return null and this line throw.
        mNum = getArguments().getInt("num");
        
        /*	Edit name	*/
        if(mNum == Constant.SHOW_DIALOG_EDITNAME) {
        	return Get_Dialog_EditName();
        }
        
        /* General Purpose */
        else if(mNum == Constant.SHOW_DIALOG_GTYPE){
        	return Get_Dialog_GType();
        }else{
        	return null;
        }
    }
    
    private Dialog Get_Dialog_EditName() {
    	final EditText EditName;
    	
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_enterkey, null);
        EditName = textEntryView.findViewById(R.id.searchentry_edit);
                
        return new AlertDialog.Builder(getActivity())
        .setView(textEntryView)
        .setTitle(getResources().getString(R.string.app_name))
        .setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	String LocName = EditName.getText().toString();
        	
        	// An empty name shows a toast and returns, so nothing is stored or sent.
        	if(LocName.length() < 1){
        		Toast.makeText(MyDialogFragment.activity, getResources().getString(R.string.nametooshort), Toast.LENGTH_LONG).show();
        		return;
        	}
        	
			if(!Register.isConnect){
				Toast.makeText(MyDialogFragment.activity, getResources().getString(R.string.noconnect), Toast.LENGTH_LONG).show();
				return ;
			}
        	
			/*	update name	*/
			if(Register.mRegisterBT == null) {
				return ;
			}else if(Register.mRegisterBT.size() < Constant.MAX_DEVICES){
				return ;
			}else if(EZProRemote.regposition >= Register.mRegisterBT.size()) {
				return ;
			}
			
			// If the selected device's address is already registered, the dialog sets the quit
			// flag and stops without renaming or sending.
			for(int i = 0; i < Register.mRegisterBT.size(); i++){
				if(Register.mRegisterBT.get(i).Address.equals(Register.mDevice.getAddress())) {
					Register.quit_register = true;
					return ;
				}
			}
			
        	try {
				// The third constructor argument is 10; any exception here is swallowed, so the
				// rename command below is still sent.
				Register.mRegisterBT.set(EZProRemote.regposition, new RegisterBluetoothDevice(LocName, Register.mDevice.getAddress(), 10));
        	}catch(Exception e) { }
        	
			String loc = Constant.BLE_SCMD_RENAME + LocName;
			try {
				byte[] value = loc.getBytes("UTF-8");
				// Sends the prefixed name as UTF-8 bytes through Register.mService.
				Register.mService.writeRXCharacteristic(value);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
				
	        Register.quit_register = true;
        } 
        
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
	        	// Cancel disconnects and sets the quit flag only when a device has been selected.
	        	if(Register.mDevice != null){
	    			Register.mService.disconnect();
	    			Register.quit_register = true;
	    		}
        	}
        })
        .create();
    }
    
    private Dialog Get_Dialog_GType() {
    	int sel = -1;
    	// OK stores select_buff: the preselected choice until an item is tapped.
    	
    	if(UserInterface.seltype == Constant.GPIO_OUTPUT) { sel = 0; }
		else if(UserInterface.seltype == Constant.GPIO_INPUT){ sel = 1; }
		else if(UserInterface.seltype == Constant.GPIO_PWM){ sel = 2; }
		else { sel = 0; }
    	// select_buff starts at the preselected position, so pressing OK without tapping an item
    	// keeps the current type.
    	select_buff = sel;

    	return new AlertDialog.Builder(getActivity())
        .setTitle(getResources().getString(R.string.type))
    	.setOnKeyListener(new DialogInterface.OnKeyListener(){   
            @Override  
            public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event){
                // Returning true consumes every key, including Back, so only OK closes this
                // dialog.
                return true;  
            }

        })   
        .setSingleChoiceItems(new String[]{getResources().getString(R.string.output), getResources().getString(R.string.input), getResources().getString(R.string.pwm)}, sel,
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tapping an item only updates select_buff; nothing is stored until OK.
                select_buff = which;
            }
        })
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		// whichsel 0 to 7 selects P00type to P07type; any other value stores nothing,
        		// though ReType still runs.
        		switch(UserInterface.whichsel) {
        		case 0:
        			UserInterface.P00type = select_buff;
        			break;
        		case 1:
        			UserInterface.P01type = select_buff;
        			break;
        		case 2:
        			UserInterface.P02type = select_buff;
        			break;
        		case 3:
        			UserInterface.P03type = select_buff;
        			break;
        		case 4:
        			UserInterface.P04type = select_buff;
        			break;
        		case 5:
        			UserInterface.P05type = select_buff;
        			break;
        		case 6:
        			UserInterface.P06type = select_buff;
        			break;
        		case 7:
        			UserInterface.P07type = select_buff;
        			break;
        		}
        		
        		UserInterface.ReType();
            }
        }).create();
    }

	public static void setActivity(EZProRemote a) {
		MyDialogFragment.activity = a;
	}
    
}
