/*
 * Robolectric tests of the Settings tab. They cover renaming this device through a dialog, the
 * sync switch and the per-application filter it opens, the receive-notifications switch, and
 * removing this device with sign-out. Rows of settings_list are reached by position: 0 renames, 1
 * holds sync with its applications button, 2 is receive and 3 removes. Reordering the options
 * therefore breaks these tests. Checks read back both the settings database and the Firebase tree
 * seeded through TestTree.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Activities.StartActivity;
import com.selvarel.mydevices.Adapters.SettingsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static View row(MainActivity main, int position) {
        // laidOut hands back the list it was given, so its children can be read in the same
        // expression.
        return laidOut((RecyclerView) main.findViewById(R.id.settings_list)).getChildAt(position);
    }

    /**
     * Depth-first search that returns the first EditText it meets, so no layout id of the dialog
     * is needed.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private void rename(MainActivity main, String name) {
        row(main, 0).performClick();
        // The row click opens the dialog, and it is fetched as the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void renameThisDevice() {
        DatabaseReference user = TestTree.signIn("phone");
        String phone = addDevice(user, "phone", "Phone");
        String tablet = addDevice(user, "tablet", "Tablet");
        MainActivity main = open(R.id.nav_settings);
        rename(main, "Мой телефон");
        // Only the signed-in device's record is renamed, and Tablet keeps its name.
        assertEquals("Мой телефон", read(user.child("devices").child(phone).child("name")));
        assertEquals("Tablet", read(user.child("devices").child(tablet).child("name")));

        // An empty name is refused with a toast, and the stored name stays as it was.
        rename(main, "");
        assertEquals("Введите имя!", ShadowToast.getTextOfLatestToast());
        assertEquals("Мой телефон", read(user.child("devices").child(phone).child("name")));
    }

    /**
     * Builds an installed package with a label and a system flag, which the applications list
     * reads.
     */
    private static PackageInfo app(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return info;
    }

    @Test
    public void syncSwitchAndApplicationsFilter() {
        TestTree.signIn("phone");
        MainActivity main = open(R.id.nav_settings);
        SwitchMaterial sync = row(main, 1).findViewById(R.id.option_switch);
        // Sync starts on; turning it off stores 0 under sync_notifications, and a freshly opened
        // tab reads it back as off.
        assertTrue(sync.isChecked());
        sync.performClick();
        assertEquals("0", MainActivity.database.settingsDB.getValue("sync_notifications"));
        main = open(R.id.nav_settings);
        assertFalse(((SwitchMaterial) row(main, 1).findViewById(R.id.option_switch)).isChecked());

        shadowOf(main.getPackageManager()).installPackage(app("com.android.settings", "Settings", true));
        shadowOf(main.getPackageManager()).installPackage(app("com.android.camera", "Camera", true));
        shadowOf(main.getPackageManager()).installPackage(app("org.zoo.notes", "Notes", false));
        shadowOf(main.getPackageManager()).installPackage(app("org.zoo.messages", "Messages", true));
        shadowOf(main.getPackageManager()).installPackage(app("org.zoo.bank", "Bank", false));
        // Bank is ignored before the list opens, so its switch must start off.
        MainActivity.database.settingsDB.addIgnoreApplication("org.zoo.bank");
        row(main, 1).findViewById(R.id.option_addition).performClick();
        RecyclerView list = laidOut((RecyclerView) main.findViewById(R.id.settings_list));
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            packages.add(text(list.getChildAt(i), R.id.application_package));
        // This app is a user app too, labelled "Мои устройства".
        assertEquals(List.of("org.zoo.messages", "org.zoo.bank", "org.zoo.notes", "com.selvarel.mydevices", "com.android.camera", "com.android.settings"), packages);

        // A switch that is on means the package is not in the ignore list.
        assertFalse(((SwitchMaterial) list.getChildAt(packages.indexOf("org.zoo.bank")).findViewById(R.id.application_switch)).isChecked());
        SwitchMaterial notes = list.getChildAt(packages.indexOf("org.zoo.notes")).findViewById(R.id.application_switch);
        assertTrue(notes.isChecked());
        notes.performClick();
        // Turning a switch off appends the package after bank; turning it back on removes it
        // again.
        assertEquals(List.of("org.zoo.bank", "org.zoo.notes"), MainActivity.database.settingsDB.getIgnoreApplications());
        notes.performClick();
        assertEquals(List.of("org.zoo.bank"), MainActivity.database.settingsDB.getIgnoreApplications());

        // Back from the applications list restores the Settings title and puts a SettingsAdapter
        // back on the same list view.
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_back).performClick();
        assertEquals(main.getString(R.string.settings), main.getSupportActionBar().getTitle());
        assertTrue(((RecyclerView) main.findViewById(R.id.settings_list)).getAdapter() instanceof SettingsAdapter);
    }

    @Test
    public void receiveNotificationsSwitch() {
        TestTree.signIn("phone");
        MainActivity main = open(R.id.nav_settings);
        SwitchMaterial receive = row(main, 2).findViewById(R.id.option_switch);
        assertEquals("1", MainActivity.database.settingsDB.getValue("get_notifications"));
        receive.performClick();
        assertEquals("0", MainActivity.database.settingsDB.getValue("get_notifications"));
    }

    @Test
    public void removeThisDeviceAndSignOut() throws Exception {
        DatabaseReference user = TestTree.signIn("phone");
        String phone = addDevice(user, "phone", "Phone");
        String tablet = addDevice(user, "tablet", "Tablet");
        File icon = TestTree.storedIcon();
        addEvent(user, phone, "e1", "mine", icon.toURI().toString(), "false");
        String tabletEvent = addEvent(user, tablet, "e2", "theirs", "default", "false");
        MainActivity main = open(R.id.nav_settings);
        // Row 3 removes this device's record, its events and their icon file, and leaves Tablet's
        // data. It then signs out, opens StartActivity and finishes this activity.
        row(main, 3).performClick();
        idle();
        Map<String, Object> left = (Map<String, Object>) read(user);
        assertEquals(Set.of(tablet), ((Map<String, Object>) left.get("devices")).keySet());
        assertEquals(Set.of(tabletEvent), ((Map<String, Object>) left.get("events")).keySet());
        assertFalse(icon.exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
