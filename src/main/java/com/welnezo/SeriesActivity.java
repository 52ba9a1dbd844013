/*
 * Configures the shared FamilyActivity screen for the series. The constructor passes fixed
 * arguments: a layout, a label string and a password constant. getOpModel/setOpModel read and
 * write the series model kept on TypesApplication, and intentActivity puts this activity in the
 * fifth of SwitchAutoSyncClass's seven slots.
 */
package com.welnezo;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.UserModel;
import com.welnezo.tools.Constant;

/**
 * The screen of the series (ledType 3), the smart exterior kits.
 */
public class SeriesActivity extends FamilyActivity {
    public SeriesActivity() {
        super(3, R.layout.activity_series, "SMART_EXTERIOR", Constant.SERIESPASSWORD);
    }

    @Override
    protected UserModel getOpModel(TypesApplication application) {
        return application.getOpSeriesModelObj();
    }

    @Override
    protected void setOpModel(TypesApplication application, UserModel model) {
        application.setOpSeriesModelObj(model);
    }

    @Override
    protected void intentActivity(SwitchAutoSyncClass switchAutoSyncClass) {
        switchAutoSyncClass.intentActivity(null, null, null, null, this, null, null);
    }
}
