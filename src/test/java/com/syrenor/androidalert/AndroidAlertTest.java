/*
 * Shows the terms pop-up once for each button and checks it with Robolectric: the title, that it
 * cannot be cancelled, that back leaves it open, and that each click sends a message logged under
 * tag Unity whose argument is the button's place in the list.
 */
package com.syrenor.androidalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AndroidAlertTest {

    @Test
    public void termsPopUpReportsEachButtonAndIgnoresBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Positive, negative and neutral in this order, expected as callback values 0, 1 and 2.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int button : buttons) {
            AndroidAlert.ShowTermsPopUp(activity, "Terms", "Accept?", "Yes", "No", "Read");
            // Each round opens a new dialog; getLatestAlertDialog takes the one just shown.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Terms", shadowOf(dialog).getTitle());
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            // Drains the main looper so work posted by the click finishes before the next pop-up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The messages are read back from the log in the order they were sent.
        List<String> sent = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("UnitySendMessage TermsPopUp.TermsPopUpCallback(0)",
                "UnitySendMessage TermsPopUp.TermsPopUpCallback(1)",
                "UnitySendMessage TermsPopUp.TermsPopUpCallback(2)"), sent);
    }
}
