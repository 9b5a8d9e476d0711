package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenletia.internal.sdk.base.BaseSdkLib;
import com.zenletia.internal.sdk.login.LoginManager;
import com.zenletia.internal.sdk.login.LoginSdkLib;
import com.zenletia.sdk.base.dialog.LoadingDialog;
import com.zenletia.sdk.base.dialog.TipsDialog;
import com.zenletia.sdk.base.ui.PolicyActivity;
import com.zenletia.sdk.login.LoginAdapter;
import com.zenletia.sdk.login.LoginClient;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.stub.LoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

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

    /** The host's sign-in: starts the login module against the login server stand-in and logs in. */
    @Test
    public void login() throws Exception {
        LoginServer server = LoginServer.startForSetting();
        BaseSdkLib.start(RuntimeEnvironment.getApplication(), new LoginSdkLib());
        LoginManager manager = (LoginManager) LoginClient.getInstance();
        manager.listeners.add(new LoginAdapter() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                System.out.println("example: signed in as " + userInfo.getUsername());
            }

            @Override
            public void onError(ErrorInfo error) {
                System.out.println("example: sign-in failed: " + error.getMsg());
            }
        });
        LoginClient.getInstance().release();
        for (int i = 0; i < 1000 && manager.isLoginPending(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("example: " + manager.getUserInfo());
        server.stop();
    }
}
