/*
 * Configures the shared FamilyActivity screen for the under glow, reusing the series layout.
 * getOpModel/setOpModel read and write the under-glow model kept on TypesApplication.
 * intentActivity puts this activity in the sixth of SwitchAutoSyncClass's seven slots.
 */
package com.welnezo;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.UserModel;
import com.welnezo.tools.Constant;

/**
 * The screen of the under glow (ledType 7): one device whose four channels are the LEDs.
 */
public class UnderGlowActivity extends FamilyActivity {
    public UnderGlowActivity() {
        super(7, R.layout.activity_series, "UNDER_GLOW", Constant.UNDERGLOWPASSWORD);
    }

    @Override
    protected UserModel getOpModel(TypesApplication application) {
        return application.getOpUnderGlowModelObj();
    }

    @Override
    protected void setOpModel(TypesApplication application, UserModel model) {
        application.setOpUnderGlowModelObj(model);
    }

    @Override
    protected void intentActivity(SwitchAutoSyncClass switchAutoSyncClass) {
        switchAutoSyncClass.intentActivity(null, null, null, null, null, this, null);
    }
}
