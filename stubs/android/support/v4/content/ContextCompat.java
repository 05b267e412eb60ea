/*
 * Small replacement for the support library's ContextCompat (com.android.support), which no
 * reachable registry serves in the version with startForegroundService. Only the member that the
 * app calls; the framework's Context does the work.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
