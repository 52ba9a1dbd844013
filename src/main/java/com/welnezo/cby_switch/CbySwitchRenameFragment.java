/*
 * Lets the user rename the keys of one CbySwitch, chosen by the LED_TYPE argument, while the
 * hosting CbySwitchActivity shows a live preview. onViewCreated reads the switch once, blocking,
 * to fill mNameList with every key's name by list position, then subscribes to the same query so
 * that the selected key's name fills the edit field. Each accepted edit is pushed into the
 * activity's item list and into mNameList. Save copies mNameList back into the keys and writes
 * them to the database, while Cancel discards it. Both buttons report their outcome through
 * receiveFlagFromFragment and then go back.
 */
package com.welnezo.cby_switch;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.data.LEDType;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CbySwitchKey;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Objects;

public class CbySwitchRenameFragment extends BaseFragment {
    private Context mContext;
    private TextView mTxtError;
    /**
     * Index of the key being renamed, parsed from the selected key's id. While it is -1, edits are
     * not applied anywhere, and onPause forces it to -1 until resume.
     */
    private int mSelectKeyIndex = -1;
    /**
     * Keeps the selected index across onPause and onResume, so the text watcher ignores changes in
     * between.
     */
    private int mPausedKeyIndex = -1;
    private AppDatabase mDatabase;
    private CbySwitch mCbySwitch;
    private Disposable mDisposable;
    private EditText mEdtName;
    private InputMethodManager mInputMethodManager = null;
    /**
     * Pending names by key index. Edits are stored under the parsed key id, but Save reads the map
     * by list position, so an edit reaches the key whose list position equals that id.
     */
    private final HashMap<Integer, String> mNameList = new HashMap<>();

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only names of at most nine characters are forwarded. A longer name leaves the
            // preview and mNameList at the last valid name while the error text shows.
            String name = String.valueOf(s);
            if (isRenameValid(name) && mSelectKeyIndex > -1) {
                ((CbySwitchActivity)requireActivity()).mItems.get(mSelectKeyIndex).name = name;
                ((CbySwitchActivity)requireActivity()).mAdapter.notifyItemChanged(mSelectKeyIndex);
                mNameList.put(mSelectKeyIndex, name);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cby_switch_rename, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LEDType ledType = (LEDType) Objects.requireNonNull(getArguments()).getSerializable("LED_TYPE");
        mDatabase = AppDatabase.getInstance(mContext);
        mCbySwitch = mDatabase.deviceDao().getCbySwitch(ledType).blockingFirst();
        // Snapshot taken before any edit, used by Cancel to put the selected key's old name back.
        CbySwitch original = mCbySwitch.cloneCbySwitch();
        for (int i = 0; i < mCbySwitch.keyList.size(); i++) {
            CbySwitchKey key = mCbySwitch.keyList.get(i);
            mNameList.put(i, key.keyName);
        }

        mTxtError = view.findViewById(R.id.txt_error);
        mEdtName = view.findViewById(R.id.edt_name);
        mEdtName.setHorizontallyScrolling(true);
        mEdtName.addTextChangedListener(mTextWatcher);
        mInputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the window from resizing or panning when the keyboard opens.
        requireActivity().getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        view.setOnClickListener(v -> hideSoftInput(mEdtName));
        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            mNameList.clear();
            hideSoftInput(mEdtName);
            ((CbySwitchActivity)requireActivity()).receiveFlagFromFragment(requireActivity(), false);
            if (mSelectKeyIndex > -1) {
                // Setting the original text fires the watcher, which writes the old name back into
                // the activity's item and refreshes its row, undoing the preview.
                mEdtName.setText(original.keyList.get(mSelectKeyIndex).keyName);
            }
            onFragmentBackPressed();
        });
        view.findViewById(R.id.txt_save).setOnClickListener(v -> {
            // apply edited names
            for (int index = 0; index < mCbySwitch.keyList.size(); index++) {
                CbySwitchKey key = mCbySwitch.keyList.get(index);
                // Only keys whose pending name differs are written. For example, if the key at
                // index 2 was retyped as Kitchen, only keyList[2] changes.
                if (!key.keyName.equals(mNameList.get(index))) {
                    key.keyName = mNameList.get(index);
                }
            }
            hideSoftInput(mEdtName);
            mNameList.clear();
            // The update runs on an io thread and is not awaited; the fragment goes back at once.
            saveCbySwitch(mCbySwitch);
            ((CbySwitchActivity)requireActivity()).receiveFlagFromFragment(requireActivity(), true);
            onFragmentBackPressed();
        });

        // Every emission of this query re-reads which key is selected and refreshes the field from
        // it.
        mDisposable = AppDatabase.getInstance(mContext).deviceDao().getCbySwitch(ledType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cbySwitch -> {
                    mCbySwitch = cbySwitch;
                    for (CbySwitchKey key : cbySwitch.keyList) {
                        if (key.keySelected) {
                            // The key's id string, parsed as an int, becomes the index used for
                            // the preview and for mNameList.
                            mSelectKeyIndex = Integer.parseInt(key.id);
                            mEdtName.setText(key.keyName);
                            mEdtName.setSelection(key.keyName.length());
                            mTxtError.setVisibility(View.GONE);

                            // Focus and the keyboard are requested 200 ms after the text is set.
                            new Handler().postDelayed(() -> {
                                mEdtName.requestFocus();
                                showSoftInput(mEdtName);
                            }, 200);
                        }
                    }
                    // Empties the field when no emission so far has found a selected key.
                    if (mSelectKeyIndex == -1) {
                        mEdtName.setText("");
                    }
                });
    }

    @Override
    protected void onFragmentBackPressed() {
        // requireActivity throws when the fragment is not attached, so a late call is ignored
        // here.
        if (isAdded()) {
            ((CbySwitchActivity)requireActivity()).onUnifiedBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPausedKeyIndex = mSelectKeyIndex;
        mSelectKeyIndex = -1;
        hideSoftInput(mEdtName);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPausedKeyIndex > -1) {
            mSelectKeyIndex = mPausedKeyIndex;
            mPausedKeyIndex = -1;
        }
    }

    private void hideSoftInput(EditText edt) {
        // Hides the keyboard only when this field is the active input target.
        if(mInputMethodManager.isActive(edt)){
            mInputMethodManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
        }
    }

    private void showSoftInput(EditText edt) {
        mInputMethodManager.showSoftInput(edt, InputMethodManager.SHOW_FORCED);
    }

    private boolean isRenameValid(String name) {
        // More than nine characters fails. A 10-character name shows the info_name_char_9 error
        // and returns false, while a 9-character name hides the error and returns true.
        if (name.length() > 9) {
            mTxtError.setVisibility(View.VISIBLE);
            mTxtError.setText(R.string.info_name_char_9);
            return false;
        } else {
            mTxtError.setVisibility(View.GONE);
            return true;
        }
    }

    private void saveCbySwitch(CbySwitch cbySwitch) {
        mDatabase.deviceDao().updateCbySwitch(cbySwitch)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the subscription started in onViewCreated, so no later emission touches the
        // destroyed views.
        mDisposable.dispose();
    }
}
