/*
 * A started service that does one barcode capture per start command. onStartCommand opens the
 * shared Barcode2DWithSoft reader and triggers a scan. The scan callback, or a failed open, calls
 * finishCapture, which closes the reader, clears MainActivity.isScanOpen and stops the service.
 */
package com.mivevio.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.mivevio.barvodeScan.MainActivity;
import com.zebra.adc.decoder.Barcode2DWithSoft;

public class CaptureService extends Service {

    private Barcode2DWithSoft barcode;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    // Opens the reader, scans once and shows what was read; the reader is closed and the scan key
    // freed again when the scan completes, or at once if the reader does not open.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        barcode=Barcode2DWithSoft.getInstance();
        if (barcode.open(this)){
            barcode.setScanCallback(new Barcode2DWithSoft.ScanCallback() {
                @Override
                public void onScanComplete(int symbology, int length, byte[] data) {
                    if (length>0){
                        // Only the first length bytes are decoded, with the platform's default
                        // charset.
                        Toast.makeText(CaptureService.this,new String(data,0,length),Toast.LENGTH_LONG).show();
                    }
                    finishCapture();
                }
            });
            barcode.scan();
        }else {
            finishCapture();
        }
        // Not sticky: if the system kills the service, it is not restarted for this scan.
        return START_NOT_STICKY;
    }

    private void finishCapture() {
        barcode.close();
        MainActivity.isScanOpen=false;
        stopSelf();
    }
}
