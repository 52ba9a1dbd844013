/*
 * Configures the shared FamilyActivity screen for the light bar. The constructor passes fixed
 * arguments: a layout, a label string and a password constant. getOpModel/setOpModel read and
 * write the light-bar model kept on TypesApplication, and intentActivity puts this activity in the
 * fourth of SwitchAutoSyncClass's seven slots.
 */
package com.welnezo;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.UserModel;
import com.welnezo.tools.Constant;

/**
 * The screen of the light bar (ledType 2).
 */
public class LightBarActivity extends FamilyActivity {
    public LightBarActivity() {
        super(2, R.layout.activity_light_bar, "SMART_OFF_ROAD", Constant.LIGHTBARPASSWORD);
    }

    @Override
    protected UserModel getOpModel(TypesApplication application) {
        return application.getOpLightbarModelObj();
    }

    @Override
    protected void setOpModel(TypesApplication application, UserModel model) {
        application.setOpLightbarModelObj(model);
    }

    @Override
    protected void intentActivity(SwitchAutoSyncClass switchAutoSyncClass) {
        switchAutoSyncClass.intentActivity(null, null, null, this, null, null, null);
    }
}
