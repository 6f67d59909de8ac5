/*
 * Helpers that the tests share to set up and inspect app state in the in-memory Firebase tree and
 * the storage folder. signIn makes a fresh user for each call and returns that user's node,
 * addDevice and addEvent push records under it, storedFile and storedIcon put files in the storage
 * folder, and read fetches a node's current value. Database callbacks and UI work go through the
 * main looper, so idle must run after writes or navigation, and await keeps idling until work from
 * other threads lands.
 */
package com.selvarel.mydevices;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selvarel.mydevices.Activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A signed-in user of the app's Firebase tree, as the tests set it up. */
class TestTree {
    /**
     * Counts sign-ins across the whole process; each one gives a new e-mail and so a new uid, as
     * FirebaseAuth makes the uid from the e-mail.
     */
    private static int users;

    /** Gives this phone its ANDROID_ID and signs in a user of its own, so no test sees another's tree. */
    static DatabaseReference signIn(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        FirebaseAuth.getInstance().signInWithEmailAndPassword("user" + (++users) + "@example.com", "secret");
        return FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** Starts MainActivity and switches it to one screen of its bottom navigation. */
    static MainActivity open(int screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(screen);
        idle();
        return main;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, as Glide answers from its own threads (three seconds at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        idle();
        // At most 150 rounds of 20 ms make the three seconds; it returns without failing when done
        // never holds, leaving the caller's assertion to report it.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Lays a list out on a large screen, so that all of its rows are there to read and tap. */
    static <V extends View> V laidOut(V list) {
        // A measure spec of 0 is UNSPECIFIED with size 0 for both sides; layout then forces a
        // frame of 1000 by 5000 pixels.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    static String addDevice(DatabaseReference user, String id, String name) {
        DatabaseReference device = user.child("devices").push();
        Map<String, String> value = new HashMap<>();
        value.put("id", id);
        value.put("name", name);
        device.setValue(value);
        return device.getKey();
    }

    static String addEvent(DatabaseReference user, String sender, String id, String text, String iconPath, String answer) {
        DatabaseReference event = user.child("events").push();
        Map<String, String> value = new HashMap<>();
        value.put("id", id);
        value.put("title", "title " + id);
        value.put("text", text);
        // setValue drops null values, so passing a null iconPath or answer leaves that child out
        // of the stored event.
        value.put("iconPath", iconPath);
        value.put("answer", answer);
        value.put("sender", sender);
        event.setValue(value);
        return event.getKey();
    }

    /** A file in the storage stand-in's folder, addressed by its download URL. */
    static File storedFile(String name, byte[] content) throws IOException {
        // The nanoTime folder gives each call a folder of its own, so two files of one name never
        // overwrite each other.
        File file = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/" + System.nanoTime() + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** A stored 8x8 PNG icon, as a device uploads one with its event. */
    static File storedIcon() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return storedFile("icon.png", png.toByteArray());
    }

    /** The value now under ref, as the app would read it. */
    static Object read(DatabaseReference ref) {
        final Object[] value = new Object[1];
        // The single-value delivery is posted, so value[0] stays null until idle runs; a node that
        // is absent also reads as null.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }

            @Override
            public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }
}
