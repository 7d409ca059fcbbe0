package com.ralvania.incallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        ActivityController<InCallRecorderActivity> c = Robolectric.buildActivity(InCallRecorderActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        InCallRecorderActivity a = c.get();
        System.out.println("header=" + ((TextView) a.findViewById(R.id.txt_list_header_left)).getText());
        System.out.println("next=" + shadowOf(a).getNextStartedActivity());
    }
}
