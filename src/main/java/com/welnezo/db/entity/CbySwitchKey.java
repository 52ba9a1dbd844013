/*
 * Holds the settings of one key of a switch: its id, the address of the switch it belongs to, its
 * name, icon, state, selection, flash speed and PWM value. The nested KeyState enum maps each
 * state to a fixed index and, for the PWM states, to a percentage. getPwmStatus maps a percentage
 * back to a state, and isKeyOn combines these mappings. Keys live in a switch's key list, which a
 * converter stores as JSON, and they are duplicated through the copy constructor.
 */
package com.welnezo.db.entity;

import com.welnezo.data.CbySwitchIcon;

public class CbySwitchKey
{
    public String id;

    public String switchAddress;

    //user define key name
    public String keyName;

    //key icon indicate the actual button
    public CbySwitchIcon keyIcon = CbySwitchIcon.ICON_NULL;

    //saved user icon file uri
    public String keyIconUri = "";

    /**
     * isKeyOn relies on the values that index() gives: each ON state is odd with its OFF partner
     * one below it, NULL is 8, and the PWM states run from 9 up.
     */
    public enum KeyState
    {
        CONSTANT_OFF,
        CONSTANT_ON,
        MOMENTARY_OFF,
        MOMENTARY_ON,
        FLASH_OFF,
        FLASH_ON,
        STROBE_OFF,
        STROBE_ON,
        NULL,
        PWM_0,
        PWM_20,
        PWM_40,
        PWM_60,
        PWM_80,
        PWM_100;

        /**
         * Returns a fixed number equal to the declaration position, from CONSTANT_OFF at 0 to
         * PWM_100 at 14. Because the mapping is explicit, reordering the constants does not change
         * these numbers.
         */
        public int index(){
            switch(this){
                case CONSTANT_OFF:
                    return 0;
                case CONSTANT_ON:
                    return 1;
                case MOMENTARY_OFF:
                    return 2;
                case MOMENTARY_ON:
                    return 3;
                case FLASH_OFF:
                    return 4;
                case FLASH_ON:
                    return 5;
                case STROBE_OFF:
                    return 6;
                case STROBE_ON:
                    return 7;
                case NULL:
                    return 8;
                case PWM_0:
                    return 9;
                case PWM_20:
                    return 10;
                case PWM_40:
                    return 11;
                case PWM_60:
                    return 12;
                case PWM_80:
                    return 13;
                case PWM_100:
                    return 14;
                default:
                    throw new IllegalArgumentException("unknown State");
            }
        }

        /**
         * True only for the six PWM states. Use it to guard getPwmValue.
         */
        public boolean isPwm(){
            switch(this){
                case CONSTANT_OFF:
                case CONSTANT_ON:
                case MOMENTARY_OFF:
                case MOMENTARY_ON:
                case FLASH_OFF:
                case FLASH_ON:
                case STROBE_OFF:
                case STROBE_ON:
                case NULL:
                    return false;
                case PWM_0:
                case PWM_20:
                case PWM_40:
                case PWM_60:
                case PWM_80:
                case PWM_100:
                    return true;
                default:
                    throw new IllegalArgumentException("unknown State");
            }
        }

        /**
         * Valid only for the PWM states. On any other state, such as FLASH_ON, it throws
         * IllegalArgumentException.
         */
        public int getPwmValue() {
            switch(this) {
                case PWM_0:
                    return 0;
                case PWM_20:
                    return 20;
                case PWM_40:
                    return 40;
                case PWM_60:
                    return 60;
                case PWM_80:
                    return 80;
                case PWM_100:
                    return 100;
                default:
                    throw new IllegalArgumentException("unknown pwm status");
            }
        }
    }

    /**
     * Works as the inverse of getPwmValue. It accepts only exact steps of 20 from 0 to 100, so 60
     * gives PWM_60 while 50 throws IllegalArgumentException. Callers must round slider progress to
     * a step before calling it.
     */
    public static KeyState getPwmStatus(int progress){
        switch (progress) {
            case 0:
                return KeyState.PWM_0;
            case 20:
                return KeyState.PWM_20;
            case 40:
                return KeyState.PWM_40;
            case 60:
                return KeyState.PWM_60;
            case 80:
                return KeyState.PWM_80;
            case 100:
                return KeyState.PWM_100;
            default:
                throw new IllegalArgumentException("unknown pwm progress");
        }
    }

    //key state of the actual button
    public KeyState keyState = KeyState.CONSTANT_ON;

    //whether the key is selected
    public boolean keySelected;

    //key flash speed
    public int keyFlashSpeed = 0;

    //key pwm value 0-100
    public int keyPwmValue = 100;

    public CbySwitchKey(String id, String address){
        this.id = id;
        // The id must parse as an integer or a NumberFormatException is thrown. The default name
        // is one-based, so id "0" becomes "Channel 1".
        keyName = "Channel " + (Integer.parseInt(id) + 1);
        switchAddress = address;
    }

    /**
     * Copies each field one by one, so changing the copy's state, selection or values later leaves
     * the origin unchanged.
     */
    public CbySwitchKey(CbySwitchKey origin) {
        id = origin.id;
        switchAddress = origin.switchAddress;
        keyName = origin.keyName;
        keyIcon = origin.keyIcon;
        keyIconUri = origin.keyIconUri;
        keyState = origin.keyState;
        keySelected = origin.keySelected;
        keyFlashSpeed = origin.keyFlashSpeed;
        keyPwmValue = origin.keyPwmValue;
    }

    public CbySwitchKey cloneCbySwitchKey() {
        return new CbySwitchKey(this);
    }

    public boolean isKeyOn() {
        // States below PWM_0 count as on when their index is odd: CONSTANT_ON is 1 and so on,
        // FLASH_OFF is 4 and so off, NULL is 8 and so off. Every PWM state counts as on except
        // PWM_0, so PWM_20 is on.
        if (keyState.index() < KeyState.PWM_0.index()) {
            return keyState.index() % 2 == 1;
        }
        return keyState != KeyState.PWM_0;
    }
}
