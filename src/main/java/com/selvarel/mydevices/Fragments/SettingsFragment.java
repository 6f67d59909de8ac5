/*
 * Builds the settings screen as a list of four options shown by one RecyclerView: rename this
 * device, a notification-sync switch with an app filter screen, a notification-receive switch, and
 * removing this device while signing out. The rename and remove actions find this handset's record
 * by querying the devices node under Users/<uid> for a child "id" equal to the ANDROID_ID. Each
 * switch writes its state to the local settings store under its option name. The filter screen
 * swaps the same RecyclerView over to an app list and a custom action bar, and its back arrow puts
 * settingsAdapter and the title back.
 */
package com.selvarel.mydevices.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Activities.StartActivity;
import com.selvarel.mydevices.Adapters.ApplicationsAdapter;
import com.selvarel.mydevices.Adapters.SettingsAdapter;
import com.selvarel.mydevices.Models.Option;
import com.selvarel.mydevices.R;
import com.selvarel.mydevices.Services.LocalDatabase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsFragment extends Fragment {
    /**
     * Used as the names of the two switch options, and so as the keys passed to
     * settingsDB.changeValue.
     */
    public static final String SYNC_NOTIFICATIONS = "sync_notifications";
    public static final String GET_NOTIFICATIONS = "get_notifications";
    RecyclerView settingsView;
    SettingsAdapter settingsAdapter;
    DatabaseReference reference;
    PackageManager packageManager;
    /**
     * Shared settings store taken from MainActivity.database and also handed to the app filter
     * adapter.
     */
    LocalDatabase.SettingsDB settingsDB;
    ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The back button of the filter screen sets the same mode again.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.settings);
        settingsView = view.findViewById(R.id.settings_list);
        packageManager = getActivity().getPackageManager();
        settingsView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Needs a signed-in user, because getCurrentUser() is dereferenced directly.
        reference = FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        settingsDB = MainActivity.database.settingsDB;
        List<Option> options = new ArrayList<>();
        // The array must have at least four entries, because indexes 0 to 3 are read as option
        // titles.
        String[] optionDescriptions = getResources().getStringArray(R.array.settings_params);
        // Rename option: opens a dialog with a text field and writes the new name into this
        // handset's device record.
        options.add(new Option(optionDescriptions[0]) {
            @Override
            public void onItemClick() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(optionDescriptions[0]);

                final EditText input = new EditText(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                alertDialog.setView(input);
                alertDialog.setIcon(R.drawable.ic_baseline_edit_24);
                alertDialog.setPositiveButton("Переименовать",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String name = input.getText().toString();
                                // Only an empty string is rejected. The dialog still closes, so
                                // the user has to open it again.
                                if (name.equals("")){
                                    Toast.makeText(getContext(), "Введите имя!", Toast.LENGTH_LONG).show();
                                } else {
                                    // The record is found by its "id" child, because its node key
                                    // is not the ANDROID_ID.
                                    reference.child("devices").orderByChild("id")
                                            .equalTo(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID))
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    if (snapshot.exists()){
                                                        for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                                                            // The break limits the write to the first matching
                                                            // record, even if several records share this id.
                                                            reference.child("devices").child(dataSnapshot.getKey()).child("name").setValue(name);
                                                            break;
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {

                                                }
                                            });
                                }
                            }
                        });

                alertDialog.setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialog.show();
            }

            @Override
            public void onClickAddition() {

            }

            @Override
            public void onSwitched() {

            }
        });
        // Sync switch. Its extra action opens the per-app filter in place of the option list.
        options.add(new Option(SYNC_NOTIFICATIONS, optionDescriptions[1], true, true, true) {
            @Override
            public void onItemClick() {

            }

            @Override
            public void onClickAddition() {
                // The installed-app list is copied into an ArrayList so it can be sorted and
                // reordered here.
                ArrayList<ApplicationInfo> applications = new ArrayList<>(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
                // User apps first, then system apps, each group sorted by label
                class PackageComparator implements Comparator<ApplicationInfo> {
                    @Override
                    public int compare(ApplicationInfo applicationInfo, ApplicationInfo t1) {
                        // FLAG_SYSTEM marks system apps. For example, a user app compared with a
                        // system app returns -1, so the user app sorts first.
                        boolean isSystemApp1 = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        boolean isSystemApp2 = (t1.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        if(isSystemApp1 == isSystemApp2){
                            // Within the same group, labels are compared with String.compareTo,
                            // which is case-sensitive, so "Zoom" comes before "app".
                            return applicationInfo.loadLabel(packageManager).toString().compareTo(t1.loadLabel(packageManager).toString());
                        }
                        return isSystemApp1 ? 1 : -1;
                    }
                }
                Collections.sort(applications, new PackageComparator());

                // Move the messaging app to the top of the list
                for (ApplicationInfo info: applications){
                    // The break matters as well as ending the search, because removing from the
                    // list inside the for-each would otherwise throw
                    // ConcurrentModificationException on the next step.
                    if (info.loadLabel(packageManager).equals("Messages")){
                        applications.remove(info);
                        applications.add(0, info);
                        break;
                    }
                }
                // The filter adapter gets settingsDB, so its choices go to the same store as the
                // switches.
                settingsView.setAdapter(new ApplicationsAdapter(applications, packageManager, settingsDB));
                // Replacing the flags hides the title while the custom bar with its back arrow is
                // shown.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(R.layout.option_action_bar);

                // Returns the view inflated by setCustomView just above, so its children can be
                // bound.
                View view = actionBar.getCustomView();

                TextView textView = view.findViewById(R.id.action_text);
                ImageView backImage = view.findViewById(R.id.action_back);

                textView.setText(R.string.notifications_filter);

                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Restores the original options adapter and the title mode, undoing the
                        // custom bar set above.
                        settingsView.setAdapter(settingsAdapter);
                        actionBar.setTitle(R.string.settings);
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
                    }
                });
            }

            @Override
            public void onSwitched() {
                // Stores the switch's current state under this option's name, here
                // SYNC_NOTIFICATIONS.
                settingsDB.changeValue(getName(), isEnabled());
            }
        });
        options.add(new Option(GET_NOTIFICATIONS, optionDescriptions[2], true, true, false) {
            @Override
            public void onItemClick() {

            }

            @Override
            public void onClickAddition() {

            }

            @Override
            public void onSwitched() {
                // Same as the sync switch, but keyed by GET_NOTIFICATIONS.
                settingsDB.changeValue(getName(), isEnabled());
            }
        });

        // Removes this device's record and its events, then signs out.
        options.add(new Option(optionDescriptions[3]) {
            @Override
            public void onItemClick() {
                reference.child("devices").orderByChild("id")
                        .equalTo(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID))
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // If no record matches this handset, nothing is deleted and the
                                // user stays signed in.
                                if (snapshot.exists()){
                                    for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                                        // Events whose "sender" equals this device's record key,
                                        // each with its icon file.
                                        reference.child("events").orderByChild("sender").equalTo(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                if (snapshot.exists()){
                                                    // Every matching event is deleted with its icon,
                                                    // unlike the single-event delete in the events list.
                                                    for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                                                        String iconPath = String.valueOf(dataSnapshot.child("iconPath").getValue());
                                                        if (!iconPath.equals("default")) {
                                                            StorageReference file = FirebaseStorage.getInstance().getReferenceFromUrl(iconPath);
                                                            file.delete();
                                                        }
                                                        dataSnapshot.getRef().removeValue();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) {

                                            }
                                        });
                                        // The events query above has only been started, so the
                                        // device node is removed without waiting for the event
                                        // deletions.
                                        reference.child("devices").child(dataSnapshot.getKey()).removeValue();
                                        // Only the first matching device record is removed.
                                        break;
                                    }

                                    // Signing out and finishing this activity send the user to
                                    // StartActivity with a fresh task entry in place of this
                                    // screen.
                                    FirebaseAuth.getInstance().signOut();
                                    startActivity(new Intent(getActivity(), StartActivity.class));
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
            }

            @Override
            public void onClickAddition() {

            }

            @Override
            public void onSwitched() {

            }
        });

        // Kept in a field so that the filter screen's back arrow can reattach it.
        settingsAdapter = new SettingsAdapter(options);

        settingsView.setAdapter(settingsAdapter);
        return view;
    }
}
