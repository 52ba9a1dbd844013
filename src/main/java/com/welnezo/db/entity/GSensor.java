/*
 * Holds the enable flag, mode, brightness, speed and color for one direction of a custom-fit LED,
 * with a copy constructor that duplicates those five values.
 */
package com.welnezo.db.entity;

import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDMode;

public class GSensor {
    public boolean enable;
    public LEDMode mode;
    public int brightness;
    public int speed;
    public LEDColor color;

    public GSensor(boolean enable, LEDMode mode, int brightness, int speed, LEDColor color) {
        this.enable = enable;
        this.mode = mode;
        this.brightness = brightness;
        this.speed = speed;
        this.color = color;
    }

    public GSensor(GSensor gSensor) {
        this.enable = gSensor.enable;
        this.mode = gSensor.mode;
        this.brightness = gSensor.brightness;
        this.speed = gSensor.speed;
        this.color = gSensor.color;
    }

    /**
     * CustomFitLed's copy constructor calls this, so each clone gets its own GSensor object.
     */
    public GSensor cloneGSensor() {
        return new GSensor(this);
    }
}
