/*
 * Enumerates LED effect modes and maps them to a protocol value and a UI title. The numbered
 * PRISM_n, CYCLE_n and SCAN_* constants form three groups, which isPrismGroup, isCycleGroup and
 * isScanGroup test. getDisplayTitle uses those tests to collapse numbered variants into a shared
 * label. getCustomFitValue is a separate lookup that only some constants support.
 */
package com.welnezo.data;

public enum LEDMode {

    /**
     * Bare PRISM, CYCLE and SCAN belong to none of the three groups, so group checks and titles
     * treat them like any ungrouped mode.
     */
    CLOSE, GLOW, BLINK, STROBE, FADE, MUSIC, PRISM, CYCLE, RANDOM,SPOT,COLOR,SPOT_COLOR,SCAN,PRISM_1,PRISM_2,PRISM_3,
    PRISM_4,PRISM_5,PRISM_6,PRISM_7,PRISM_8,PRISM_9,PRISM_10,CYCLE_1,CYCLE_2,CYCLE_3,CYCLE_4,CYCLE_5,CYCLE_6,CYCLE_7,
    CYCLE_8,CYCLE_9,CYCLE_10,
    SCAN_SCAN,SCAN_SHOOT1,SCAN_SHOOT2,SCAN_BOUNCE,SCAN_BOUNCE_STROBE,SCAN_SHIFT,SCAN_FLASH,SCAN_TRAIL,SCAN_WAVE,
    SCAN_SHOCK_WAVE,SCAN_RIPPLE,SCAN_RIDER,SCAN_BLOCK,SCAN_SPARK,SCAN_RAINBOW,SCAN_WAVE_PRISM,SCAN_BLOCK_PRISM,
    SCAN_SPARK_PRISM,

    GSENSOR;

    /**
     * Custom fit protocol value of this mode; modes without one throw IllegalArgumentException.
     */
    public int getCustomFitValue(){
        // Values within each numbered group are consecutive: PRISM_1 to PRISM_10 give 0x61 to
        // 0x6a, CYCLE_1 to CYCLE_10 give 0x71 to 0x7a, and SCAN_SCAN to SCAN_RAINBOW give 0x81 to
        // 0x8f. The three *_PRISM scan variants continue at 0x91. A new constant not added here
        // reaches the throw below.
        switch (this){
            case GLOW:
                return 16;
            case BLINK:
                return 32;
            case STROBE:
                return 48;
            case FADE:
                return 64;
            case MUSIC:
                return 0x50;
            case GSENSOR:
                return 0xa0;
            case PRISM_1:
                return 0x61;
            case PRISM_2:
                return 0x62;
            case PRISM_3:
                return 0x63;
            case PRISM_4:
                return 0x64;
            case PRISM_5:
                return 0x65;
            case PRISM_6:
                return 0x66;
            case PRISM_7:
                return 0x67;
            case PRISM_8:
                return 0x68;
            case PRISM_9:
                return 0x69;
            case PRISM_10:
                return 0x6a;

            case CYCLE_1:
                return 0x71;
            case CYCLE_2:
                return 0x72;
            case CYCLE_3:
                return 0x73;
            case CYCLE_4:
                return 0x74;
            case CYCLE_5:
                return 0x75;
            case CYCLE_6:
                return 0x76;
            case CYCLE_7:
                return 0x77;
            case CYCLE_8:
                return 0x78;
            case CYCLE_9:
                return 0x79;
            case CYCLE_10:
                return 0x7a;

            case SCAN_SCAN:
                return 0x81;
            case SCAN_SHOOT1:
                return 0x82;
            case SCAN_SHOOT2:
                return 0x83;
            case SCAN_BOUNCE:
                return 0x84;
            case SCAN_BOUNCE_STROBE:
                return 0x85;
            case SCAN_SHIFT:
                return 0x86;
            case SCAN_FLASH:
                return 0x87;
            case SCAN_TRAIL:
                return 0x88;
            case SCAN_WAVE:
                return 0x89;
            case SCAN_SHOCK_WAVE:
                return 0x8a;
            case SCAN_RIPPLE:
                return 0x8b;
            case SCAN_RIDER:
                return 0x8c;
            case SCAN_BLOCK:
                return 0x8d;
            case SCAN_SPARK:
                return 0x8e;
            case SCAN_RAINBOW:
                return 0x8f;

            case SCAN_WAVE_PRISM:
                return 0x91;
            case SCAN_BLOCK_PRISM:
                return 0x92;
            case SCAN_SPARK_PRISM:
                return 0x93;
        }
        // Reached by CLOSE, PRISM, CYCLE, RANDOM, SPOT, COLOR, SPOT_COLOR and SCAN, so callers
        // must only pass modes listed in the switch.
        throw new IllegalArgumentException("ledMode value is error");
    }

    /**
     * 是否是 prism 模式组
     */
    public boolean isPrismGroup(){
        switch (this){
            case PRISM_1:
            case PRISM_2:
            case PRISM_3:
            case PRISM_4:
            case PRISM_5:
            case PRISM_6:
            case PRISM_7:
            case PRISM_8:
            case PRISM_9:
            case PRISM_10:
                return true;
        }
        return false;
    }

    /**
     * 是否是 cycle 模式组
     */
    public boolean isCycleGroup(){
        switch (this){
            case CYCLE_1:
            case CYCLE_2:
            case CYCLE_3:
            case CYCLE_4:
            case CYCLE_5:
            case CYCLE_6:
            case CYCLE_7:
            case CYCLE_8:
            case CYCLE_9:
            case CYCLE_10:
                return true;
        }
        return false;
    }

    /**
     * 是否是 scan 模式组
     */
    public boolean isScanGroup(){
        // The three *_PRISM scan constants count as scan, not prism, so getDisplayTitle shows them
        // by their stripped names, e.g. WAVE_PRISM.
        switch (this){
            case SCAN_SCAN:
            case SCAN_SHOOT1:
            case SCAN_SHOOT2:
            case SCAN_BOUNCE:
            case SCAN_BOUNCE_STROBE:
            case SCAN_SHIFT:
            case SCAN_FLASH:
            case SCAN_TRAIL:
            case SCAN_WAVE:
            case SCAN_SHOCK_WAVE:
            case SCAN_RIPPLE:
            case SCAN_RIDER:
            case SCAN_BLOCK:
            case SCAN_SPARK:
            case SCAN_RAINBOW:
            case SCAN_WAVE_PRISM:
            case SCAN_BLOCK_PRISM:
            case SCAN_SPARK_PRISM:
                return true;
        }
        return false;
    }

    /**
     * Checks the scan group first, then prism, then cycle; any other constant, including bare
     * SCAN, PRISM and CYCLE, keeps its own name.
     */
    public String getDisplayTitle(){
        String name = this.name();
        if (isScanGroup()){
            // The two shoot variants get arrow labels instead, since stripping the prefix would
            // leave SHOOT1 and SHOOT2.
            if (this.equals(LEDMode.SCAN_SHOOT1)){
                name = "SHOOT >";
            }else if (this.equals(LEDMode.SCAN_SHOOT2)){
                name = "< SHOOT";
            }else {
                // Strips the prefix: SCAN_SHOCK_WAVE becomes SHOCK_WAVE and SCAN_SCAN becomes
                // SCAN, the same title bare SCAN gets.
                name = name.replace("SCAN_","");
            }
        }else if (isPrismGroup()){
            // All ten PRISM_n collapse to one title, so the title alone can't tell them apart; the
            // same holds for CYCLE_n below.
            name = "PRISM";
        }else if (isCycleGroup()){
            name = "CYCLE";
        }
        return name;
    }
}
