/*
 * Named preset holding a device address and a list of LED entities.
 */
package com.welnezo.db.entity;

import java.util.List;

public class InfiniteGlowPreset {
    public int id;
    public String name;
    public String address;
    public List<LedModel> ledList;

    public InfiniteGlowPreset(String name, String address, List<LedModel> ledList) {
        this.name = name;
        this.address = address;
        this.ledList = ledList;
    }

    public void savePresetFromInfiniteGlow(InfiniteGlow infiniteGlow) {
        // Keeps the device's list object rather than a copy, so later changes to that list also
        // appear here.
        ledList = infiniteGlow.ledList;
    }
}
