/*
 * Defines 49 colours: COLOR_0 to COLOR_47 form a grid of 12 hues by 4 saturations, and COLOR_48 is
 * white. getColor builds ARGB from HSV, and parseColor snaps any RGB value to the nearest entry.
 */
package com.welnezo.data;

import android.graphics.Color;

public enum LEDColor {
    COLOR_0,
    COLOR_1,
    COLOR_2,
    COLOR_3,
    COLOR_4,
    COLOR_5,
    COLOR_6,
    COLOR_7,
    COLOR_8,
    COLOR_9,
    COLOR_10,
    COLOR_11,
    COLOR_12,
    COLOR_13,
    COLOR_14,
    COLOR_15,
    COLOR_16,
    COLOR_17,
    COLOR_18,
    COLOR_19,
    COLOR_20,
    COLOR_21,
    COLOR_22,
    COLOR_23,
    COLOR_24,
    COLOR_25,
    COLOR_26,
    COLOR_27,
    COLOR_28,
    COLOR_29,
    COLOR_30,
    COLOR_31,
    COLOR_32,
    COLOR_33,
    COLOR_34,
    COLOR_35,
    COLOR_36,
    COLOR_37,
    COLOR_38,
    COLOR_39,
    COLOR_40,
    COLOR_41,
    COLOR_42,
    COLOR_43,
    COLOR_44,
    COLOR_45,
    COLOR_46,
    COLOR_47,
    COLOR_48;

    public int getColor() {
        if (this == COLOR_48) { //white
            return Color.WHITE;
        } else {
            int colorId = ordinal(); //col: 0~11  row:0~3
            float[] hsv = new float[3];
            // Every 4 ordinals step the hue by 30 degrees, and the ordinal mod 4 lowers
            // saturation: COLOR_5 gives hue 30 and saturation 0.75.
            hsv[0] = (float) (colorId / 4) * 30; //hue
            hsv[1] = (float) (4 - colorId % 4) / 4; //s
            hsv[2] = 1.0f; //v
            return Color.HSVToColor(hsv);
        }
    }

    public int[] getRgb(){
        int[] rgb = new int[3];
        int color = getColor();
        rgb[0] = Color.red(color);
        rgb[1] = Color.green(color);
        rgb[2] = Color.blue(color);

        return rgb;
    }

    public static LEDColor parseRgbColor(int red, int green, int blue){
        int rgb = Color.argb(255, red, green, blue);
        return parseColor(rgb);
    }

    public static LEDColor parseColor(int rgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);
        // Adding 15 rounds to the nearest 30 degrees, and mod 12 wraps hue 345 or above to column
        // 0; hue 30 gives column 1.
        int col = ((int) ((hsv[0] + 15.f)/ 30.f)) % 12; //plus 15 to round value

        // Saturation 0.75 gives 1.25, row 1, so COLOR_5 round-trips; saturation below 0.2 reaches
        // row 4 and snaps to white.
        int row = (int) ((1.f - hsv[1]) * 5.f);
        if (row >= 4) {
            return COLOR_48;
        } else {
            return values()[col * 4 + row];
        }
    }
}
