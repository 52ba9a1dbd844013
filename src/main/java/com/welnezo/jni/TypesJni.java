/*
 * Declares the Java side of a native interface; every method is native, so the behavior lives
 * outside Java and this class holds no state. The signatures cover user records keyed by a
 * UserModel or a user name plus a byte type, file calls after an init that takes a directory
 * string, conversions between an int color and a byte id, and calls that take a caller-allocated
 * byte array for outgoing data.
 */
package com.welnezo.jni;

import com.welnezo.data.UserModel;

import java.util.ArrayList;

public class TypesJni {

    public native void clInit(String file_dir);

    public native int clReadFile();

    public native void clWriteFile();

    public native int clAddUser(UserModel user);

    public native int clUpdateUser(UserModel user);

    public native int clSaveTempUser(UserModel user_src, UserModel user_temp);

    public native int clDeleteUser(String user_name, byte type);

    public native int clGetAllUsers(ArrayList<String> all_users, byte type);
    
    public native void clInitUser(UserModel user, byte type);

    public native void clResetAllLed(UserModel user);

    public native int clSelectUser(String user_name, byte type);

    public native void clGetCurrentUser(UserModel user, byte type);

    public native void clAddTopLed(UserModel user, String mac);

    public native void clDeleteTopLed(UserModel user, String mac);

    public native byte cpGetIdByColor(int color);

    public native int cpGetColorById(byte id);

    public native void csGetTopsSendData(UserModel user, int index, byte[] res, byte state_code);

    public native void csGetTypesSendData(UserModel user, byte[] res, byte state_code);

    public native void cpGetRgbByBrightness(byte b, byte r, byte g, byte id, byte brightness);
}
