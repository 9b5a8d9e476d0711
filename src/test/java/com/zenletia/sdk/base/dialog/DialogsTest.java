/*
 * Tests the SDK dialogs on one Robolectric activity per test. It covers TipsDialog's confirm,
 * cancel and back handling, UpdateDialog's browser intent, LoadingDialog's text and spinning icon,
 * and how CenteredDialog sizes its content and window. The 400dp by 800dp screen at mdpi gives one
 * pixel per dp, which the pixel numbers in the last test rely on.
 */
package com.zenletia.sdk.base.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenletia.sdk.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class DialogsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tipsDialogRunsActionThenDismissesAndIgnoresBack() {
        // A one-element array lets the lambda record a value that the test reads afterwards.
        boolean[] showingInAction = {false};
        TipsDialog dialog = new TipsDialog(activity, "Title", "Message");
        dialog.show();
        // The action is set after show. It records isShowing at the moment it runs, so the
        // assertions below prove it runs before the dialog dismisses.
        dialog.setConfirmAction(() -> showingInAction[0] = dialog.isShowing());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.zenletia_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.zenletia_msg)).getText().toString());
        // Back does not dismiss a TipsDialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.zenletia_confirm).performClick();
        assertTrue(showingInAction[0]);
        assertFalse(dialog.isShowing());
        // without an action the cancel button still dismisses
        dialog.show();
        dialog.findViewById(R.id.zenletia_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateDialogOpensUrlAndCloses() {
        UpdateDialog dialog = new UpdateDialog(activity, "https://example.invalid/app");
        dialog.show();
        // OK starts an ACTION_VIEW intent for the url but leaves the dialog showing; only the
        // close button dismisses it.
        dialog.findViewById(R.id.zenletia_ok).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.invalid/app", browser.getDataString());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.zenletia_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogShowsMessageOrDefaultAndSpins() {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        // With no message set, the text falls back to the zenletia_loading string resource.
        assertEquals(activity.getString(R.string.zenletia_loading),
                ((TextView) dialog.findViewById(R.id.zenletia_msg)).getText().toString());
        LoadingDialog named = new LoadingDialog(activity);
        // message is a public field, set here before show.
        named.message = "Signing in";
        named.show();
        assertEquals("Signing in", ((TextView) named.findViewById(R.id.zenletia_msg)).getText().toString());
        View spinner = named.findViewById(R.id.zenletia_loading);
        // A duration scale of 1 makes animators run at normal speed, so the 250 ms of main-looper
        // time idled next must turn the spinner past zero degrees.
        ValueAnimator.setDurationScale(1f);
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertTrue(spinner.getRotation() > 0f);
        // Back does not dismiss the loading dialog either.
        named.onBackPressed();
        assertTrue(named.isShowing());
    }

    @Test
    public void centeredDialogFitsContentWithinLimits() {
        CenteredDialog dialog = new CenteredDialog(activity);
        View content = new View(activity);
        // The content asks for 1000 by 50 px, wider than both the 400 px screen and the 600 px
        // maximum.
        dialog.setContentView(content, new android.view.ViewGroup.LayoutParams(1000, 50));
        dialog.setContentPadding(50, 0, 50, 0);
        dialog.setMaxWidth(600);
        // A negative minimum height is stored as 0, as the last assertion checks.
        dialog.setMinHeight(-5);
        dialog.show();
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(dialog.getWindow());
        // the 400px screen less 100px padding, below the 600px maximum
        assertEquals(300, dialog.contentLayout.getMeasuredWidth());
        // The height stays the requested 50, which is above the minimum of 0.
        assertEquals(50, dialog.contentLayout.getMeasuredHeight());
        // The window's width attribute takes the same 300 px as the content.
        assertEquals(300, dialog.getWindow().getAttributes().width);
        assertEquals(0, dialog.minHeight);
    }
}
