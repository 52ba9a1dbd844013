/*
 * Models an Infinite Glow device: its address, name, LED type, password bytes and a list of
 * LedModel entries. The type chosen at construction fixes ledCount and builds that many LEDs, and
 * the index-based helpers loop from 0 to ledCount. The device converts to and from the data-layer
 * UserModel for its LED list. It can also take its list from a preset or from a copy of another
 * device.
 */
package com.welnezo.db.entity;

import com.welnezo.data.LEDType;
import com.welnezo.data.UserModel;

import java.util.ArrayList;
import java.util.List;

public class InfiniteGlow {
    public int id;
    public String address;
    public String name;
    public LEDType ledType;
    public byte[] password;
    /**
     * typeId starts at 0 and groupItems empty until setDataFromUserModel, a copy or
     * setDataFromInfiniteGlow supplies them.
     */
    public int typeId = 0;
    public int ledCount;
    public String groupItems = "";
    public List<LedModel> ledList = new ArrayList<>();

    /**
     * LED entries are cloned, but the password array reference is shared with the source.
     */
    public InfiniteGlow(InfiniteGlow from) {
        id = from.id;
        address = from.address;
        name = from.name;
        ledType = from.ledType;
        password = from.password;
        typeId = from.typeId;
        ledCount = from.ledCount;
        groupItems = from.groupItems;
        for (LedModel ledModel : from.ledList) {
            ledList.add(ledModel.cloneLedModel());
        }
    }

    public InfiniteGlow(String address, String name, LEDType ledType, byte[] password) {
        this.address = address;
        this.name = name;
        this.ledType = ledType;
        this.password = password;
        // A null ledType throws NullPointerException here, and any type other than the four listed
        // throws IllegalArgumentException.
        switch (ledType) {
            case TYPE_A_INFINITE_GLOW_01: {
                ledCount = 2;
                break;

            }

            case TYPE_A_INFINITE_GLOW_02:
            case TYPE_A_INFINITE_GLOW_03:
            case TYPE_A_INFINITE_GLOW_04: {
                ledCount = 4;
                break;
            }

            default:
                throw new IllegalArgumentException("unknown ledType");
        }
        for (int i = 0; i < ledCount; i++) {
            // LEDs are named "1" to ledCount and use the device address as uuid; LedModel marks
            // the one named "1" as selected.
            ledList.add(new LedModel(String.valueOf(i + 1), address, ledType));

            if (ledType == LEDType.TYPE_A_INFINITE_GLOW_04) {
                // For type 04 the four lengths come out as 10, 18, 18, 10, since only indexes 1
                // and 2 get 18.
                ledList.get(i).length = i == 1 || i == 2 ? 18 : 10;
            }
        }
    }

    public InfiniteGlow cloneInfiniteGlow() {
        return new InfiniteGlow(this);
    }

    public void setLedSelectedAll() {
        for (LedModel ledModel : this.ledList) {
            ledModel.isSelected = 1;
        }
    }

    public LedModel getLedFromIndex(int index) {
        // Negative indexes pass this check and then fail in ledList.get with
        // IndexOutOfBoundsException.
        if (index >= ledCount) {
            throw new IllegalArgumentException("unknown ledIndex");
        }

        return ledList.get(index);
    }

    public UserModel getUserModel() {
        UserModel userModel = new UserModel();
        userModel.name = name;
        userModel.typeId = typeId;
        ArrayList<com.welnezo.data.LedModel> ledList = new ArrayList<>();
        for (LedModel ledModel : this.ledList) {
            ledList.add(ledModel.getLedModel());
        }
        userModel.led = ledList;
        // Sets bits 2 and 3, giving the value 12.
        userModel.isTopShow = 1 << 2 | 1 << 3;
        return userModel;
    }

    public void setAllOnOff(boolean isOn) {
        for (int i = 0; i < ledCount; i++) {
            getLedFromIndex(i).isOn = (byte) (isOn ? 1 : 0);
        }
    }

    /**
     * Returns true as soon as any of the first ledCount LEDs has isOn equal to 1, and false when
     * none does.
     */
    public boolean isMasterOn() {
        boolean isMasterOn = false;
        for (int i = 0; i < ledCount; i++) {
            if (getLedFromIndex(i).isOn == 1) {
                isMasterOn = true;
                break;
            }
        }

        return isMasterOn;
    }

    public void setDataFromUserModel(UserModel userModel) {
        List<LedModel> ledModels = new ArrayList<>();

        // Replaces the whole list with new entities built from the user model's entries.
        for (com.welnezo.data.LedModel ledModel : userModel.led) {
            ledModels.add(new LedModel(ledModel));
        }

        ledList = ledModels;

        typeId = userModel.typeId;
    }

    public void loadPreset(InfiniteGlowPreset preset) {
        // Adopts the preset's list object itself, so edits made through this device also show in
        // the preset.
        ledList = preset.ledList;
    }

    /**
     * Copies every field except id and name, deep-copying each LED.
     */
    public void setDataFromInfiniteGlow(InfiniteGlow infiniteGlow) {
        this.address = infiniteGlow.address;
        this.ledType = infiniteGlow.ledType;
        this.password = infiniteGlow.password;
        this.typeId = infiniteGlow.typeId;
        this.ledCount = infiniteGlow.ledCount;
        this.groupItems = infiniteGlow.groupItems;

        // Clearing in place keeps the same list object, so anything sharing it sees the new
        // contents.
        ledList.clear();
        for (LedModel ledModel : infiniteGlow.ledList) {
            ledList.add(ledModel.cloneLedModel());
        }
    }
}
