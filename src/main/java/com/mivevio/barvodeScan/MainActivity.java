/*
 * An activity with no code of its own, used here as the holder of two static flags that other
 * classes read and write.
 */
package com.mivevio.barvodeScan;

import android.app.Activity;

public class MainActivity extends Activity {

    // Set by RemoteControlReceiver when the scan key starts a capture; CaptureService clears
    // isScanOpen when the capture is over.
    public static boolean isScanOpen=false;
    public static boolean isStartOpen=false;
}
