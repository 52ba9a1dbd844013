/*
 * Positions and colours LED buttons over a vehicle image, checks user-entered names, highlights
 * mode buttons, sets seek bars and loads a custom vehicle photo. setViewCarButtonsColor and
 * setViewSeriesCarButtonsColor read the button and image sizes, build seven default positions
 * packed by getPoint, then hand each LED to a per-button routine. That routine picks a background
 * through setSmallBtnView, setButtonBackground, setCarBarOnBtnBg or getSeriesBtnDrawable, and
 * updateCarBtnPosition unpacks the stored point into margins. An LED whose point is -1 gets the
 * default written back into its LedModel, so later calls reuse that stored position. Instances
 * share the Context for dialogs and resources, the TypesJni colour lookup and the BleDeviceList
 * singleton.
 */
package com.welnezo.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnezo.R;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.view.MtOKInfoDialog;

import java.io.IOException;
import java.util.ArrayList;

public class UIHelper {
	private Context context;
	private TypesJni jni;

	private static int debugdrawable;
	private static int debugWitchBtn;

	/**
	 * Background per colour, indexed directly by ledModel.colorIndex; the 49 entries cover indexes
	 * 0 to 48, and any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] shapeBgID = { R.drawable.btn_shape0,
			R.drawable.btn_shape1, R.drawable.btn_shape2, R.drawable.btn_shape3,
			R.drawable.btn_shape4, R.drawable.btn_shape5, R.drawable.btn_shape6,
			R.drawable.btn_shape7, R.drawable.btn_shape8, R.drawable.btn_shape9,
			R.drawable.btn_shape10, R.drawable.btn_shape11,
			R.drawable.btn_shape12, R.drawable.btn_shape13,
			R.drawable.btn_shape14, R.drawable.btn_shape15,
			R.drawable.btn_shape16, R.drawable.btn_shape17,
			R.drawable.btn_shape18, R.drawable.btn_shape19,
			R.drawable.btn_shape20, R.drawable.btn_shape21,
			R.drawable.btn_shape22, R.drawable.btn_shape23,
			R.drawable.btn_shape24, R.drawable.btn_shape25,
			R.drawable.btn_shape26, R.drawable.btn_shape27,
			R.drawable.btn_shape28, R.drawable.btn_shape29,
			R.drawable.btn_shape30, R.drawable.btn_shape31,
			R.drawable.btn_shape32, R.drawable.btn_shape33,
			R.drawable.btn_shape34, R.drawable.btn_shape35,
			R.drawable.btn_shape36, R.drawable.btn_shape37,
			R.drawable.btn_shape38, R.drawable.btn_shape39,
			R.drawable.btn_shape40, R.drawable.btn_shape41,
			R.drawable.btn_shape42, R.drawable.btn_shape43,
			R.drawable.btn_shape44, R.drawable.btn_shape45,
			R.drawable.btn_shape46, R.drawable.btn_shape47,
			R.drawable.btn_shape48,
			};
	/**
	 * Selected-state counterpart of shapeBgID with the same indexing, although the selected paths
	 * below replace index 48 with btn_shapewhiteselectedbg.
	 */
	public static final int[] shapeSelectedBgID = {
			R.drawable.btn_shapeselected0, R.drawable.btn_shapeselected1,
			R.drawable.btn_shapeselected2, R.drawable.btn_shapeselected3,
			R.drawable.btn_shapeselected4, R.drawable.btn_shapeselected5,
			R.drawable.btn_shapeselected6, R.drawable.btn_shapeselected7,
			R.drawable.btn_shapeselected8, R.drawable.btn_shapeselected9,
			R.drawable.btn_shapeselected10, R.drawable.btn_shapeselected11,
			R.drawable.btn_shapeselected12, R.drawable.btn_shapeselected13,
			R.drawable.btn_shapeselected14, R.drawable.btn_shapeselected15,
			R.drawable.btn_shapeselected16, R.drawable.btn_shapeselected17,
			R.drawable.btn_shapeselected18, R.drawable.btn_shapeselected19,
			R.drawable.btn_shapeselected20, R.drawable.btn_shapeselected21,
			R.drawable.btn_shapeselected22, R.drawable.btn_shapeselected23,
			R.drawable.btn_shapeselected24, R.drawable.btn_shapeselected25,
			R.drawable.btn_shapeselected26, R.drawable.btn_shapeselected27,
			R.drawable.btn_shapeselected28, R.drawable.btn_shapeselected29,
			R.drawable.btn_shapeselected30, R.drawable.btn_shapeselected31,
			R.drawable.btn_shapeselected32, R.drawable.btn_shapeselected33,
			R.drawable.btn_shapeselected34, R.drawable.btn_shapeselected35,
			R.drawable.btn_shapeselected36, R.drawable.btn_shapeselected37,
			R.drawable.btn_shapeselected38, R.drawable.btn_shapeselected39,
			R.drawable.btn_shapeselected40, R.drawable.btn_shapeselected41,
			R.drawable.btn_shapeselected42, R.drawable.btn_shapeselected43,
			R.drawable.btn_shapeselected44, R.drawable.btn_shapeselected45,
			R.drawable.btn_shapeselected46, R.drawable.btn_shapeselected47,
			R.drawable.btn_shapeselected48,
			};

	private String TAG = "Type_S_LED";
	private String CLASS_NAME = "UIHelper - ";

	/**
	 * Device registry looked up by LED uuid to decide whether an LED's button is shown.
	 */
	private BleDeviceList deviceList;

	public UIHelper(Context context, TypesJni jni) {
		this.context = context;
		this.jni = jni;
		deviceList = BleDeviceList.getInstance();
	}

	/**
	 * Rules are checked in this order and the first failure shows its dialog: a name equal to any
	 * existing LED name, including the LED being renamed, then an empty name, then more than 4
	 * characters; an empty name that matches an existing empty name therefore shows the duplicate
	 * message.
	 */
	public boolean isRenameVailed(String name, UserModel currentModelTemp) {
		for (LedModel list : currentModelTemp.led) {
			if (name.equals(list.name)) {
				MtOKInfoDialog.showInfo(context, R.string.info_name_same);

				return false;
			}
		}

		if (name.length() == 0) {
			MtOKInfoDialog.showInfo(context, R.string.info_name_null);
			return false;
		}
		if (name.length() > 4) {
			MtOKInfoDialog.showInfo(context, R.string.info_name_char_4);
			return false;
		}
		return true;
	}

	/**
	 * Same empty check as isRenameVailed but with the Constant.MAX_USER_NAME limit and no
	 * duplicate check.
	 */
	public boolean isModeNameVailed(String name) {
		if (name.length() == 0) {
			MtOKInfoDialog.showInfo(context, R.string.info_name_null);
			return false;
		}
		if (name.length() > Constant.MAX_USER_NAME) {
			MtOKInfoDialog.showInfo(context, R.string.info_name_char_10);
			return false;
		}
		return true;
	}

	/**
	 * The background must be a GradientDrawable or the cast throws; mutate() gives this button its
	 * own drawable state so the stroke and fill changes do not reach other views sharing the
	 * resource. If isSelected or isOn is neither 0 nor 1, the matching settings are left
	 * unchanged.
	 */
	public static GradientDrawable getBtnDrawable(Button car_btn,
			LedModel ledModel, int color, int ledType) {

		GradientDrawable myGrad = (GradientDrawable) car_btn.getBackground()
				.mutate();

		// Forces full alpha, so an RGB value such as 0x00FF00 becomes 0xFF00FF00 and pure white
		// can be matched against opaque 0xFFFFFFFF below.
		color |= 0xFF000000;
		Log.i("rgb", String.valueOf(color));
		if (ledModel.isSelected == 1) {// 选中的
			if (color == (int) 0xFFFFFFFF) {
				myGrad.setStroke(5, 0xFF7F7F7F);// 白色按钮用灰色描边
			} else {
				myGrad.setStroke(5, 0xFFFFFFFF);// 白色描边
			}
			if (ledModel.isOn == 1) { // 打开
				myGrad.setColor(color);
			} else if (ledModel.isOn == 0) {// 关闭

				myGrad.setColor(0xFF7F7F7F);

			}
		} else if (ledModel.isSelected == 0) {// 未选
			// A fully transparent stroke keeps the stroke width but hides the outline for
			// unselected LEDs.
			myGrad.setStroke(5, 0x0);
			if (ledModel.isOn == 1) { // 打开
				myGrad.setColor(color);
			} else if (ledModel.isOn == 0) {// 关闭
				myGrad.setColor(0xFF7F7F7F);
			}
		}

		return myGrad;
	}

	/**
	 * 按 ledModel.point 中保存的坐标, 把 button 放到 car_shape 上
	 * 
	 * @param car_btn
	 * @param ledModel
	 * @param typeId
	 * @param currentModelTemp
	 * @param car_shape
	 */
	public void updateCarBtnPosition(Button car_btn, LedModel ledModel,
			int typeId, UserModel currentModelTemp, ImageView car_shape) {

		// Width and height come from the layout params, so they are the declared sizes rather than
		// measured ones.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
				car_btn.getLayoutParams());
		int b_w = margin.width;
		int b_h = margin.height;
		ViewGroup.LayoutParams params1 = car_shape.getLayoutParams();
		int carWidth = params1.width;
		int carHeight = params1.height;

		// The point packs x in the upper 16 bits and y in the lower 16; the shift happens before
		// the mask, so sign extension is removed, e.g. 0x00640032 gives x = 100 and y = 50.
		int point = ledModel.point;

		// 高16位为 x, 低16位为 y
		int b_x = point >> 16 & 0xFFFF;
		int b_y = point & 0xFFFF;

		RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(
				b_w, b_h);
		buttonLayout.addRule(RelativeLayout.ALIGN_LEFT, R.id.car_shape);
		buttonLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.car_shape);
		// Both rules anchor the button to car_shape's top-left, and subtracting half the button
		// size centres it on (x, y): a 40x40 button at (100, 50) gets margins 80 and 30.
		buttonLayout.setMargins(b_x - b_w / 2, b_y - b_h / 2, 0, 0);

		Log.e("params", String.valueOf(b_x));
		// The last two logged values are the gaps left to the right and bottom edges of the image.
		Log.e("size", String.valueOf(b_x - b_w / 2) + "--"
				+ String.valueOf(b_y - b_h / 2) + "--"
				+ String.valueOf(carWidth - b_w / 2 - b_x) + "--"
				+ String.valueOf(carHeight - b_h / 2 - b_y));

		car_btn.setLayoutParams(buttonLayout);

	}

	/**
	 * 
	 * @param carWidth
	 *            真正照片的宽
	 * @param carHeight
	 *            出去空白 真照片的高
	 * @param btnWidth
	 *            button的 宽
	 * @param btnHeight
	 *            button的 高。
	 * @param currentModelTemp
	 * @return 各个 button 的默认坐标, currentModelTemp 为空时返回 null
	 */
	public ArrayList<Integer> getCarButtonPosition(int carWidth,
			int carHeight, int btnWidth, int btnHeight,
			UserModel currentModelTemp) {
		ArrayList<Integer> points = new ArrayList<Integer>();

		// Top-left offset that centres a button in the image: for a 600x300 image and a 40x40
		// button this is (280, 130), stored as p6.
		int carLeftWidth = (int) ((carWidth - btnWidth) / 2.0);
		int carUpHeight = (int) ((carHeight - btnHeight) / 2.0);

		int btnUpWidth = btnWidth / 2;
		int btnLeftHeight = btnHeight / 2;

		int p0, p1, p2, p3, p4, p5;

		// Sizes are computed before this check, but a null model returns null, and both callers
		// skip all button work in that case.
		if (currentModelTemp == null) {
			Log.e(TAG, CLASS_NAME + "currentModelTemp is null");
			return null;
		}
		// Corner-and-side layout; with 600x300 and 40x40 this gives p0 (60,40), p1 (560,40), p2
		// (60,260), p3 (560,260), p4 (20,150) and p5 (600,150).
		if (currentModelTemp.isTopShow != 2) {
			Log.e("properties", "第一种灯显示button布局");
			p0 = getPoint(btnWidth + btnUpWidth, btnLeftHeight + btnLeftHeight);// 左上
			p1 = getPoint(carWidth - btnWidth, btnLeftHeight + btnLeftHeight);// 右上
			p2 = getPoint(btnWidth + btnUpWidth, carHeight - btnHeight);// 左下
			p3 = getPoint(carWidth - btnWidth, carHeight - btnHeight);// 右下

			p4 = getPoint(btnUpWidth, carHeight / 2); // 左边
			p5 = getPoint(carWidth, carHeight / 2);// 右边

		} else {
			// Layout used only when isTopShow is 2; with 600x300 and 40x40 this gives p0 (300,20),
			// p1 (60,150), p2 (536,150), p3 (300,260), p4 (320,20) and p5 (80,150).
			p0 = getPoint(carWidth / 2, btnLeftHeight); // 上边
			p1 = getPoint(btnUpWidth + btnWidth, carHeight / 2);
			p2 = getPoint((int) (carWidth - btnWidth * 1.6), carHeight / 2);
			p3 = getPoint(carWidth / 2, carHeight - btnHeight);
			p4 = getPoint(carWidth / 2 + 20, btnLeftHeight);
			p5 = getPoint(btnUpWidth + btnWidth + 20, carHeight / 2);

		}

		int p6 = getPoint(carLeftWidth, carUpHeight);// 居中

		// The list is indexed by LED position, and only seven entries exist, so only the first
		// seven LEDs can take a default point.
		points.add(p0);
		points.add(p1);
		points.add(p2);
		points.add(p3);
		points.add(p4);
		points.add(p5);
		points.add(p6);
		return points;

	}

	/**
	 * 动态 设置背景图
	 * 
	 * @param car_shape
	 * @param userModel
	 * @param carImagePath
	 */
	public void setViewCarTypeImage(ImageView car_shape, UserModel userModel,
			String carImagePath) {

		// A path is used only for typeId 4; a null path or any other type falls back to the
		// packaged image from CarImage.
		if (userModel == null) {
			Log.e(TAG, CLASS_NAME
					+ "setViewCarTypeImage -> userModel is null");
			return;
		}

		if (carImagePath != null && userModel.typeId == 4) {

			UIHelper.reduceImageDimensions(car_shape, carImagePath);
			return;
		}
		car_shape.setImageResource(CarImage.getCarIdByType(context,
				userModel.typeId));
	}

	/**
	 * Same choice as setViewCarTypeImage, but the packaged image comes from
	 * CarImage.getLightbarCarIdByType.
	 */
	public void setViewLightbarCarTypeImage(ImageView car_shape,
			UserModel userModel, String carImagePath) {

		if (userModel == null) {
			Log.e(TAG, CLASS_NAME
					+ "setViewLightbarCarTypeImage -> userModel is null");
			return;
		}

		if (carImagePath != null && userModel.typeId == 4) {

			UIHelper.reduceImageDimensions(car_shape, carImagePath);
			return;
		}
		car_shape.setImageResource(CarImage.getLightbarCarIdByType(context,
				userModel.typeId));
	}

	/**
	 * 不属于 userModel的信号 那么不显示button
	 */
	public void setViewTopButtonsColor(ArrayList<Button> carButtons,
			UserModel currentModelTemp, ArrayList<Integer> points,
			ImageView car_shape) {

		// Each button is hidden first and made visible again only if its same-index LED is in
		// LED_STAT_ADDED, has a device in deviceList and that device is checked; buttons past the
		// LED count stay hidden. currentModelTemp must not be null.
		for (int i = 0; i < carButtons.size(); i++) {

			carButtons.get(i).setVisibility(View.INVISIBLE);

			if (i < currentModelTemp.led.size()) {

				LedModel ledModel = currentModelTemp.led.get(i);

				BleDevice device = deviceList.getDevice(ledModel.uuid);

				if (ledModel.state == LedModel.LED_STAT_ADDED && device != null
						&& device.isChecked()) {
					showButtons(carButtons, currentModelTemp, points, i,
							car_shape);

				}
			}
		}

	}

	public void showButtons(ArrayList<Button> carButtons,
			UserModel currentModelTemp, ArrayList<Integer> points, int i,
			ImageView car_shape) {
		// The index is checked against both lists, so an out-of-range i does nothing.
		if (i < carButtons.size() && i < currentModelTemp.led.size()) {
			carButtons.get(i).setVisibility(View.VISIBLE);
			setSmallBtnView(currentModelTemp.isTopShow, carButtons.get(i),
					currentModelTemp.led.get(i));
			// -1 marks an LED with no stored position; the default is written into the model, so
			// it persists and later calls reuse it instead of a newly computed default.
			if (currentModelTemp.led.get(i).point == -1) {
				currentModelTemp.led.get(i).point = points.get(i);
			}

			updateCarBtnPosition(carButtons.get(i),
					currentModelTemp.led.get(i), currentModelTemp.typeId,
					currentModelTemp, car_shape);
		}
	}

	/**
	 * Uses the same visibility filter as setViewTopButtonsColor but draws with the series
	 * backgrounds.
	 */
	private void setViewSeriesButtonsColor(ArrayList<Button> carButtons,
			UserModel currentModelTemp, ArrayList<Integer> points,
			ImageView car_shape) {

		for (int i = 0; i < carButtons.size(); i++) {
			carButtons.get(i).setVisibility(View.INVISIBLE);
			if (i < currentModelTemp.led.size()) {
				LedModel ledModel = currentModelTemp.led.get(i);
				BleDevice device = deviceList.getDevice(ledModel.uuid);
				if (device != null
						&& ledModel.state == LedModel.LED_STAT_ADDED
						&& device.isChecked()) {
					Log.e("seriesbarcolor", "添加了灯");
					carButtons.get(i).setVisibility(View.VISIBLE);
					carButtons.get(i).getBackground().mutate();
					setSmallSeriesBtnView(currentModelTemp.isTopShow,
							carButtons.get(i), currentModelTemp.led.get(i));

					if (currentModelTemp.led.get(i).point == -1) {
						currentModelTemp.led.get(i).point = points.get(i);
					}
					updateCarBtnPosition(carButtons.get(i),
							currentModelTemp.led.get(i), currentModelTemp.typeId,
							currentModelTemp, car_shape);
				}

			}
		}
	}

	/***
	 * 设置series底部比例框内的button背景
	 * 
	 */
	private void setSmallSeriesBtnView(byte topShow, Button button,
			LedModel ledModel) {
		// The JNI colour looked up from the colour index only reaches the log lines in
		// getSeriesBtnDrawable; the background itself is picked from ledModel.colorIndex.
		int colorIndex = jni.cpGetColorById((byte) (ledModel.colorIndex));
		Log.e("seriesbarcolor", "灯的颜色是" + String.valueOf(colorIndex));
		getSeriesBtnDrawable(button, ledModel, colorIndex);
		button.setText(ledModel.name);

	}

	public static void getSeriesBtnDrawable(Button button, LedModel ledModel,
			int colorIndex) {
		colorIndex |= 0xFF000000;

		if (ledModel.isSelected == 1) {
			if (ledModel.isOn == 1) {// 打开

				Log.e("smallModel", String.valueOf(ledModel.mode));
				// Multicolour art is used when the mode's top byte is 6, 7 or 10, or when the mode
				// masked with 0x0F0000FF equals 0x0800000F, or when the top byte is 5 with
				// isMusicMultiColor set and the hardware mic off; e.g. mode 0x06000003 has top
				// byte 6 and takes rgb_selected.
				if ((ledModel.mode >> 24 & 0xff) == 6
						|| (ledModel.mode >> 24 & 0xff) == 7
						|| (ledModel.mode & 0xF0000FF) == 0x800000F
						|| ((ledModel.mode >> 24 & 0xff) == 5 && ledModel.isMusicMultiColor
								&& !ledModel.isHardwareMicEnable)
						|| (ledModel.mode >> 24 & 0xff) == 10) {

					button.setBackgroundResource(R.drawable.rgb_selected);
				} else {
					Log.e("seriesbarcolor", "选中isOn颜色" + String.valueOf(colorIndex));
					// Index 48 takes the dedicated white selected background instead of
					// shapeSelectedBgID[48].
					if (ledModel.colorIndex == 48) {
						button.setBackgroundResource(R.drawable.btn_shapewhiteselectedbg);
					} else {
						button.setBackgroundResource(shapeSelectedBgID[ledModel.colorIndex]);
					}
				}
			} else if (ledModel.isOn == 0) {// 关闭
				button.setBackgroundResource(R.drawable.btn_shapebarselectedoff);

			}
		} else if (ledModel.isSelected == 0) {// 未选
			if (ledModel.isOn == 1) { // 打开
				// Same multicolour test as the selected branch, with the unselected RGB art.
				if ((ledModel.mode >> 24 & 0xff) == 6
						|| (ledModel.mode >> 24 & 0xff) == 7
						|| (ledModel.mode & 0xF0000FF) == 0x800000F
						|| ((ledModel.mode >> 24 & 0xff) == 5 && ledModel.isMusicMultiColor
								&& !ledModel.isHardwareMicEnable)
						|| (ledModel.mode >> 24 & 0xff) == 10) {
					button.setBackgroundResource(R.drawable.rgb_unselected);
				} else {

					Log.e("seriesbarcolor", "选中isOn颜色" + String.valueOf(colorIndex));
					// Unlike the selected branch, index 48 comes straight from shapeBgID.
					button.setBackgroundResource(shapeBgID[ledModel.colorIndex]);
				}
			} else if (ledModel.isOn == 0) {// 关闭
				button.setBackgroundResource(R.drawable.btn_shapebaroff);
			}
		}

	}

	/**
	 * 设置 外部小圆点类型button 的颜色
	 */
	private void setViewTypeButtonsColor(ArrayList<Button> carButtons,
			UserModel currentModelTemp, ArrayList<Integer> points,
			ImageView car_shape) {

		// Reached from setViewCarButtonsColor only when isTopShow is 0, which is why topShow is
		// passed as 0 below.
		if (carButtons == null || currentModelTemp == null) {
			Log.e(TAG, CLASS_NAME
					+ "setViewTypeButtonsColor -> carButtons is null or size is 0");
			return;
		}

		// No device or state filter is applied here and visibility is not set to VISIBLE, so
		// buttons within the LED count keep whatever visibility they already had.
		for (int i = 0; i < carButtons.size(); i++) {
			if (i < currentModelTemp.led.size()) {

				setSmallBtnView(0,
						carButtons.get(i), currentModelTemp.led.get(i));
				if (currentModelTemp.led.get(i).point == -1) {
					currentModelTemp.led.get(i).point = points.get(i);
				}
				updateCarBtnPosition(carButtons.get(i),
						currentModelTemp.led.get(i), currentModelTemp.typeId,
						currentModelTemp, car_shape);

			} else {

				carButtons.get(i).setVisibility(View.INVISIBLE);// 如果 led 和 button不对应,那么直接隐藏.
			}

		}

	}

	/***
	 * 根据 car_shape 和 button 的大小取得默认坐标, 再按 isTopShow 设置 button 的颜色和位置
	 */
	public void setViewCarButtonsColor(ArrayList<Button> carButtons,
			UserModel currentModelTemp, ImageView car_shape) {

		// carButtons must hold at least one button, and every button is assumed to share the first
		// button's size.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
				carButtons.get(0).getLayoutParams());
		int b_w = margin.width;
		int b_h = margin.height;

		ViewGroup.LayoutParams params1 = car_shape.getLayoutParams();
		int carWidth = params1.width;
		int carHeight = params1.height;
		Log.e("carshape", "carWidth ==" + String.valueOf(carWidth)
				+ "--carHeight ==" + String.valueOf(carHeight));

		ArrayList<Integer> points = getCarButtonPosition(carWidth, carHeight,
				b_w, b_h, currentModelTemp);

		if (points != null) {

			// Any non-zero isTopShow goes through the device-filtered path; 0 draws every LED that
			// has a button.
			if (currentModelTemp.isTopShow != 0) {

				setViewTopButtonsColor(carButtons, currentModelTemp, points,
						car_shape);
			} else {
				setViewTypeButtonsColor(carButtons, currentModelTemp, points,
						car_shape);
			}
		}
	}

	public void setViewSeriesCarButtonsColor(ArrayList<Button> carButtons,
			UserModel currentModelTemp, ImageView car_shape) {

		// Same sizing as setViewCarButtonsColor, always followed by the series drawing path.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
				carButtons.get(0).getLayoutParams());
		int b_w = margin.width;
		int b_h = margin.height;

		ViewGroup.LayoutParams params1 = car_shape.getLayoutParams();
		int carWidth = params1.width;
		int carHeight = params1.height;

		Log.e("carshape", String.valueOf(carWidth));
		ArrayList<Integer> points = getCarButtonPosition(carWidth, carHeight,
				b_w, b_h, currentModelTemp);

		if (points != null) {

			setViewSeriesButtonsColor(carButtons, currentModelTemp, points,
					car_shape);
		}
	}

	/***
	 * 底部比例框内的button背景
	 * 
	 */
	public void setSmallBtnView(int topShow, Button carbtn, LedModel ledModel) {
		// The JNI call maps the colour index to an RGB value, which is used as the fill only on
		// the topShow 2 path.
		int colorIndex = jni.cpGetColorById((byte) (ledModel.colorIndex));

		// topShow 2 draws a live GradientDrawable in the LED's own colour; every other value uses
		// the prebuilt resources.
		if (topShow == 2) {

			GradientDrawable drawable = getBtnDrawable(carbtn, ledModel,
					colorIndex, topShow);

			// When BleServiceConfig reports the service closed, the fill is forced to grey while
			// the selection stroke is kept.
			if (BleServiceConfig.isServiceClose(topShow)) {
				drawable.setColor(0xFF7F7F7F);
			}

			carbtn.setBackground(drawable);
		} else {

			// The early return also skips setText at the end, so a closed service leaves the
			// button's previous label in place.
			if (BleServiceConfig.isServiceClose(topShow)) {// 关闭一切操作 直接返回
				if (ledModel.isSelected == 1) {// 选中的
					carbtn.setBackgroundResource(R.drawable.btn_shapebarselectedoff);
				} else if (ledModel.isSelected == 0) {// 没选中的
					carbtn.setBackgroundResource(R.drawable.btn_shapebaroff);
				}

				return;
			}
			setButtonBackground(topShow, carbtn, ledModel);

		}

		carbtn.setText(ledModel.name);
	}

	/**
	 * 根据sevice type 设置  carbutton 的background
	 * 
	 * @param serviceType
	 * @param carbtn
	 * @param ledModel
	 */
	public static void setButtonBackground(int serviceType, Button carbtn,
			LedModel ledModel) {
		// Only isOn 1 and 0 are handled; any other value leaves the background unchanged.
		if (ledModel.isSelected == 1) {// 选中的

			switch (ledModel.isOn) {
			
			case 1:
				setCarBarOnBtnBg(serviceType, carbtn, ledModel);
				break;
			
			case 0:
				carbtn.setBackgroundResource(R.drawable.btn_shapebarselectedoff);
				break;
			}

		} else if (ledModel.isSelected == 0) {// 没选中的

			switch (ledModel.isOn) {
			
			case 1:
				// Here the whole mode value is compared, not its top byte: modes 6, 7 and 8 mean
				// multicolour for service type 0, and modes 5 and 6 for type 1. Any other service
				// type leaves the background unchanged.
				if (serviceType == 0) {
					if (ledModel.mode == 6 || ledModel.mode == 7
							|| ledModel.mode == 8) {
						carbtn.setBackgroundResource(R.drawable.rgb_unselected);
					} else {
						carbtn.setBackgroundResource(shapeBgID[ledModel.colorIndex]);
					}
				} else if (serviceType == 1) {
					if (ledModel.mode == 5 || ledModel.mode == 6) {
						carbtn.setBackgroundResource(R.drawable.rgb_unselected);
					} else {
						carbtn.setBackgroundResource(shapeBgID[ledModel.colorIndex]);
					}
				}
				break;
			
			case 0:
				carbtn.setBackgroundResource(R.drawable.btn_shapebaroff);
				break;
			}

		}
	}

	public static void setCarBarOnBtnBg(int serviceType, Button carbtn,
			LedModel ledModel) {
		// Selected-and-on background, using the same per-service-type mode test as
		// setButtonBackground and the white special case for index 48.
		if (serviceType == 0) {
			if (ledModel.mode == 6 || ledModel.mode == 7 || ledModel.mode == 8) {
				carbtn.setBackgroundResource(R.drawable.rgb_selected);
			} else {
				if (ledModel.colorIndex == 48) {

					carbtn.setBackgroundResource(R.drawable.btn_shapewhiteselectedbg);

				} else {
					carbtn.setBackgroundResource(shapeSelectedBgID[ledModel.colorIndex]);
				}
			}
		} else if (serviceType == 1) {
			if (ledModel.mode == 5 || ledModel.mode == 6) {
				carbtn.setBackgroundResource(R.drawable.rgb_selected);
			} else {
				if (ledModel.colorIndex == 48) {

					carbtn.setBackgroundResource(R.drawable.btn_shapewhiteselectedbg);

				} else {
					carbtn.setBackgroundResource(shapeSelectedBgID[ledModel.colorIndex]);
				}

			}
		}

	}

	/**
	 * 设置滑条的状态
	 * 
	 * @param speedView
	 * @param brightnessView
	 * @param currentModelTemp
	 */

	public void setViewSeekBarProgress(SeekBar speedView,
			SeekBar brightnessView, UserModel currentModelTemp) {
		// The first selected LED sets both bars; with no selected LED, both keep their current
		// progress.
		if (currentModelTemp == null || currentModelTemp.led == null) {
			return;
		}
		for (int i = 0; i < currentModelTemp.led.size(); i++) {
			if (currentModelTemp.led.get(i).isSelected == 1) {
				speedView.setProgress(currentModelTemp.led.get(i).speed);
				brightnessView
						.setProgress(currentModelTemp.led.get(i).brightness);
				return;
			}
		}
	}

	public void setWhiteButtonImage(ArrayList<ImageView> modeButtons,
			ImageView white_btn, UserModel currentModelTemp) {
		for (int i = 0; i < currentModelTemp.led.size(); i++) {
			if (currentModelTemp.led.get(i).isSelected == 1) {// 获取到 选中的
				int mode_t = currentModelTemp.led.get(i).mode;
				break;

			}
		}

	}

	/**
	 * 找到 isSelected == 1 的 led, 按其 mode 的低字节设置 mode 图片, 并返回该值; 没有选中的返回 0
	 * 
	 * @param modeButtons
	 * @param led_mode
	 * @param currentModelTemp
	 * @return
	 */
	public int set4ModeImage(ArrayList<TextView> modeButtons,
			TextView led_mode, UserModel currentModelTemp) {

		// The low byte of mode is 1-based: 0x03 selects button index 2 and returns 3. A low byte
		// of 0 gives index -1, which only resets the buttons and returns 0, the same as having no
		// selected LED.
		for (int i = 0; i < currentModelTemp.led.size(); i++) {
			if (currentModelTemp.led.get(i).isSelected == 1) {// 获取到 选中的
				int mode_t = currentModelTemp.led.get(i).mode;
				setUtilityModeImage(modeButtons, led_mode,
						(mode_t & 0xff) - 1);
				return (mode_t & 0xff);
			}
		}

		return 0;
	}

	/***
	 * 设置 mode 按钮选中后的效果, 返回选中的 mode 下标, 没有时返回 -1
	 * 
	 * @param modeButtons
	 * @param currentModelTemp
	 */
	public int setViewModeButtonsBackground(ArrayList<Button> modeButtons,
			UserModel currentModelTemp) {

		if (currentModelTemp == null || currentModelTemp.led == null) {
			return -1;
		}

		int firstMode = -1;

		for (int i = 0; i < currentModelTemp.led.size(); i++) {
			LedModel ledModel = currentModelTemp.led.get(i);
			if (ledModel.isSelected == 1) {// 获取到 选中的

				int mode = ledModel.mode;

				// For these isTopShow values the mode number sits in the top byte, e.g. 0x03000000
				// becomes index 2; other values use the whole mode minus one.
				if (currentModelTemp.isTopShow == 3
						|| currentModelTemp.isTopShow == 5
						|| currentModelTemp.isTopShow == 6
						|| currentModelTemp.isTopShow == 7
						|| currentModelTemp.isTopShow == 9
						|| currentModelTemp.isTopShow == 12) {// 取最高字节的值, 从0开始
					mode = (mode >> 24 & 0xff) - 1;

				} else {
					mode = mode - 1;
				}

				// Smart fog lights and Pro Series exterior kits are deferred, so a selected LED of
				// any other kind wins; if only deferred LEDs are selected, the first one's mode is
				// used after the loop.
				if (ledModel.isSmartFogLight || ledModel.isProSeriesExteriorKit) {
					// 先记下第一个, 继续找其它选中的
					if (firstMode == -1) {
						firstMode = mode;
					}
					continue;
				}

				if (currentModelTemp.isTopShow == 9
						|| currentModelTemp.isTopShow == 12) {
					setCustomFitModeBtnBackground(modeButtons, mode);
				} else {
					setViewModeBtnBackground(modeButtons, mode);
				}
				return mode;
			}
		}

		// Same styling choice as inside the loop, applied to the first deferred LED.
		if (firstMode != -1) {
			if (currentModelTemp.isTopShow == 9
					|| currentModelTemp.isTopShow == 12) {
				setCustomFitModeBtnBackground(modeButtons, firstMode);
			} else {
				setViewModeBtnBackground(modeButtons, firstMode);
			}
			return firstMode;
		}

		return -1;

	}

	/***
	 * 从0开始
	 * 
	 * @param modeButtons
	 * @param mode
	 */

	public void setViewModeBtnBackground(ArrayList<Button> modeButtons,
			int mode) {

		for (int i = 0; i < modeButtons.size(); i++) {// 这样就全部都是unselected 的了

			modeButtons.get(i).setBackgroundResource(R.drawable.mode_unselected);
			modeButtons.get(i).setTextColor(
					context.getResources().getColor(R.color.text));
		}

		// Out-of-range values such as -1 leave every button in the unselected style.
		if (mode >= 0 && mode < modeButtons.size()) {
			modeButtons.get(mode).setBackgroundResource(R.drawable.mode_selected);
			modeButtons.get(mode).setTextColor(
					context.getResources().getColor(R.color.background));
		}
	}

	public void setCustomFitModeBtnBackground(ArrayList<Button> modeButtons,
			int mode) {

		// Modes 8 and 9 both highlight button index 8.
		if (mode == 9) {
			mode -= 1;

		}
		for (int i = 0; i < modeButtons.size(); i++) {// 这样就全部都是unselected 的了

			modeButtons.get(i).setBackgroundResource(
					R.drawable.shape_stroke_blue_t40_1dp_radius_5dp);
			modeButtons.get(i).setTextColor(
					context.getResources().getColor(R.color.text));
		}

		if (mode >= 0 && mode < modeButtons.size()) {
			modeButtons.get(mode).setBackgroundResource(
					R.drawable.shape_radius_5dp);
			modeButtons.get(mode).setTextColor(
					context.getResources().getColor(R.color.background));
		}
	}

	/***
	 * mode 从0开始
	 */
	public void setUtilityModeImage(ArrayList<TextView> modeButtons,
			TextView led_mode, int mode) {

		// Resetting every button first ensures that only one shows the active style.
		setUtilityModeImageDefault(modeButtons);

		if (mode >= 0 && mode < modeButtons.size()) {

			TextView textView = modeButtons.get(mode);
			textView.setBackgroundResource(R.drawable.light_mode_button_active);
			// The icon goes in the top drawable slot, above the button text.
			textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
					getModeImage(mode), 0, 0);
			modeButtons.get(mode).setTextColor(
					context.getResources().getColor(R.color.background));

			// led_mode is updated only for an in-range mode, so on -1 it keeps its old text.
			led_mode.setText(getModeText(mode));
		}

	}

	public void setUtilityModeImageDefault(ArrayList<TextView> modeButtons) {
		for (int i = 0; i < modeButtons.size(); i++) {// 这样就全部都是unselected 的了

			modeButtons.get(i).setBackgroundResource(R.drawable.light_mode_button);
			modeButtons.get(i).setCompoundDrawablesRelativeWithIntrinsicBounds(
					0, getModeOffImage(i), 0, 0);
			modeButtons.get(i).setTextColor(
					context.getResources().getColor(R.color.text));
		}
	}

	/**
	 * Indexes 0 to 3 have their own icons; any other index falls back to the spot icon.
	 */
	private int getModeImage(int mode) {
		int modeRes;
		switch (mode) {
		case 0:
			modeRes = R.drawable.spot_light_on;
			break;
		case 1:
			modeRes = R.drawable.color_light_on;
			break;
		case 2:
			modeRes = R.drawable.combo_light_on;
			break;
		case 3:
			modeRes = R.drawable.blink_light_on;
			break;
		default:
			modeRes = R.drawable.spot_light_on;
			break;
		}
		return modeRes;
	}

	/**
	 * Off icons follow the same index scheme, so buttons past index 3 show the spot off icon.
	 */
	private int getModeOffImage(int mode) {
		int modeRes;
		switch (mode) {
		case 0:
			modeRes = R.drawable.spot_light_off;
			break;
		case 1:
			modeRes = R.drawable.color_light_off;
			break;
		case 2:
			modeRes = R.drawable.combo_light_off;
			break;
		case 3:
			modeRes = R.drawable.blink_light_off;
			break;
		default:
			modeRes = R.drawable.spot_light_off;
			break;
		}
		return modeRes;
	}

	/**
	 * Text resource for the mode, with the same fallback to spot as the icons.
	 */
	private int getModeText(int mode) {
		int modeText;
		switch (mode) {
		case 0:
			modeText = R.string.led_mode_spot;
			break;
		case 1:
			modeText = R.string.led_mode_flood;
			break;
		case 2:
			modeText = R.string.led_mode_mulity;
			break;
		case 3:
			modeText = R.string.led_mode_blink;
			break;
		default:
			modeText = R.string.led_mode_spot;
			break;
		}
		return modeText;
	}

	public void setBrightnessSeekbarBg(SeekBar seekBar, UserModel currModel) {

		// Forwards the first selected LED's colour index; nothing happens when no LED is selected.
		for (int i = 0; i < currModel.led.size(); i++) {
			if (currModel.led.get(i).isSelected == 1) {
				setBrightnessSeekbarBg(seekBar, currModel.led.get(i).colorIndex);
				return;
			}
		}

	}

	public void setBrightnessSeekbarBg(SeekBar seekBar, int colorIndex) {
	}

	/**
	 * 按 1024 缩小采样背景图, 并按 Exif 方向旋转
	 */
	public static void reduceImageDimensions(ImageView mImageView,
			String mImagePath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the dimensions and allocates no pixel memory.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mImagePath, opts);

		int outWidth = opts.outWidth;
		int outHeight = opts.outHeight;
		int max_scale_wh = 1024;
		// The sample size is the smaller integer ratio to 1024, e.g. 4000x3000 gives min(3, 2) = 2
		// and decodes 2000x1500; a side under 1024 gives 0, which BitmapFactory treats as 1.
		int inSampleSize = Math.min(outWidth / max_scale_wh, outHeight
				/ max_scale_wh);

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSampleSize;

		Bitmap bitmap = BitmapFactory.decodeFile(mImagePath, opts);

		// 处理 旋转 角度 问题
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// If the Exif data cannot be read, the orientation stays ORIENTATION_NORMAL and no
		// rotation is applied.
		try {
			orientation = new ExifInterface(mImagePath).getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only the three pure rotations are corrected; flipped or transposed orientations fall
		// through unchanged.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			bitmap = rotateImage(bitmap, 90F);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bitmap = rotateImage(bitmap, 180F);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bitmap = rotateImage(bitmap, 270F);
			break;
		default:
			break;
		}
		// 设置ImageView的Bitmap
		mImageView.setImageBitmap(bitmap);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/*** 旋转image */
	public static Bitmap rotateImage(Bitmap source, float angle) {
		// Bitmap.createBitmap applies the rotation with filtering and returns the rotated bitmap
		// sized to fit.
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	// 高16位存 x, 低16位存 y
	private int getPoint(int x, int y) {
		int point;
		// Each coordinate is masked to 16 bits, so (100, 50) packs to 0x00640032; values outside 0
		// to 65535 wrap, and (65535, 65535) packs to -1, the marker showButtons reads as "no
		// position yet".
		point = (x & 0xFFFF) << 16 | y & 0xFFFF;
		return point;
	}
}
