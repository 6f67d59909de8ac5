/*
 * Shows the settings screen for one remote device and lets the user delete that device.
 * newInstance puts the device's id and name into the argument bundle, and onCreate reads them back
 * before onCreateView uses them. The name sets the action-bar title and the option key, and the id
 * drives the delete lookup. The single option is a switch stored in the local settings database
 * under the device name followed by "_sync_notifications". Back swaps DevicesFragment into the
 * main frame. Delete finds the device record under the user's node, removes every event it sent
 * together with any stored icon, and then removes the record.
 */
package com.selvarel.mydevices.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Adapters.SettingsAdapter;
import com.selvarel.mydevices.Models.Device;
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
import java.util.List;

public class DeviceFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_NAME = "device_name";
    private String id, name;
    RecyclerView recyclerView;
    ActionBar actionBar;
    FragmentManager fragmentManager;
    LocalDatabase.SettingsDB settingsDB;

    public DeviceFragment() {}

    /**
     * The values travel in the arguments bundle, not in fields, so they are restored when the
     * system recreates the fragment.
     */
    public static DeviceFragment newInstance(Device device) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID, device.getId());
        args.putString(DEVICE_NAME, device.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, id and name stay null. The title then shows nothing and the option
        // key starts with "null".
        if (getArguments() != null) {
            id = getArguments().getString(DEVICE_ID);
            name = getArguments().getString(DEVICE_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        // The hosting activity must be an AppCompatActivity with a support action bar, or this
        // cast or the later calls fail.
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        fragmentManager = getActivity().getSupportFragmentManager();
        changeActionBar();
        recyclerView = view.findViewById(R.id.device_options);
        List<Option> options = new ArrayList<>();
        String[] optionDescriptions = getResources().getStringArray(R.array.device_params);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Read from MainActivity's static database, which must already be set up when this view is
        // created.
        settingsDB = MainActivity.database.settingsDB;
        // The key depends only on the device name, so two devices with the same name share one
        // stored setting.
        options.add(new Option(name + "_sync_notifications" , optionDescriptions[0], true, true, false) {
            @Override
            public void onItemClick() { }

            @Override
            public void onSwitched() { settingsDB.changeValue(getName(), isEnabled()); }

            @Override
            public void onClickAddition() {}
        });
        SettingsAdapter settingsAdapter = new SettingsAdapter(options);
        recyclerView.setAdapter(settingsAdapter);
        return view;
    }

    private void changeActionBar() {
        // Only DISPLAY_SHOW_CUSTOM is set, so the custom view below replaces the plain title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.option_action_bar);
        View view = actionBar.getCustomView();
        TextView textView = view.findViewById(R.id.action_text);
        ImageView backImage = view.findViewById(R.id.action_back);
        ImageView deleteImage = view.findViewById(R.id.action_delete);
        deleteImage.setVisibility(View.VISIBLE);
        textView.setText(name);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { fragmentManager.beginTransaction().replace(R.id.main_frame, new DevicesFragment()).commit(); }
        });
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Root of the signed-in user's data. A current user is required.
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
                // Finds device records whose "id" child matches this device's id with a one-time
                // read, so later changes don't re-run the deletion.
                reference.child("devices").orderByChild("id").equalTo(id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists())
                            for (DataSnapshot deviceSnapshot : snapshot.getChildren()) {
                                // Events are matched by "sender" against the record's database
                                // key, not against its id field.
                                reference.child("events").orderByChild("sender").equalTo(deviceSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if (snapshot.exists())
                                            for (DataSnapshot eventSnapshot : snapshot.getChildren()) {
                                                String uri = String.valueOf(eventSnapshot.child("iconPath").getValue());
                                                // An iconPath of "default" is treated as having no
                                                // uploaded file. Any other value is resolved as a
                                                // Storage URL and deleted. Neither delete is awaited
                                                // before the event node is removed.
                                                if (!uri.equals("default")) {
                                                    StorageReference icon = FirebaseStorage.getInstance().getReferenceFromUrl(uri);
                                                    icon.delete();
                                                }
                                                eventSnapshot.getRef().removeValue();
                                            }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) { }
                                });
                                // The device record is removed as soon as the event query starts,
                                // without waiting for the events to be deleted.
                                reference.child("devices").child(deviceSnapshot.getKey()).removeValue();
                                // Only the first matching record is processed.
                                break;
                            }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { }
                });
            }
        });
    }

}
