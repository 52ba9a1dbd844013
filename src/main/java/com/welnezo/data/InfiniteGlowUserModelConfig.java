/*
 * Serializable holder for saved infinite glow user models: a temporary model, the saved list, and
 * the selected index, which starts at -1.
 */
package com.welnezo.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * used to save the user's infiniteGlow configure.
 */


public class InfiniteGlowUserModelConfig implements Serializable {
    public static final String UserModelConfigFile = "infinite_glow_user_model_config";
    private static final long serialVersionUID = 2L;
    public UserModel temp_infinite_glow;
    public ArrayList<UserModel> infiniteGlowModelList = new ArrayList<>();
    public int selectedInfiniteGlow = -1;
}
