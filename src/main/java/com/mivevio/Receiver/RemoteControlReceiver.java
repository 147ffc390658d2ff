/*
 * Shows a toast on every broadcast, then reacts only to the action "com.mivevio.keycode". When its
 * "keyvalue" extra is 135 or 136 and MainActivity.isScanOpen is false, it sets
 * MainActivity.isStartOpen, starts CaptureService and sets isScanOpen.
 */
package com.mivevio.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mivevio.Service.CaptureService;
import com.mivevio.barvodeScan.MainActivity;

public class RemoteControlReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context,"AAA",Toast.LENGTH_LONG).show();
        if (intent.getAction().equals("com.mivevio.keycode")){
            // A missing extra reads as 0, which matches neither accepted key.
            int keyValue=intent.getIntExtra("keyvalue",0);
            if ((keyValue==136||keyValue==135)&&!MainActivity.isScanOpen){
                MainActivity.isStartOpen=true;
                Intent startIntent=new Intent(context, CaptureService.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(startIntent);
                // While this flag stays true, later key broadcasts start no second service.
                MainActivity.isScanOpen=true;
            }
        }


    }
}
