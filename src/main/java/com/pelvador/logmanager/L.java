package com.pelvador.logmanager;

import android.util.Log;

/**
 * Short error log, over android.util.Log.
 */
public class L {

    public static void e(String tag, String msg) {
        // String.valueOf logs a null msg as "null" instead of failing.
        Log.e(tag, String.valueOf(msg));
    }
}
