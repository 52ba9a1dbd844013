/*
 * Stores one LED's settings as a database entity, mirroring the data-layer
 * com.welnezo.data.LedModel field by field. Each of the three constructors first applies the same
 * defaults. It then overwrites them from a data model, from a name, uuid and type, or from a
 * CustomFitLed. getLedModel converts back to the data-layer type, and cloneLedModel builds a copy
 * by going through that conversion.
 */
package com.welnezo.db.entity;

import com.welnezo.data.LEDType;

public class LedModel {
    public String name;
    public String uuid;

    /**
     * Code here sets isSelected and isOn only to 0 or 1, and InfiniteGlow.isMasterOn treats only 1
     * as on.
     */
    public byte isSelected;
    public byte isOn;
    public int colorIndex;
    public int speed;
    public int brightness;

    public int mode ;
    public int point;
    public int state;

    public int length;

    public boolean isBrakeLightEnable;
    public boolean isMusicMultiColor;
    public boolean isHardwareMicEnable;

    public boolean isSmartExteriorKit;
    public boolean isSmartFogLight;
    public boolean isProSeriesExteriorKit;
    public boolean isTruckUnderGlow;
    public boolean isCustomFit;
    public boolean isInfiniteGlow;

    /**
     * Set only by the name/uuid/type constructor; the other two constructors leave it null.
     */
    public LEDType ledType;

    public LedModel(com.welnezo.data.LedModel ledModel) {
        // Every default set here is overwritten from ledModel below, so the result depends only on
        // the source.
        isSelected = 0;
        isOn = 1;
        colorIndex = 32;
        speed = 50;
        brightness = 50;
        mode = 0x01010101;
        point = -1;
        state = com.welnezo.data.LedModel.LED_STAT_NONE;

        length = 6;

        name = ledModel.name;
        uuid = ledModel.uuid;
        isSelected = ledModel.isSelected;
        isOn = ledModel.isOn;
        colorIndex = ledModel.colorIndex;
        speed = ledModel.speed;
        brightness = ledModel.brightness;
        mode = ledModel.mode;
        point = ledModel.point;
        state = ledModel.state;

        length = ledModel.length;
        isBrakeLightEnable = ledModel.isBrakeLightEnable;
        isMusicMultiColor = ledModel.isMusicMultiColor;
        isHardwareMicEnable = ledModel.isHardwareMicEnable;


        isSmartExteriorKit = ledModel.isSmartExteriorKit;
        isSmartFogLight = ledModel.isSmartFogLight;
        isProSeriesExteriorKit = ledModel.isProSeriesExteriorKit;
        isTruckUnderGlow = ledModel.isTruckUnderGlow;
        isCustomFit = ledModel.isCustomFit;
        isInfiniteGlow = ledModel.isInfiniteGlow;
    }

    public LedModel(String name, String uuid, LEDType ledType) {
        isSelected = 0;
        isOn = 1;
        colorIndex = 32;
        speed = 50;
        brightness = 50;
        mode = 0x01010101;
        point = -1;
        state = com.welnezo.data.LedModel.LED_STAT_NONE;

        length = 6;

        this.name = name;
        this.uuid = uuid;
        // name must be non-null, or equals throws NullPointerException; the LED named "1" starts
        // selected and every other starts unselected.
        if (name.equals("1")) isSelected = 1;
        this.ledType = ledType;

        // Type flags are derived from ledType: isCustomFit is true only for TYPE_H_CUSTOM_FIT, and
        // isInfiniteGlow only for the four Infinite Glow types.
        isCustomFit = ledType == LEDType.TYPE_H_CUSTOM_FIT;

        isInfiniteGlow = ledType == LEDType.TYPE_A_INFINITE_GLOW_01 ||
                ledType == LEDType.TYPE_A_INFINITE_GLOW_02 ||
                ledType == LEDType.TYPE_A_INFINITE_GLOW_03 ||
                ledType == LEDType.TYPE_A_INFINITE_GLOW_04;
    }

    /**
     * CustomFitLed's copy constructor reaches this through super; it copies only the base fields,
     * none of the custom-fit ones.
     */
    public LedModel(CustomFitLed customFitLed) {
        isSelected = 0;
        isOn = 1;
        colorIndex = 32;
        speed = 50;
        brightness = 50;
        mode = 0x01010101;
        point = -1;
        state = com.welnezo.data.LedModel.LED_STAT_NONE;

        length = 6;

        name = customFitLed.name;
        uuid = customFitLed.uuid;
        isSelected = customFitLed.isSelected;
        isOn = customFitLed.isOn;
        colorIndex = customFitLed.colorIndex;
        speed = customFitLed.speed;
        brightness = customFitLed.brightness;
        mode = customFitLed.mode;
        point = customFitLed.point;
        state = customFitLed.state;

        length = customFitLed.length;
        isBrakeLightEnable = customFitLed.isBrakeLightEnable;
        isMusicMultiColor = customFitLed.isMusicMultiColor;
        isHardwareMicEnable = customFitLed.isHardwareMicEnable;


        isSmartExteriorKit = customFitLed.isSmartExteriorKit;
        isSmartFogLight = customFitLed.isSmartFogLight;
        isProSeriesExteriorKit = customFitLed.isProSeriesExteriorKit;
        isTruckUnderGlow = customFitLed.isTruckUnderGlow;
        isCustomFit = customFitLed.isCustomFit;
        isInfiniteGlow = customFitLed.isInfiniteGlow;
    }

    public com.welnezo.data.LedModel getLedModel() {
        // Builds a new data-layer object on each call, so changing the result does not change this
        // entity's own fields.
        com.welnezo.data.LedModel ledModel = new com.welnezo.data.LedModel();
        ledModel.name = name;
        ledModel.uuid = uuid;
        ledModel.isSelected = isSelected;
        ledModel.isOn = isOn;
        ledModel.colorIndex = colorIndex;
        ledModel.speed = speed;
        ledModel.brightness = brightness;
        ledModel.mode = mode;
        ledModel.point = point;
        ledModel.state = state;

        ledModel.length = length;
        ledModel.isBrakeLightEnable = isBrakeLightEnable;
        ledModel.isMusicMultiColor = isMusicMultiColor;
        ledModel.isHardwareMicEnable = isHardwareMicEnable;

        ledModel.isSmartExteriorKit = isSmartExteriorKit;
        ledModel.isSmartFogLight = isSmartFogLight;
        ledModel.isProSeriesExteriorKit = isProSeriesExteriorKit;
        ledModel.isTruckUnderGlow = isTruckUnderGlow;
        ledModel.isCustomFit = isCustomFit;
        ledModel.isInfiniteGlow = isInfiniteGlow;
        return ledModel;
    }

    /**
     * Round-trips through getLedModel and the data-model constructor, so the copy carries exactly
     * the fields that conversion handles.
     */
    public LedModel cloneLedModel() {
        return new LedModel(getLedModel());
    }
}
