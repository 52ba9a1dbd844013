/*
 * Holds one colour swatch's three text fields with plain getters and setters. Nothing is checked
 * or converted, so the colour string is kept exactly as set.
 */
package com.welnezo.video_light.tools;

/**
 * One swatch of ColorCard.json: its name, description and colour as "#RRGGBB".
 */
public class ColorModel {
    private String Name;
    private String Desc;
    private String Color;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }
}
