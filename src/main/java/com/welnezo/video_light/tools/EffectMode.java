/*
 * Fixed list of lighting effects, each pairing a display label with two drawable resource ids: an
 * outline icon and a filled icon that getIconClick returns. Callers hold a constant and resolve
 * its images through a Context. getName only checks the context for null and returns the stored
 * label unchanged, so labels are not read from resources and do not change with the device
 * language.
 */
package com.welnezo.video_light.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.welnezo.R;

import java.util.Objects;

/**
 * Declaration order fixes ordinal() and the order of values(), so reordering or inserting entries
 * changes both.
 */
public enum EffectMode {
    RGB_SLOW("RGB Slow", R.drawable.property_1_ic_frame_rgb,R.drawable.property_1_ic_solid_rgb),
    RGB_FAST("RGB Fast",R.drawable.property_1_ic_frame_rgb_fast,R.drawable.property_1_ic_solid_rgb_fast),
    LASER_SHOW("Laser Show",R.drawable.property_1_ic_frame_laser_show,R.drawable.property_1_ic_solid_laser_show),
    FIREWORKS("Fireworks",R.drawable.property_1_ic_frame_fireworks,R.drawable.property_1_ic_solid_fireworks),
    EMT_1("EMT 1", R.drawable.property_1_ic_frame_ambulance_1,R.drawable.property_1_ic_solid_ambulance_1),
    EMT_2("EMT 2",R.drawable.property_1_ic_frame_ambulance_2,R.drawable.property_1_ic_solid_ambulance_2),
    EMT_3("EMT 3",R.drawable.property_1_ic_frame_emt_3,R.drawable.property_1_ic_solid_emt_3),
    POLICE_1("Police 1",R.drawable.property_1_ic_frame_police_1,R.drawable.property_1_ic_solid_police_1),
    POLICE_2("Police 2",R.drawable.property_1_ic_frame_police_2,R.drawable.property_1_ic_solid_police_2),
    POLICE_3("Police 3",R.drawable.property_1_ic_frame_police_3,R.drawable.property_1_ic_solid_police_3),
    FIRETRUCK_1("FireTruck 1",R.drawable.property_1_ic_frame_firetruck,R.drawable.property_1_ic_solid_firetruck),
    FIRETRUCK_2("FireTruck 2",R.drawable.property_1_ic_frame_firetruck_2,R.drawable.property_1_ic_solid_firetruck_2),
    FIRETRUCK_3("FireTruck 3",R.drawable.property_1_ic_frame_firetruck_3,R.drawable.property_1_ic_solid_firetruck_3),
    FIRE("Fire",R.drawable.property_1_ic_frame_fire,R.drawable.property_1_ic_solid_fire),
    CANDLE("Candle",R.drawable.property_1_ic_frame_candle,R.drawable.property_1_ic_solid_candle),
    LIGHTING_1("Lighting 1",R.drawable.property_1_ic_frame_lighting_1,R.drawable.property_1_ic_solid_lighting_1),
    LIGHTING_2("Lighting 2",R.drawable.property_1_ic_frame_lighting_2,R.drawable.property_1_ic_solid_lighting_2),
    PAPARAZZI("Paparazzi",R.drawable.property_1_ic_frame_papa,R.drawable.property_1_ic_solid_papa),
    SOS("SOS",R.drawable.property_1_ic_frame_sos,R.drawable.property_1_ic_solid_sos),
    BULB_FLICKER("Bulb Flicker",R.drawable.property_1_ic_frame_bulb,R.drawable.property_1_ic_solid_bulb),
    TV_SCREEN("TV Screen",R.drawable.property_1_ic_frame_tv,R.drawable.property_1_ic_solid_tv);

    /**
     * English label from the constant's definition, the same text for every Context.
     */
    private final String mName;
    private final int mIcon;
    private final int mIconClick;

    EffectMode(String name,int icon,int iconClick) {
        mName = name;
        mIcon = icon;
        mIconClick = iconClick;
    }

    /**
     * Throws NullPointerException with the message "context is null" when context is null, even
     * though the label itself does not depend on it.
     */
    public String getName(Context context) {
        Objects.requireNonNull(context,"context is null");
        return mName;
    }

    /**
     * Loads the outline drawable through ContextCompat, which picks the right call for the
     * platform level; a null context fails here with a NullPointerException before the loader is
     * reached.
     */
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(Objects.requireNonNull(context,"context is null"),mIcon);
    }

    /**
     * Same lookup as getIcon but for the filled resource, so callers can switch between the two
     * images of one effect.
     */
    public Drawable getIconClick(Context context) {
        return ContextCompat.getDrawable(Objects.requireNonNull(context,"context is null"),mIconClick);
    }
}
