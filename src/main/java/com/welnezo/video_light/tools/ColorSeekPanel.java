/*
 * Draws an Android color picker: a hue ring, an inner ring that sweeps from the chosen hue to
 * white and back, two selector circles and a center swatch filled with the current color.
 * updateDrawableBounds turns the view size and the thickness and radius ratios into ring radii,
 * touch borders and selector positions, and it runs from onSizeChanged. Touches go from
 * onTouchEvent through handleTouchEvent into setDegreeInternal, which turns ring angles into a
 * color, rebuilds the shaders through applyPaintColor and notifies the listener. setColor runs the
 * reverse path: it maps a color back to ring angles before entering setDegreeInternal. While
 * mNoInvalidate is set during construction, redraws and the setColor resync in the mode and
 * start-angle setters are suppressed.
 */
package com.welnezo.video_light.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welnezo.R;

/**
 * 颜色选择面板。由外环（色相）、内环（当前色相到白色的渐变）、内外环选择器以及中间颜色块组成。
 */
public class ColorSeekPanel extends View {

    private static final String TAG = "ColorSeekPanel";

    // 用于绘制外圈色相
    private static final int[] OUTER_COLOR = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000};

    // 含有界限信息
    private final RectF mOuterOval = new RectF();
    private final RectF mInnerOval = new RectF();
    /**
     * Bounds of the center swatch, a square with side 2 × centerRadius; onDraw fills it as an oval
     * or as a rounded rectangle depending on mCenterIsOval.
     */
    private final RectF mCenterOval = new RectF();

    // 圆心位置
    private final PointF mCenter = new PointF();

    // 内外选择器的区域，通过 offsetTo 移动到对应角度的位置
    private final RectF mOuterSelectorOval = new RectF();
    private final RectF mInnerSelectorOval = new RectF();

    // 画笔
    private final Paint mOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One paint outlines both selectors; its stroke width and gray shadow radius both come from
     * the selector thickness ratio in updateDrawableBounds.
     */
    private final Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 内环渐变的颜色值，其中第一个和第三个的颜色是一样的
    private int[] mInnerColor = {0xFFFF0000, 0xFFFFFFFF, 0xFFFF0000};

    // 初始化期间为 true，此时不重绘，也不在设置属性时同步颜色
    private boolean mNoInvalidate;

    // 用户选择时触发的监听器
    private OnColorSeekPanelChangeListener mColorSeekPanelChangeListener;

    // 旋转色环模式：选择器固定在起始角度，拖动时旋转色环
    private boolean mSeekPanelMode;

    // 外环角度改变后是否将内环角度重置为起始角度
    private boolean mResetInnerMode;

    // 标识是否按下了外环，null 表示未按在任何色环上
    private Boolean mTouchOuter;

    // 按下时，选择器和按下位置之间的度数
    private float mTouchDownDegree;

    // 外环和内环的路径半径
    private float mOuterRadius;
    private float mInnerRadius;

    // 外环和内环的边界，按下这个范围内才会触发变换的有效区间
    private float mOuterBorder;
    /**
     * onTouchEvent compares the finger's distance from the center with these: beyond mOuterBorder
     * selects the outer ring, between the two borders selects the inner ring, and at or inside
     * mInnerBorder selects nothing.
     */
    private float mInnerBorder;

    // 外环选择器和内环选择器度数
    private float mOuterDegree; // 注意，这里和大小无关，它是作为三角函数角度出现的
    /**
     * In normal mode these are the selectors' screen angles; in rotating mode they are the
     * rotations applied to the ring gradients while the selectors stay at the start angles. Angles
     * follow atan2 with y pointing down, so 90 is straight below the center.
     */
    private float mInnerDegree;

    // 当前选择色以及内外环起始角度
    private int mColor;
    private int mOuterStartAngle;
    /**
     * Start angles are reduced with % 360, so they stay within -359..359 and keep their sign: 370
     * becomes 10 and -30 stays -30.
     */
    private int mInnerStartAngle;

    // 厚度值比例，用于设置后当大小改变时，重新计算不变形
    private float mOuterThicknessRatio;
    /**
     * updateDrawableBounds divides the smaller view side by these ratios, so a larger ratio gives
     * a thinner ring; in a 600 px view a ratio of 12 gives a 50 px stroke.
     */
    private float mInnerThicknessRatio;

    // 选择器半径比例，和组件大小比例
    private float mOuterSelectorRadiusRatio;
    private float mInnerSelectorRadiusRatio;

    // 选择器背景颜色，内外环都是该颜色
    private int mSelectorBackgroundColor;

    // 选择器厚度比例，和组件大小比例
    private float mSelectorThicknessRatio;
    // 中间颜色块半径，和组件大小比例
    private float mCenterRadiusRatio;

    // 是否显示内环
    private boolean mIsShowInnerOval;
    // 中间颜色圆或圆角矩形
    private boolean mCenterIsOval;

    public ColorSeekPanel(Context context) {
        this(context, null);
    }

    public ColorSeekPanel(Context context, AttributeSet attrs) {
        // Falls back to the colorSeekPanelStyle theme attribute and then to the default widget
        // style for attribute defaults.
        this(context, attrs, R.attr.colorSeekPanelStyle);
    }

    public ColorSeekPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Widget_AppCompat_ColorSeekPanel);
    }

    /**
     * Reads attributes by their index in the styleable array, so each number here must match that
     * attribute's position in the array. A missing attribute keeps the field's current value,
     * which at this point is the Java default (0 or false).
     */
    @SuppressWarnings("deprecation")
    public ColorSeekPanel(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ColorSeekPanel,
                defStyleAttr, defStyleRes);

        // While this is true, postInvalidate does nothing and the mode and start-angle setters
        // skip their setColor call, so the setters below can run before the paints are set up.
        mNoInvalidate = true;

        // The mode goes in first so that the start-angle setters below already know whether to
        // park the selectors at the start angles.
        setSeekPanelMode(arr.getBoolean(11, mSeekPanelMode));

        setResetInnerMode(arr.getBoolean(10, mResetInnerMode));

        setOuterStartAngle(arr.getInt(8, mOuterStartAngle));
        setInnerStartAngle(arr.getInt(4, mInnerStartAngle));
        // Applied after both start angles because setColor adds them to the angles it derives from
        // the color.
        setColor(arr.getInt(0, mColor));

        setSelectorBackgroundColor(arr.getInt(12, mSelectorBackgroundColor));
        mSelectorThicknessRatio = arr.getFloat(13, mSelectorThicknessRatio);

        mOuterThicknessRatio = arr.getFloat(9, mOuterThicknessRatio);
        mOuterSelectorRadiusRatio = arr.getFloat(7, mOuterSelectorRadiusRatio);
        mInnerThicknessRatio = arr.getFloat(5, mInnerThicknessRatio);
        mInnerSelectorRadiusRatio = arr.getFloat(3, mInnerSelectorRadiusRatio);
        mCenterRadiusRatio = arr.getFloat(2, mCenterRadiusRatio);

        mIsShowInnerOval = arr.getBoolean(6, mIsShowInnerOval);
        mCenterIsOval = arr.getBoolean(1, mCenterIsOval);

        // Sets the paint styles and builds the first shaders; postInvalidate is still suppressed
        // here.
        initPaint();

        mNoInvalidate = false;

        arr.recycle();
    }

    /**
     * Rings and selectors are drawn as strokes along their ovals; the center swatch is drawn as a
     * filled shape.
     */
    private void initPaint() {
        mOuterPaint.setStyle(Paint.Style.STROKE);
        mInnerPaint.setStyle(Paint.Style.STROKE);
        mCenterPaint.setStyle(Paint.Style.FILL);
        mSelectorPaint.setStyle(Paint.Style.STROKE);

        applyPaintColor();
    }

    /**
     * @param l 色轮变化监听器。
     */
    public void setColorSeekPanelChangeListener(OnColorSeekPanelChangeListener l) {
        mColorSeekPanelChangeListener = l;
    }

    /**
     * 旋转色环模式。
     *
     * @return true 选择器固定、旋转色环，false 色环固定、移动选择器。
     */
    public boolean isSeekPanelMode() {
        return mSeekPanelMode;
    }

    /**
     * @param seekPanelMode See getter {@code isSeekPanelMode}
     * @see #isSeekPanelMode()
     */
    public void setSeekPanelMode(boolean seekPanelMode) {
        mSeekPanelMode = seekPanelMode;
        // Turning the mode on parks both selectors at the start angles, where they stay while the
        // rings rotate beneath them.
        if (seekPanelMode)
            offsetSelectorOval((float) mOuterStartAngle, (float) mInnerStartAngle);
        if (!mNoInvalidate)
            setColor(mColor);
    }

    /**
     * 当外环角度改变而未指定内环角度时，是否将内环角度重置为起始角度。
     *
     * @return true 重置，false 不重置。
     */
    public boolean isResetInnerMode() {
        return mResetInnerMode;
    }

    /**
     * @param resetInnerMode See getter {@code isResetInnerMode}
     * @see #isResetInnerMode()
     */
    public void setResetInnerMode(boolean resetInnerMode) {
        mResetInnerMode = resetInnerMode;
    }

    /**
     * @return 当前选择颜色值。
     */
    public synchronized int getColor() {
        return mColor;
    }

    /**
     * 设置当前颜色，设置颜色之后内外环角度会相应改变。如果面板中不包含该颜色，将改为 0xFFFF0000。
     *
     * @param color See getter {@code getColor}
     * @see #getColor()
     */
    public synchronized void setColor(int color) {
        // An unchanged color returns here, so no angle moves and no listener is called.
        if (mColor == color)
            return;
        // Removes the white part of the color so the remaining hue can be found on the outer ring;
        // null means no channel is 255.
        Integer baseColor = baseColor(color);
        Float outerDegree;
        Float innerDegree;
        if (baseColor != null) {
            int[] baseInnerColor = {
                    baseColor, 0xFFFFFFFF, baseColor
            };
            // The outer angle comes from where the hue lies on the six-step hue gradient, and the
            // inner angle from where the color lies between the hue and white. For 0xFFFF8080 the
            // hue is 0xFFFF0000 at 0, and the inner angle is about 90, halfway to white.
            outerDegree = getDegreeWithColor(baseColor, OUTER_COLOR);
            innerDegree = getDegreeWithColor(color, baseInnerColor);
        } else {
            outerDegree = null;
            innerDegree = null;
        }
        if (outerDegree != null && innerDegree != null) {
            if (mSeekPanelMode) {
                // In rotating mode the rings turn instead of the selectors, so each angle is
                // negated: a color d degrees along the gradient needs the ring rotated to start −
                // d, which setDegreeInternal maps back to d.
                setDegreeInternal(-outerDegree + mOuterStartAngle,
                        -innerDegree + mInnerStartAngle, false);
            } else {
                setDegreeInternal(outerDegree + mOuterStartAngle, innerDegree + mInnerStartAngle, false);
            }
        } else {
            // Reached when no channel is 255, when the alpha is not 255 (every gradient color is
            // opaque), or when getDegreeWithColor finds no matching position. The recursive call
            // ends because pure red maps to angle 0 on both rings.
            Log.w(TAG, String.format("The color 0x%08X is not included in this panel, it will be set to 0xFFFF0000", color));
            setColor(0xFFFF0000);
        }
    }


    /**
     * @return 选择器颜色。
     */
    public synchronized int getSelectorBackgroundColor() {
        return mSelectorBackgroundColor;
    }

    /**
     * @param selectorBackgroundColor See getter {@code getSelectorBackgroundColor}
     * @see #getSelectorBackgroundColor()
     */
    public synchronized void setSelectorBackgroundColor(int selectorBackgroundColor) {
        if (selectorBackgroundColor == mSelectorBackgroundColor)
            return;
        mSelectorBackgroundColor = selectorBackgroundColor;
        // Rebuilds the paints so the new selector color is drawn.
        applyPaintColor();
    }

    /**
     * 组件大小和选择器描边厚度的比例，比例越大厚度越小。使用比例是为了在修改大小时不变形。
     *
     * @return 厚度比例值。
     */
    public float getSelectorThicknessRatio() {
        return mSelectorThicknessRatio;
    }

    /**
     * @param selectorThicknessRatio See getter {@code getSelectorThicknessRatio}
     * @see #getSelectorThicknessRatio()
     */
    public void setSelectorThicknessRatio(float selectorThicknessRatio) {
        mSelectorThicknessRatio = selectorThicknessRatio;
        // Geometry is recomputed from the current size at once; before layout the size is 0, and
        // onSizeChanged recomputes it when a real size arrives.
        updateDrawableBounds(getWidth(), getHeight());
    }

    /**
     * @return 外环起始角度。
     */
    public synchronized int getOuterStartAngle() {
        return mOuterStartAngle;
    }

    /**
     * @param outerStartAngle See getter {@code getOuterStartAngle}
     * @see #getOuterStartAngle()
     */
    public synchronized void setOuterStartAngle(int outerStartAngle) {
        // Normalized before the comparison, so passing 370 when 10 is stored returns early.
        outerStartAngle = outerStartAngle % 360;
        if (mOuterStartAngle == outerStartAngle)
            return;
        mOuterStartAngle = outerStartAngle;
        if (mSeekPanelMode) {
            // In rotating mode the outer selector sits on the start angle, so it moves with it;
            // mOuterDegree is not changed here.
            offsetSelectorOval((float) outerStartAngle, null);
        }
        if (!mNoInvalidate)
            setColor(mColor);
    }

    /**
     * @return 内环起始角度。
     */
    public synchronized int getInnerStartAngle() {
        return mInnerStartAngle;
    }

    /**
     * @param innerStartAngle See getter {@code getInnerStartAngle}
     * @see #getInnerStartAngle()
     */
    public synchronized void setInnerStartAngle(int innerStartAngle) {
        innerStartAngle = innerStartAngle % 360;
        if (mInnerStartAngle == innerStartAngle)
            return;
        mInnerStartAngle = innerStartAngle;
        if (mSeekPanelMode) {
            offsetSelectorOval(null, (float) innerStartAngle);
        }
        if (!mNoInvalidate)
            setColor(mColor);
    }

    /**
     * 外环厚度值和组件大小比例。
     *
     * @return 外环厚度值的比例。
     */
    public float getOuterThicknessRatio() {
        return mOuterThicknessRatio;
    }

    /**
     * @param outerThicknessRatio See getter {@code getOuterThicknessRatio}
     * @see #getOuterThicknessRatio()
     */
    public void setOuterThicknessRatio(float outerThicknessRatio) {
        mOuterThicknessRatio = outerThicknessRatio;
        updateDrawableBounds(getWidth(), getHeight());
    }

    /**
     * 外环选择器半径和组件大小比例。
     *
     * @return 外环选择器半径和组件大小的比例。
     */
    public float getOuterSelectorRadiusRatio() {
        return mOuterSelectorRadiusRatio;
    }

    /**
     * @param outerSelectorRadiusRatio See getter {@code getOuterSelectorRadiusRatio}
     * @see #getOuterSelectorRadiusRatio()
     */
    public void setOuterSelectorRadiusRatio(float outerSelectorRadiusRatio) {
        mOuterSelectorRadiusRatio = outerSelectorRadiusRatio;
        updateDrawableBounds(getWidth(), getHeight());
    }

    /**
     * 内环厚度值和组件大小比例。
     *
     * @return 内环厚度值的比例。
     */
    public float getInnerThicknessRatio() {
        return mInnerThicknessRatio;
    }

    /**
     * @param innerThicknessRatio See getter {@code getInnerThicknessRatio}
     * @see #getInnerThicknessRatio()
     */
    public void setInnerThicknessRatio(float innerThicknessRatio) {
        mInnerThicknessRatio = innerThicknessRatio;
        updateDrawableBounds(getWidth(), getHeight());
    }

    /**
     * 内环选择器半径和组件大小比例。
     *
     * @return 内环选择器半径和组件大小比例。
     */
    public float getInnerSelectorRadiusRatio() {
        return mInnerSelectorRadiusRatio;
    }

    /**
     * @param innerSelectorRadiusRatio See getter {@code getInnerSelectorRadiusRatio}
     * @see #getInnerSelectorRadiusRatio()
     */
    public void setInnerSelectorRadiusRatio(float innerSelectorRadiusRatio) {
        mInnerSelectorRadiusRatio = innerSelectorRadiusRatio;
        updateDrawableBounds(getWidth(), getHeight());
    }

    /**
     * 中间区域半径和组件大小的比例。
     *
     * @return 中间区域半径和组件大小的比例。
     */
    public float getCenterRadiusRatio() {
        return mCenterRadiusRatio;
    }

    /**
     * @param centerRadiusRatio See getter {@code getCenterRadiusRatio}
     * @see #getCenterRadiusRatio()
     */
    public void setCenterRadiusRatio(float centerRadiusRatio) {
        mCenterRadiusRatio = centerRadiusRatio;
        updateDrawableBounds(getWidth(), getHeight());
    }

    /**
     * ACTION_DOWN decides which ring, if any, this gesture drives, and later events reuse that
     * choice even after the finger leaves the ring. Returning true for every event keeps the move
     * and up events coming to this view.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OnColorSeekPanelChangeListener l = mColorSeekPanelChangeListener;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Euclidean distance from the center; a touch 30 px right of and 40 px below the
                // center is 50 px away.
                double distance = Math.sqrt(Math.pow(event.getX() - mCenter.x, 2)
                        + Math.pow(event.getY() - mCenter.y, 2));
                // Any point beyond mOuterBorder counts as the outer ring, including points in the
                // view's corners outside the ring itself.
                if (distance > mOuterBorder)
                    mTouchOuter = true;
                else if (distance > mInnerBorder)
                    mTouchOuter = false;
                // A press inside mInnerBorder does not set mTouchOuter, which the last up or
                // cancel reset to null, so no start callback fires and the later events are
                // ignored.
                if (mTouchOuter != null) {
                    // 有按下开始拖动的状态时，才需要调用监听器
                    if (l != null) {
                        l.onStartTrackingTouch(this);
                    }
                    handleTouchEvent(event, mTouchOuter);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mTouchOuter != null) {
                    if (l != null) {
                        // The stop callback runs before the up or cancel position is applied, so a
                        // listener can still get onColorChanged after onStopTrackingTouch.
                        l.onStopTrackingTouch(this);
                    }
                    handleTouchEvent(event, mTouchOuter);
                    // Cleared so the next gesture drives no ring until its ACTION_DOWN picks one.
                    mTouchOuter = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchOuter != null) {
                    handleTouchEvent(event, mTouchOuter);
                }
                break;
        }
        return true;
    }

    // 内部调用的 touch 事件处理函数
    private void handleTouchEvent(MotionEvent event, boolean outer) {
        // 触摸点相对圆心的角度
        float degree = (float) Math.toDegrees(Math.atan2(event.getY() - mCenter.y,
                event.getX() - mCenter.x));
        // 旋转色环模式下，按下时记录色环角度和按下位置的差值，移动时保持该差值
        if (mSeekPanelMode) {
            // In rotating mode the press does not make the ring jump: the angle is replaced by the
            // ring's current rotation, and the gap to the finger is kept. With the ring at 30 and
            // the finger at 100 the gap is -70; a later finger angle of 120 gives 50, so the ring
            // turns by the same 20 degrees the finger moved.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                degree = outer ? mOuterDegree : mInnerDegree;
                mTouchDownDegree = degree - (float) Math.toDegrees(Math.atan2(event.getY() - mCenter.y,
                        event.getX() - mCenter.x));
            } else {
                degree += mTouchDownDegree;
            }
        }
        // Inner-ring touches are dropped when that ring is hidden, though onStartTrackingTouch and
        // onStopTrackingTouch are still called for them. The true argument reaches the listener as
        // fromUser.
        if (outer) {
            setDegreeInternal(degree, null, true);
        } else if (mIsShowInnerOval) {
            setDegreeInternal(null, degree, true);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // All geometry depends on the size, so it is rebuilt on every size change.
        updateDrawableBounds(w, h);
    }

    @Override
    public void postInvalidate() {
        if (!mNoInvalidate)
            super.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn back to front: the center swatch, then the inner ring and its selector, then the
        // outer ring and its selector on top.
        if (mCenterIsOval) {
            canvas.drawOval(mCenterOval, mCenterPaint);
        } else {
            // Uses a fixed 20 px corner radius, independent of the view size.
            canvas.drawRoundRect(mCenterOval, 20, 20, mCenterPaint);
        }
        if (mIsShowInnerOval) {
            canvas.drawOval(mInnerOval, mInnerPaint);
            canvas.drawOval(mInnerSelectorOval, mSelectorPaint);
        }
        canvas.drawOval(mOuterOval, mOuterPaint);
        canvas.drawOval(mOuterSelectorOval, mSelectorPaint);
    }

    /**
     * Takes every size from the smaller view side divided by its ratio and fits the outer ring and
     * its selector inside the padded area. It places the inner ring halfway between the outer
     * ring's inner edge and the center swatch, and puts each touch border halfway across the gap
     * between neighboring shapes.
     */
    private void updateDrawableBounds(int w, int h) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = w - getPaddingRight();
        int bottom = h - getPaddingBottom();
        int width = Math.max(0, right - left);
        // Clamped to 0 so padding larger than the view cannot give negative sizes.
        int height = Math.max(0, bottom - top);
        // 根据组件大小和各比例计算描边厚度和半径
        float min = Math.min(w, h);
        // Example with a 600 × 600 view, no padding, and ratios of 12 for the outer ring, 20 for
        // the selector radius, 100 for the selector thickness and 6 for the center: the outer
        // thickness is 50, the selector radius 30 and the selector stroke 6. The outer padding is
        // max(50, 60 + 18) / 2 = 39, the outer radius 300 − 39 = 261, and the inner radius (261 −
        // 25 + 100) / 2 = 168.
        float outerThickness = min / mOuterThicknessRatio;
        float innerThickness = min / mInnerThicknessRatio;
        float centerRadius = min / mCenterRadiusRatio;
        float selectorRadius = min / mSelectorThicknessRatio;
        float outerSelectorRadius = min / mOuterSelectorRadiusRatio;
        float innerSelectorRadius = min / mInnerSelectorRadiusRatio;
        // 外环需要预留的边距，取外环厚度和外环选择器大小中较大者
        float outerPadding = Math.max(outerThickness, outerSelectorRadius * 2 + selectorRadius * 3)
                / 2;
        // 算出外环半径，从而得知内环的路径大小
        mOuterRadius = Math.min(width, height) / 2f - outerPadding;
        // 在算出内环的的路径大小，已知其余厚度和内环边框厚度
        mInnerRadius = (mOuterRadius - outerThickness / 2 + centerRadius) / 2;
        // 触摸边界取相邻两环之间的中点
        mOuterBorder = (mOuterRadius - outerThickness / 2 + mInnerRadius + innerThickness / 2) / 2;
        // Continuing that example with an inner thickness of 50: the outer border is (236 + 193) /
        // 2 = 214.5 and the inner border is (143 + 100) / 2 = 121.5.
        mInnerBorder = (mInnerRadius - innerThickness / 2 + centerRadius) / 2;
        // 设置其他选择路径信息
        mCenter.set(left + width / 2f, top + height / 2f);
        mOuterOval.set(mCenter.x - mOuterRadius, mCenter.y - mOuterRadius,
                mCenter.x + mOuterRadius, mCenter.y + mOuterRadius);
        mInnerOval.set(mCenter.x - mInnerRadius, mCenter.y - mInnerRadius,
                mCenter.x + mInnerRadius, mCenter.y + mInnerRadius);
        mCenterOval.set(mCenter.x - centerRadius, mCenter.y - centerRadius,
                mCenter.x + centerRadius, mCenter.y + centerRadius);
        // The selector ovals are first centered on the view so that only their size matters;
        // offsetSelectorOval then moves them onto the rings.
        mOuterSelectorOval.set(mCenter.x - outerSelectorRadius, mCenter.y - outerSelectorRadius,
                mCenter.x + outerSelectorRadius, mCenter.y + outerSelectorRadius);
        mInnerSelectorOval.set(mCenter.x - innerSelectorRadius, mCenter.y - innerSelectorRadius,
                mCenter.x + innerSelectorRadius, mCenter.y + innerSelectorRadius);
        // 设置外环和内环的描边厚度
        mOuterPaint.setStrokeWidth(outerThickness);
        mInnerPaint.setStrokeWidth(innerThickness);
        // 设置选择器描边厚度和阴影
        mSelectorPaint.setStrokeWidth(selectorRadius);
        // The shadow reaches as far as the stroke is wide; the outer padding adds three stroke
        // widths to the selector diameter, which leaves room for both at the edge.
        mSelectorPaint.setShadowLayer(selectorRadius, 0, 0, Color.GRAY);
        // 重新计算选择器位置
        if (mSeekPanelMode)
            offsetSelectorOval((float) mOuterStartAngle, (float) mInnerStartAngle);
        else
            offsetSelectorOval(mOuterDegree, mInnerDegree);
        // 重新设置颜色
        applyPaintColor();
    }

    /**
     * A null angle means that ring is unchanged, and fun is forwarded as fromUser. In normal mode
     * it moves the selectors, and whenever the outer angle changes it rebuilds the inner gradient
     * from the new hue. It then reads the color under the inner selector and notifies the listener
     * only when that color actually changes.
     */
    private synchronized void setDegreeInternal(Float outerOffsetDegree, Float innerOffsetDegree,
                                                boolean fun) {
        boolean beChanged = false;
        int innerColor = 0;
        int mainColor;
        // 计算有关信息
        if (outerOffsetDegree != null && outerOffsetDegree != mOuterDegree) {
            // The color under a selector is read at its angle relative to where the gradient
            // starts. In normal mode the gradient is turned by the start angle and the selector
            // moves, so the offset is degree − start. In rotating mode the selector stays at the
            // start and the gradient turns by degree, so the offset is start − degree.
            if (mSeekPanelMode) {
                mainColor = getColorWithDegree(-outerOffsetDegree + mOuterStartAngle, OUTER_COLOR);
            } else {
                offsetSelectorOval(outerOffsetDegree, null);
                mainColor = getColorWithDegree(outerOffsetDegree - mOuterStartAngle, OUTER_COLOR);
            }
            // 改变内环的颜色
            mInnerColor = new int[]{
                    mainColor, 0xFFFFFFFF, mainColor
            };
            // With reset mode on, a new hue also sends the inner angle to its start, where the
            // inner gradient shows the pure hue.
            if (innerOffsetDegree == null && mResetInnerMode) {
                innerOffsetDegree = (float) mInnerStartAngle;
            }
            mOuterDegree = outerOffsetDegree;
            beChanged = true;
        }
        // The inner color is read from mInnerColor, which the outer step above has already rebuilt
        // for a new hue, so the outer step must come first.
        if (innerOffsetDegree != null && innerOffsetDegree != mInnerDegree) {
            if (mSeekPanelMode) {
                innerColor = getColorWithDegree(-innerOffsetDegree + mInnerStartAngle, mInnerColor);
            } else {
                offsetSelectorOval(null, innerOffsetDegree);
                innerColor = getColorWithDegree(innerOffsetDegree - mInnerStartAngle, mInnerColor);
            }
            mInnerDegree = innerOffsetDegree;
            beChanged = true;
        } else {
            // When the inner angle stays the same, the color is still recomputed from the stored
            // angle, so a hue change alone changes the result.
            innerColor = getColorWithDegree(mInnerDegree - mInnerStartAngle, mInnerColor);
        }
        // 改变颜色
        if (innerColor != mColor) {
            mColor = innerColor;
            applyPaintColor();
            OnColorSeekPanelChangeListener l = mColorSeekPanelChangeListener;
            if (l != null) {
                // Called only when the color value differs from the previous one, so moving across
                // a span of equal colors reports nothing.
                l.onColorChanged(this, innerColor, fun);
            }
        } else if (beChanged) {
            // The angles changed but the color did not; the view still redraws so the moved
            // selector or the rotated ring shows.
            applyPaintColor();
        }
    }

    /**
     * Moves each selector so its center lands on its ring at the given angle; the top-left corner
     * is center − half the oval size + radius × (cos, sin), and a null angle leaves that selector
     * in place. At 90 with radius 261, the selector's center is 261 px straight below the view
     * center.
     */
    private void offsetSelectorOval(Float outerOffset, Float innerOffset) {
        if (outerOffset != null) {
            float dx = (float) (mCenter.x - mOuterSelectorOval.width() / 2 +
                    mOuterRadius * Math.cos(Math.toRadians(outerOffset)));
            float dy = (float) (mCenter.y - mOuterSelectorOval.height() / 2 +
                    mOuterRadius * Math.sin(Math.toRadians(outerOffset)));
            mOuterSelectorOval.offsetTo(dx, dy);
        }
        if (innerOffset != null) {
            float dx = (float) (mCenter.x - mInnerSelectorOval.width() / 2 +
                    mInnerRadius * Math.cos(Math.toRadians(innerOffset)));
            float dy = (float) (mCenter.y - mInnerSelectorOval.height() / 2 +
                    mInnerRadius * Math.sin(Math.toRadians(innerOffset)));
            mInnerSelectorOval.offsetTo(dx, dy);
        }
    }

    /**
     * Builds fresh sweep shaders on every call. A SweepGradient starts on the positive x axis and
     * sweeps clockwise on screen, and the matrix turns its first color to the start angle in
     * normal mode or to the current ring angle in rotating mode. It also copies the current color
     * and the selector color into their paints and requests a redraw.
     */
    private void applyPaintColor() {
        SweepGradient gradient = new SweepGradient(mCenter.x, mCenter.y,
                OUTER_COLOR, null);
        Matrix matrix = new Matrix();
        if (mSeekPanelMode)
            matrix.preRotate(mOuterDegree, mCenter.x, mCenter.y);
        else
            matrix.preRotate(mOuterStartAngle, mCenter.x, mCenter.y);
        gradient.setLocalMatrix(matrix);
        mOuterPaint.setShader(gradient);

        // The inner shader uses mInnerColor, so it shows the hue last set by setDegreeInternal.
        gradient = new SweepGradient(mCenter.x, mCenter.y, mInnerColor, null);
        matrix = new Matrix();
        if (mSeekPanelMode)
            matrix.preRotate(mInnerDegree, mCenter.x, mCenter.y);
        else
            matrix.preRotate(mInnerStartAngle, mCenter.x, mCenter.y);
        gradient.setLocalMatrix(matrix);
        mInnerPaint.setShader(gradient);

        mCenterPaint.setColor(mColor);

        mSelectorPaint.setColor(mSelectorBackgroundColor);

        postInvalidate();
    }

    /**
     * Maps an angle onto an evenly spaced gradient and blends the two neighboring colors linearly.
     * With OUTER_COLOR, 90 becomes 90 / 360 × 6 = 1.5, halfway between yellow and green, giving
     * 0xFF80FF00; an angle of −30 is first shifted to 330.
     */
    private static int getColorWithDegree(float degree, int[] colors) {
        degree = degree % 360;
        degree = degree < 0 ? degree + 360 : degree;
        degree = degree / 360 * (colors.length - 1);
        // 找到所在的两个颜色及其间的偏移
        int beginPos = (int) degree;
        // The first and last entries are equal in both gradients used here, so the blend is
        // continuous across 0 and 360.
        int endPos = (beginPos + 1) % colors.length;
        float offset = degree - beginPos;
        return offsetColor(colors[beginPos], colors[endPos], offset);
    }

    private static int offsetColor(int beginColor, int endColor, float offset) {
        int alpha = offsetColorCalculate(Color.alpha(beginColor), Color.alpha(endColor), offset);
        int r = offsetColorCalculate(Color.red(beginColor), Color.red(endColor), offset);
        int g = offsetColorCalculate(Color.green(beginColor), Color.green(endColor), offset);
        int b = offsetColorCalculate(Color.blue(beginColor), Color.blue(endColor), offset);
        return Color.argb(alpha, r, g, b);
    }

    private static int offsetColorCalculate(int beginColor, int endColor, float offset) {
        // Rounds the blended channel; going from 255 to 0 at offset 0.5 gives round(127.5) = 128.
        return Math.round(beginColor + (endColor - beginColor) * offset);
    }

    // 梯度颜色数组默认应该是除第一个和最后一个外均不相同的
    private static Float getDegreeWithColor(int color, int[] colors) {
        // Walks the gradient's segments in order and returns the first one that can produce the
        // color, turning segment index plus fraction back into an angle. For 0xFF80FF00 the
        // red→yellow segment fails on the red channel, and yellow→green gives a fraction of about
        // 0.498, so the angle is 1.498 × 60 ≈ 89.9.
        for (int i = 0; i < colors.length - 1; i++) {
            Float offset = degreeOffset(colors[i], colors[i + 1], color);
            if (offset != null) {
                float degree = i + offset;
                return degree * 360 / (colors.length - 1);
            }
        }
        return null;
    }

    /**
     * Finds one fraction t in 0..1 such that every channel equals begin + (end − begin) × t after
     * rounding, or returns null. compareData holds the fraction, offset and range of the widest
     * channel checked so far and is shared across the four channel calls.
     */
    private static Float degreeOffset(int beginColor, int endColor, int color) {
        // Equal end colors match only themselves, at fraction 0.
        if (beginColor == endColor) {
            return beginColor == color ? 0f : null;
        }
        // A new array for each call; a zero range in slot 2 means no channel has stored a fraction
        // yet.
        float[] compareData = new float[3];
        Float result;
        result = degreeOffsetCalculate(compareData,
                Color.alpha(beginColor), Color.alpha(endColor), Color.alpha(color));
        if (result == null) {
            return null;
        }
        result = degreeOffsetCalculate(compareData,
                Color.red(beginColor), Color.red(endColor), Color.red(color));
        if (result == null) {
            return null;
        }
        result = degreeOffsetCalculate(compareData,
                Color.green(beginColor), Color.green(endColor), Color.green(color));
        if (result == null) {
            return null;
        }
        result = degreeOffsetCalculate(compareData,
                Color.blue(beginColor), Color.blue(endColor), Color.blue(color));
        return result;
    }

    /**
     * A channel with equal ends must match exactly and passes on the stored fraction, which is 0
     * before any is stored. Otherwise its own fraction must lie in 0..1 and agree with the stored
     * one: the channel with the wider range supplies the fraction, and the other must reproduce
     * its own offset from it after rounding.
     */
    private static Float degreeOffsetCalculate(float[] compareData,
                                               int beginColor, int endColor, int color) {
        if (beginColor == endColor) {
            return beginColor == color ? compareData[0] : null;
        }
        float offset = color - beginColor;
        float range = endColor - beginColor;
        float result = offset / range;
        if (result >= 0 && result <= 1) {
            offset = Math.abs(offset);
            range = Math.abs(range);
            if (compareData[2] == 0) {
                compareData[0] = result;
                compareData[1] = offset;
                compareData[2] = range;
                return result;
            } else if (compareData[2] > range) {
                // A narrower channel checks the stored fraction against its own offset; a stored
                // fraction of 0.5 and a range of 100 here require an offset of 50.
                if (Math.round(compareData[0] * range) == offset) {
                    return compareData[0];
                } else {
                    return null;
                }
            } else if (Math.round(compareData[2] * result) == compareData[1]) {
                compareData[0] = result;
                compareData[1] = offset;
                compareData[2] = range;
                return result;
            } else {
                return null;
            }
        }
        // A fraction outside 0..1 means the color lies beyond this segment.
        return null;
    }

    /**
     * Picks the channel that is 255 (checking red first, then green, then blue) and passes the
     * other two ordered as mid and min.
     */
    private static Integer baseColor(int color) {
        int[] argb = new int[]{Color.alpha(color), Color.red(color),
                Color.green(color), Color.blue(color)};
        if (argb[1] == 255) {
            if (argb[2] >= argb[3]) return baseColorCalculate(argb, 2, 3);
            else return baseColorCalculate(argb, 3, 2);
        } else if (argb[2] == 255) {
            if (argb[1] >= argb[3]) return baseColorCalculate(argb, 1, 3);
            else return baseColorCalculate(argb, 3, 1);
        } else if (argb[3] == 255) {
            if (argb[1] >= argb[2]) return baseColorCalculate(argb, 1, 2);
            else return baseColorCalculate(argb, 2, 1);
        }
        return null;
    }

    /**
     * Undoes mixing with white, in which each channel moved toward 255 by the same fraction t. The
     * min channel gives t = min / 255 because a pure hue has a 0 channel, and the mid channel is
     * restored as 255 − (255 − mid) × 255 / (255 − min). For 0xFFFF8080, green and blue both
     * become 0, giving 0xFFFF0000; alpha is passed through unchanged.
     */
    private static int baseColorCalculate(int[] argb, int midIndex, int minIndex) {
        // 去掉白色成分：最小分量归零，中间分量按比例还原
        argb[midIndex] = Math.round(255f - (255f - argb[midIndex]) * 255f / (255f - argb[minIndex]));
        argb[minIndex] = 0;
        return Color.argb(argb[0], argb[1], argb[2], argb[3]);
    }

    /**
     * 色环改变监听器。触摸改变时会回调 {@code onStartTrackingTouch} 和
     * {@code onStopTrackingTouch}，非触摸改变时不会回调。
     */
    public interface OnColorSeekPanelChangeListener {
        /**
         * 选择开始，手指按下外环或内环时回调。
         *
         * @param colorViewPanel 回调这个 COLOR WIDGET
         */
        void onStartTrackingTouch(ColorSeekPanel colorViewPanel);

        /**
         * 选择结束，手指放开或触摸取消时回调。
         *
         * @param colorViewPanel 回调这个 COLOR WIDGET
         */
        void onStopTrackingTouch(ColorSeekPanel colorViewPanel);

        /**
         * 当前颜色发生了改变。
         *
         * @param colorViewPanel 回调这个 COLOR WIDGET
         * @param color          当前颜色
         * @param fromUser       用户触摸选择时为 {@code true}，通过 {@code setColor}
         *                       设置时为 {@code false}。
         */
        void onColorChanged(ColorSeekPanel colorViewPanel, int color, boolean fromUser);
    }
}
