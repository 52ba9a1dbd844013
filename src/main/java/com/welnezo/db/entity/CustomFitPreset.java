/*
 * Saved snapshot of four custom-fit LEDs under a device address and a preset name, filled at
 * construction or from a live CustomFit.
 */
package com.welnezo.db.entity;

public class CustomFitPreset {
    public int id;
    public String presetAddress;
    public String presetName;
    public CustomFitLed led0;
    public CustomFitLed led1;
    public CustomFitLed led2;
    public CustomFitLed led3;

    public CustomFitPreset(String address, String name, CustomFitLed led0, CustomFitLed led1, CustomFitLed led2, CustomFitLed led3) {
        // Address and name are required; the LED arguments may be null.
        if (address == null) throw new NullPointerException("address is null");
        if (name == null) throw new NullPointerException("name is null");

        this.presetAddress = address;
        this.presetName = name;
        this.led0 = led0;
        this.led1 = led1;
        this.led2 = led2;
        this.led3 = led3;
    }

    public void savePresetFromCustomFit(CustomFit customFit) {
        // Each LED is deep-copied with cloneLED, so later edits to the live CustomFit leave the
        // preset unchanged; all four source LEDs must be non-null.
        led0 = customFit.led0.cloneLED();
        led1 = customFit.led1.cloneLED();
        led2 = customFit.led2.cloneLED();
        led3 = customFit.led3.cloneLED();
    }
}
