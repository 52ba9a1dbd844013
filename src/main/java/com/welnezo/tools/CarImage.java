package com.welnezo.tools;

import android.content.Context;

import com.welnezo.R;

/**
 * Vehicle pictures by typeId, in CarSelectActivity's order: 0 car, 1 truck, 2 suv, 5 motorcycle;
 * the light bar set 0 to 3. Other types show the first picture.
 */
public class CarImage {
    private static final int[] CARS = {R.drawable.car, R.drawable.truck, R.drawable.suv, R.drawable.car, R.drawable.car, R.drawable.motorcycle};
    private static final int[] LIGHTBAR_CARS = {R.drawable.lightbar_car1, R.drawable.lightbar_car2, R.drawable.lightbar_car3, R.drawable.lightbar_car4};

    public static int getCarIdByType(Context context, int typeId) {
        return typeId >= 0 && typeId < CARS.length ? CARS[typeId] : CARS[0];
    }

    public static int getLightbarCarIdByType(Context context, int typeId) {
        return typeId >= 0 && typeId < LIGHTBAR_CARS.length ? LIGHTBAR_CARS[typeId] : LIGHTBAR_CARS[0];
    }
}
