// Stand-in for the ROAM card-reader SDK's Device (a card reader's identity).
package com.roam.roamreaderunifiedapi.data;

public class Device {
    private final String name;

    public Device(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Device[" + name + "]";
    }
}
