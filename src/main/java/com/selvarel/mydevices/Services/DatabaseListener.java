/*
 * Runs as an Android service for the signed-in user and listens on the files, devices and events
 * nodes under Users/<uid> in the Firebase Realtime Database. File entries addressed to this
 * device, identified by its ANDROID_ID, are downloaded into app storage. This device is then
 * removed from the entry's recipient string, and the entry is deleted once no recipients remain.
 * When the get_notifications rule is absent or "1", the service also mirrors the device list and
 * turns changes in the events list into system notifications, with an optional reply action
 * handled by NotificationReply. onCreate sets up the channel and notificationManager before
 * attaching listeners, and onDestroy detaches them.
 */
package com.selvarel.mydevices.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Models.Device;
import com.selvarel.mydevices.Models.Notification;
import com.selvarel.mydevices.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseListener extends Service {

    /**
     * Users/<uid> node of the current user; every listener and every write in this class is
     * relative to it.
     */
    private DatabaseReference reference;
    private StorageReference storageReference;
    private NotificationManager notificationManager;
    public static final String EXTRA_TEXT_REPLY = "extra_text_reply";//тег для вводимого текста в уведомлении
    public static final String ACTION_REPLY = "action_reply";//тег для нажатия уведомления
    public static final String EXTRA_NOTIFICATION_KEY = "extra_notification_key";//тег для ключа сообщения в БД

    /**
     * Events from the previous update, in snapshot order; a list position doubles as that event's
     * notification id and reply request code.
     */
    private ArrayList<Notification> events;
    /**
     * Device key to Device, rebuilt on every devices update and used to look up an event's sender.
     */
    private HashMap<String,Device>userDevices;
    /**
     * Kept so onDestroy can detach them; the devices and events listeners stay null when
     * notifications are switched off.
     */
    private ValueEventListener filesValueListener, devicesValueListener, eventsValueListener;
    private static final String CHANNEL_ID = "my_devices";


    @Override
    public void onCreate(){
        super.onCreate();
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // getCurrentUser() is dereferenced directly, so a user must be signed in before the
        // service is created.
        String id = firebaseAuth.getCurrentUser().getUid();
        reference = FirebaseDatabase.getInstance().getReference("Users").child(id);
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference().child(id);
        events = new ArrayList<>();
        userDevices = new HashMap<>();
        createChannel();
        eventsListen();
        filesListener();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        reference.child("files").removeEventListener(filesValueListener);
        // The devices and events listeners are registered together in eventsListen, so checking
        // one of them covers both.
        if(eventsValueListener!=null){
            reference.child("devices").removeEventListener(devicesValueListener);
            reference.child("events").removeEventListener(eventsValueListener);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

    private void filesListener(){
        // File entries name devices by this ANDROID_ID in their from and to fields.
        String thisDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        filesValueListener = reference.child("files").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot dataSnapshot : snapshot.getChildren()){
                    if(!dataSnapshot.child("from").getValue().equals(thisDeviceId)&&dataSnapshot.child("to").getValue().toString().contains(thisDeviceId)){//если файл предоставлен не с этого устройства и он направлен на это устройство
                        String path=dataSnapshot.child("path").getValue().toString();
                        FileDownloadTask download = saveFile(path);
                        String recipients=dataSnapshot.child("to").getValue().toString();
                        // The to field is matched as a substring and may hold several ids run
                        // together; for example, to = "id1id2" on device id1 leaves "id2".
                        recipients=recipients.replace(thisDeviceId,"");
                        // An empty remainder means every addressee has taken the file, so the
                        // whole entry goes; otherwise only the shortened recipient string is
                        // written back.
                        if(recipients.equals("")){
                            // The stored file is deleted only once this device's copy is saved.
                            download.addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                                    if(task.isSuccessful()){
                                        StorageReference storedFile = FirebaseStorage.getInstance().getReferenceFromUrl(path);
                                        storedFile.delete();//удаляем поступивший файл
                                    }
                                }
                            });
                            // The database entry is removed at once, without waiting for the
                            // download to finish.
                            reference.child("files").child(dataSnapshot.getKey()).removeValue();
                        }else{
                            // This write fires the listener again; the entry then no longer
                            // contains this id and is skipped.
                            reference.child("files").child(dataSnapshot.getKey()).child("to").setValue(recipients);
                        }
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Resolves the storage URL to a reference and starts downloading it into shared_files under
     * the app's external files directory, naming the local file after the last path segment.
     */
    private FileDownloadTask saveFile( String path) {
        StorageReference fileReference = FirebaseStorage.getInstance().getReferenceFromUrl(path);//получение ссылки на файл в хранилище по URL
        File rootPath = new File(getExternalFilesDir(null), "shared_files");
        if(!rootPath.exists())
            rootPath.mkdirs();
        File localFile = new File(rootPath, fileReference.getName());
        // The download runs asynchronously; the caller observes its result.
        return fileReference.getFile(localFile);
    }

    private void eventsListen(){
        // An absent rule counts as on. The rule is read only once per service creation, so a
        // change takes effect on the next start.
        if(MainActivity.database.settingsDB.getValue("get_notifications")==null||MainActivity.database.settingsDB.getValue("get_notifications").equals("1")) {
            String thisDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            devicesValueListener = reference.child("devices").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Cleared first so that devices deleted remotely drop out of the map.
                    userDevices.clear();
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        userDevices.put(dataSnapshot.getKey(),dataSnapshot.getValue(Device.class));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
            eventsValueListener = reference.child("events").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {


                    // Each update rebuilds the whole list from the snapshot and then compares it
                    // with the previous list by size only.
                    ArrayList<Notification> newEvents = new ArrayList<>();


                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        Notification notification = dataSnapshot.getValue(Notification.class);
                        // The node key is kept so that a reply can write back to this exact event.
                        notification.setKey(dataSnapshot.getKey());
                        newEvents.add(notification);
                    }


                    // Growth: only positions past the old length count as new. For example, old
                    // size 3 and new size 5 posts positions 3 and 4. On the first update events is
                    // empty, so every existing event is posted.
                    if (events.size() < newEvents.size()) {

                        for (int i = events.size(); i < newEvents.size(); i++) {
                            Device sender = userDevices.get(newEvents.get(i).getSender());
                            // An event whose sender key is not in userDevices is skipped without a
                            // notification. Events sent from this device itself are not shown
                            // either.
                            if(sender==null)continue;
                            if (!sender.getId().equals(thisDeviceId)) {
                                sendNotification(i, sender, newEvents.get(i));
                            }
                        }
                    } else if (events.size() == newEvents.size()) {
                        if (newEvents.size() > 0) {
                            int i = newEvents.size() - 1;

                            Device sender = userDevices.get(newEvents.get(i).getSender());
                            if (sender != null && !sender.getId().equals(thisDeviceId)) {
                                sendNotification(i, sender, newEvents.get(i));
                            }
                        }
                    } else if (events.size() > newEvents.size()) {
                        for (int i = newEvents.size(); i < events.size(); i++) {
                            removeNotification(i);
                        }

                    }

                    // Kept for the next size comparison.
                    events = newEvents;
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
                //TODO добавить обрабатывание ошибок
            });
        }
    }

    /**
     * Builds a high-priority notification whose id is the event's list position, so posting the
     * same position again replaces it. The collapsed text is the last line of the event text, and
     * the full text shows when expanded.
     */
    private void sendNotification(int id, Device sender, Notification notification){
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Tapping opens MainActivity with its parent stack rebuilt.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent fullScreenIntent = new Intent();

        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(getApplicationContext(),0,fullScreenIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        String[] messages=notification.getText().split("\n");
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this,CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_sync_24)
                .setSubText(sender.getName())
                .setContentTitle(notification.getTitle())
                .setContentText(messages[messages.length-1])//текст сообщения
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getText()))
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            builder.setVibrate(new long[0]);
        builder.setFullScreenIntent(fullScreenPendingIntent,false);



        // Any answer value other than "false" adds a reply action; getAnswer() must not be null.
        if(!notification.getAnswer().equals("false")){
            RemoteInput remoteInput = new RemoteInput.Builder(DatabaseListener.EXTRA_TEXT_REPLY).setLabel("Введите сообщение").build();

            Intent replyIntent=new Intent(this,NotificationReply.class);
            replyIntent.setAction(DatabaseListener.ACTION_REPLY);
            replyIntent.putExtra(DatabaseListener.EXTRA_NOTIFICATION_KEY,notification.getKey());
            // Using id as the request code gives each notification its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not overwrite another notification's event key.
            PendingIntent replyPendingIntent=PendingIntent.getBroadcast(getApplicationContext(),id,replyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.outline_send_24,"Ответить", replyPendingIntent).addRemoteInput(remoteInput).build();
            builder.addAction(replyAction);
        }
            // 64 dp converted to pixels; for example, at density 2.625 this gives 168 px.
            int largeIconSize =Math.round(16*4.0f*getApplicationContext().getResources().getDisplayMetrics().density);
            // The load is asynchronous, so the builder is finished and posted from these callbacks
            // rather than here.
            Glide.with(getApplicationContext()).asBitmap().load(notification.getIconPath()).override(largeIconSize,largeIconSize).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    builder.setLargeIcon(resource);
                    // The notification is posted once the icon has loaded, or without it when
                    // the icon fails to load.
                    notificationManager.notify(id, builder.build());
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    notificationManager.notify(id, builder.build());
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
    }

    /**
     * Uses the same position-based id that sendNotification posted with.
     */
    private void removeNotification(int id){
        notificationManager.cancel(id);
    }


    /**
     * Sets notificationManager on every Android version, because posting and cancelling depend on
     * it; only channel creation is limited to API 26 and later.
     */
    private void createChannel(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "my_devices_channel";
            String description = "channel_for_sending_notifications_from_other_devices";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
