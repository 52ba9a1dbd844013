/*
 * Shows the preset picker dialog and keeps the app's dynamic shortcuts in step with it. The list
 * starts with a "turn off all" row, followed by the caller's presets, and each row can be
 * published as a dynamic shortcut whose id is the LED type, an underscore and the row name. The
 * constructor and refreshShortcut load the dynamic shortcuts into a map of id to pinned state, and
 * the dialog uses that map to flag rows. New shortcuts go through addToShortcut or the turn-off
 * rename flow, then pushShortcut and createShortcutInfo, after which refreshShortcut updates the
 * open list. When a shortcut later opens the app, checkAssistantIntent reads its extras back and
 * routes to turn-off-all or to a preset index.
 */
package com.welnezo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.adapter.PresetListAdapter;
import com.welnezo.view.TypesButtonClickLisener;
import com.welnezo.view.TypesConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AssistantClass {

    private final LayoutInflater mInflater;
    /**
     * Preferences key under which the current turn-off-all label is stored; the caller supplies it
     * rather than it being fixed.
     */
    public final String TURN_OFF_ALL;
    /**
     * Intent extra keys written by createShortcutInfo; SHORTCUT_ID and PRESET_NAME are read back
     * in checkAssistantIntent.
     */
    public static final String LED_ADDRESS = "LED_ADDRESS";
    public static final String SHORTCUT_ID = "SHORTCUT_ID";
    public static final String PRESET_NAME = "PRESET_NAME";
    public static final String LED_TYPE = "LED_TYPE";
    /**
     * Dynamic shortcuts as last read. New labels are checked against their short labels, so the
     * list is reloaded after pushes and removals.
     */
    private List<ShortcutInfoCompat> mShortcutInfoList;
    // shortcut id -> whether the shortcut is pinned
    private final HashMap<String, Boolean> mShortcutMap = new HashMap<>();
    /**
     * Rows shown in the dialog: index 0 is the turn-off-all row and index i+1 is preset i of the
     * caller's list. Each showPresetListDialog call replaces it.
     */
    private ArrayList<PresetListAdapter.Item> mPresetList = new ArrayList<>();
    private PresetListAdapter mPresetListAdapter;
    private AlertDialog selectPresetDialog;
    /**
     * Current turn-off-all label. It forms that row's shortcut id, so renaming it changes which id
     * checkAssistantIntent treats as turn-off-all.
     */
    private String mTurnOffName;
    private final SharedPreferences mSharedPreferences;
    private final String mLedType, mDeviceAddress;
    private final Context mContext;

    public AssistantClass(Context context, String ledType, String turnOffAllKey) {
        // Without a device address, shortcut intents carry an empty address extra.
        this(context, ledType, "", turnOffAllKey);
    }

    public AssistantClass(Context context, String ledType, String deviceAddress, String turnOffAllKey) {
        mContext = context;
        mLedType = ledType;
        mDeviceAddress = deviceAddress;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShortcutInfoList = ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC);
        mShortcutMap.clear();
        TURN_OFF_ALL = turnOffAllKey;
        for (ShortcutInfoCompat shortcutInfo : mShortcutInfoList) {
            mShortcutMap.put(shortcutInfo.getId(), shortcutInfo.isPinned());
        }
        mSharedPreferences = mContext.getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE);
        // Falls back to the default label until a rename has been saved to preferences.
        mTurnOffName = mSharedPreferences.getString(TURN_OFF_ALL, mContext.getString(R.string.label_turn_off_all));
    }

    /**
     * Callbacks from the preset dialog. Preset positions passed here are list indices that do not
     * count the turn-off-all row.
     */
    public interface Listener {
        void onDeleteItemClick(int position);

        void onPresetItemClick(int position);

        void onAddPresetClick(String newPreset);

        void onTurnOffAllClick();
    }

    // The first list row is the "turn off all" entry, so preset positions are offset by one.
    public void removePresetItem(int position) {
        // Needs showPresetListDialog to have run first, because the adapter is used without a null
        // check. Example: preset 2 is row 3, and the shortcut removed is the LED type plus "_"
        // plus row 3's name.
        PresetListAdapter.Item removeItem = mPresetList.get(position + 1);
        ShortcutManagerCompat.removeDynamicShortcuts(mContext, Collections.singletonList(mLedType + "_" + removeItem.name));
        refreshShortcut(mContext);
        mPresetList.remove(position + 1);
        mPresetListAdapter.notifyItemRemoved(position + 1);
        // Rows after the removed one shift up and are rebound. With 6 rows, removing row 3 leaves
        // 5, so rows 3 to 4 are refreshed (count 5 - 3 = 2).
        mPresetListAdapter.notifyItemRangeChanged(position + 1, mPresetList.size() - (position + 1));
    }

    public void addPresetItem(String presetName) {
        // A new preset starts unflagged because it has no shortcut yet. If the dialog has never
        // been shown there is no adapter, and the item only joins a list that the next
        // showPresetListDialog replaces.
        mPresetList.add(new PresetListAdapter.Item(presetName, false));
        if (mPresetListAdapter != null) {
            mPresetListAdapter.notifyItemInserted(mPresetList.size() - 1);
        }
    }

    public void closePresetDialog() {
        if (selectPresetDialog != null && selectPresetDialog.isShowing()) {
            selectPresetDialog.dismiss();
        }
    }

    public void showPresetListDialog(List<String> presetList, Listener listener) {
        // Read again on each showing because the rename and reset flows write this label to
        // preferences.
        mTurnOffName = mSharedPreferences.getString(TURN_OFF_ALL, mContext.getString(R.string.label_turn_off_all));
        View contentView = mInflater.inflate(R.layout.layout_list_presets_new, null);
        selectPresetDialog = new AlertDialog.Builder(mContext)
                .setView(contentView)
                .setCancelable(false)
                .show();
        Window window = selectPresetDialog.getWindow();
        window.setBackgroundDrawableResource(R.color.clear);
        contentView.findViewById(R.id.txt_ok).setOnClickListener(v -> selectPresetDialog.dismiss());
        contentView.findViewById(R.id.txt_ok).setOnClickListener(v -> selectPresetDialog.dismiss());
        CheckBox ckEdit = contentView.findViewById(R.id.cb_edit_preset);
        RecyclerView rvPreset = contentView.findViewById(R.id.rv_preset);
        mPresetList = new ArrayList<>();
        // A row is flagged only when a shortcut with its id exists and is pinned. An unpinned
        // dynamic shortcut leaves the row unflagged.
        mPresetList.add(new PresetListAdapter.Item(mTurnOffName, mShortcutMap.containsKey(mLedType + "_" + mTurnOffName) && Boolean.TRUE.equals(mShortcutMap.get(mLedType + "_" + mTurnOffName))));
        for (String presetName : presetList) {
            mPresetList.add(new PresetListAdapter.Item(presetName, mShortcutMap.containsKey(mLedType + "_" + presetName) && Boolean.TRUE.equals(mShortcutMap.get(mLedType + "_" + presetName))));
        }
        mPresetListAdapter = new PresetListAdapter(mContext, mPresetList, new PresetListAdapter.Listener() {
            @Override
            public void onItemClick(PresetListAdapter.Item item, int position) {
                // Adapter positions include the turn-off-all row, so row 0 goes to
                // onTurnOffAllClick and row n goes to preset n-1.
                if (position == 0) {
                    listener.onTurnOffAllClick();
                } else {
                    listener.onPresetItemClick(position - 1);
                }
                selectPresetDialog.dismiss();
            }

            @Override
            public void onAddShortcutClick(PresetListAdapter.Item item, int position) {
                // Any existing dynamic shortcut with this id, pinned or not, shows the
                // instructions instead of pushing a new shortcut.
                if (mShortcutMap.containsKey(mLedType + "_" + item.name)) {
                    showStepByStep();
                } else {
                    // For row 0 the user is first asked for a name. The label becomes the turn-off
                    // prefix string, a space and the typed text.
                    if (position == 0) {
                        View view = mInflater.inflate(R.layout.dialog_add_new_preset, null);
                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                .setView(view)
                                .show();
                        Window window = dialog.getWindow();
                        window.setBackgroundDrawableResource(R.color.clear);
                        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialog.dismiss());
                        EditText edtShortcutName = view.findViewById(R.id.edt_shortcut_name);
                        view.findViewById(R.id.txt_turn_off).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.txt_confirm).setOnClickListener(v -> {
                            String renameItem = mContext.getString(R.string.label_turn_off) + " " + edtShortcutName.getText().toString();
                            // Empty input is ignored and the dialog stays open; the prefixed label
                            // built above is then unused.
                            if (edtShortcutName.getText().toString().isEmpty()) {
                                return;
                            }
                            // The new label must differ from every row name and from every
                            // existing shortcut label. On a clash the error text and red border
                            // are shown and the dialog stays open.
                            for (PresetListAdapter.Item presetItem : mPresetList) {
                                if (presetItem.name.equals(renameItem)) {
                                    TextView txtAlreadySameName = view.findViewById(R.id.txt_already_has_same_name);
                                    txtAlreadySameName.setVisibility(View.VISIBLE);
                                    edtShortcutName.setBackgroundResource(R.drawable.shape_red_stroke_1dp_radius_5dp);
                                    return;
                                }
                            }
                            for (ShortcutInfoCompat shortcutInfo : mShortcutInfoList) {
                                if (shortcutInfo.getShortLabel().equals(renameItem)) {
                                    TextView txtAlreadySameName = view.findViewById(R.id.txt_already_has_same_name);
                                    txtAlreadySameName.setVisibility(View.VISIBLE);
                                    edtShortcutName.setBackgroundResource(R.drawable.shape_red_stroke_1dp_radius_5dp);
                                    return;
                                }
                            }
                            // The preferences keep the label for later sessions, and updating
                            // mTurnOffName below makes checkAssistantIntent and refreshShortcut
                            // use the new id.
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString(TURN_OFF_ALL, renameItem);
                            editor.apply();
                            mPresetList.get(0).name = renameItem;
                            mPresetListAdapter.notifyItemChanged(0);
                            // The id is the LED type plus the new label, and both the preset name
                            // and the shortcut label are the new label.
                            pushShortcut(mLedType + "_" + renameItem, renameItem, renameItem);
                            mTurnOffName = renameItem;
                            dialog.dismiss();
                        });
                    } else {
                        // Preset rows publish under their own name; addToShortcut deals with label
                        // clashes.
                        addToShortcut(mLedType + "_" + item.name, item.name);
                    }
                }
                // Runs on every add-shortcut click, whichever branch was taken, and does not wait
                // for the rename dialog.
                checkAndShowLowVersionDialog();
            }

            @Override
            public void onEditShortcutClick(PresetListAdapter.Item item) {
                editAssistant();
                checkAndShowLowVersionDialog();
            }

            @Override
            public void onAddPresetClick() {
                View addPresetContentView = mInflater.inflate(R.layout.dialog_add_new_preset, null);
                AlertDialog dialogAddPreset = new AlertDialog.Builder(mContext)
                        .setView(addPresetContentView)
                        .show();
                Window window1 = dialogAddPreset.getWindow();
                window1.setBackgroundDrawableResource(R.color.clear);
                addPresetContentView.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialogAddPreset.dismiss());
                EditText edtPresetName = addPresetContentView.findViewById(R.id.edt_shortcut_name);
                TextView txtAlreadySameName = addPresetContentView.findViewById(R.id.txt_already_has_same_name);
                // The name must be non-empty and unlike any row name, including the turn-off-all
                // label. The caller is told before the row is appended.
                addPresetContentView.findViewById(R.id.txt_confirm).setOnClickListener(v -> {
                    String presetName = edtPresetName.getText().toString();
                    if (presetName.equals("")) {
                        return;
                    }
                    for (PresetListAdapter.Item presetItem : mPresetList) {
                        if (presetItem.name.equals(presetName)) {
                            txtAlreadySameName.setVisibility(View.VISIBLE);
                            edtPresetName.setBackgroundResource(R.drawable.shape_red_stroke_1dp_radius_5dp);
                            return;
                        }
                    }
                    listener.onAddPresetClick(presetName);
                    addPresetItem(presetName);
                    dialogAddPreset.dismiss();
                });
            }

            @Override
            public void onDeletePresetClick(PresetListAdapter.Item item, int posistion) {
                // Deleting row 0 resets it instead of removing it. After confirmation its shortcut
                // is removed, the default label is saved and the row's flag is cleared.
                if (posistion == 0) {
                    TypesConfirmDialog.showConfirm(mContext, R.string.label_reset_to_default);
                    TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {
                        @Override
                        public void onOkButtonClick() {
                            ShortcutManagerCompat.removeDynamicShortcuts(mContext, Collections.singletonList(mLedType + "_" + item.name));
                            String turnOffByDefault = mContext.getString(R.string.label_turn_off_all);
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString(TURN_OFF_ALL, turnOffByDefault);
                            editor.apply();
                            mPresetList.get(0).name = turnOffByDefault;
                            mPresetList.get(0).isAddShortcut = false;
                            mPresetListAdapter.notifyItemChanged(0);
                        }

                        @Override
                        public void onCancelButtonClick() {

                        }
                    });
                }
                // Runs straight away, without waiting for the confirmation dialog, and passes the
                // row index minus one.
                listener.onDeleteItemClick(posistion - 1);
            }
        });
        rvPreset.setAdapter(mPresetListAdapter);
        // Switches the adapter's edit mode and swaps the checkbox text between the edit and done
        // labels.
        ckEdit.setOnCheckedChangeListener((compoundButton, isEdit) -> {
            if (isEdit) {
                compoundButton.setText(mContext.getString(R.string.label_done));
            } else {
                compoundButton.setText(mContext.getString(R.string.label_edit));
            }
            mPresetListAdapter.setEdit(isEdit);
        });
        // The low-version notice appears each time the list is shown on an affected device.
        checkAndShowLowVersionDialog();
    }

    /**
     * Publishes a preset's shortcut. If an existing shortcut already shows this label, a dialog
     * prefilled with it asks for a label that matches none. The shortcut is then pushed with the
     * same id and preset name but the new label, and the loop returns after the first clash.
     * Example: pushing "Relax" while a shortcut labelled "Relax" exists asks for something like
     * "Relax 2".
     */
    private void addToShortcut(String id, String name) {
        for (ShortcutInfoCompat shortcutInfo : mShortcutInfoList) {
            if (shortcutInfo.getShortLabel().equals(name)) {
                View view = mInflater.inflate(R.layout.dialog_create_reuse_commands, null);
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setView(view)
                        .show();
                EditText edtShortcutName = view.findViewById(R.id.edt_shortcut_name);
                edtShortcutName.setBackgroundResource(R.drawable.shape_red_stroke_1dp_radius_5dp);
                edtShortcutName.setText(name);
                view.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialog.dismiss());
                view.findViewById(R.id.txt_confirm).setOnClickListener(v -> {
                    String updateShortcutName = edtShortcutName.getText().toString();
                    if (updateShortcutName.equals("")) {
                        return;
                    }
                    for (ShortcutInfoCompat shortcutInfo1 : mShortcutInfoList) {
                        if (shortcutInfo1.getShortLabel().equals(updateShortcutName)) {
                            edtShortcutName.setBackgroundResource(R.drawable.shape_red_stroke_1dp_radius_5dp);
                            return;
                        }
                    }
                    dialog.dismiss();
                    pushShortcut(id, name, updateShortcutName);
                });
                return;
            }
        }
        // Empty names publish nothing.
        if (name.isEmpty()) {
            return;
        }
        pushShortcut(id, name, name);
    }

    /**
     * Pushes one dynamic shortcut. On success the shortcut list and map are reloaded so row flags
     * and later clash checks see the new shortcut; on failure a toast is shown.
     */
    private void pushShortcut(String id, String name, String newName) {
        ShortcutInfoCompat shortcutInfo = createShortcutInfo(id, name, newName);
        boolean isSuccess = ShortcutManagerCompat.pushDynamicShortcut(mContext, shortcutInfo);
        if (isSuccess) {
            View view = mInflater.inflate(R.layout.dialog_successfully_joined, null);
            AlertDialog pinShortcutDialog = new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setView(view)
                    .show();
            // The success dialog stays open under the instructions dialog; only its close button
            // dismisses it.
            view.findViewById(R.id.txt_step_by_step).setOnClickListener(v -> {
                showStepByStep();
            });
            view.findViewById(R.id.txt_close).setOnClickListener(v -> pinShortcutDialog.dismiss());
            refreshShortcut(mContext);
        } else {
            Toast.makeText(mContext, "Add Fail", Toast.LENGTH_LONG).show();
        }
    }

    private void showStepByStep() {
        View view = mInflater.inflate(R.layout.dialog_tips_add_assistant, null);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(view)
                .show();
        view.findViewById(R.id.img_add_assistant).setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * The intent carries the id and the original preset name separately from the label. This way a
     * shortcut relabelled in addToShortcut still resolves to its preset in checkAssistantIntent.
     */
    private ShortcutInfoCompat createShortcutInfo(String id, String name, String newName) {
        Intent shortcutIntent = new Intent(mContext, HomeActivity.class);
        shortcutIntent.putExtra(SHORTCUT_ID, id);
        shortcutIntent.putExtra(PRESET_NAME, name);
        shortcutIntent.putExtra(LED_TYPE, mLedType);
        shortcutIntent.putExtra(LED_ADDRESS, mDeviceAddress);
        // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and delivers the
        // intent to it, instead of stacking a new instance.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        // The label is also bound as the "feature" parameter of the OPEN_APP_FEATURE capability.
        return new ShortcutInfoCompat.Builder(mContext, id)
                .setShortLabel(newName)
                .setLongLabel(newName)
                .setIntent(shortcutIntent)
                .addCapabilityBinding("actions.intent.OPEN_APP_FEATURE", "feature", Collections.singletonList(newName))
                .build();
    }

    private void editAssistant() {
        View view = mInflater.inflate(R.layout.dialog_tips_edit_assistant, null);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(view)
                .show();
        view.findViewById(R.id.img_edit_assistant).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Reloads the shortcuts. Only while the preset dialog is open, it updates the flag of each row
     * whose id still exists; rows with no matching shortcut keep their previous flag.
     */
    public void refreshShortcut(Context context) {
        mShortcutInfoList = ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC);
        mShortcutMap.clear();
        for (ShortcutInfoCompat shortcutInfo : mShortcutInfoList) {
            mShortcutMap.put(shortcutInfo.getId(), shortcutInfo.isPinned());
        }
        if (selectPresetDialog != null && selectPresetDialog.isShowing() && mPresetListAdapter != null && mPresetList != null) {
            for (PresetListAdapter.Item item : mPresetList) {
                if (mShortcutMap.containsKey(mLedType + "_" + item.name)) {
                    mPresetList.get(mPresetList.indexOf(item)).isAddShortcut = Boolean.TRUE.equals(mShortcutMap.get(mLedType + "_" + item.name));
                    mPresetListAdapter.notifyItemChanged(mPresetList.indexOf(item));
                }
            }
            // Row 0 is looked up by the current turn-off label.
            if (mShortcutMap.containsKey(mLedType + "_" + mTurnOffName)) {
                mPresetList.get(0).isAddShortcut = Boolean.TRUE.equals(mShortcutMap.get(mLedType + "_" + mTurnOffName));
                mPresetListAdapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * Does nothing unless the intent carries both the preset name and shortcut id extras. Example:
     * with LED type "strip", id "strip_Relax" and list ["Party", "Relax"], presetIndex is 1 and
     * isPreset("Relax", 1) runs. A name missing from the list shows the not-found dialog instead.
     */
    public void checkAssistantIntent(Intent intent, ArrayList<String> presetNameList, IntentCallback callback) {
        if (intent.getExtras() != null && intent.getStringExtra(PRESET_NAME) != null && intent.getStringExtra(SHORTCUT_ID) != null) {
            String presetName = intent.getStringExtra(PRESET_NAME);
            String shortcutId = intent.getStringExtra(SHORTCUT_ID);
            // Matches only the current turn-off label, so a shortcut pushed under an earlier label
            // goes on to the preset lookup.
            if (shortcutId.equals(mLedType + "_" + mTurnOffName)) {
                callback.isTurnOffAll();
            } else {
                int presetIndex = presetNameList.indexOf(presetName);
                if (presetIndex < 0) {
                    View view = mInflater.inflate(R.layout.dialog_preset_not_found, null);
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setView(view)
                            .show();
                    view.findViewById(R.id.txt_ok).setOnClickListener(v -> dialog.dismiss());
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    return;
                }
                callback.isPreset(presetName, presetIndex);
            }
        }
    }

    /**
     * Result of checkAssistantIntent: presetIndex is the name's position in the list the caller
     * passed.
     */
    public interface IntentCallback {
        void isPreset(String presetName, int presetIndex);

        void isTurnOffAll();
    }

    private void checkAndShowLowVersionDialog() {
        // Shown only on devices below API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            new AlertDialog.Builder(mContext)
                    .setMessage(mContext.getString(R.string.msg_low_version))
                    .setPositiveButton(mContext.getString(R.string.button_ok), (dialog, which) -> {
                    })
                    .show();
        }
    }
}
