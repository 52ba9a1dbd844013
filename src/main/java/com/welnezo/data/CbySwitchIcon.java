/*
 * Maps each switch icon choice to a drawable resource. 125 numbered entries point at drawables.
 * Two more, PHOTO_URI and ICON_NULL, hold -1 instead of a resource and mark a user photo or no
 * icon. Callers need isPhoto or isNull to tell those cases apart before using getIconId.
 */
package com.welnezo.data;

import com.welnezo.R;

public enum CbySwitchIcon {
    /**
     * ICON_n has ordinal n-1, so inserting or reordering entries changes ordinal() and values()
     * positions for every later icon.
     */
    ICON_1(R.drawable.sw_ic_light_bar),
    ICON_2(R.drawable.sw_ic_cargo),
    ICON_3(R.drawable.sw_ic_windshieled_light),
    ICON_4(R.drawable.sw_ic_low_beam),
    ICON_5(R.drawable.sw_ic_trans),
    ICON_6(R.drawable.sw_ic_rereverse),
    ICON_7(R.drawable.sw_ic_sway_bar),
    ICON_8(R.drawable.sw_ic_cube_light),
    ICON_9(R.drawable.sw_ic_dust_light),
    ICON_10(R.drawable.sw_ic_carg),
    ICON_11(R.drawable.sw_ic_amber),
    ICON_12(R.drawable.sw_ic_rack),
    ICON_13(R.drawable.sw_ic_roof),
    ICON_14(R.drawable.sw_ic_rear),
    ICON_15(R.drawable.sw_ic_driving),
    ICON_16(R.drawable.sw_ic_roof_light),
    ICON_17(R.drawable.sw_ic_backup),
    ICON_18(R.drawable.sw_ic_bumper),
    ICON_19(R.drawable.sw_ic_light_bar_1),
    ICON_20(R.drawable.sw_ic_windshield),
    ICON_21(R.drawable.sw_ic_nav_light),
    ICON_22(R.drawable.sw_ic_overdrive),
    ICON_23(R.drawable.sw_ic_pa_system),
    ICON_24(R.drawable.sw_ic_rock_lights),
    ICON_25(R.drawable.sw_ic_under_glow),
    ICON_26(R.drawable.sw_ic_fog_lights),
    ICON_27(R.drawable.sw_ic_grille),
    ICON_28(R.drawable.sw_ic_fan),
    ICON_29(R.drawable.sw_ic_whip),
    ICON_30(R.drawable.sw_ic_aux),
    ICON_31(R.drawable.sw_ic_fan1),
    ICON_32(R.drawable.sw_ic_aux_battery),
    ICON_33(R.drawable.sw_ic_cubelights),
    ICON_34(R.drawable.sw_ic_hood),
    ICON_35(R.drawable.sw_ic_fan2),
    ICON_36(R.drawable.sw_ic_strobe),
    ICON_37(R.drawable.sw_ic_side),
    ICON_38(R.drawable.sw_ic_dual),
    ICON_39(R.drawable.sw_ic_running),
    ICON_40(R.drawable.sw_ic_side2),
    ICON_41(R.drawable.sw_ic_aft_lights),
    ICON_42(R.drawable.sw_ic_hazard),
    ICON_43(R.drawable.sw_ic_offroad),
    ICON_44(R.drawable.sw_ic_winch),
    ICON_45(R.drawable.sw_ic_defrost),
    ICON_46(R.drawable.sw_ic_int_cooler),
    ICON_47(R.drawable.sw_ic_wipers),
    ICON_48(R.drawable.sw_ic_fuel_tank),
    ICON_49(R.drawable.sw_ic_spot),
    ICON_50(R.drawable.sw_ic_raise),
    ICON_51(R.drawable.sw_ic_lower),
    ICON_52(R.drawable.sw_ic_water),
    ICON_53(R.drawable.sw_ic_shower),
    ICON_54(R.drawable.sw_ic_stereo),
    ICON_55(R.drawable.sw_ic_batt_iso),
    ICON_56(R.drawable.sw_ic_fuel_pump),
    ICON_57(R.drawable.sw_ic_pump),
    ICON_58(R.drawable.sw_ic_compres),
    ICON_59(R.drawable.sw_ic_winchin),
    ICON_60(R.drawable.sw_ic_a),
    ICON_61(R.drawable.sw_ic_fridge),
    ICON_62(R.drawable.sw_ic_siren),
    ICON_63(R.drawable.sw_ic_fan3),
    ICON_64(R.drawable.sw_ic_ecu),
    ICON_65(R.drawable.sw_ic_camera),
    ICON_66(R.drawable.sw_ic_pato),
    ICON_67(R.drawable.sw_ic_water_pump),
    ICON_68(R.drawable.sw_ic_zombie),
    ICON_69(R.drawable.sw_ic_speaker),
    ICON_70(R.drawable.sw_ic_work),
    ICON_71(R.drawable.sw_ic_rear2),
    ICON_72(R.drawable.sw_ic_invert),
    ICON_73(R.drawable.sw_ic_bumper2),
    ICON_74(R.drawable.sw_ic_gps),
    ICON_75(R.drawable.sw_ic_flood),
    ICON_76(R.drawable.sw_ic_horn),
    ICON_77(R.drawable.sw_ic_voltimeter),
    ICON_78(R.drawable.sw_ic_fog),
    ICON_79(R.drawable.sw_ic_livewell),
    ICON_80(R.drawable.sw_ic_wheel_ring),
    ICON_81(R.drawable.sw_ic_livewell_1),
    ICON_82(R.drawable.sw_ic_radio),
    ICON_83(R.drawable.sw_ic_fuel1),
    ICON_84(R.drawable.sw_ic_anchor_light),
    ICON_85(R.drawable.sw_ic_hubs),
    ICON_86(R.drawable.sw_ic_locker_enable),
    ICON_87(R.drawable.sw_ic_power),
    ICON_88(R.drawable.sw_ic_fanoff),
    ICON_89(R.drawable.sw_ic_aux1),
    ICON_90(R.drawable.sw_ic_line_lock),
    ICON_91(R.drawable.sw_ic_acc),
    ICON_92(R.drawable.sw_ic_air),
    ICON_93(R.drawable.sw_ic_spotlight),
    ICON_94(R.drawable.sw_ic_usb_outlets),
    ICON_95(R.drawable.sw_ic_bilge_pump),
    ICON_96(R.drawable.sw_ic_beacon),
    ICON_97(R.drawable.sw_ic_halo),
    ICON_98(R.drawable.sw_ic_tray_lights),
    ICON_99(R.drawable.sw_ic_air_outlet),
    ICON_100(R.drawable.sw_ic_truck_down),
    ICON_101(R.drawable.sw_ic_truck_up),
    ICON_102(R.drawable.sw_ic_high_beam),
    ICON_103(R.drawable.sw_ic_dust),
    ICON_104(R.drawable.sw_ic_gauges),
    ICON_105(R.drawable.sw_ic_outlets),
    ICON_106(R.drawable.sw_ic_1),
    ICON_107(R.drawable.sw_ic_2),
    ICON_108(R.drawable.sw_ic_3),
    ICON_109(R.drawable.sw_ic_4),
    ICON_110(R.drawable.sw_ic_5),
    ICON_111(R.drawable.sw_ic_6),
    ICON_112(R.drawable.sw_ic_7),
    ICON_113(R.drawable.sw_ic_8),
    ICON_114(R.drawable.sw_ic_interior),
    ICON_115(R.drawable.sw_ic_drl),
    ICON_116(R.drawable.sw_ic_chase_light),
    ICON_117(R.drawable.sw_ic_start),
    ICON_118(R.drawable.sw_ic_fh),
    ICON_119(R.drawable.sw_ic_fuel),
    ICON_120(R.drawable.sw_ic_lock),
    ICON_121(R.drawable.sw_ic_unlock),
    ICON_122(R.drawable.sw_ic_left),
    ICON_123(R.drawable.sw_ic_right),
    ICON_124(R.drawable.sw_ic_up),
    ICON_125(R.drawable.sw_ic_down),
    /**
     * Both share -1, which is no drawable resource, so getIconId can't tell them apart and its
     * value must not be passed to resource loading.
     */
    PHOTO_URI(-1),
    ICON_NULL(-1);
    /**
     * Drawable resource id, or -1 for the two special entries.
     */
    private final int mIconId;

    CbySwitchIcon(int iconId) {
        mIconId = iconId;
    }

    /**
     * Returns -1 for PHOTO_URI and ICON_NULL; check isPhoto or isNull first.
     */
    public int getIconId() {
        return mIconId;
    }

    /**
     * True only for PHOTO_URI.
     */
    public boolean isPhoto() {
        return this == PHOTO_URI;
    }

    /**
     * True only for ICON_NULL.
     */
    public boolean isNull() {
        return this == ICON_NULL;
    }
}
