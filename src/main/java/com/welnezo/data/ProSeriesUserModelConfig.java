/*
 * Serializable container for the pro series model list, its selected index (initially -1, matching
 * no entry) and a temporary model.
 */
package com.welnezo.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ProSeriesUserModelConfig implements Serializable {

    public static final String UserModelConfigFile = "pro_series_user_model_config";

    private static final long serialVersionUID = 2L;

    public ArrayList<UserModel> proSeriesModelList = new ArrayList<UserModel>();
    public int selectedProSeries = -1;

    public UserModel temp_pro_series;
}
