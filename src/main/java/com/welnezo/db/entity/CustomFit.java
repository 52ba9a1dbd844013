/*
 * Room entity for a custom fit device keyed by its mac address, holding its name, type, optional
 * connection password, counters and four CustomFitLed channels. The channels are reached by index
 * through getLedFromIndex, which setAllOnOff and isMasterOn loop over. getUserModel and
 * setDataFromUserModel convert to and from a UserModel with a four-entry LED list. loadPreset
 * copies a preset's channel settings, and cloneCustomFit makes a copy whose channels are
 * independent of the original's.
 */
package com.welnezo.db.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.welnezo.data.LEDType;
import com.welnezo.data.UserModel;

import java.util.ArrayList;
import java.util.Objects;

//LED Device Table
@Entity (tableName = "custom_fit_device_table")
public class CustomFit
{
    // Starting value for both openTimes and gSensorOpenTime.
    private static final int DEFAULT_OPEN_TIMES = 0;

    // model name of led
    @NonNull
    public LEDType ledType;

    /**
     * mac of led
     */
    @PrimaryKey
    @NonNull
    public String address;

    /**
     * user define name for led
     */
    @NonNull
    public String name;

    /**
     * password for connection
     */
    @Nullable
    public byte[] password;

    // A null address or type fails fast with NullPointerException. The name starts as the type's
    // enum name. The four channels always get ids "1" to "4" and TYPE_H_CUSTOM_FIT, whatever
    // ledType is.
    public CustomFit(@NonNull String address, @NonNull LEDType ledType, @Nullable byte[] password)
    {
        Objects.requireNonNull(address, "address is null");
        Objects.requireNonNull(ledType, "ledType is null");

        this.address = address;
        this.name = ledType.name();
        this.ledType = ledType;
        this.password = password;
        led0 = new CustomFitLed("1", address, LEDType.TYPE_H_CUSTOM_FIT);
        led1 = new CustomFitLed("2", address, LEDType.TYPE_H_CUSTOM_FIT);
        led2 = new CustomFitLed("3", address, LEDType.TYPE_H_CUSTOM_FIT);
        led3 = new CustomFitLed("4", address, LEDType.TYPE_H_CUSTOM_FIT);
    }

    // The constructor creates fresh channels, which are then replaced by clones of this device's
    // channels, so editing a channel on the copy does not reach the original. The password array
    // is passed on as is, so both objects share it.
    public CustomFit cloneCustomFit() {
        CustomFit customFit = new CustomFit(this.address, this.ledType, this.password);
        customFit.name = this.name;
        customFit.isCalibrate = this.isCalibrate;
        customFit.openTimes = this.openTimes;
        customFit.gSensorOpenTime = this.gSensorOpenTime;
        customFit.groupItems = this.groupItems;
        customFit.led0 = this.led0.cloneLED();
        customFit.led1 = this.led1.cloneLED();
        customFit.led2 = this.led2.cloneLED();
        customFit.led3 = this.led3.cloneLED();
        customFit.typeId = this.typeId;
        customFit.isReverse = this.isReverse;
        return customFit;
    }

    public void setLedSelectedAll()
    {
        led0.isSelected = 1;
        led1.isSelected = 1;
        led2.isSelected = 1;
        led3.isSelected = 1;
    }

    /**
     * whether g-sensor has been calibrated
     */
    public boolean isCalibrate = false;

    /**
     * times for app opening
     */
    public int openTimes = DEFAULT_OPEN_TIMES;

    /**
     * times for g-sensor opening
     */
    public int gSensorOpenTime = DEFAULT_OPEN_TIMES;

    /**
     * group items of connected led
     */
    public String groupItems = "";

    public CustomFitLed led0;
    public CustomFitLed led1;
    public CustomFitLed led2;
    public CustomFitLed led3;

    public int typeId = 0;
    public boolean isReverse = false;

    // The index is zero-based, so 0 to 3 map to led0 to led3. Any other value throws
    // IllegalArgumentException.
    public CustomFitLed getLedFromIndex(int index)
    {
        switch (index) {
            case 0:
                return led0;
            case 1:
                return led1;
            case 2:
                return led2;
            case 3:
                return led3;
            default:
                throw new IllegalArgumentException("unknown ledIndex");
        }
    }

    public UserModel getUserModel()
    {
        UserModel userModel = new UserModel();
        userModel.name = this.name;
        userModel.typeId = this.typeId;

        // Builds the list in channel order led0 to led3, the same order setDataFromUserModel reads
        // back, so a round trip keeps each channel in place.
        ArrayList<com.welnezo.data.LedModel> ledList = new ArrayList<>();
        ledList.add(led0.getLedModel());
        ledList.add(led1.getLedModel());
        ledList.add(led2.getLedModel());
        ledList.add(led3.getLedModel());

        userModel.led = ledList;
        userModel.isTopShow = 9;

        return userModel;
    }

    public void setDataFromUserModel(UserModel userModel)
    {
        this.name = userModel.name;
        // The model's LED list needs at least four entries. With a shorter list, get fails partway
        // through, leaving the name and the earlier channels already changed and typeId not yet
        // set.
        this.led0.setValueFromLedModel(userModel.led.get(0));
        this.led1.setValueFromLedModel(userModel.led.get(1));
        this.led2.setValueFromLedModel(userModel.led.get(2));
        this.led3.setValueFromLedModel(userModel.led.get(3));
        this.typeId = userModel.typeId;
    }

    public void loadPreset(CustomFitPreset preset)
    {
        // Each channel's state is saved before the preset's channels replace the current ones and
        // is written back afterwards. As a result, loading a preset changes every channel setting
        // except state.
        int state0 = this.led0.state;
        int state1 = this.led1.state;
        int state2 = this.led2.state;
        int state3 = this.led3.state;

        // The preset's LEDs are cloned, so later edits to this device leave the preset as it is.
        this.led0 = preset.led0.cloneLED();
        this.led1 = preset.led1.cloneLED();
        this.led2 = preset.led2.cloneLED();
        this.led3 = preset.led3.cloneLED();

        this.led0.state = state0;
        this.led1.state = state1;
        this.led2.state = state2;
        this.led3.state = state3;
    }

    public void setAllOnOff(boolean isOn)
    {
        // The loop bound of 4 matches exactly the indices that getLedFromIndex accepts, so every
        // channel gets 1 or 0.
        for (int i = 0; i < 4; i++){
            CustomFitLed led = getLedFromIndex(i);
            led.isOn = (byte)(isOn ? 1 : 0);
        }
    }

    // Returns true as soon as one channel has isOn equal to 1, and false only when all four are
    // off.
    public boolean isMasterOn() {
        boolean isMasterOn = false;
        for (int i = 0; i < 4; i++){
            CustomFitLed led = getLedFromIndex(i);
            if (led.isOn == 1) {
                isMasterOn = true;
                break;
            }
        }
        return isMasterOn;
    }
}
