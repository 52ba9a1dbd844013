/*
 * Lets the user pick one of eighteen scan modes for an LED product line and previews each pick on
 * the connected Bluetooth devices. onCreate chooses the working UserModel from the "ledModel"
 * extra, highlights the current mode and routes every button to one shared listener. The working
 * model can be an application-held object, a database row's model or a clone of the caller's
 * model. Tapping a mode updates that model through Constant and pushes it to each listed device
 * via addCmd and addCmdByMac, which build a BleCmd per device and queue it on BleCmdList. Cancel
 * or back resends the original model and returns result 6; confirm returns 7 and, for CustomFit
 * and InfiniteGlow, saves to the database before finishing.
 */
package com.welnezo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class ModeScanActivity extends BaseActivity {

	  private TypesApplication application;
	  private BleCmdList bleCmdList;
	  private BleDeviceList deviceList;
	  private Button color_cancel, color_confirm;
	  private String ledModel;
	  private ConfigFileHelper config;
	  private CustomFit mCustomFit;
	  private InfiniteGlow mInfiniteGlow;
	  /**
	   * Zero-based index into scan_gray_id and btnList, while Constant's sun mode is one-based, so
	   * mode 3 is index 2; -1 means no button is highlighted.
	   */
	  private int selectIndex = -1;
	  /**
	   * Filled in scan_gray_id order by initImageVIew, so a button's list index equals its tag.
	   */
	  private ArrayList<Button> btnList = new ArrayList<Button>();
	  
	  /**
	   * Working model changed on every mode tap. For Series, ProSeries and UnderGlow it is the
	   * application's own object, so changes show wherever that object is read.
	   */
	  private UserModel opUserModelObj = null;
	  /**
	   * Snapshot passed by the caller under the "orginUserModel" key; cancelClick resends it to
	   * undo the preview.
	   */
	  private UserModel originalUserModelObj = null;
	  
	  private String TAG="Type_S_LED";
	  private String CLASS_NAME="ModeScanActivity - ";
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.series_scan);
	    application = (TypesApplication) getApplication();
	    bleCmdList=BleCmdList.getInstance();
	    deviceList = BleDeviceList.getInstance();
	    config = ConfigFileHelper.getInstance(this);
	    
	    Intent intent = getIntent();
	    originalUserModelObj=(UserModel)intent.getSerializableExtra("orginUserModel");
	    boolean includeProSeriesExteriorKit = true;
	    ledModel = intent.getStringExtra("ledModel");
	    // Without a product line nothing below can pick a model or command, so the screen closes
	    // before any view is wired.
	    if(ledModel == null)
	    {
	      finish();
	      return;
	    }
	    else
	    {
	    	intent.getBooleanExtra("includeFogLight", false);
	    	includeProSeriesExteriorKit = intent.getBooleanExtra("includeProSeriesExteriorKit", false);
	    }
	    
		// Each branch picks where the working model comes from and whether the scan note is shown;
		// the ProSeries note text changes when an exterior kit is present.
		if (ledModel.equalsIgnoreCase("Series")) 
		{
			opUserModelObj = application.getOpSeriesModelObj();
			findViewById(R.id.ll_scan_note).setVisibility(View.VISIBLE);
        }
		else if (ledModel.equalsIgnoreCase("ProSeries")) 
        {
    		opUserModelObj = application.getOpProSeriesModelObj();
    		
    		if(includeProSeriesExteriorKit) {
    			TextView textView = (TextView) findViewById(R.id.txt_scan_note1);
    			textView.setText(R.string.pro_series_scan_mode_support_msg);
    			
    			findViewById(R.id.txt_scan_note2).setVisibility(View.GONE);
    			findViewById(R.id.ll_scan_note).setVisibility(View.VISIBLE);
    		} else {
    			findViewById(R.id.ll_scan_note).setVisibility(View.INVISIBLE);
    		}
        }
        else if (ledModel.equalsIgnoreCase("UnderGlow"))
        {
        	opUserModelObj = application.getOpUnderGlowModelObj();
        	findViewById(R.id.ll_scan_note).setVisibility(View.INVISIBLE);
        }
        else if (ledModel.equalsIgnoreCase("CustomFit"))
        {
            String macAddr = getIntent().getStringExtra("DEVICE_MAC");
            // blockingFirst holds the UI thread until the DAO emits the stored row for this MAC.
            mCustomFit = AppDatabase.getInstance(this).deviceDao().getDeviceFromMac(macAddr).blockingFirst();
            opUserModelObj = mCustomFit.getUserModel();
            findViewById(R.id.ll_scan_note).setVisibility(View.INVISIBLE);
        }
        else if (ledModel.equalsIgnoreCase("InfiniteGlow"))
        {
            mInfiniteGlow = AppDatabase.getInstance(this).deviceDao().getInfiniteGlowTemp().blockingFirst();
            // A clone keeps taps from changing the caller's model, so cancel can still resend the
            // untouched original.
            opUserModelObj = originalUserModelObj.userModelClone();
            findViewById(R.id.ll_scan_note).setVisibility(View.INVISIBLE);
        }
		
	    color_cancel = (Button) findViewById(R.id.color_cancel);
	    color_confirm = (Button) findViewById(R.id.color_confirm);
	    color_cancel.setOnClickListener(mListener);
	    color_confirm.setOnClickListener(mListener);
	    
	    // Example: a stored sun mode of 1 gives index 0, which highlights scan_gray_1.
	    selectIndex = Constant.getSunMode(opUserModelObj) - 1;
	    initImageVIew(selectIndex);
	  }
	  
	  @Override
	  protected void onUnifiedBackPressed()
	  {
	  	// Back behaves exactly like the cancel button.
	  	cancelClick();
	  }
	  
	  /**
	   * Undoes the preview. For the three application-held models it copies the original back into
	   * the shared object before resending it. Result 6 is set and the screen closes whichever
	   * branch ran, even when nothing was resent.
	   */
	  private void cancelClick(){
		  if (ledModel.equalsIgnoreCase("Series")) 
	        {
	            if(application.getOpSeriesModelObj()!=null)
	            {
	            	if(originalUserModelObj!=null)
	                {
	            		application.getOpSeriesModelObj().userModelCopy(originalUserModelObj);
	            		addCmd(originalUserModelObj);
	                }
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("ProSeries")) 
	        {
	            if(application.getOpProSeriesModelObj()!=null)
	            {
	            	if(originalUserModelObj!=null)
	                {
	            		application.getOpProSeriesModelObj().userModelCopy(originalUserModelObj);
	            		addCmd(originalUserModelObj);
	                }
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("UnderGlow"))
	        {
	            if(application.getOpUnderGlowModelObj()!=null)
	            {
	            	if(originalUserModelObj!=null)
	                {
	            		application.getOpUnderGlowModelObj().userModelCopy(originalUserModelObj);
	            		addCmd(originalUserModelObj);
	                }
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("CustomFit"))
	        {
	            if(application.getOpCustomFitModelObj()!=null)
	            {
	                if(originalUserModelObj!=null)
	                {
	                    // CustomFit resends the model taken from the row loaded in onCreate rather
	                    // than the caller's snapshot.
	                    originalUserModelObj = mCustomFit.getUserModel();
	                    addCmd(originalUserModelObj);
	                }
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("InfiniteGlow"))
	        {
	            if(application.getOpInfiniteGlowModelObj()!=null)
	            {
	                if(originalUserModelObj!=null)
	                {
	                    addCmd(originalUserModelObj);
	                }
	            }
	        }
	        setResult(6);
	        finish();
	  }
	  
	  /**
	   * Sends to each listed device only while the BLE service for this product line is open; the
	   * numbers passed to isServiceClose are per-line service ids. An unrecognised ledModel skips
	   * the check and goes straight to the loop.
	   */
	  protected void addCmd(UserModel originalUserModelObj)
	    {
	        if (ledModel.equalsIgnoreCase("Series"))
	        {
	            if (BleServiceConfig.isServiceClose(3))
	            {
	                Log.e(TAG, CLASS_NAME+"addCmd -> LED_SERIES service is close");
	                return;
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("ProSeries"))
	        {
	            // ProSeries is skipped only when both the standard and FD services are closed; if
	            // either is open, commands are still built.
	            if (BleServiceConfig.isServiceClose(5)
                        && (BleServiceConfig.isServiceClose(6)))
	            {
	                Log.e(TAG, CLASS_NAME+"addCmd -> LED_PRO_SERIES && LED_FD_PRO_SERIES service are close");
	                return;
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("UnderGlow"))
	        {
	            if (BleServiceConfig.isServiceClose(7))
	            {
	                Log.e(TAG, CLASS_NAME+"addCmd -> LED_UNDER_GLOW service are close");
	                return;
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("CustomFit"))
	        {
	            if (BleServiceConfig.isServiceClose(9))
	            {
	                Log.e(TAG, CLASS_NAME+"addCmd -> LED_CUSTOM_FIT service are close");
	                return;
	            }
	        }
	        else if (ledModel.equalsIgnoreCase("InfiniteGlow"))
	        {
	            if (BleServiceConfig.isServiceClose(12))
	            {
	                Log.e(TAG, CLASS_NAME+"addCmd -> LED_INFINITE_GLOW service are close");
	                return;
	            }
	        }

	        // Every listed device is tried; addCmdByMac drops the ones with no config entry or of
	        // another kind.
	        for (int i = 0; i < deviceList.getSize(); i++)
	        {
	            String mac = deviceList.getAllDeviceList().get(i).mac;
	            addCmdByMac(originalUserModelObj,mac);
	        }
	    }
	  protected void addCmdByMac(UserModel userModel,String mac)
	    {
	        BleCmd cmd = null;
	        // Resolves the per-device LED configuration for this model and MAC; null means the
	        // device has no usable entry, so it is skipped.
	        LedModel model = config.getModelFormConfig(userModel, mac);

	        if(model==null)
	        {
	            Log.e(TAG, CLASS_NAME+"addCmdByMac -> model is null");
	            return;
	        }

	        // Fog light and exterior kit devices get no command from this screen.
	        if(model.isSmartFogLight || model.isProSeriesExteriorKit)
	        {
	            return;
	        }
	        else
	        {
	            // Each branch picks a service and characteristic UUID pair and a payload builder.
	            // Series and ProSeries payloads come from the per-device LedModel, the other three
	            // from the UserModel itself.
	            if (ledModel.equalsIgnoreCase("Series"))
	            {
	            	cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
	                cmd.data = PackageCmdData.getSeriesBuff(cmd, model);
	            }
	            else if (ledModel.equalsIgnoreCase("ProSeries"))
	            {
                    // FD Pro Series devices need the 0109 service pair instead of the 0106 pair.
                    if (isFdProSeries(mac)) {
                        cmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C",
                                "8D96B001-0109-64C2-0001-9ACC4838521C", mac, 0, null);
                    } else {
                        cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C",
                                "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
                    }
                    cmd.data = PackageCmdData.getSeriesBuff(cmd, model);
	            }
	            else if (ledModel.equalsIgnoreCase("UnderGlow"))
	            {
	                cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
	                cmd.data = PackageCmdData.getUnderGlowBuff(cmd, userModel);
	            }
	            else if (ledModel.equalsIgnoreCase("CustomFit"))
	            {
	                cmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", mac, 0, null);
	                cmd.data = PackageCmdData.getCustomFitBuff(cmd, userModel, false);
	            }
	            else if (ledModel.equalsIgnoreCase("InfiniteGlow"))
                {
                    // Prefer the service UUID reported by the connected device
                    String serviceUUID = "8D96B001-3331-64C2-0001-9ACC4838521C";
                    // Falls back to the fixed UUID when the MAC is not in the device list.
                    if(deviceList.getDevice(mac)!=null)
                    {
                        serviceUUID = deviceList.getDevice(mac).service.getSerUuid();
                    }
                    cmd = new BleCmd(serviceUUID, "0000FF01-0000-1000-8000-00805F9B34FB", mac, 0, null);
                    cmd.data = PackageCmdData.getInfiniteGlowBuff(cmd, userModel, false);
                }

	            bleCmdList.addTopCmd(cmd,mac);
	        }
	    }


	  /**
	   * The tag set on each button is how mListener tells mode buttons apart and turns a tap into
	   * an index. Only the selected button gets the active background; the rest keep the layout's.
	   */
	  private void initImageVIew(int selectIndex) {
	    for (int i = 0; i < scan_gray_id.length; i++) {
	      final Button b = (Button) findViewById(scan_gray_id[i]);
	      b.setTag(i);
	      b.setOnClickListener(mListener);
	      btnList.add(b);
	      if (selectIndex == i) {
	        b.setBackgroundResource(R.drawable.smart_view_button_active);
	      }
	    }
	  }

	  /**
	   * Array order defines the mode numbers: scan_gray_1 is index 0 and sun mode 1, up to
	   * scan_gray_18 as mode 18.
	   */
	  int[] scan_gray_id = new int[]{
	      R.id.scan_gray_1, R.id.scan_gray_2, R.id.scan_gray_3, R.id.scan_gray_4,
	      R.id.scan_gray_5, R.id.scan_gray_6, R.id.scan_gray_7, R.id.scan_gray_8,
	      R.id.scan_gray_9, R.id.scan_gray_10, R.id.scan_gray_11, R.id.scan_gray_12,
	      R.id.scan_gray_13, R.id.scan_gray_14, R.id.scan_gray_15, R.id.scan_gray_16,
	      R.id.scan_gray_17, R.id.scan_gray_18
	  };

	  /**
	   * Only the newly chosen and previously chosen buttons change background; the rest are just
	   * unpressed. If both indexes are equal, the first check wins and the button stays active.
	   */
	  private void refreshImageView(int preSelected, int currentSelected) {
	    for (int i = 0; i < btnList.size(); i++) {
	      final Button b = btnList.get(i);

	      if (i == currentSelected) {
	        b.setBackgroundResource(R.drawable.smart_view_button_active);
	      } else if (i == preSelected) {
	        b.setBackgroundResource(R.drawable.smart_view_button);
	        b.setPressed(false);
	      } else {
	        b.setPressed(false);
	      }
	    }
	  }


	  private View.OnClickListener mListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	      // Cancel and confirm are matched by id; any other view is taken to be a mode button
	      // carrying an Integer tag.
	      int i = v.getId();
	      if(i==R.id.color_cancel){
	    	  cancelClick();
	      }else if(i==R.id.color_confirm){
	        // For CustomFit and InfiniteGlow the return skips the immediate finish below, so the
	        // screen closes through doFinally once the database update completes or fails.
	        setResult(7);
	        if (ledModel.equalsIgnoreCase("CustomFit"))
	        {
	            mCustomFit.setDataFromUserModel(opUserModelObj);
	            AppDatabase.getInstance(ModeScanActivity.this).deviceDao().updateUserModel(mCustomFit)
	                    .subscribeOn(Schedulers.io())
	                    .doFinally(ModeScanActivity.this::finish)
	                    .subscribe();
					return;
	        } else if (ledModel.equalsIgnoreCase("InfiniteGlow"))
	        {
	            mInfiniteGlow.setDataFromUserModel(opUserModelObj);
	            AppDatabase.getInstance(ModeScanActivity.this).deviceDao().updateInfiniteGlow(mInfiniteGlow)
	                    .subscribeOn(Schedulers.io())
	                    .doFinally(ModeScanActivity.this::finish)
	                    .subscribe();
	            return;
	        }
	        // Series, ProSeries and UnderGlow need no save, since the shared application object
	        // was already changed by the taps.
	        finish();
	      }else{
		      // Example: tapping scan_gray_5 gives tag 4, highlights index 4 and stores sun mode
		      // 5.
		      int select = (int) v.getTag();
		      refreshImageView(selectIndex, select);
		      selectIndex = select;
		      Log.d(TAG, CLASS_NAME+"mListener -> tag:"+select+ " selectIndex:"+selectIndex);
		      // Each tap is sent to the devices at once as a live preview; nothing is written to
		      // the database until confirm.
		      Constant.updateDataBySunMode(opUserModelObj, select + 1);
		      addCmd(opUserModelObj);
	      }
	    }
	  };
	  
	    
	  @Override
	  public void finish() {
	    super.finish();
	  }

	  @Override
	  protected void onStop() {
	      // The stop broadcast is sent before the superclass stop handling.
	      BroadcastUtil.sendActivityOnStop(this);
	      super.onStop();
	  }

    /**
     * A MAC counts as FD Pro Series only when it appears among devices listed under the 0109
     * service UUID; a null MAC gives false.
     */
    private static boolean isFdProSeries(String appMac) {
        if (appMac != null) {
            for (BleDevice device : BleDeviceList.getInstance().getDeviceList("8D96A001-0109-64C2-0001-9ACC4838521C")) {
                if (device.mac.equals(appMac)) {
                    return true;
                }
            }
        }
        return false;
    }
}
