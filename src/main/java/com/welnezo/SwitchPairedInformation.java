/*
 * Holds one row returned by querySwitchPairedInformation: switch index, LED type and three MAC
 * address slots, all public fields filled by the constructor.
 */
package com.welnezo;

public class SwitchPairedInformation {
    public Integer SwitchIndex;
    public Integer LedType;
    public String MacAddress1;
    public String MacAddress2;
    public String MacAddress3;

    public SwitchPairedInformation(Integer switch_index,Integer led_type,String mac_address_1,String mac_address_2,String mac_address_3){
        SwitchIndex = switch_index;
        LedType = led_type;
        MacAddress1 = mac_address_1;
        MacAddress2 = mac_address_2;
        MacAddress3 = mac_address_3;
    }
}
