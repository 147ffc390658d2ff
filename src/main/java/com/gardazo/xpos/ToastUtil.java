/*
 * Shows a long toast only when debugEnabled is true; it starts false and nothing here changes it,
 * so no toast appears.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    
    private static boolean debugEnabled = false;
    
    public static void showToast(Context c, String str) {
        if(debugEnabled) {
            Toast.makeText(c, str, Toast.LENGTH_LONG).show();
        }
    }
}
