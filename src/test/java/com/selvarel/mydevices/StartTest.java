package com.selvarel.mydevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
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

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signInOpensMainWithItsThreeScreens() {
        FirebaseAuth.getInstance().signOut();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ((EditText) start.findViewById(R.id.start_email)).setText("start@example.com");
        ((EditText) start.findViewById(R.id.start_password)).setText("secret");
        start.findViewById(R.id.start_sign_in).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MainActivity.database.settingsDB);
        assertEquals(DatabaseListener.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof EventsFragment);
        BottomNavigationView navigation = main.findViewById(R.id.main_navigation);
        navigation.setSelectedItemId(R.id.nav_devices);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof DevicesFragment);
        navigation.setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof SettingsFragment);
    }
}
