/*
 * Stops BackgroundMonitorService whenever any broadcast reaches this receiver, regardless of the
 * intent's action or extras.
 */
package it.rallavia.guruautoreply;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopBackgroundMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, BackgroundMonitorService.class));
    }
}
