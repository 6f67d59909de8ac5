/*
 * Shows installed applications as rows with their label, package name, icon and a switch, and
 * keeps each switch in step with the ignore list in the settings database. A switch is on when the
 * package is absent from that list. Turning it off adds the package, and turning it on removes it.
 * The adapter neither copies nor observes the list it is given, so the caller owns that list and
 * must notify the adapter about changes to it.
 */
package com.selvarel.mydevices.Adapters;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvarel.mydevices.R;
import com.selvarel.mydevices.Services.LocalDatabase;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

public class ApplicationsAdapter extends RecyclerView.Adapter<ApplicationsAdapter.ViewHolder> {

    List<ApplicationInfo> applications;
    PackageManager manager;
    LocalDatabase.SettingsDB settingsDB;

    public ApplicationsAdapter(List<ApplicationInfo> applications, PackageManager manager, LocalDatabase.SettingsDB settingsDB) {
        this.applications = applications;
        this.manager = manager;
        this.settingsDB = settingsDB;
    }

    @NonNull
    @Override
    public ApplicationsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.application_item, parent, false);
        return new ApplicationsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ApplicationsAdapter.ViewHolder holder, final int position) {
        // Label and icon are loaded through the PackageManager on every bind, so a recycled row
        // loads them again for its new application.
        holder.appName.setText(applications.get(position).loadLabel(manager));
        holder.appPkg.setText(applications.get(position).packageName);
        holder.appIcon.setImageDrawable(applications.get(position).loadIcon(manager));
        // The old listener is detached before setChecked because rows are recycled. If it stayed,
        // setting the new state would fire the previous binding's listener and write its package
        // into the ignore list.
        holder.switchMaterial.setOnCheckedChangeListener(null);
        // For example, if the ignore list contains this package, contains returns true and the
        // switch is shown off.
        holder.switchMaterial.setChecked(!settingsDB.getIgnoreApplications().contains(applications.get(position).packageName));
        holder.switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This mirrors the rule used when binding: checked means not ignored, so the
                // package leaves the ignore list, and unchecked puts it back.
                if (isChecked)
                    settingsDB.deleteIgnoreApplication(applications.get(position).packageName);
                else
                    settingsDB.addIgnoreApplication(applications.get(position).packageName);
            }
        });
    }

    @Override
    public int getItemCount() {
        return applications.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView appName;
        private TextView appPkg;
        private ImageView appIcon;
        private SwitchMaterial switchMaterial;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            appName = itemView.findViewById(R.id.application_name);
            appPkg = itemView.findViewById(R.id.application_package);
            appIcon = itemView.findViewById(R.id.application_icon);
            switchMaterial = itemView.findViewById(R.id.application_switch);
        }
    }
}
