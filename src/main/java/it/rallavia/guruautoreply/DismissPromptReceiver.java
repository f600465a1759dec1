/*
 * Cancels the notification named by the id and optional tag extras of the broadcast.
 */
package it.rallavia.guruautoreply;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DismissPromptReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_NOTIFICATION_TAG = "notification_tag";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Integer.MIN_VALUE marks a missing id, and such broadcasts are ignored.
        int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, Integer.MIN_VALUE);
        if (id == Integer.MIN_VALUE) return;

        String tag = intent.getStringExtra(EXTRA_NOTIFICATION_TAG);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Without a tag, cancel(id) matches only an untagged notification with that id; a given
        // tag must equal the one it was posted with.
        if (tag == null) {
            manager.cancel(id);
        } else {
            manager.cancel(tag, id);
        }
    }
}
