package com.welnezo.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDType;

import java.util.ArrayList;
import java.util.List;

/**
 * keyList is a List, so it is stored as a single JSON column through CbySwitchKeyConverter.
 */
@Entity (tableName = "cby_switch_device_table")
public class CbySwitch
{
    // With autoGenerate, an id of 0 is treated as unset, and insert assigns a new id.
    @ColumnInfo (index = true)
    @PrimaryKey (autoGenerate = true)
    @NonNull
    public int id;

    //keys count: 6/8
    public int keyCount;

    // model name of led
    @NonNull
    public LEDType ledType;

    /**
     * mac of keySwitch
     */
    @NonNull
    public String address;

    /**
     * user define name for switch
     */
    @NonNull
    public String name;

    public String version;

    //last visited switch backlight mode
    public int backLightMode = 0;

    //last visited switch scene id
    public int sceneId = 0;

    //last visited switch on off
    public boolean isOn = true;

    //last visited switch gradient on off
    public boolean isGradient;

    //last visited switch speed progress(color scene)
    public int speed = 0;

    //last visited switch brightness
    public int brightness = 9;

    //last visited switch flash speed
    public int flashSpeed = 0;

    //last visited switch color
    public LEDColor color = LEDColor.COLOR_0;

    //last visited switch key configs
    public List<CbySwitchKey> keyList = new ArrayList<>();

    public CbySwitch(LEDType ledType, String address, String name)
    {
        this.ledType = ledType;
        this.address = address;
        this.name = name;
        // Only the 6-key and 8-key types are accepted. Any other type throws before keyList is
        // filled.
        switch (ledType){
            case TYPE_CBY_SWITCH_6:
                keyCount = 6;
                break;
            case TYPE_CBY_SWITCH_8:
                keyCount = 8;
                break;
            default:
                throw new IllegalArgumentException("unknown ledType");
        }

        // Key ids are "0" up to keyCount-1. getKeySelect and CbySwitchKey parse them back as
        // integers.
        for (int i = 0; i < keyCount; i++){
            keyList.add(new CbySwitchKey(String.valueOf(i), address));
        }
    }

    // Deep copy. Every key is cloned, so editing the copy's keys leaves the original untouched.
    public CbySwitch(CbySwitch origin)
    {
        id = origin.id;
        ledType = origin.ledType;
        address = origin.address;
        name = origin.name;
        version = origin.version;
        backLightMode = origin.backLightMode;
        sceneId = origin.sceneId;
        isOn = origin.isOn;
        isGradient = origin.isGradient;
        speed = origin.speed;
        brightness = origin.brightness;
        flashSpeed = origin.flashSpeed;
        color = origin.color;
        keyCount = origin.keyCount;
        for (CbySwitchKey key : origin.keyList) {
            keyList.add(key.cloneCbySwitchKey());
        }
    }

    public CbySwitch cloneCbySwitch() {
        return new CbySwitch(this);
    }

    // Returns the id of the last selected key, or -1 when none is selected. A non-numeric id
    // throws NumberFormatException.
    public int getKeySelect() {
        int keySelected = -1;
        for (CbySwitchKey key : keyList) {
            if (key.keySelected) {
                keySelected = Integer.parseInt(key.id);
            }
        }
        return keySelected;
    }
}
