/*
 * Holds the state of one LED channel as public mutable fields, serialized with Java serialization.
 * modelClone builds a new instance and modelCopy overwrites this one, and both transfer the same
 * field set. A field added to the class must be added to both, or it silently drops out of copies.
 * toString renders a compact subset for logging.
 */
package com.welnezo.data;

import java.io.Serializable;

public class LedModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MODE_UNSELECTED = 0x00;
    public static final int MODE_GLOW = 0x01;
    public static final int MODE_BLINK = 0x02;
    public static final int MODE_BEAM = 0x03;
    public static final int MODE_FADE = 0x04;
    public static final int MODE_MUSIC = 0x05;
    public static final int MODE_PRISM = 0x06;
    public static final int MODE_CYCLE = 0x07;
    public static final int MODE_SCAN = 0x08;

    public static final int MODE_G_SENSOR = 0x0a;

    /**
     * These reuse values from the list above: MODE_FLOOD equals MODE_BLINK, MODE_SPOT equals
     * MODE_GLOW and MODE_STROBE equals MODE_BEAM, so a mode number alone does not show which set
     * it was chosen from.
     */
    public static final int MODE_FLOOD = 0x02;
    public static final int MODE_SPOT = 0x01;
    public static final int MODE_STROBE = 0x03;

    // for light bar
    public static final int MODE_LIGHTBAR_BLINK = 0x04;

    public static int LED_STAT_NONE = 0x0;
    public static int LED_STAT_NEW = 0x1;
    public static int LED_STAT_ADDED = 0x2;
    public static int LED_STAT_DELETED = 0x3;

    public String name;
    public String uuid;
    /**
     * isSelected and isOn are bytes rather than booleans, and both copy methods carry them
     * unchanged.
     */
    public byte isSelected;
    public byte isOn;
    public int colorIndex;
    public int mode;
    public int speed;
    public int brightness;
    public int state;
    public int point;
    public int length;

    public boolean isBrakeLightEnable;
    public boolean isMusicMultiColor;
    public boolean isHardwareMicEnable;

    // for smart exterior kit
    public boolean isSmartExteriorKit;
    public boolean isSmartFogLight;

    // for pro exterior kit
    public boolean isProSeriesExteriorKit;

    // for truck underglow
    public boolean isTruckUnderGlow;

    // for custom fit
    public boolean isCustomFit;

    // for infinite glow
    public boolean isInfiniteGlow;

    /**
     * Every field is copied. The String fields share references, which is harmless because String
     * is immutable, so the result changes independently of this instance.
     */
    public LedModel modelClone() {
        LedModel newLedModel = new LedModel();
        newLedModel.name = this.name;
        newLedModel.uuid = this.uuid;
        newLedModel.isSelected = this.isSelected;
        newLedModel.isOn = this.isOn;
        newLedModel.speed = this.speed;
        newLedModel.colorIndex = this.colorIndex;
        newLedModel.brightness = this.brightness;
        newLedModel.mode = this.mode;
        newLedModel.state = this.state;
        newLedModel.point = this.point;
        newLedModel.length = this.length;
        newLedModel.isBrakeLightEnable = this.isBrakeLightEnable;
        newLedModel.isMusicMultiColor = this.isMusicMultiColor;
        newLedModel.isHardwareMicEnable = this.isHardwareMicEnable;
        newLedModel.isSmartExteriorKit = this.isSmartExteriorKit;
        newLedModel.isSmartFogLight = this.isSmartFogLight;
        newLedModel.isProSeriesExteriorKit = this.isProSeriesExteriorKit;
        newLedModel.isTruckUnderGlow = this.isTruckUnderGlow;
        newLedModel.isCustomFit = this.isCustomFit;
        newLedModel.isInfiniteGlow = this.isInfiniteGlow;
        return newLedModel;
    }

    /**
     * Overwrites every field of this instance in place, keeping its identity so existing
     * references see the new values; a null argument throws NullPointerException on the first
     * read.
     */
    public void modelCopy(LedModel m) {
        this.name = m.name;
        this.uuid = m.uuid;
        this.isSelected = m.isSelected;
        this.isOn = m.isOn;
        this.speed = m.speed;
        this.colorIndex = m.colorIndex;
        this.brightness = m.brightness;
        this.mode = m.mode;
        this.state = m.state;
        this.point = m.point;
        this.length = m.length;
        this.isBrakeLightEnable = m.isBrakeLightEnable;
        this.isMusicMultiColor = m.isMusicMultiColor;
        this.isHardwareMicEnable = m.isHardwareMicEnable;
        this.isSmartExteriorKit = m.isSmartExteriorKit;
        this.isSmartFogLight = m.isSmartFogLight;
        this.isProSeriesExteriorKit = m.isProSeriesExteriorKit;
        this.isTruckUnderGlow = m.isTruckUnderGlow;
        this.isCustomFit = m.isCustomFit;
        this.isInfiniteGlow = m.isInfiniteGlow;
    }

    @Override
    public String toString() {
        // Only name, uuid, colorIndex, mode, isOn, isSelected and state are printed. The byte
        // flags print as decimal numbers and mode as unpadded hex, so mode 0x0a prints as a.
        StringBuilder builder = new StringBuilder();
        builder.append("  name: ");
        builder.append(name);
        builder.append(", uuid: ");
        builder.append(uuid);
        builder.append(", colorIndex: ");
        builder.append(colorIndex);
        builder.append(", mode: ");
        builder.append(Integer.toHexString(mode));
        builder.append(", isOn: ");
        builder.append(isOn);
        builder.append(", isSelected: ");
        builder.append(isSelected);
        builder.append(", state: ");
        builder.append(state);
        return builder.toString();
    }
}
