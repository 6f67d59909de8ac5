/*
 * Robolectric tests of the background side. They cover DatabaseListener downloading files
 * addressed to this device and turning other devices' events into system notifications,
 * NotificationReply writing a typed answer back, and SettingsDB keeping rules and ignored
 * packages. Tests that need the service first run MainActivity, so that MainActivity.database
 * exists and the device is registered. Notifications are read through the Robolectric shadow of
 * NotificationManager. TestTree.await also waits for counts that are never meant to be reached,
 * and the next assertion then checks the smaller count.
 */
package com.selvarel.mydevices;

import static com.selvarel.mydevices.TestTree.addDevice;
import static com.selvarel.mydevices.TestTree.addEvent;
import static com.selvarel.mydevices.TestTree.idle;
import static com.selvarel.mydevices.TestTree.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.database.DatabaseReference;
import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Services.DatabaseListener;
import com.selvarel.mydevices.Services.LocalDatabase;
import com.selvarel.mydevices.Services.NotificationReply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** MainActivity opens the database and registers this device; then the system creates the service. */
    private static ServiceController<DatabaseListener> startService() {
        // setup runs onCreate, which fills MainActivity.database and starts the device
        // registration; idle lets the registration finish before the service exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // create runs only the service's onCreate; onStartCommand is not called here.
        return Robolectric.buildService(DatabaseListener.class).create();
    }

    /**
     * Writes a files record whose to field lists device ids separated by spaces and whose path is
     * the stored file's URI.
     */
    private static String addFile(DatabaseReference user, String from, String to, File stored) {
        DatabaseReference file = user.child("files").push();
        Map<String, String> value = new HashMap<>();
        value.put("from", from);
        value.put("to", to);
        value.put("path", stored.toURI().toString());
        file.setValue(value);
        return file.getKey();
    }

    @Test
    public void filesAddressedHereAreDownloaded() throws Exception {
        DatabaseReference user = TestTree.signIn("phone");
        File shared = TestTree.storedFile("report.txt", "отчёт".getBytes(StandardCharsets.UTF_8));
        File last = TestTree.storedFile("photo.jpg", "jpeg".getBytes(StandardCharsets.UTF_8));
        File mine = TestTree.storedFile("mine.txt", "mine".getBytes(StandardCharsets.UTF_8));
        File other = TestTree.storedFile("other.txt", "other".getBytes(StandardCharsets.UTF_8));
        // Four cases follow: phone among several recipients, phone as the only recipient, a file
        // sent by phone itself, and a file not addressed to phone.
        String sharedEntry = addFile(user, "tablet", "laptop phone", shared);
        String lastEntry = addFile(user, "tablet", "phone", last);
        String mineEntry = addFile(user, "phone", "phone laptop", mine);
        String otherEntry = addFile(user, "tablet", "laptop", other);
        DatabaseListener service = startService().get();
        idle();

        File folder = new File(service.getExternalFilesDir(null), "shared_files");
        // Downloads land in shared_files under the app's external files folder and keep their
        // original names.
        assertEquals("отчёт", new String(Files.readAllBytes(new File(folder, "report.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("jpeg", new String(Files.readAllBytes(new File(folder, "photo.jpg").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(folder, "mine.txt").exists());
        assertFalse(new File(folder, "other.txt").exists());
        // With other recipients left, only phone is cut from to: "laptop phone" becomes "laptop "
        // with a trailing space, and the stored file stays.
        assertEquals("laptop ", read(user.child("files").child(sharedEntry).child("to")));
        assertTrue(shared.exists());
        // When phone was the last recipient, both the record and the stored file are deleted.
        assertNull(read(user.child("files").child(lastEntry)));
        assertFalse(last.exists());
        // A file sent by phone is neither downloaded nor changed, even though phone is in its to
        // list.
        assertEquals("phone laptop", read(user.child("files").child(mineEntry).child("to")));
        assertEquals("laptop", read(user.child("files").child(otherEntry).child("to")));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void eventsOfOtherDevicesBecomeNotifications() throws Exception {
        DatabaseReference user = TestTree.signIn("phone");
        String phone = addDevice(user, "phone", "Phone");
        String tablet = addDevice(user, "tablet", "Tablet");
        ServiceController<DatabaseListener> service = startService();
        String icon = TestTree.storedIcon().toURI().toString();
        // The empty answer gives the first notification a reply action, and the second, with
        // false, gets none.
        addEvent(user, tablet, "e1", "first line\nlast line", icon, "");
        String second = addEvent(user, tablet, "e2", "no reply", icon, "false");
        TestTree.await(() -> notifications().size() == 2);

        Notification first = notifications().getNotification(0);
        assertEquals("title e1", first.extras.getString(Notification.EXTRA_TITLE));
        // The collapsed text is the last line of a multi-line text while the big-text style keeps
        // all of it; the subtext is the sending device's name.
        assertEquals("last line", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("first line\nlast line", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Tablet", first.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertNotNull(first.getLargeIcon());
        assertEquals("Ответить", first.actions[0].title);
        // getNotification takes a notification id, so id 1 here is the one for e2.
        assertNull(notifications().getNotification(1).actions);

        String own = addEvent(user, phone, "e3", "own", icon, "");
        // Waiting for a third notification that never comes gives the service time to react; the
        // count stays 2 because phone's own event is skipped.
        TestTree.await(() -> notifications().size() == 3);
        assertEquals(2, notifications().size());
        user.child("events").child(own).removeValue();
        user.child("events").child(second).removeValue();
        idle();
        // Removing e2 removes its notification, while removing the own event, which had none,
        // changes nothing, so 2 drops to 1.
        assertEquals(1, notifications().size());
        assertNotNull(notifications().getNotification(0));

        // An event from an unknown device is skipped, not the ones after it; one without an icon shows too.
        addEvent(user, "gone", "e4", "orphan", icon, "");
        addEvent(user, tablet, "e5", "after orphan", icon, "");
        addEvent(user, tablet, "e6", "no icon", "default", "false");
        // 3 is the one left plus e5 and e6; e4 from the unknown device adds nothing and does not
        // stop the events after it.
        TestTree.await(() -> notifications().size() == 3);
        assertEquals("title e5", notifications().getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        // With id 1 removed, e5 and e6 sit under ids 2 and 3, so skipped events use up no id.
        assertNull(notifications().getNotification(3).getLargeIcon());

        // After destroy, new events must give no notification, so the count stays at 3.
        service.destroy();
        addEvent(user, tablet, "e7", "after stop", icon, "");
        TestTree.await(() -> notifications().size() == 4);
        assertEquals(3, notifications().size());
    }

    @Test
    public void nothingIsShownWhenReceivingIsOff() throws Exception {
        DatabaseReference user = TestTree.signIn("phone");
        addDevice(user, "phone", "Phone");
        String tablet = addDevice(user, "tablet", "Tablet");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The rule is written after MainActivity creates the database and before the service is
        // created, so the service starts with receiving off.
        MainActivity.database.settingsDB.addRule("get_notifications", false);
        Robolectric.buildService(DatabaseListener.class).create();
        addEvent(user, tablet, "e1", "text", TestTree.storedIcon().toURI().toString(), "");
        // Waiting for any notification gives the service time to react, and then none may exist.
        TestTree.await(() -> notifications().size() > 0);
        assertEquals(0, notifications().size());
    }

    @Test
    public void replyFromTheNotificationIsWrittenToTheEvent() throws Exception {
        DatabaseReference user = TestTree.signIn("phone");
        addDevice(user, "phone", "Phone");
        String tablet = addDevice(user, "tablet", "Tablet");
        startService();
        String event = addEvent(user, tablet, "e1", "text", TestTree.storedIcon().toURI().toString(), "");
        TestTree.await(() -> notifications().size() == 1);
        // The reply action's PendingIntent holds the intent built for the reply, and it is
        // delivered straight to NotificationReply instead of through the system.
        NotificationCompat.Action action = NotificationCompat.getAction(notifications().getNotification(0), 0);
        Intent intent = shadowOf(action.getActionIntent()).getSavedIntent();

        // With no RemoteInput results on the intent, the receiver still writes and the answer
        // stays empty.
        new NotificationReply().onReceive(RuntimeEnvironment.getApplication(), intent);
        idle();
        assertEquals("", read(user.child("events").child(event).child("answer")));

        Bundle typed = new Bundle();
        typed.putCharSequence(DatabaseListener.EXTRA_TEXT_REPLY, "Уже еду");
        // Attaches the typed text under EXTRA_TEXT_REPLY, as the system does when the user
        // replies.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, typed);
        new NotificationReply().onReceive(RuntimeEnvironment.getApplication(), intent);
        idle();
        assertEquals("Уже еду", read(user.child("events").child(event).child("answer")));
    }

    @Test
    public void settingsDatabaseKeepsRulesAndIgnoredApplications() {
        Context context = RuntimeEnvironment.getApplication();
        // A second LocalDatabase on the same context reads the same stored data, which the
        // reopened checks depend on.
        LocalDatabase database = new LocalDatabase(context);
        LocalDatabase.SettingsDB settings = database.new SettingsDB();
        settings.addRule("sync", true);
        settings.addRule("get", false);
        // Boolean rules are stored as the strings 1 and 0.
        assertEquals("1", settings.getValue("sync"));
        assertEquals("0", settings.getValue("get"));
        settings.changeValue("sync", false);
        settings.addIgnoreApplication("org.zoo.b");
        settings.addIgnoreApplication("org.zoo.a");
        settings.addIgnoreApplication("org.zoo.c");
        settings.deleteIgnoreApplication("org.zoo.a");

        LocalDatabase.SettingsDB reopened = new LocalDatabase(context).new SettingsDB();
        assertEquals("0", reopened.getValue("sync"));
        // Ignored packages come back in insertion order, b before c, and not sorted.
        assertEquals(List.of("org.zoo.b", "org.zoo.c"), reopened.getIgnoreApplications());
        reopened.deleteRule("sync");
        // A deleted rule reads as null.
        assertNull(reopened.getValue("sync"));
        assertEquals("0", reopened.getValue("get"));
        reopened.deleteAllRules();
        reopened.deleteAllIgnoreApplications();
        assertNull(reopened.getValue("get"));
        assertEquals(List.of(), reopened.getIgnoreApplications());
    }
}
