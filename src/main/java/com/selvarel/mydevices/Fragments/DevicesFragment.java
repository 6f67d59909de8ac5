/*
 * Lists the signed-in user's devices other than the one running the app, and opens DeviceFragment
 * when one is tapped. onCreateView attaches a live listener to Users/<uid>/devices. Each change
 * refills the shared devices list and installs a new adapter. onDestroyView removes the listener
 * so it stops touching the discarded view. The list itself is created in onCreate, so it outlives
 * view recreation and is simply refilled.
 */
package com.selvarel.mydevices.Fragments;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvarel.mydevices.Adapters.DevicesAdapter;
import com.selvarel.mydevices.Models.Device;
import com.selvarel.mydevices.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class DevicesFragment extends Fragment {

    ActionBar actionBar;
    FragmentManager fm;
    RecyclerView devicesList;
    FirebaseUser firebaseUser;
    DatabaseReference reference;
    List<Device> devices;
    DevicesAdapter adapter;
    ValueEventListener devicesListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devices = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The title is set and display options are reset to title only, undoing the custom action
        // bar that DeviceFragment installs.
        actionBar.setTitle(R.string.devices);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        fm = getActivity().getSupportFragmentManager();
        devicesList = view.findViewById(R.id.devices_list);
        devicesList.setLayoutManager(new LinearLayoutManager(getContext()));
        checkDevices();
        return view;
    }

    private void checkDevices() {
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        String userID = firebaseUser.getUid();
        // ANDROID_ID identifies the device running the app. Any record with the same id is left
        // out of the list.
        final String currDeviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        reference = FirebaseDatabase.getInstance().getReference("Users").child(userID).child("devices");
        // The returned listener is kept so onDestroyView can detach exactly this one.
        devicesListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each callback delivers the whole devices node, so the list is cleared before it
                // is rebuilt. Otherwise entries would be duplicated.
                devices.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    // Each child is mapped to Device, and its id must be non-null for the
                    // comparison below.
                    Device device = ds.getValue(Device.class);
                    if (!device.getId().equals(currDeviceId))
                        devices.add(device);
                }
                // A new adapter is built on every change, which also resets the click listener and
                // the scroll position.
                adapter = new DevicesAdapter(devices);
                adapter.setOnItemClickListener(new DevicesAdapter.ClickListener() {
                    @Override
                    public void onItemClick(int pos, View v) {
                        // pos indexes the same list the adapter was built on.
                        DeviceFragment deviceFragment = DeviceFragment.newInstance(devices.get(pos));
                        fm.beginTransaction().replace(R.id.main_frame, deviceFragment).commit();
                    }
                });
                devicesList.setAdapter(adapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // reference and devicesListener are set in checkDevices, which onCreateView always calls,
        // so both exist whenever a view was created.
        reference.removeEventListener(devicesListener);
    }

}
