/*
 * Builds a per-device list of the notifications sent by the signed-in user's other devices, and
 * keeps it current through two realtime database listeners under Users/<uid>. Whenever the devices
 * node changes, its listener refills the key-to-device map and then runs the events listener once.
 * That listener groups every event by its "sender" key, drops this handset and any device without
 * events, and installs a new adapter. Expanded group positions are recorded so that each rebuild
 * can reopen them.
 */
package com.selvarel.mydevices.Fragments;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selvarel.mydevices.Adapters.EventsAdapter;
import com.selvarel.mydevices.Models.Device;
import com.selvarel.mydevices.Models.Notification;
import com.selvarel.mydevices.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Shows notifications from the user's other devices, grouped by device. Both Firebase listeners
 * stay attached while the view exists, so the list is rebuilt on every change to the devices or
 * events nodes.
 */
public class EventsFragment extends Fragment {

    /**
     * Keyed by each device record's key under the devices node, which is the value an event stores
     * in "sender".
     */
    HashMap<String, Device> userDevices;
    /**
     * After each rebuild, the only keys left are devices other than this handset that have at
     * least one event.
     */
    HashMap<Device, List<Notification>> events;
    ExpandableListView eventsList;
    EventsAdapter adapter;
    TextView noEvents;
    /**
     * Holds group positions, not devices, and is created in onCreate, so it outlives a recreated
     * view while the fragment instance lives.
     */
    HashSet<Integer> openedGroups;
    DatabaseReference reference;
    /**
     * Kept so that onDestroyView can detach these exact listener objects.
     */
    ValueEventListener devicesListener, eventsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userDevices = new HashMap<String, Device>();
        events = new HashMap<>();
        openedGroups = new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.events);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        eventsList = view.findViewById(R.id.events_list);
        eventsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                openedGroups.add(groupPosition);
            }
        });
        eventsList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // The int is boxed here, so HashSet.remove drops the matching position value and
                // does not treat it as an index.
                openedGroups.remove(groupPosition);
            }
        });
        noEvents = view.findViewById(R.id.no_events);
        // Runs after eventsList and noEvents are bound, because the listener callbacks write to
        // both views.
        checkEvents();
        return view;
    }

    private void checkEvents(){
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in user, since getCurrentUser() returns null otherwise and getUid() would
        // then throw.
        String userId = firebaseUser.getUid();

        // Identifies this handset, so that its own record and its events are left out of the list.
        String thisDeviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        reference = FirebaseDatabase.getInstance().getReference("Users").child(userId);
        devicesListener = reference.child("devices").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first makes a device deleted from the database disappear from the
                // lookup.
                userDevices.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                    userDevices.put(dataSnapshot.getKey(), dataSnapshot.getValue(Device.class));
                }
                // Events are grouped by these devices, so the list is rebuilt with them.
                reference.child("events").addListenerForSingleValueEvent(eventsListener);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        eventsListener = reference.child("events").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                events.clear();
                // Seeds an empty list for every other device, so the events.get(sender) below
                // always finds a list for a sender that passed the check.
                for (Device device: userDevices.values()){
                    if (!device.getId().equals(thisDeviceId)){
                        events.put(device, new ArrayList<Notification>());
                    }
                }
                for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                    // A missing "sender" becomes the string "null" through String.valueOf, which
                    // normally matches no device, so that event is skipped.
                    Device sender = userDevices.get(String.valueOf(dataSnapshot.child("sender").getValue()));
                    if (sender != null && !sender.getId().equals(thisDeviceId)) {
                        Notification notification = dataSnapshot.getValue(Notification.class);
                        // The node key is not part of the stored value, so it is copied onto the
                        // object by hand.
                        notification.setKey(dataSnapshot.getKey());
                        events.get(sender).add(notification);
                    }
                }

                // Empty groups are collected first and removed afterwards, because removing them
                // inside the entrySet loop would change the map while it is being iterated.
                List<Device> keyToRemove = new ArrayList<>();

                for (Map.Entry<Device, List<Notification>> entry : events.entrySet()) {
                    if (entry.getValue().size() == 0) {
                        keyToRemove.add(entry.getKey());
                    }
                }

                events.keySet().removeAll(keyToRemove);

                // A new adapter starts with every group collapsed, which is why the saved
                // positions are replayed below.
                adapter = new EventsAdapter(getContext(), events, reference.child("events"));
                adapter.setOnChildLongClickListener(new EventsAdapter.ChildLongClickListener() {
                    @Override
                    public void onChildLongClick(String notificationId, View v) {
                        // Matches on the event's "id" child, not on its node key. The break
                        // deletes only the first match, along with its icon in Storage unless the
                        // path is "default".
                        Query query = reference.child("events").orderByChild("id").equalTo(notificationId);
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists()){
                                    for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                                        String iconPath = String.valueOf(dataSnapshot.child("iconPath").getValue());
                                        if (!iconPath.equals("default")) {
                                            StorageReference file = FirebaseStorage.getInstance().getReferenceFromUrl(iconPath);
                                            file.delete();
                                        }
                                        // Removing the node fires the events listener, which
                                        // rebuilds the list without this notification.
                                        dataSnapshot.getRef().removeValue();
                                        break;
                                    }
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }
                });
                eventsList.setAdapter(adapter);
                if (events.size() > 0){
                    noEvents.setVisibility(View.GONE);
                    for (int groupId: openedGroups){
                        // Positions are replayed by index. For example, with saved {0, 3} and two
                        // groups left, only group 0 is expanded.
                        if (groupId < events.keySet().size()) {
                            eventsList.expandGroup(groupId);
                        }
                    }
                } else {
                    noEvents.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are removed here, so a destroyed view no longer gets callbacks that would
        // write to stale views.
        reference.child("devices").removeEventListener(devicesListener);
        reference.child("events").removeEventListener(eventsListener);
    }
}
