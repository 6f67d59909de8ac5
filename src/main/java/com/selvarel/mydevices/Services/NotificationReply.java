/*
 * Handles the reply action on notifications posted by DatabaseListener and writes the typed text
 * into the answer field of the matching event under Users/<uid>/events. Intents with another
 * action, or without remote-input results, are ignored.
 */
package com.selvarel.mydevices.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

public class NotificationReply extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(DatabaseListener.ACTION_REPLY.equals(intent.getAction())){
            final String notificationKey = intent.getStringExtra(DatabaseListener.EXTRA_NOTIFICATION_KEY);

            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if(remoteInput!=null){
                CharSequence replyText=remoteInput.getCharSequence(DatabaseListener.EXTRA_TEXT_REPLY);
                // Needs a signed-in user. The answer write changes the events list without
                // changing its size, which makes DatabaseListener repost its last event.
                FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("events").child(notificationKey).child("answer").setValue(replyText);

            }
        }
    }
}
