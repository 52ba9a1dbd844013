/*
 * Lists LED hardware types; the 5-to-6 database migration writes led_type text spelled as these
 * constant names, so renaming one breaks that match.
 */
package com.welnezo.data;

public enum LEDType {

    TYPE_A,
    TYPE_A_INFINITE_GLOW_01,
    TYPE_A_INFINITE_GLOW_02,
    TYPE_A_INFINITE_GLOW_03,
    TYPE_A_INFINITE_GLOW_04,
    TYPE_B,
    TYPE_C,
    TYPE_D,
    TYPE_D_UNDER_GLOW,
    TYPE_E,
    TYPE_H,
    TYPE_H_CUSTOM_FIT,
    TYPE_CASCADE,
    TYPE_SWITCH,
    TYPE_CBY_SWITCH_6,
    TYPE_CBY_SWITCH_8,
    ALL

}
