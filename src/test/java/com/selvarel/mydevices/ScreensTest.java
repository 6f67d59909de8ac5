package com.selvarel.mydevices;

import static com.selvarel.mydevices.TestTree.addDevice;
import static com.selvarel.mydevices.TestTree.addEvent;
import static com.selvarel.mydevices.TestTree.idle;
import static com.selvarel.mydevices.TestTree.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DatabaseReference;
import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Fragments.DeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity open(int screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(screen);
        idle();
        return main;
    }

    private static List<String> names(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        return names;
    }

    @Test
    public void devicesListOthersLiveAndOpenOne() {
        DatabaseReference user = TestTree.signIn("phone");
        addDevice(user, "phone", "Phone");
        addDevice(user, "tablet", "Tablet");
        addDevice(user, "laptop", "Laptop");
        MainActivity main = open(R.id.nav_devices);
        RecyclerView list = main.findViewById(R.id.devices_list);
        assertEquals(List.of("Tablet", "Laptop"), names(list));
        addDevice(user, "tv", "TV");
        idle();
        assertEquals(List.of("Tablet", "Laptop", "TV"), names(list));
        list.getChildAt(1).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof DeviceFragment);
        assertEquals("Laptop", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.action_text)).getText().toString());
    }
}
