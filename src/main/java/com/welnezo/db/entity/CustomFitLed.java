/*
 * Holds one custom-fit LED's settings: the LedModel base fields plus a g-sensor mode, a
 * battle-mode brightness, two section lengths and five GSensor entries, one per motion direction.
 * The name/uuid/type constructor fills all five entries from the static defaults. The copy
 * constructor and cloneLED copy the entries one by one, so a clone can be edited without touching
 * its source. Callers look an entry up by index, where isReverse swaps indexes 1 and 2, or by
 * DirectionType, which never swaps. The static getDefault helpers apply the same swap to the
 * per-direction default tables, and setValueFromLedModel copies only the base fields from the
 * data-layer model.
 */
package com.welnezo.db.entity;

import com.welnezo.data.DirectionType;
import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDMode;
import com.welnezo.data.LEDType;

public class CustomFitLed extends LedModel {
    /**
     * The DEFAULT values are public static and not final, so reassigning one changes what every
     * CustomFitLed created afterwards receives; the instance fields below read them at
     * construction time.
     */
    public static GSensorMode DEFAULT_G_SENSOR_MODE = GSensorMode.BATTLE_MODE;
    public static boolean DEFAULT_DIRECTION_0_ENABLE = true;
    public static LEDMode DEFAULT_DIRECTION_0_MODE = LEDMode.GLOW;
    public static LEDColor DEFAULT_DIRECTION_0_COLOR = LEDColor.COLOR_16;
    public static boolean DEFAULT_DIRECTION_1_ENABLE = true;
    public static LEDMode DEFAULT_DIRECTION_1_MODE = LEDMode.GLOW;
    public static LEDColor DEFAULT_DIRECTION_1_COLOR = LEDColor.COLOR_16;
    public static boolean DEFAULT_DIRECTION_2_ENABLE = true;
    public static LEDMode DEFAULT_DIRECTION_2_MODE = LEDMode.GLOW;
    public static LEDColor DEFAULT_DIRECTION_2_COLOR = LEDColor.COLOR_0;
    public static boolean DEFAULT_DIRECTION_3_ENABLE = false;
    public static LEDMode DEFAULT_DIRECTION_3_MODE = LEDMode.GLOW;
    public static LEDColor DEFAULT_DIRECTION_3_COLOR = LEDColor.COLOR_0;
    public static boolean DEFAULT_DIRECTION_4_ENABLE = false;
    public static LEDMode DEFAULT_DIRECTION_4_MODE = LEDMode.GLOW;
    public static LEDColor DEFAULT_DIRECTION_4_COLOR = LEDColor.COLOR_0;
    public static int DEFAULT_DIRECTION_BRIGHTNESS_VALUE = 38;
    public static int DEFAULT_DIRECTION_SPEED_VALUE = 90;
    /**
     * The CUSTOM defaults are what defaultGSensorCustomizationMode writes into all five entries;
     * the per-direction MODE and COLOR values are read only by the static getDefault helpers.
     */
    public static LEDMode DEFAULT_DIRECTION_CUSTOM_MODE = LEDMode.SCAN_SCAN;
    public static int DEFAULT_DIRECTION_CUSTOM_BRIGHTNESS_VALUE = 38;
    public static int DEFAULT_DIRECTION_CUSTOM_SPEED_VALUE = 90;
    public static LEDColor DEFAULT_DIRECTION_CUSTOM_COLOR = LEDColor.COLOR_32;

    /**
     * Field initializers run before the constructor bodies, so the copy constructor then
     * overwrites these with the source's values.
     */
    public GSensorMode gSensorMode = DEFAULT_G_SENSOR_MODE;
    public int battleModeBrightness = DEFAULT_DIRECTION_BRIGHTNESS_VALUE;
    /**
     * Both section lengths start at 6 and are carried over only by the copy constructor;
     * setValueFromLedModel leaves them alone.
     */
    public int sectionLength0 = 6;
    public int sectionLength1 = 6;

    public GSensor gSensorDirection0;
    public GSensor gSensorDirection1;
    public GSensor gSensorDirection2;
    public GSensor gSensorDirection3;
    public GSensor gSensorDirection4;

    /**
     * Copies the scalar fields directly and each GSensor through cloneGSensor; every
     * gSensorDirection field of from must be non-null, or this throws NullPointerException.
     */
    public CustomFitLed(CustomFitLed from) {
        // Resolves to LedModel(CustomFitLed), which copies the shared base fields.
        super(from);
        gSensorMode = from.gSensorMode;
        battleModeBrightness = from.battleModeBrightness;
        sectionLength0 = from.sectionLength0;
        sectionLength1 = from.sectionLength1;

        gSensorDirection0 = from.gSensorDirection0.cloneGSensor();
        gSensorDirection1 = from.gSensorDirection1.cloneGSensor();
        gSensorDirection2 = from.gSensorDirection2.cloneGSensor();
        gSensorDirection3 = from.gSensorDirection3.cloneGSensor();
        gSensorDirection4 = from.gSensorDirection4.cloneGSensor();
    }

    public CustomFitLed(String name, String uuid, LEDType ledType) {
        super(name, uuid, ledType);
        // Overrides the 50 set by the LedModel constructor; it runs after super, so this value
        // wins.
        brightness = 38;
        // Gives all five direction entries fresh objects, so a new instance shares no GSensor with
        // another.
        defaultGSensorCustomizationMode();
    }

    public CustomFitLed cloneLED() {
        return new CustomFitLed(this);
    }

    /**
     * Every entry gets the custom mode, brightness, speed and color, and only the enable flag
     * differs per direction: directions 0 to 2 start enabled, 3 and 4 disabled. The objects are
     * replaced, so anything holding an old entry keeps the old values.
     */
    public void defaultGSensorCustomizationMode() {
        gSensorDirection0 = new GSensor(DEFAULT_DIRECTION_0_ENABLE, DEFAULT_DIRECTION_CUSTOM_MODE, DEFAULT_DIRECTION_CUSTOM_BRIGHTNESS_VALUE, DEFAULT_DIRECTION_CUSTOM_SPEED_VALUE, DEFAULT_DIRECTION_CUSTOM_COLOR);
        gSensorDirection1 = new GSensor(DEFAULT_DIRECTION_1_ENABLE, DEFAULT_DIRECTION_CUSTOM_MODE, DEFAULT_DIRECTION_CUSTOM_BRIGHTNESS_VALUE, DEFAULT_DIRECTION_CUSTOM_SPEED_VALUE, DEFAULT_DIRECTION_CUSTOM_COLOR);
        gSensorDirection2 = new GSensor(DEFAULT_DIRECTION_2_ENABLE, DEFAULT_DIRECTION_CUSTOM_MODE, DEFAULT_DIRECTION_CUSTOM_BRIGHTNESS_VALUE, DEFAULT_DIRECTION_CUSTOM_SPEED_VALUE, DEFAULT_DIRECTION_CUSTOM_COLOR);
        gSensorDirection3 = new GSensor(DEFAULT_DIRECTION_3_ENABLE, DEFAULT_DIRECTION_CUSTOM_MODE, DEFAULT_DIRECTION_CUSTOM_BRIGHTNESS_VALUE, DEFAULT_DIRECTION_CUSTOM_SPEED_VALUE, DEFAULT_DIRECTION_CUSTOM_COLOR);
        gSensorDirection4 = new GSensor(DEFAULT_DIRECTION_4_ENABLE, DEFAULT_DIRECTION_CUSTOM_MODE, DEFAULT_DIRECTION_CUSTOM_BRIGHTNESS_VALUE, DEFAULT_DIRECTION_CUSTOM_SPEED_VALUE, DEFAULT_DIRECTION_CUSTOM_COLOR);
    }


    // When reversed, directions 1 and 2 swap
    public GSensor getGSensorFromIndex(int index, boolean isReverse) {
        // Example: index 1 with isReverse true returns gSensorDirection2, while indexes 0, 3 and 4
        // ignore the flag; anything outside 0 to 4 throws IllegalArgumentException.
        switch (index) {
            case 0:
                return gSensorDirection0;
            case 1:
                return !isReverse ? gSensorDirection1 : gSensorDirection2;

            case 2:
                return !isReverse ? gSensorDirection2 : gSensorDirection1;

            case 3:
                return gSensorDirection3;

            case 4:
                return gSensorDirection4;

            default:
                throw new IllegalArgumentException("unknown Index");
        }
    }

    public GSensor getGSensorFromType(DirectionType type) {
        // Maps a type to its entry without any reversal, so ACCELERATING always gives
        // gSensorDirection1; a null type throws NullPointerException from the switch.
        switch (type) {
            case CONSTANT:
                return gSensorDirection0;

            case ACCELERATING:
                return gSensorDirection1;

            case DECELERATING:
                return gSensorDirection2;

            case LEFT:
                return gSensorDirection3;

            case RIGHT:
                return gSensorDirection4;

            default:
                throw new IllegalArgumentException("unknown Index");
        }
    }

    /**
     * Copies the base fields from the data-layer model; ledType, gSensorMode,
     * battleModeBrightness, the section lengths and the five GSensor entries keep their current
     * values.
     */
    public void setValueFromLedModel(com.welnezo.data.LedModel ledModel) {
        name = ledModel.name;
        uuid = ledModel.uuid;
        isSelected = ledModel.isSelected;
        isOn = ledModel.isOn;
        speed = ledModel.speed;
        colorIndex = ledModel.colorIndex;
        brightness = ledModel.brightness;
        mode = ledModel.mode;
        state = ledModel.state;

        point = ledModel.point;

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

    /**
     * Uses the same index rule as getGSensorFromIndex, applied to the static defaults; with the
     * current values, directions 1 and 2 give true whether reversed or not.
     */
    public static boolean getDefaultEnableFromDirection(int direction, boolean isReverse) {

        switch (direction) {
            case 0:
                return DEFAULT_DIRECTION_0_ENABLE;

            case 1:
                return !isReverse ? DEFAULT_DIRECTION_1_ENABLE : DEFAULT_DIRECTION_2_ENABLE;

            case 2:
                return !isReverse ? DEFAULT_DIRECTION_2_ENABLE : DEFAULT_DIRECTION_1_ENABLE;

            case 3:
                return DEFAULT_DIRECTION_3_ENABLE;

            case 4:
                return DEFAULT_DIRECTION_4_ENABLE;

            default:
                throw new IllegalArgumentException("this direction is not exist");
        }
    }

    /**
     * Example: direction 1 yields COLOR_16 normally but COLOR_0 when isReverse is true, because
     * the reversed lookup reads DEFAULT_DIRECTION_2_COLOR.
     */
    public static LEDColor getDefaultColorFromDirection(int direction, boolean isReverse) {

        switch (direction) {
            case 0:
                return DEFAULT_DIRECTION_0_COLOR;

            case 1:
                return !isReverse ? DEFAULT_DIRECTION_1_COLOR : DEFAULT_DIRECTION_2_COLOR;

            case 2:
                return !isReverse ? DEFAULT_DIRECTION_2_COLOR : DEFAULT_DIRECTION_1_COLOR;

            case 3:
                return DEFAULT_DIRECTION_3_COLOR;

            case 4:
                return DEFAULT_DIRECTION_4_COLOR;

            default:
                throw new IllegalArgumentException("this direction is not exist");
        }
    }


    /**
     * Every direction's default mode is GLOW, so isReverse changes nothing with the current
     * values; the swap keeps this lookup in step with the color and enable helpers.
     */
    public static LEDMode getDefaultModeFromDirection(int direction, boolean isReverse) {

        switch (direction) {
            case 0:
                return DEFAULT_DIRECTION_0_MODE;

            case 1:
                return !isReverse ? DEFAULT_DIRECTION_1_MODE : DEFAULT_DIRECTION_2_MODE;

            case 2:
                return !isReverse ? DEFAULT_DIRECTION_2_MODE : DEFAULT_DIRECTION_1_MODE;

            case 3:
                return DEFAULT_DIRECTION_3_MODE;

            case 4:
                return DEFAULT_DIRECTION_4_MODE;

            default:
                throw new IllegalArgumentException("this direction is not exist");
        }
    }

    /**
     * New instances start in BATTLE_MODE through DEFAULT_G_SENSOR_MODE, and nothing in this class
     * branches on the value.
     */
    public enum GSensorMode {
        BATTLE_MODE,
        CUSTOMIZATION_MODE
    }
}
