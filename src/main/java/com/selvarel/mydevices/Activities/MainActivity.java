/*
 * Sets up the signed-in main screen. It creates the shared LocalDatabase and its SettingsDB, adds
 * this device to the user's Firebase devices list if it is missing, and starts DatabaseListener.
 * It then lets a bottom navigation bar swap a fresh fragment into main_frame on each selection.
 * Selecting nav_events at the end of onCreate fires the selection listener, so the Events screen
 * is the first one shown.
 */
package com.selvarel.mydevices.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.selvarel.mydevices.Fragments.DevicesFragment;
import com.selvarel.mydevices.Fragments.EventsFragment;
import com.selvarel.mydevices.Fragments.SettingsFragment;
import com.selvarel.mydevices.Models.Device;
import com.selvarel.mydevices.R;
import com.selvarel.mydevices.Services.DatabaseListener;
import com.selvarel.mydevices.Services.LocalDatabase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Opens the local database, registers this device, starts DatabaseListener and switches between
 * the Devices, Events and Settings screens in main_frame.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so other classes reach it without a reference to the activity, as the tests do
     * through MainActivity.database.settingsDB; each onCreate replaces it with a new
     * LocalDatabase.
     */
    public static LocalDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        database = new LocalDatabase(this);
        // SettingsDB is an inner class, so it is built through the database instance, and it must
        // be set before anything reads rules through MainActivity.database.settingsDB.
        database.settingsDB = database.new SettingsDB();
        // Registration is asynchronous: only the query starts here, and the record is written
        // later from its callback.
        registerDevice();
        startService(new Intent(this, DatabaseListener.class));

        BottomNavigationView navigation = findViewById(R.id.main_navigation);
        navigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment;
                // Any item other than devices or settings, nav_events included, falls through to
                // EventsFragment.
                if (item.getItemId() == R.id.nav_devices)
                    fragment = new DevicesFragment();
                else if (item.getItemId() == R.id.nav_settings)
                    fragment = new SettingsFragment();
                else
                    fragment = new EventsFragment();
                // replace drops the fragment already in main_frame, so each tap builds a new
                // fragment and no tab keeps its state.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
                return true;
            }
        });
        navigation.setSelectedItemId(R.id.nav_events);
    }

    /**
     * Adds a record {id: ANDROID_ID, name: model} under devices when none has this ANDROID_ID.
     */
    private void registerDevice() {
        // ANDROID_ID becomes the stored id, and the query below matches the id child against this
        // same value.
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Needs a signed-in user; StartActivity opens this screen only when getCurrentUser is
        // non-null or after a successful sign-in.
        final DatabaseReference devices = FirebaseDatabase.getInstance().getReference("Users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("devices");
        // A single-value query reads the matching records once and stops listening, so a device
        // removed later is re-added only on a later onCreate.
        devices.orderByChild("id").equalTo(deviceId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // push makes a new generated key, so the record's key is not the ANDROID_ID and
                // lookups go by the id child.
                if (!snapshot.exists())
                    devices.push().setValue(new Device(deviceId, Build.MODEL));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }
}
