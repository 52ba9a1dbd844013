/*
 * Serializable container for light bar and series model lists, each paired with a selected index
 * starting at -1 (no entry) and a temporary model.
 */
package com.welnezo.data;

import java.io.Serializable;
import java.util.ArrayList;

public class UserModelConfig implements Serializable {

    public static final String UserModelConfigFile = "user_model_config";

    private static final long serialVersionUID = 1L;

    public ArrayList<UserModel> lightbarModelList = new ArrayList<UserModel>();
    public ArrayList<UserModel> seriesModelList = new ArrayList<UserModel>();
    public int selectedLightbar = -1;
    public int selectedSeries = -1;

    public UserModel temp_lightbar;
    public UserModel temp_series;
}
