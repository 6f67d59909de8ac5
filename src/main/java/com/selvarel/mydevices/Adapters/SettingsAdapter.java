/*
 * Renders Option rows from option_item: a description, an optional switch and an optional addition
 * button. Each user action goes back to the Option itself through setEnabled with onSwitched,
 * onClickAddition or onItemClick. Rows are recycled, so every bind resets visibility, checked
 * state and listeners from the current Option instead of keeping the previous row's values.
 */
package com.selvarel.mydevices.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvarel.mydevices.Models.Option;
import com.selvarel.mydevices.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    List<Option> options;

    public SettingsAdapter(List<Option> options) {
        this.options = options;
    }

    @NonNull
    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.option_item, parent, false);
        return new SettingsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsAdapter.ViewHolder holder, final int position) {
        final Option option = options.get(position);
        holder.description.setText(option.getDescription());
        // The old listener is removed before setChecked, because setting a recycled switch's state
        // would otherwise fire the previous row's listener and change that Option.
        holder.switchMaterial.setOnCheckedChangeListener(null);
        // GONE rather than INVISIBLE, so a row without a switch leaves no space for it; the
        // checked state below is still set while it is hidden.
        holder.switchMaterial.setVisibility(option.isHasSwitch() ? View.VISIBLE : View.GONE);
        holder.switchMaterial.setChecked(option.isEnabled());
        holder.switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The Option is updated before onSwitched runs, so the callback sees the new
                // value.
                option.setEnabled(isChecked);
                option.onSwitched();
            }
        });
        holder.addition.setVisibility(option.isHasAddition() ? View.VISIBLE : View.GONE);
        // The listener is attached even when the button is hidden; a GONE view takes no taps, so
        // it only matters once the button is shown.
        holder.addition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option.onClickAddition();
            }
        });
        // Taps on the row outside the switch and the button go to onItemClick; SettingsTest opens
        // the rename dialog this way through row 0.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option.onItemClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView description;
        private SwitchMaterial switchMaterial;
        private Button addition;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.option_description);
            switchMaterial = itemView.findViewById(R.id.option_switch);
            addition = itemView.findViewById(R.id.option_addition);
        }
    }
}
