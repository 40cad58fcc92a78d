/*
 * Drives a screen for a BLE module, which reaches the module through Register.mService and checks
 * Register.isConnect. Two Handler loops do the periodic work. eventTask runs every 200 ms: it
 * toggles the remote LED while the test flag is on, shows a disconnect notice, and turns remote
 * button codes into status text. MyPingTask runs every 500 ms and scrolls ADC_value into the
 * MyViewPing arrays for plotting. The button listeners and both loops share isledon, ATStr and the
 * static flags, so an LED toggle from either path flips the same state.
 */
package com.my.leo.bleshield;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class UserInterface extends Activity {
    /**
     * Status text copied into ATText on each eventTask run while connected; button handlers
     * overwrite it and the task clears it once it passes 200 characters.
     */
    static String ATStr = "";
    static int whichsel, seltype;
    static int P00type, P01type, P02type, P03type, P04type, P05type, P06type, P07type;
    static boolean isP00high, isP01high, isP02high, isP03high, isP04high, isP05high, isP06high, isP07high;
    private TextView ATText;
    private Button SendBut, LedBut, LedShowBut, BidBut;
    private boolean isledon = false;
    private boolean isledshow = false;
    private int check_connect_cnt = 0;
    private int led_delay_cnt = 0;
    static int ble_ack_cnt, ble_send_cnt;
    private boolean bid_test_started = false;
    /**
     * Raw code of the last remote button; eventTask translates it to '1'..'4' or treats 'A' as an
     * acknowledgement.
     */
    static char But_value = ' ';
    static int ADC_value;
    /**
     * Selects the protocol: true sends text commands ending in a newline, false sends one raw
     * byte.
     */
    static boolean is_bluenor = false;
    private Handler eventHander = new Handler();
    private Handler PingH = new Handler();
    /**
     * Set true to request one status update; eventTask clears it after handling, so each request
     * is processed once.
     */
    static boolean isremotebut = false;  // show led of remote button
    static boolean isremoteadc = false;

    private Runnable MyPingTask = new Runnable() {
        @Override
        public void run() {
            int index ;
            int UserValue = ADC_value;

            // Shifts both histories one slot right and drops the last entry; going from the top
            // index down copies each value before it is overwritten.
            for (index = (MyViewPing.PingDnTime.length-2); index >=0 ; --index)
            {
                MyViewPing.PingDnTime[index+1] = MyViewPing.PingDnTime[index];
                MyViewPing.PingUpTime[index+1] = MyViewPing.PingUpTime[index];
            }
            // Caps the reading at 100 so the bar never exceeds full height, e.g. 150 becomes 100.
            if (UserValue>100) UserValue =100;
            MyViewPing.PingDnTime[0] = 0;
            // Scales 0..100 onto the plot height: with BottomY 300 and mYOffset 150, full height
            // is 300 - 10 = 290, so a reading of 50 gives 145.
            MyViewPing.PingUpTime[0] = (int) (UserValue*(MyViewPing.BottomY-(float) MyViewPing.mYOffset/15)/100);
            // Reposts itself, so the history advances every 500 ms until onDestroy removes it.
            PingH.postDelayed(MyPingTask, 500);
        }
    };

    private Runnable eventTask = new Runnable() {
        @Override
        public void run() {
            check_connect_cnt++;
            led_delay_cnt++;
            // The counter passes 4 on every fifth run, so the test toggle fires once every five
            // 200 ms ticks.
            if (led_delay_cnt>4) { // 200ms logic period
                led_delay_cnt=0;
                // Auto-toggling needs both a live link and the test flag set by BidBut.
                if ((Register.isConnect== true)&&(bid_test_started == true)) {
                    String str;
                    if (isledon==true) {
                        isledon = false;
                        str = "LedOf"+"\n";
                    } else {
                        isledon = true;
                        str = "LedOn"+"\n";
                    }
                    try {
                        // Counts each send so the ack status can show acks against sends.
                        ble_send_cnt++;
                        byte[] value = str.getBytes("UTF-8");
                        // The basic module takes the single raw byte of LedBut: 0 on, 1 off.
                        if (is_bluenor==false) { value = new byte[] {(byte) (isledon==true ? 0 : 1)}; }
                        Register.mService.writeRXCharacteristic(value);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Resets on every eleventh run; the notice appears only when the link is down at that
            // moment.
            if (check_connect_cnt >10) {  // 200ms x 10
                check_connect_cnt =0;
                if (Register.isConnect== false) {
                    ATText.setText(R.string.disconnect);
                }
            }
            if (Register.isConnect== true) {
                if (isremotebut == true) {
                    isremotebut = false;
                    if (isledshow == true) {
                        isledshow = false;
                        LedShowBut.setBackgroundResource(R.drawable.ledgray);
                    } else {
                        isledshow = true;
                        LedShowBut.setBackgroundResource(R.drawable.ledgreen);
                    }
                    // The else-if chain translates each code at most once, so a '>' that becomes
                    // '1' is not then turned into '4'.
                    if (is_bluenor==true) {
                        if (But_value=='>') { But_value='1';
                        } else if (But_value=='?') { But_value='2';
                        } else if (But_value=='0') { But_value='3';
                        } else if (But_value=='1') { But_value='4'; }
                    } else {
                        if (But_value=='=') { But_value='1';
                        } else if (But_value=='>') { But_value='2';
                        } else if (But_value=='?') { But_value='3';
                        } else if (But_value=='0') { But_value='4'; }
                    }
                    // 'A' is compared after translation, so an acknowledgement comes through
                    // unchanged under either protocol.
                    if (But_value=='A') {
                        ble_ack_cnt++;
                        ATStr = "BLE module ack:"+ble_ack_cnt+"/"+ble_send_cnt;
                    } else {
                        ATStr = "Remote button "+But_value+" pressed.";
                    }
                }
                if (isremoteadc == true) {
                    isremoteadc = false;
                }
                if (ATText != null) { ATText.setText(ATStr); }
                // Clearing after display keeps the shown text intact for this tick and bounds its
                // growth.
                if (ATStr.length()>200) { ATStr = ""; }
            }
            // Reposting at the end keeps the loop running even when the link is down.
            eventHander.postDelayed(eventTask, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userinterface);
        // Views must be found before setListen attaches listeners to them.
        findViews();
        InitialAll();
        setListen();
        InitialPing();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Removing pending runs first prevents a second copy of the loop after each resume.
        eventHander.removeCallbacks(eventTask);
        eventHander.postDelayed(eventTask, 5);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loops must stop here, or they keep touching this activity's views and the shared
        // arrays.
        eventHander.removeCallbacks(eventTask);
        PingH.removeCallbacks(MyPingTask);
    }
    private void InitialAll() {
        ATStr = "";
    }
    private void InitialPing() {
        int index;
        // Zeroes the full history so the plot starts flat before the first sample.
        for (index = 0; index < MyViewPing.PingDnTime.length; index++) {
            MyViewPing.PingDnTime[index] = 0f;
            MyViewPing.PingUpTime[index] = 0f;
        }

        PingH.removeCallbacks(MyPingTask);
        PingH.postDelayed(MyPingTask, 500);
    }
    private void setListen() {
        SendBut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Without a link the tap is ignored and nothing is sent.
                if (Register.isConnect== false) {
                    return;
                }
                EditText editText = findViewById(R.id.sendText);
                String message = editText.getText().toString();
                try {
                    byte[] value;
                    //send data to service
                    String str = message+"\n";
                    value = str.getBytes("UTF-8");
                    Register.mService.writeRXCharacteristic(value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        BidBut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (Register.isConnect== false) {
                    ATStr = "No connect";
                    return;
                }
                // Only flips the flag; the LED traffic itself comes from eventTask.
                if (bid_test_started == true) {
                    bid_test_started = false;
                    ATStr = "test disabled";
                } else {
                    bid_test_started = true;
                    ATStr = "test enabled";
                }
            }
        });
        LedBut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Shares isledon with eventTask, so a manual toggle and the auto toggle alternate
                // the same LED state.
                if (is_bluenor==true) {
                    String str;
                    if (isledon == true) {
                        isledon = false;
                        str = "LedOf" + "\n";
                    } else {
                        isledon = true;
                        str = "LedOn" + "\n";
                    }
                    try {
                        byte[] value = str.getBytes("UTF-8");
                        Register.mService.writeRXCharacteristic(value);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // One raw byte for the basic module, using the values noted below.
                    byte[] sendbyte = new byte[1];
                    if (isledon == true) {
                        isledon = false;
                        sendbyte[0] = 1;    // Basic BLE module off
                    } else {
                        isledon = true;
                        sendbyte[0] = 0;    // Basic BLE module on
                    }
                    Register.mService.writeRXCharacteristic(sendbyte);
                }
                ATStr = "Control remote LED.";
            }
        });
    }
    /**
     * Passes i to the dialog under the key "num"; showing it under the tag "dialog" lets the
     * fragment manager find it by that name.
     */
    private void showDialogNew(int i) {
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        DialogFragment newFragment = new MyDialogFragment();

        Bundle args = new Bundle();
        args.putInt("num", i);
        newFragment.setArguments(args);

        newFragment.show(fTransaction, "dialog");
    }
    /**
     * Sends str as UTF-8 exactly as given, with no newline added, unlike the send button.
     */
    private void SetHiLow(String str) {
        try {
            byte[] value;
            value = str.getBytes("UTF-8");
            Register.mService.writeRXCharacteristic(value);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    private void findViews() {
        ATText = findViewById(R.id.mAtt1);
        SendBut = findViewById(R.id.sendButton);
        LedBut = findViewById(R.id.ledbut);
        LedShowBut = findViewById(R.id.ledremotebut);
        BidBut = findViewById(R.id.bidbut);
        // Runs after the view lookups above, which both static hooks follow.
        Redraw();
        ReType();
    }
    public static void Redraw() {
    }
    public static void ReType() {
    }
}
