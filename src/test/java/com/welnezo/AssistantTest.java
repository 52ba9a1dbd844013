/*
 * Drives AssistantClass's preset dialog, its shortcut creation and intent handling, and the tips
 * screen under Robolectric. It clicks real views and checks the callbacks, dynamic shortcuts and
 * visibility that result. Each test opens a host activity through StartUpTest, and the shared
 * teardown closes it. Calls to the dialog's listener are recorded as strings, so one assertion
 * checks both which events fired and their order.
 */
package com.welnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The preset dialog, shortcuts and the steps screen. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    /**
     * Filled by the listener in the order events fire, for example "add Beach" then "preset 0".
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void close() {
        StartUpTest.closeAll();
    }

    private AssistantClass.Listener listener() {
        return new AssistantClass.Listener() {
            public void onDeleteItemClick(int position) { calls.add("delete " + position); }
            public void onPresetItemClick(int position) { calls.add("preset " + position); }
            public void onAddPresetClick(String newPreset) { calls.add("add " + newPreset); }
            public void onTurnOffAllClick() { calls.add("off"); }
        };
    }

    /**
     * Robolectric lays nothing out on its own, so the list is measured and laid out at 1000x2000
     * to create view holders before one is looked up. As the test uses them, with presets Party
     * and Night, row 1 is Party, row 2 is Night and row 3 is the add-preset row.
     */
    private static View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.rv_preset) != null) rv = d.findViewById(R.id.rv_preset);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Idles the main looper first so a dialog opened by the last click is shown before it is
     * fetched.
     */
    private static Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void presetDialogAddsPresetsAndShortcuts() throws Exception {
        Activity host = StartUpTest.open("");
        AssistantClass assistant = new AssistantClass(host, "SMART_EXTERIOR", "C0:00:00:00:00:03", "turnOffSeries");
        assistant.showPresetListDialog(Arrays.asList("Party", "Night"), listener());
        // Row 2 is Night's shortcut. The shortcut's id joins the LED type and preset name with an
        // underscore.
        row(2).findViewById(R.id.txt_shortcut).performClick();
        ShortcutInfoCompat shortcut = ShortcutManagerCompat.getShortcuts(host, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC).get(0);
        Intent intent = shortcut.getIntent();
        assertEquals("SMART_EXTERIOR_Night", intent.getStringExtra(AssistantClass.SHORTCUT_ID));
        assertEquals("Night", intent.getStringExtra(AssistantClass.PRESET_NAME));
        assertEquals("SMART_EXTERIOR", intent.getStringExtra(AssistantClass.LED_TYPE));
        assertEquals("C0:00:00:00:00:03", intent.getStringExtra(AssistantClass.LED_ADDRESS));
        // Closes the shortcut dialog opened by the click, so the next latest() returns the add
        // dialog.
        latest().findViewById(R.id.txt_close).performClick();

        row(3).performClick(); // the "add preset" row
        Dialog add = latest();
        ((EditText) add.findViewById(R.id.edt_shortcut_name)).setText("Party");
        add.findViewById(R.id.txt_confirm).performClick();
        // A name already in the list only shows the warning. No add event is recorded, as the
        // final list of calls shows.
        assertEquals(View.VISIBLE, add.findViewById(R.id.txt_already_has_same_name).getVisibility());
        ((EditText) add.findViewById(R.id.edt_shortcut_name)).setText("Beach");
        add.findViewById(R.id.txt_confirm).performClick();
        // Row 1 is preset index 0.
        row(1).performClick();
        assertEquals(Arrays.asList("add Beach", "preset 0"), calls);
        // shown as the last preset, above the "add preset" row
        assertEquals("Beach", ((TextView) row(3).findViewById(R.id.txt_name)).getText().toString());
        // Night deleted and saved again gets its shortcut again
        assistant.removePresetItem(1);
        assistant.addPresetItem("Night");
        row(3).findViewById(R.id.txt_shortcut).performClick();
        // The shortcut id depends only on type and name, so Night gets the same id again; after
        // Party and Beach it now sits in row 3.
        assertEquals("SMART_EXTERIOR_Night", ShortcutManagerCompat.getShortcuts(host, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC).get(0).getId());
    }

    @Test
    public void shortcutIntentRunsPresetTurnOffOrNotFound() throws Exception {
        Activity host = StartUpTest.open("");
        AssistantClass assistant = new AssistantClass(host, "SMART_EXTERIOR", "turnOffSeries");
        ArrayList<String> presets = new ArrayList<>(Arrays.asList("Party", "Night"));
        AssistantClass.IntentCallback callback = new AssistantClass.IntentCallback() {
            public void isPreset(String presetName, int presetIndex) { calls.add(presetName + " " + presetIndex); }
            public void isTurnOffAll() { calls.add("off"); }
        };
        // The turn-off shortcut id is the type plus the localised turn-off label. It fires
        // isTurnOffAll whatever PRESET_NAME holds.
        String off = "SMART_EXTERIOR_" + host.getString(R.string.label_turn_off_all);
        assistant.checkAssistantIntent(new Intent().putExtra("SHORTCUT_ID", off).putExtra("PRESET_NAME", "x"), presets, callback);
        // A known preset is reported with its index in the list, here 1 for Night.
        assistant.checkAssistantIntent(new Intent().putExtra("SHORTCUT_ID", "SMART_EXTERIOR_Night").putExtra("PRESET_NAME", "Night"), presets, callback);
        assertEquals(Arrays.asList("off", "Night 1"), calls);
        // A name not in the list calls neither callback and shows a dialog with an OK button
        // instead.
        assistant.checkAssistantIntent(new Intent().putExtra("SHORTCUT_ID", "SMART_EXTERIOR_Gone").putExtra("PRESET_NAME", "Gone"), presets, callback);
        assertTrue(latest().findViewById(R.id.txt_ok).isShown());
    }

    @Test
    public void tipsWalkThroughSevenSteps() throws Exception {
        // Seven steps numbered 0 to 6: "Let's go" leaves step 0, and each of the five skips
        // advances one step, ending on step 6.
        Activity tips = StartUpTest.open(".AssistantTipsActivity");
        tips.findViewById(R.id.txt_tips0_lets_go).performClick();
        for (int step = 2; step <= 6; step++) tips.findViewById(R.id.txt_tips_skip).performClick();
        assertEquals(View.VISIBLE, tips.findViewById(R.id.view_step_6).getVisibility());
        // The last step hides skip and selects its own page dot.
        assertEquals(View.GONE, tips.findViewById(R.id.txt_tips_skip).getVisibility());
        assertTrue(tips.findViewById(R.id.view_point_6).isSelected());
        tips.findViewById(R.id.txt_tips6_done).performClick();
        assertTrue(tips.isFinishing());
    }
}
