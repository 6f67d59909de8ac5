/*
 * Holds one settings entry: a name, a description, and flags for whether it shows a switch and an
 * extra action. Subclasses supply the three click reactions. For a switched option, the value
 * saved in the local Rules table overrides the default passed in, and a name seen for the first
 * time is saved with that default.
 */
package com.selvarel.mydevices.Models;

import com.selvarel.mydevices.Activities.MainActivity;
import com.selvarel.mydevices.Services.LocalDatabase;

public abstract class Option {
    private boolean enabled;
    private final String name;
    private final String description;
    private boolean hasSwitch;
    private boolean hasAddition;

    public abstract void onSwitched();
    public abstract void onItemClick();
    public abstract void onClickAddition();

    public Option(String name, String description, boolean enabled, boolean hasSwitch, boolean hasAddition){
        this.name=name;
        this.description = description;
        this.enabled=enabled;
        this.hasSwitch = hasSwitch;
        this.hasAddition=hasAddition;
        // Needs MainActivity.database to be set before a switched option is built. A stored "1"
        // means on and anything else means off, which matches booleans written through SettingsDB
        // as 1 or 0.
        if(hasSwitch) {
            LocalDatabase.SettingsDB settingsDB= MainActivity.database.settingsDB;
            String value = settingsDB.getValue(name);
            if (value == null)
                settingsDB.addRule(name, enabled);
            else
                this.enabled = value.equals("1");
        }
    }
    /**
     * Leaves enabled, hasSwitch and hasAddition false and never reads or writes the settings
     * table.
     */
    public Option(String description){
        this.name="non_switched";
        this.description=description;
    }
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes only the in-memory flag; the stored rule is not updated here.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

    }

    public String getName() {
        return name;
    }
    public String getDescription(){return description;}

    public boolean isHasSwitch(){return hasSwitch;}

    public boolean isHasAddition() {
        return hasAddition;
    }
}
