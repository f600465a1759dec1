/*
 * Builds the scheduled-message screen in code as a ScrollView holding one vertical LinearLayout,
 * which showMessages clears and refills from ScheduledMessageStore each time an intent is shown.
 * onCreate picks the theme and bar colours through AppPalette, arms the saved alarms again and
 * starts the foreground monitor service. It then hands the launch intent to showIntent, and
 * onNewIntent sends later intents down the same path. When an intent carries
 * ACTION_OPEN_SCHEDULED_DUE and an id the store can find, a dialog offers to open the share
 * chooser for that message.
 */
package it.rallavia.guruautoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The app's start: the list of scheduled messages. Opened from a due notification, it also offers
 * that message for sending.
 */
public final class MainActivity extends Activity {
    /**
     * Only this action leads to the due dialog, and the message id travels in
     * ScheduledMessageReceiver.EXTRA_ID; any other action or a null intent just shows the list.
     */
    static final String ACTION_OPEN_SCHEDULED_DUE = "it.rallavia.guruautoreply.OPEN_SCHEDULED_DUE";

    /**
     * Created in onCreate before showIntent runs; text() appends every new line here, so
     * showMessages depends on it already being set.
     */
    private LinearLayout list;

    /**
     * Goes through AppPalette.resolve rather than choosing light or dark directly, so a colour the
     * user saved for the option whose defaults are this pair takes their place.
     */
    private int color(int light, int dark) {
        return AppPalette.resolve(this, light, dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, as in SharedTextReaderActivity.
        setTheme(AppPalette.night(this) ? R.style.GuruTheme_Dark : R.style.GuruTheme_Light);
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(color(0xff314a9d, 0xff0b1220));
        getWindow().setNavigationBarColor(color(0xffe1e3e8, 0xff0b1220));

        // setFillViewport stretches the list to the full window height, so its background also
        // covers the space below a short list.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(22), dp(28), dp(22), dp(28));
        list.setBackgroundColor(color(0xffe1e3e8, 0xff0b1220));
        scroll.addView(list);
        setContentView(scroll);

        // Alarms do not survive a reboot or an update, so the saved ones are armed again here.
        ScheduledMessageReceiver.rescheduleAll(this);
        // onCreate runs again on every recreation, so the service is started on each creation, not
        // only on first launch.
        startForegroundService(new Intent(this, BackgroundMonitorService.class));
        showIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent() would still return the launch intent rather than
        // this one.
        setIntent(intent);
        showIntent(intent);
    }

    private void showIntent(Intent intent) {
        // The list is rebuilt before the action check, so every intent refreshes it even when no
        // dialog follows.
        showMessages();
        if (intent == null || !ACTION_OPEN_SCHEDULED_DUE.equals(intent.getAction())) return;
        ScheduledMessage message = ScheduledMessageStore.find(
                this, intent.getStringExtra(ScheduledMessageReceiver.EXTRA_ID));
        // If find returns nothing for the id, the screen stays as a plain list with no dialog.
        if (message == null) return;
        // The body fills the format with the recipients' names and the message text; only the
        // positive button does anything, opening the chooser that shareChooser builds for this
        // message.
        new AlertDialog.Builder(this)
                .setTitle(R.string.schedule_due_title)
                .setMessage(getString(R.string.schedule_due_body,
                        ScheduledMessageReceiver.contactNames(message.recipients),
                        message.message))
                .setPositiveButton(R.string.schedule_share_action, (dialog, which) ->
                        startActivity(ScheduledMessageReceiver.shareChooser(this, message)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Each call starts from an empty container and adds the bold title. It then adds either a
     * muted placeholder or four lines per message: recipients with 18 dp of top padding, date and
     * time, body, and a status in the accent colour.
     */
    private void showMessages() {
        int text = color(0xff202b42, 0xffedf2fc);
        int muted = color(0xff65728a, 0xffb0bdd2);
        int accent = color(0xff405fc4, 0xff91adff);
        list.removeAllViews();
        TextView title = text(getString(R.string.scheduled_messages), 27, text);
        title.setTypeface(null, Typeface.BOLD);

        List<ScheduledMessage> messages = ScheduledMessageStore.load(this);
        // With no messages the placeholder is added and the loop below runs zero times.
        if (messages.isEmpty()) text(getString(R.string.schedule_no_items), 16, muted);
        // Date in medium style and time in short style, both in the device locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (ScheduledMessage message : messages) {
            TextView recipients = text(
                    ScheduledMessageReceiver.contactNames(message.recipients), 17, text);
            recipients.setTypeface(null, Typeface.BOLD);
            recipients.setPadding(0, dp(18), 0, 0);
            text(format.format(new Date(message.scheduledAt)), 14, muted);
            text(message.message, 16, text);
            // dueNotified is checked first, so a notified message shows as ready even when armed
            // is also true; only when neither flag is set does it fall through to the third
            // string.
            text(getString(message.dueNotified ? R.string.schedule_item_ready
                    : message.armed ? R.string.state_active
                    : R.string.schedule_item_waiting_permission), 14, accent);
        }
    }

    /**
     * Every line gets 6 dp of top padding, and the view is returned so callers can restyle it; a
     * later setPadding call, as for recipients, replaces that 6 dp.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(6), 0, 0);
        list.addView(view);
        return view;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 22 dp at density 2.625 gives
     * 57.75 + 0.5 = 58.25, so 58 px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
