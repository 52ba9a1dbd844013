package com.welnezo;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.UserModel;

/**
 * The screen of the hub (ledType 0): four LEDs driven by one frame through TypesJni, presets in led.cfg.
 */
public class HubActivity extends FamilyActivity {
    public HubActivity() {
        super(0, R.layout.activity_hub, "SMART_HUB", null);
    }

    @Override
    protected UserModel getOpModel(TypesApplication application) {
        return application.getOpTypesModelObj();
    }

    @Override
    protected void setOpModel(TypesApplication application, UserModel model) {
        application.setOpTypesModelObj(model);
    }

    @Override
    protected void intentActivity(SwitchAutoSyncClass switchAutoSyncClass) {
        switchAutoSyncClass.intentActivity(null, this, null, null, null, null, null);
    }
}
