/*
 * Robolectric tests of the devices list, the device detail screen and the grouped events list, run
 * against a user tree seeded through TestTree. Each test signs in as the device with id phone,
 * seeds devices and events, opens MainActivity on one tab, then checks the views and what was
 * written back to the tree. idle is called after each write or click before anything is checked.
 * laidOut is applied before children are read, because a list has no child views until it is laid
 * out.
 */
package com.selvarel.mydevices;

import static com.selvarel.mydevices.TestTree.addDevice;
import static com.selvarel.mydevices.TestTree.addEvent;
import static com.selvarel.mydevices.TestTree.idle;
import static com.selvarel.mydevices.TestTree.laidOut;
import static com.selvarel.mydevices.TestTree.open;
import static com.selvarel.mydevices.TestTree.read;
import static com.selvarel.mydevices.TestTree.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.database.DatabaseReference;
import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Fragments.DeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Casts each visible child straight to TextView, so it relies on the device_item root being
     * the name view itself.
     */
    private static List<String> names(RecyclerView list) {
        laidOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        return names;
    }

    @Test
    public void devicesListOthersLiveAndOpenOne() {
        // The signed-in device is phone, so the Phone record is expected to be missing from the
        // list.
        DatabaseReference user = TestTree.signIn("phone");
        addDevice(user, "phone", "Phone");
        addDevice(user, "tablet", "Tablet");
        addDevice(user, "laptop", "Laptop");
        MainActivity main = open(R.id.nav_devices);
        RecyclerView list = main.findViewById(R.id.devices_list);
        // Tablet comes before Laptop in insertion order, and the own device is left out.
        assertEquals(List.of("Tablet", "Laptop"), names(list));
        addDevice(user, "tv", "TV");
        idle();
        // The list follows live changes: a device added after the tab opened appears without
        // reopening it.
        assertEquals(List.of("Tablet", "Laptop", "TV"), names(list));
        // Child 1 is Laptop because Phone is not listed, and the action bar title then carries its
        // name.
        list.getChildAt(1).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof DeviceFragment);
        assertEquals("Laptop", text(main.getSupportActionBar().getCustomView(), R.id.action_text));
        RecyclerView.Adapter<?> shown = list.getAdapter();
        addDevice(user, "watch", "Watch");
        idle();
        // While DeviceFragment is shown, a new device must not give the hidden list a new adapter.
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void deviceScreenSyncSwitchBackAndDelete() throws Exception {
        DatabaseReference user = TestTree.signIn("phone");
        String phone = addDevice(user, "phone", "Phone");
        String tablet = addDevice(user, "tablet", "Tablet");
        String laptop = addDevice(user, "laptop", "Laptop");
        File icon = TestTree.storedIcon();
        // Tablet gets two events, one of them with a stored icon file, so deleting Tablet must
        // remove both events and the file while Laptop's event stays.
        addEvent(user, tablet, "e1", "one", icon.toURI().toString(), "false");
        addEvent(user, tablet, "e2", "two", "default", "false");
        String laptopEvent = addEvent(user, laptop, "e3", "three", "default", "false");
        MainActivity main = open(R.id.nav_devices);
        RecyclerView devices = main.findViewById(R.id.devices_list);
        laidOut(devices);
        devices.getChildAt(0).performClick();
        idle();

        View bar = main.getSupportActionBar().getCustomView();
        assertEquals("Tablet", text(bar, R.id.action_text));
        RecyclerView options = main.findViewById(R.id.device_options);
        laidOut(options);
        // The first option on the device screen is the per-device sync switch, which starts on.
        SwitchMaterial sync = options.getChildAt(0).findViewById(R.id.option_switch);
        assertTrue(sync.isChecked());
        sync.performClick();
        // The rule key is the device name followed by _sync_notifications, and an off value is
        // stored as the string 0.
        assertEquals("0", MainActivity.database.settingsDB.getValue("Tablet_sync_notifications"));

        // Going back and reopening Tablet shows that the switch state is read from the settings
        // database and not carried over from the old view.
        bar.findViewById(R.id.action_back).performClick();
        idle();
        devices = main.findViewById(R.id.devices_list);
        laidOut(devices);
        devices.getChildAt(0).performClick();
        idle();
        options = main.findViewById(R.id.device_options);
        laidOut(options);
        assertFalse(((SwitchMaterial) options.getChildAt(0).findViewById(R.id.option_switch)).isChecked());

        main.getSupportActionBar().getCustomView().findViewById(R.id.action_delete).performClick();
        idle();
        Map<String, Object> left = (Map<String, Object>) read(user);
        // Keys in the raw map are the push keys that addDevice and addEvent returned.
        assertEquals(Set.of(phone, laptop), ((Map<String, Object>) left.get("devices")).keySet());
        assertEquals(Set.of(laptopEvent), ((Map<String, Object>) left.get("events")).keySet());
        assertFalse(icon.exists());
    }

    /** The rows the events list shows now: a group's device name, or an event's title and text. */
    private static List<View> rows(ExpandableListView list) {
        laidOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    @Test
    public void eventsGroupedByOtherDevicesWithReplyAndDelete() throws Exception {
        DatabaseReference user = TestTree.signIn("phone");
        String phone = addDevice(user, "phone", "Phone");
        String tablet = addDevice(user, "tablet", "Tablet");
        String laptop = addDevice(user, "laptop", "Laptop");
        MainActivity main = open(R.id.nav_events);
        ExpandableListView list = main.findViewById(R.id.events_list);
        // With no events yet, the empty-state view is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_events).getVisibility());

        File icon = TestTree.storedIcon();
        // An empty answer marks an event that accepts a reply and false marks one that does not,
        // as the reply-visibility checks below show.
        String answered = addEvent(user, tablet, "e1", "hello", icon.toURI().toString(), "");
        addEvent(user, laptop, "e2", "news", "default", "false");
        // Events from the signed-in phone and from the unknown device id gone are left out, so
        // only Tablet and Laptop form groups.
        addEvent(user, phone, "e3", "own", "default", "");
        addEvent(user, "gone", "e4", "orphan", "default", "");
        idle();
        // Renaming Laptop after its event arrived checks that group titles follow name changes.
        user.child("devices").child(laptop).child("name").setValue("Ноутбук");
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.no_events).getVisibility());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        List<View> groups = rows(list);
        // Group order is not fixed, so the titles are compared as a set and the Tablet index is
        // worked out afterwards.
        assertEquals(Set.of("Tablet", "Ноутбук"), Set.of(text(groups.get(0), R.id.event_group_title), text(groups.get(1), R.id.event_group_title)));
        int tabletGroup = text(groups.get(0), R.id.event_group_title).equals("Tablet") ? 0 : 1;
        list.expandGroup(tabletGroup);
        // A new event in an expanded group must not collapse that group.
        addEvent(user, tablet, "e5", "again", "default", "false");
        idle();
        assertTrue(list.isGroupExpanded(tabletGroup));
        List<View> rows = rows(list);
        // Children of an expanded group follow its row. If tabletGroup is 1, rows are Laptop at 0,
        // Tablet at 1 and e1 at 2, which is tabletGroup + 1.
        View hello = rows.get(tabletGroup + 1);
        assertEquals("title e1", text(hello, R.id.event_title));
        assertEquals("hello", text(hello, R.id.event_text));
        assertEquals(View.VISIBLE, hello.findViewById(R.id.event_reply).getVisibility());
        // The next Tablet event has answer false, so its reply area is hidden.
        assertEquals(View.GONE, rows.get(tabletGroup + 2).findViewById(R.id.event_reply).getVisibility());
        // The icon loads asynchronously, so the test waits for a drawable before it asserts.
        TestTree.await(() -> ((ImageView) hello.findViewById(R.id.event_image)).getDrawable() != null);
        assertNotNull(((ImageView) hello.findViewById(R.id.event_image)).getDrawable());

        // Sending with an empty field still writes, leaving answer as an empty string.
        hello.findViewById(R.id.event_reply_button).performClick();
        idle();
        assertEquals("", read(user.child("events").child(answered).child("answer")));
        ((EditText) hello.findViewById(R.id.event_reply_text)).setText("Привет");
        hello.findViewById(R.id.event_reply_button).performClick();
        idle();
        assertEquals("Привет", read(user.child("events").child(answered).child("answer")));

        // A long press deletes the event and its stored icon file; four of the five events remain.
        hello.performLongClick();
        idle();
        assertNull(read(user.child("events").child(answered)));
        assertFalse(icon.exists());
        assertEquals(4, ((Map<String, Object>) read(user.child("events"))).size());

        // After switching to Settings, a new event must not replace the adapter of the detached
        // events list.
        ExpandableListAdapter shown = list.getExpandableListAdapter();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.nav_settings);
        idle();
        addEvent(user, laptop, "e6", "later", "default", "false");
        idle();
        assertSame(shown, list.getExpandableListAdapter());
    }
}
