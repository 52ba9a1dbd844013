// Stands in for the YModem library's com.bw.yml.Lg (not served): its log.
package com.bw.yml;

import android.util.Log;

public class Lg {
    public static void f(String msg) {
        Log.i("YModem", msg);
    }
}
