/*
 * Serializable container for the under glow model list, its selected index, which starts at -1 and
 * so points at no entry, and a temporary model.
 */
package com.welnezo.data;

import java.io.Serializable;
import java.util.ArrayList;

public class UnderGlowUserModelConfig implements Serializable {

    public static final String UserModelConfigFile = "under_glow_user_model_config";

    private static final long serialVersionUID = 3L;

    public ArrayList<UserModel> underGlowModelList = new ArrayList<UserModel>();
    public int selectedUnderGlow = -1;
    public UserModel temp_under_glow;
}
