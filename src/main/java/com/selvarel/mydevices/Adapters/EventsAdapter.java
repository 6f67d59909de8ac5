/*
 * Presents notifications grouped by the device that sent them in an expandable list, with one
 * group per device and one child per notification. The group order is taken once, at construction,
 * from the map's key set. getChildrenCount and getChild look up each device's list in the map on
 * every call, so every device in that snapshot needs a list there. Each child row shows the title,
 * the text and an icon loaded with Glide. It also shows a reply box unless the notification's
 * answer is "false", and a sent reply is written under the notification's key in the given
 * reference. Long presses go to the listener set through setOnChildLongClickListener.
 */
package com.selvarel.mydevices.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvarel.mydevices.Models.Device;
import com.selvarel.mydevices.Models.Notification;
import com.selvarel.mydevices.R;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventsAdapter extends BaseExpandableListAdapter {

    private Context context;
    private HashMap<Device, List<Notification>> events;
    private List<Device> devices;
    private DatabaseReference reference;

    private ChildLongClickListener childLongClickListener;

    public EventsAdapter(Context context, HashMap<Device, List<Notification>> events, DatabaseReference reference) {
        this.context = context;
        this.events = events;
        // A fixed snapshot of the keys, in the HashMap's iteration order rather than insertion
        // order. Devices added to the map later never become groups.
        this.devices = new ArrayList<>(events.keySet());
        this.reference = reference;
    }

    @Override
    public int getGroupCount() {
        return devices.size();
    }

    @Override
    public int getChildrenCount(int groupPos) {
        return events.get(devices.get(groupPos)).size();
    }

    @Override
    public Object getGroup(int groupPos) {
        return devices.get(groupPos);
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        return events.get(devices.get(groupPos)).get(childPos);
    }

    @Override
    public long getGroupId(int groupPos) {
        // Ids are plain positions and hasStableIds reports false, so an id only means something
        // for the current contents.
        return groupPos;
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View view, ViewGroup viewGroup) {
        ParentViewHolder holder;
        // A null view means nothing can be recycled. A new row is inflated and its holder is
        // stored as the tag, so later calls skip the findViewById lookups.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.event_group, null);
            holder = new ParentViewHolder(view.findViewById(R.id.event_group_title));
            view.setTag(holder);
        } else {
            holder = (ParentViewHolder) view.getTag();
        }

        Device sender = (Device) getGroup(groupPos);
        holder.deviceView.setText(sender.getName());

        return view;
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean lastChild, View view, ViewGroup viewGroup) {
        ChildViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.event_item, null);
            // The holder caches every child widget once, including the reply container, its input
            // and its button.
            holder = new ChildViewHolder(view.findViewById(R.id.event_title),
                    view.findViewById(R.id.event_text),
                    view.findViewById(R.id.event_image),
                    view.findViewById(R.id.event_reply),
                    view.findViewById(R.id.event_reply_text),
                    view.findViewById(R.id.event_reply_button));
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }

        Notification notification = (Notification) getChild(groupPos, childPos);
        holder.titleView.setText(notification.getTitle());
        holder.textView.setText(notification.getText());
        Glide.with(context).load(notification.getIconPath()).into(holder.imageView);

        // Only the exact string "false" hides the reply area. Any other answer value shows it.
        if (!notification.getAnswer().equals("false")) {
            holder.reply.setVisibility(View.VISIBLE);
            // The click listener is replaced on every bind, so a recycled row always writes to the
            // notification it currently shows.
            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = String.valueOf(holder.replyInput.getText());
                    // An empty input or a notification without a key writes nothing. Otherwise the
                    // text becomes the value of reference/<key>/answer.
                    if (!text.equals("") && notification.getKey() != null)
                        reference.child(notification.getKey()).child("answer").setValue(text);
                }
            });
        } else {
            holder.reply.setVisibility(View.GONE);
        }

        // The listener receives the notification's id, which is separate from the database key
        // used for replies. Returning true consumes the long press.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                childLongClickListener.onChildLongClick(notification.getId(), v);
                return true;
            }
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }

    static class ParentViewHolder {
        TextView deviceView;

        public ParentViewHolder(TextView deviceView) {
            this.deviceView = deviceView;
        }
    }

    static class ChildViewHolder {
        TextView titleView, textView;
        ImageView imageView;
        LinearLayout reply;
        EditText replyInput;
        ImageButton replyButton;

        public ChildViewHolder(TextView titleView, TextView textView, ImageView imageView, LinearLayout reply, EditText replyInput, ImageButton replyButton) {
            this.titleView = titleView;
            this.textView = textView;
            this.imageView = imageView;
            this.reply = reply;
            this.replyInput = replyInput;
            this.replyButton = replyButton;
        }
    }

    /**
     * Set this before rows can be long-pressed, because getChildView calls it with no null check.
     */
    public void setOnChildLongClickListener(ChildLongClickListener childLongClickListener) {
        this.childLongClickListener = childLongClickListener;
    }

    public interface ChildLongClickListener {
        void onChildLongClick(String notificationId, View v);
    }

}
