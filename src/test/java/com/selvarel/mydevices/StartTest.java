/*
 * Tests the path from sign-in to the main screen against the in-memory Firebase classes. It fills
 * and submits StartActivity's form, then checks that MainActivity is started and that
 * StartActivity finishes. It then builds MainActivity from that very intent. There it checks that
 * this phone was stored once under the user's devices with its ANDROID_ID and that
 * DatabaseListener was started. Last, it checks that each bottom-navigation item puts its own
 * fragment into main_frame.
 */
package com.selvarel.mydevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Activities.StartActivity;
import com.selvarel.mydevices.Fragments.DevicesFragment;
import com.selvarel.mydevices.Fragments.EventsFragment;
import com.selvarel.mydevices.Fragments.SettingsFragment;
import com.selvarel.mydevices.Services.DatabaseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signInOpensMainWithItsThreeScreens() {
        // FirebaseAuth keeps its user for the whole process, so any user left by an earlier test
        // is dropped first.
        FirebaseAuth.getInstance().signOut();
        // This ANDROID_ID is the id that the device record must carry in the checks below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ((EditText) start.findViewById(R.id.start_email)).setText("start@example.com");
        ((EditText) start.findViewById(R.id.start_password)).setText("secret");
        start.findViewById(R.id.start_sign_in).performClick();
        // No looper is run after the click, so MainActivity's start must already be recorded when
        // performClick returns.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Database callbacks arrive through main-looper posts, so they are run before the tree and
        // MainActivity.database are checked.
        TestTree.idle();
        assertNotNull(MainActivity.database.settingsDB);
        DatabaseReference user = FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        Map<String, Map<String, String>> devices = (Map<String, Map<String, String>>) TestTree.read(user.child("devices"));
        assertEquals(1, devices.size());
        assertEquals("phone-1", devices.values().iterator().next().get("id"));
        assertEquals(DatabaseListener.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof EventsFragment);
        BottomNavigationView navigation = main.findViewById(R.id.main_navigation);
        // Fragment switches are committed through the main looper, hence the idle before each
        // fragment check.
        navigation.setSelectedItemId(R.id.nav_devices);
        TestTree.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof DevicesFragment);
        navigation.setSelectedItemId(R.id.nav_settings);
        TestTree.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof SettingsFragment);
    }
}
