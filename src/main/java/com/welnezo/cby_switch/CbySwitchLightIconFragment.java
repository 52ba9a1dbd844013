/*
 * Lets the user pick an icon for the selected key of a switch, either from a five-column grid or
 * from a gallery photo, and stores the choice in the database. onViewCreated reads the switch once
 * and then keeps it current through a database subscription, so every save goes back through
 * refreshUI. refreshUI finds the selected key and highlights its icon. setIconBackground keeps the
 * shared mItems list and the grid in step. mSelectKeyIndex is -1 between onStop and the next
 * refreshUI, and while it is -1 neither the grid nor the photo button has any effect.
 */
package com.welnezo.cby_switch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.data.CbySwitchIcon;
import com.welnezo.data.LEDType;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CbySwitchKey;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public class CbySwitchLightIconFragment extends BaseFragment {
    private final String TAG = "Type_S_LED";
    private final String CLASS_NAME = "CbySwitchLightIconFragment - ";
    private AppDatabase mDatabase;
    private CbySwitch mCbySwitch;
    /**
     * Icon currently assigned to the selected key; it is the one highlighted in the grid, so it
     * must be un-highlighted before any other icon is highlighted.
     */
    private CbySwitchIcon mOriginIcon;
    private Disposable mDisposable;
    private ActivityResultLauncher<String> mGetContentLauncher;
    private IconAdapter mAdapter;
    private Context mContext;
    private RecyclerView mRvIconList;
    private final ArrayList<IconAdapter.Item> mItems = new ArrayList<>();
    /**
     * Index into mCbySwitch.keyList of the selected key, or -1 when none is known yet.
     */
    private int mSelectKeyIndex = -1;


    public CbySwitchLightIconFragment() {

    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cby_switch_light_icon, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LEDType type = (LEDType) Objects.requireNonNull(getArguments()).getSerializable("LED_TYPE");
        mDatabase = AppDatabase.getInstance(mContext);
        // A blocking read gives mCbySwitch a value before any listener can fire; the subscription
        // below replaces it with each later emission.
        mCbySwitch = mDatabase.deviceDao().getCbySwitch(type).blockingFirst();
        initView(view);
        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            ((CbySwitchActivity)requireActivity()).receiveFlagFromFragment(requireActivity(), false);
            onFragmentBackPressed();
        });
        view.findViewById(R.id.txt_save).setOnClickListener(v -> {
            ((CbySwitchActivity)requireActivity()).receiveFlagFromFragment(requireActivity(), true);
            onFragmentBackPressed();
        });
        // Each database emission, including those caused by this fragment's own saves, replaces
        // the switch and re-applies the highlight on the main thread.
        mDisposable = AppDatabase.getInstance(mContext).deviceDao().getCbySwitch(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cbySwitch -> {
                    mCbySwitch = cbySwitch;
                    refreshUI();
                });
    }

    @Override
    protected void onFragmentBackPressed() {
        if(!isAdded()){
            return;
        }
        // Removes the highlight so the shared item list does not keep a selected flag after
        // leaving.
        setIconBackground(mOriginIcon, false);
        final CbySwitchActivity activity = (CbySwitchActivity) requireActivity();
        activity.onUnifiedBackPressed();
    }

    private void refreshUI(){
        // Remembered so the previous highlight is cleared only when an earlier refresh had set
        // one.
        int lastIndex = mSelectKeyIndex;
        // The key's id string is parsed as its position in keyList, so a selected key with id "2"
        // gives index 2; if several keys are selected the last one wins, and if none is, the old
        // index is kept.
        for(CbySwitchKey key: mCbySwitch.keyList){
            if(key.keySelected){
                mSelectKeyIndex = Integer.parseInt(key.id);
            }
        }
        if(lastIndex != -1){
            setIconBackground(mOriginIcon, false);
        }
        if(mSelectKeyIndex != -1){
            mOriginIcon = mCbySwitch.keyList.get(mSelectKeyIndex).keyIcon;
            setIconBackground(mOriginIcon, true);
            Log.d(TAG, "refreshUI: mSelectKeyIndex " + mSelectKeyIndex);
            // The grid is scrolled only to icons that have a grid cell; there a grid position
            // equals the enum ordinal.
            if(!(mOriginIcon.isPhoto() || mOriginIcon.isNull())){
                mRvIconList.smoothScrollToPosition(mOriginIcon.ordinal());
            }
        }
    }

    /**
     * 設定Item背景顏色
     * @param icon 圖案的icon
     * @param select 是否被選取, true 代表選取, false 代表未選取
     */
    private void setIconBackground(CbySwitchIcon icon, boolean select){
        // Null, photo and null-icon values have no grid cell, so nothing is marked.
        if(icon == null
                || icon.isPhoto()
                || icon.isNull()){
            return;
        }
        // Grid items are created in enum order from ordinal 0, so the ordinal is also the list
        // index and adapter position.
        final int index = icon.ordinal();
        mItems.get(index).isSelect = select;
        // The adapter does not override the payload form of onBindViewHolder, so this rebinds the
        // item in full, which updates its tint.
        mAdapter.notifyItemChanged(index, 0);
    }

    private void initView(View v) {
        // 創建launcher
        mGetContentLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // Handle the returned Uri
                    if (uri != null){
                        // The old grid highlight is cleared before the photo replaces the key's
                        // icon.
                        setIconBackground(mOriginIcon, false);
                        saveImageUri(uri);
                    }
                }
        );

        v.findViewById(R.id.txt_photo).setOnClickListener(v1 -> {
            // Without a selected key there is nowhere to store the photo, so the picker is not
            // opened.
            if(mSelectKeyIndex != -1){
                mGetContentLauncher.launch("image/*");
            }
        });
        // The list is filled only once, so a recreated view reuses the same items and their
        // selected flags.
        if(mItems.isEmpty()){
            // Adds every icon constant except the last two, in ordinal order.
            for(int i = 0; i < CbySwitchIcon.values().length-2; i++){
                mItems.add(new IconAdapter.Item(CbySwitchIcon.values()[i], false));
            }
        }
        mRvIconList = v.findViewById(R.id.rv_icon);
        GridLayoutManager manager = new GridLayoutManager(mContext, 5);
        mAdapter = new IconAdapter(mContext, mItems, mImgClickListener);
        mRvIconList.setAdapter(mAdapter);
        mRvIconList.setLayoutManager(manager);
        mRvIconList.setHasFixedSize(true);
    }

    private void saveImageUri(Uri uri){
        // Opening, decoding and compressing the image run on a new thread to keep this work off
        // the main thread.
        new Thread(() -> {
            // Read through its own stream before decoding, because decodeStream below consumes the
            // second stream.
            final int orientation = getOrientation(uri);
            try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
                try(ByteArrayOutputStream baos = new ByteArrayOutputStream()){
                    Bitmap pulled = BitmapFactory.decodeStream(inputStream);
                    // A file that is not a decodable image leaves the key unchanged.
                    if(pulled == null){
                        Log.e(TAG, CLASS_NAME + "saveImageUri: image could not be decoded");
                        return;
                    }
                    Bitmap resize = resizeBitMap(pulled, orientation);
                    // JPEG at quality 70, Base64-encoded with NO_WRAP, gives a single-line string
                    // that can be stored as text in keyIconUri.
                    resize.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    final byte[] bytes = baos.toByteArray();
                    final String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    // The key is switched to a photo icon so the grid has nothing to highlight;
                    // the save triggers a database emission, and refreshUI then runs again.
                    mCbySwitch.keyList.get(mSelectKeyIndex).keyIcon = CbySwitchIcon.PHOTO_URI;
                    mCbySwitch.keyList.get(mSelectKeyIndex).keyIconUri = base64;
                    saveCbySwitch(mCbySwitch);
                    resize.recycle();
                }
            } catch (IOException e) {
                Log.e(TAG, CLASS_NAME + "saveImageUri: " + e.getMessage());
            }
        }).start();
    }

    private Bitmap resizeBitMap(Bitmap bitmap, int orientation){
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Scales every image to 120 px wide while keeping its aspect ratio, so 480x640 gets scale
        // 0.25 and becomes 120x160.
        final float scale = ((float)120/width);
        final Matrix matrix = new Matrix();
        // EXIF values 2 and 4 are horizontal and vertical flips, passed through unchanged by
        // getOrientation; a negative scale on one axis mirrors the image.
        if(orientation == 2){
            matrix.postScale(-scale, scale);
        }else if(orientation == 4){
            matrix.postScale(scale, -scale);
        }else{
            matrix.postScale(scale, scale);
            // Any other value is an angle in degrees from getOrientation: 0, 90, 180 or 270.
            matrix.postRotate(orientation);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

    }

    /**
     * 獲取圖片方向屬性
     * @param uri 圖片的uri
     * @return 圖片的角度, or the flip orientation value for horizontal/vertical flips; 0 if any error occurs
     */
    private int getOrientation(Uri uri){
        // Stays NORMAL if the stream or EXIF read fails, so the result is then 0 and the image is
        // only scaled.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream exifInputStream = mContext.getContentResolver().openInputStream(uri)) {
            Objects.requireNonNull(exifInputStream, "image uri input stream is null");
            ExifInterface exifInterface = new ExifInterface(exifInputStream);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e(TAG, CLASS_NAME + "getOrientation: " + e.getMessage());
        }
        // Rotations become degrees, so ROTATE_90 gives 90 for postRotate. Flips keep their EXIF
        // code, and every other value, including transpose and transverse, gives 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return orientation;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                break;
        }
        return 0;
    }

    private void saveCbySwitch(CbySwitch cbySwitch){
        // Runs on the io scheduler with no result handling; the updated row reaches the UI through
        // the subscription in onViewCreated.
        mDatabase.deviceDao().updateCbySwitch(cbySwitch)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * 設定Item點擊事件
     */
    private final IconAdapter.Listener mImgClickListener = new IconAdapter.Listener() {
        // Does nothing until a key is selected. Otherwise it removes the old highlight, clears any
        // stored photo data, marks the clicked cell, and saves the new icon for the key.
        @Override
        public void onIconClick(IconAdapter.Item item, int position) {
            // set icon before change to normal
            if (mSelectKeyIndex != -1) {
                setIconBackground(mOriginIcon, false);
                if(!mCbySwitch.keyList.get(mSelectKeyIndex).keyIconUri.isEmpty()){
                    mCbySwitch.keyList.get(mSelectKeyIndex).keyIconUri = "";
                }
                IconAdapter.Item item2 = mItems.get(position);
                item2.isSelect = true;
                mAdapter.notifyItemChanged(position, 0);
                // set icon after change to selected
                mCbySwitch.keyList.get(mSelectKeyIndex).keyIcon = item.icon;
                mOriginIcon = item.icon;
                saveCbySwitch(mCbySwitch);
            }
        }
    };

    /**
     * Draws each Item as an icon tinted white when selected and translucent white otherwise, and
     * reports taps to the listener with the item and its position.
     */
    public static class IconAdapter extends RecyclerView.Adapter<IconAdapter.ViewHolder>{
        private final LayoutInflater mLayoutInflater;
        private final ArrayList<Item> mItem;
        private final Listener mListener;
        public interface Listener{
            /**
             * 當Item被按下
             * @param item 被按下的{@link Item}
             * @param position 被按下的Position
             */
            void onIconClick(Item item, int position);
        }
        public static class ViewHolder extends RecyclerView.ViewHolder{
            private final ImageView imgIcon;
            ViewHolder(@NonNull View view) {
                super(view);
                imgIcon = view.findViewById(R.id.img_icon);
            }
        }

        public static class Item{
            public CbySwitchIcon icon;
            public boolean isSelect;
            public Item(CbySwitchIcon icon, boolean isSelect) {
                this.icon = icon;
                this.isSelect = isSelect;
            }
        }

        public IconAdapter(Context context, ArrayList<Item> item, Listener listener) {
            mItem = item;
            mLayoutInflater = LayoutInflater.from(context);
            mListener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(mLayoutInflater.inflate(R.layout.item_switch_icon, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Item item = mItem.get(position);
            holder.imgIcon.setImageResource(item.icon.getIconId());
            holder.imgIcon.setSelected(item.isSelect);
            holder.imgIcon.setColorFilter(item.isSelect ? mLayoutInflater.getContext().getResources().getColor(R.color.white) : mLayoutInflater.getContext().getResources().getColor(R.color.cby_switch_white_t70));
            // The bound position is captured in the listener, which stays valid because the list
            // never changes size after it is filled.
            holder.imgIcon.setOnClickListener(v -> mListener.onIconClick(item, position));
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputes the selected key each time the fragment becomes visible, since onStop resets
        // it.
        refreshUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forces the next refreshUI to find the selected key afresh and skip clearing a highlight
        // from before.
        mSelectKeyIndex = -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the database subscription along with the view, so later emissions no longer call
        // refreshUI.
        mDisposable.dispose();
    }
}
