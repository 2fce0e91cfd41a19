// Stand-in for the maker's util framework: its log, under the short names the SDK calls.
package com.agile.frame.utils;

import android.util.Log;

public final class i {
    public static final class b {
        public static void b(String tag, String msg) {
            Log.i(tag, msg);
        }

        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
