/*
 * Serializable holder for saved custom fit user models: a temporary model, the saved list, and the
 * selected index, which starts at -1.
 */
package com.welnezo.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * used to save the user's customFit configure.
 */
public class CustomFitUserModelConfig implements Serializable {
    public static final String UserModelConfigFile = "custom_fit_user_model_config";
    private static final long serialVersionUID = 2L;
    public UserModel temp_custom_fit;
    public ArrayList<UserModel> customFitModelList = new ArrayList<>();
    public int selectedCustomFit = -1;
}
