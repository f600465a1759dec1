/*
 * Robolectric tests for MainActivity's scheduled-message screen, seeding messages through
 * ScheduledMessageStore in the test application. texts() reads back each line the activity added,
 * in order. Tests check the list lines and status labels, that creation arms alarms again and
 * starts the monitor service, and the empty placeholder. They also check that the due action
 * delivered through onNewIntent shows a dialog whose positive button opens a chooser wrapping
 * ACTION_SEND of the message text.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static ArrayList<String> texts(MainActivity activity) {
        ArrayList<String> out = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Walks from the content frame to the ScrollView and then to its list, casting each child
        // to TextView, since MainActivity adds only TextViews there.
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private ScheduledMessage message(String id, String text, long at) {
        // The first recipient holds a name and a number joined by '|', while the screen shows only
        // the names joined by ", ".
        return new ScheduledMessage(id, Arrays.asList("Anna|+39 333", "Bruno"), Rule.WHATSAPP,
                text, at, 0, false);
    }

    @Test
    public void startShowsMessagesReArmsAlarmsAndStartsMonitor() {
        long now = System.currentTimeMillis();
        // One message is armed and due in an hour, the other is an hour past and already notified;
        // after creation, exactly one alarm is scheduled.
        ScheduledMessage armed = message("a", "Ci vediamo alle 8", now + 3_600_000L);
        armed.armed = true;
        ScheduledMessage sent = message("b", "Buon compleanno", now - 60_000L);
        sent.dueNotified = true;
        ScheduledMessageStore.save(app, Arrays.asList(armed, sent));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ArrayList<String> texts = texts(activity);
        // Besides the title, recipients and bodies, each status label is checked: armed shows the
        // active string, and dueNotified shows the ready string.
        assertTrue(texts.containsAll(Arrays.asList("Messaggi programmati", "Anna, Bruno",
                "Ci vediamo alle 8", "Attivo", "Buon compleanno", "Pronto da inviare")));
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms().size());
        assertEquals(BackgroundMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startWithNoMessagesShowsEmptyText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Messaggi programmati", "Nessun messaggio programmato."),
                texts(activity));
    }

    @Test
    public void dueIntentOffersTheShareChooserAlsoOnNewIntent() {
        ScheduledMessageStore.save(app, Arrays.asList(message("due", "Pronto?", 1L)));
        Intent due = new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_OPEN_SCHEDULED_DUE)
                .putExtra(ScheduledMessageReceiver.EXTRA_ID, "due");
        // The launch intent carries a different action, so creation shows the list with no dialog.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class,
                        new Intent(app, MainActivity.class)
                                .setAction("it.rallavia.guruautoreply.OPEN_SCHEDULED_LIST")).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(texts(controller.get()).contains("Pronto?"));

        // newIntent goes through onNewIntent, which refreshes the list and shows the dialog for
        // the stored message.
        controller.newIntent(due);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A Anna, Bruno: Pronto?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chooser wraps an ACTION_SEND whose EXTRA_TEXT is the message body.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Pronto?", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
