package com.zenletia.sdk.base.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zenletia.sdk.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void tipsDialogRunsActionThenDismissesAndIgnoresBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] confirmed = {0};
        TipsDialog dialog = new TipsDialog(activity, "Title", "Message");
        dialog.setConfirmAction(() -> confirmed[0]++);
        dialog.show();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.zenletia_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.zenletia_msg)).getText().toString());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.zenletia_confirm).performClick();
        assertEquals(1, confirmed[0]);
        assertFalse(dialog.isShowing());
    }
}
