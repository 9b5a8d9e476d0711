package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenletia.sdk.base.dialog.LoadingDialog;
import com.zenletia.sdk.base.dialog.TipsDialog;
import com.zenletia.sdk.base.ui.PolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The host app's part, run under Robolectric: `mvn -B test -Dtest=ExampleApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The host's screen: opens the policy page and shows the SDK's dialogs. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent policy = new Intent(this, PolicyActivity.class);
            policy.putExtra("title", "Privacy policy");
            policy.putExtra("url", "file:///android_asset/policy.html");
            startActivity(policy);
            TipsDialog tips = new TipsDialog(this, "Welcome", "Tap OK to go on.");
            tips.setConfirmAction(() -> System.out.println("example: tips confirmed"));
            tips.show();
            LoadingDialog loading = new LoadingDialog(this);
            loading.message = "Signing in…";
            loading.show();
        }
    }

    @Test
    public void base() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        System.out.println("example: opened " + started.getComponent().getShortClassName() + " \"" + started.getStringExtra("title") + "\"");
    }
}
