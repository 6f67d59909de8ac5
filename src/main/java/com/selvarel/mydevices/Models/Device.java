/*
 * Plain value kept in the Realtime Database; Firebase uses the no-argument constructor and the
 * getters to read and write the id and name fields.
 */
package com.selvarel.mydevices.Models;

/**
 * A record under "Users/<uid>/devices": the device's ANDROID_ID and its name.
 */
public class Device {
    private String id;
    private String name;

    public Device() {}

    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
