/*
 * A named preset of LedModel entries, with a deep clone, an in-place copy and a per-LED text dump.
 */
package com.welnezo.data;

import java.io.Serializable;
import java.util.ArrayList;

public class UserModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public ArrayList<LedModel> led = new ArrayList<LedModel>();
    public byte isTopShow;
    public int typeId;

    /**
     * Clones each LedModel as well, so editing the clone's LEDs leaves this model untouched.
     */
    public UserModel userModelClone(){
        UserModel newUserModel = new UserModel();
        newUserModel.name = this.name;
        newUserModel.typeId = this.typeId;
        newUserModel.led.clear();
        for(int i=0;i<this.led.size();i++){
            newUserModel.led.add(this.led.get(i).modelClone());
        }
        newUserModel.isTopShow = this.isTopShow;
        return newUserModel;
    }

    public void userModelCopy(UserModel u){
        this.name = u.name;
        this.typeId = u.typeId;
        // Loops over this model's own LED count and copies into the existing LedModel objects. u
        // needs at least that many entries or get throws IndexOutOfBoundsException, and any extra
        // entries in u are ignored.
        for(int i=0;i<this.led.size();i++){
            this.led.get(i).modelCopy(u.led.get(i));
        }
        this.isTopShow = u.isTopShow;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < led.size(); i++) {
            builder.append("led ");
            builder.append(i);
            // Each line reads like "led 0  name: ..."; the double space comes from
            // LedModel.toString.
            builder.append(led.get(i).toString());
            builder.append("\n");
        }
        return builder.toString();
    }

}
