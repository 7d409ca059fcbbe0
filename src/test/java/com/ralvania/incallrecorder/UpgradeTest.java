/*
 * Tests the split between free and pro on the main screen. Commenting on a call recording leads to
 * UpgradeActivity until billing confirms a buy, which stores PRO and unlocks the rename panel.
 * Banner ads are added only after the first launch. The static helpers here are shared with
 * SettingsTest. reset puts billing back to unpaid and clears Utils.pIsUpgrade after every test.
 */
package com.ralvania.incallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.BillingService;
import com.google.ads.AdView;
import com.ralvania.incallrecorder.Tools.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The preference key that marks the pro version. SettingsTest writes it directly to act as
     * pro.
     */
    public static final String PRO = "incall_recorder_pro_ver";

    @After
    public void reset() {
        BillingService.setPaidForTest(false);
        Utils.pIsUpgrade = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the launcher's intent. Whether the getting-started pages open first depends on the
     * first_run preference.
     */
    static InCallRecorderActivity launch() {
        InCallRecorderActivity a = Robolectric.buildActivity(InCallRecorderActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return a;
    }

    /** Clicks the action-mode button whose description is title, as a user taps it. */
    static void tap(View v, String title) {
        // Depth first over the whole tree: every view whose description equals title is clicked,
        // so duplicates are clicked more than once. A missing description compares as "null".
        if (title.equals(String.valueOf(v.getContentDescription()))) v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            tap(((ViewGroup) v).getChildAt(i), title);
    }

    /** Comment on the first call recording; answers the promo's Upgrade, if any, and returns its intent. */
    static Intent comment(InCallRecorderActivity a) {
        ListView list = (ListView) a.findViewById(R.id.list);
        // Needs at least one row. Selecting it opens the action mode that holds Comment.
        list.performItemClick(null, 0, 0);
        tap(a.getWindow().getDecorView(), "Comment");
        idle();
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be an earlier one that is already dismissed, so only a showing
        // dialog counts as the promo. In pro no promo is shown and null is returned.
        if (promo == null || !promo.isShowing()) return null;
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Upgrade starts the activity for a result, and its intent is kept so the test can later
        // deliver that result with receiveResult.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void commentNeedsProUntilBillingConfirmsTheBuy() throws Exception {
        File calls = new File(Environment.getExternalStorageDirectory(), "InCallRecorder/Calls");
        calls.mkdirs();
        new File(calls, "5551234#N#Hello#M_N_8_16_5_1#01-02-2024_10-00-00.mp3").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("first_run", false).commit();
        InCallRecorderActivity a = launch();

        Intent upgrade = comment(a);
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        UpgradeActivity u = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        u.findViewById(R.id.btn_buy).performClick();
        // While billing answers unpaid, the buy leaves UpgradeActivity open and PRO unset. After a
        // cancel result the next comment still prompts.
        assertFalse(u.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(PRO, false));
        shadowOf(a).receiveResult(upgrade, Activity.RESULT_CANCELED, null);
        assertNotNull(comment(a));

        // Makes billing answer paid. The buy then finishes with RESULT_OK and stores PRO.
        BillingService.setPaidForTest(true);
        u = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        u.findViewById(R.id.btn_buy).performClick();
        assertTrue(u.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(PRO, false));
        shadowOf(a).receiveResult(upgrade, Activity.RESULT_OK, null);
        // A RESULT_OK on the main screen starts RankActivity and removes the ads.
        assertEquals(RankActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ly_ads)).getChildCount());
        assertNull(comment(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_rename).getVisibility());
        assertEquals("Hello", ((EditText) a.findViewById(R.id.editText_rename)).getText().toString());
    }

    @Test
    public void bannerOnlyAfterTheFirstRun() {
        ViewGroup ads = (ViewGroup) launch().findViewById(R.id.ly_ads);
        // The first launch has no ad and a hidden container. Nothing else changes first_run
        // between the two launches, so the first launch itself marks the first run as done.
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());
        ads = (ViewGroup) launch().findViewById(R.id.ly_ads);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }
}
