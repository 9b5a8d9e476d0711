/*
 * Shows how a host app uses the SDK, run as Robolectric tests that each print what they saw with
 * an "example:" prefix. base opens a host activity that starts PolicyActivity and shows two SDK
 * dialogs. login starts the login module against a LoginServer and waits until no login is
 * pending. config and detector run a CloudConfig against a loopback ConfigServer, whose address
 * they put in RemoteDataSource.SERVER_PROPERTY before creating anything and clear at the end.
 */
package example;

import android.app.Activity;
import android.content.Context;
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

import com.heytap.common.Logger;
import com.heytap.nearx.cloudconfig.CloudConfig;
import com.heytap.nearx.cloudconfig.annotation.Config;
import com.heytap.nearx.cloudconfig.annotation.DataColumn;
import com.heytap.nearx.cloudconfig.annotation.Query;
import com.heytap.nearx.cloudconfig.server.ConfigServer;
import com.heytap.nearx.cloudconfig.source.ConfigPackages;
import com.heytap.nearx.cloudconfig.source.RemoteDataSource;
import com.heytap.nearx.http.detector.NetworkDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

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
        // Robolectric only records the started intent; base reads its component and title extra
        // and does not launch the policy screen.
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        System.out.println("example: opened " + started.getComponent().getShortClassName() + " \"" + started.getStringExtra("title") + "\"");
    }

    /** The host's sign-in: starts the login module against the login server stand-in and logs in. */
    @Test
    public void login() throws Exception {
        // The server is up before BaseSdkLib.start, so the module can reach it from its first
        // request.
        LoginServer server = LoginServer.startForSetting();
        BaseSdkLib.start(RuntimeEnvironment.getApplication(), new LoginSdkLib());
        // The cast gives access to listeners and isLoginPending, which the steps below use.
        LoginManager manager = (LoginManager) LoginClient.getInstance();
        // The listener is added before the release call below, so it is registered for the outcome
        // this test then waits on.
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
        // Polls at most 1000 times, 10 ms apart (about 10 s). Each round idles the main looper,
        // because Robolectric runs main-thread work only when the looper is idled. The loop ends
        // early once no login is pending.
        for (int i = 0; i < 1000 && manager.isLoginPending(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("example: " + manager.getUserInfo());
        server.stop();
    }

    /** A row of the asset config demo_config: data1 is the key, data2 the text. */
    public static class Setting {
        @DataColumn(index = 1) public String key;
        @DataColumn(index = 2) public String text;
    }

    @Config(configId = "demo_config")
    public interface DemoConfig {
        /**
         * setting("welcome") asks for the row whose key is welcome.
         */
        Setting setting(@Query("key") String key);
    }

    /** The host's config: a CloudConfig with an asset config, queried, then updated from the config server stand-in. */
    @Test
    public void config() throws Exception {
        ConfigServer server = new ConfigServer();
        server.start();
        System.setProperty(RemoteDataSource.SERVER_PROPERTY, server.address());
        // The asset file cloudconfig/demo_config.cfg supplies demo_config's first data, so a query
        // works before any update is fetched.
        CloudConfig cloud = new CloudConfig(RuntimeEnvironment.getApplication(), "example",
                List.of("cloudconfig/demo_config.cfg"), List.of("demo_config"), true, new Logger());
        // Waits with no time limit until CloudConfig is ready.
        while (!cloud.isReady()) {
            Thread.sleep(10);
        }
        DemoConfig demo = cloud.create(DemoConfig.class);
        System.out.println("example: config says \"" + demo.setting("welcome").text + "\"");
        // Publishes a newer demo_config package whose database maps welcome to new text.
        // checkUpdate then asks the server for it.
        server.publish(ConfigPackages.build("demo_config", 1, 2,
                ConfigPackages.database(RuntimeEnvironment.getApplication().getCacheDir(), 2, "welcome", "Hello from the config server")));
        cloud.checkUpdate();
        // Waits with no time limit until the entity's status reaches 101, and only then queries
        // the same proxy again.
        while (cloud.getConfigEntity("demo_config").getStatus() != 101) {
            Thread.sleep(10);
        }
        System.out.println("example: after the update it says \"" + demo.setting("welcome").text + "\"");
        server.stop();
        System.clearProperty(RemoteDataSource.SERVER_PROPERTY);
    }

    /** One network detection of the loopback address, its settings served by the config server stand-in. */
    @Test
    public void detector() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigServer server = new ConfigServer();
        server.start();
        System.setProperty(RemoteDataSource.SERVER_PROPERTY, server.address());
        // every run sampled (100000 of 100000), config checked at most every 10 s, at most 1000 runs a day
        server.publish(ConfigPackages.build("network_detector", 1, 1,
                ConfigPackages.database(context.getCacheDir(), 3, "100000", "10000", "1000")));
        // No asset configs and no config ids are given, so the detector's settings come only from
        // the package published above.
        CloudConfig cloud = new CloudConfig(context, "example", List.of(), List.of(), true, new Logger());
        // Detection work runs on its own single-thread executor.
        NetworkDetector detector = new NetworkDetector(context, "example", cloud, Executors.newSingleThreadExecutor(), (byte) 0);
        while (!cloud.isReady()) {
            Thread.sleep(10);
        }
        // fetches the detector config; its settings reach the detector through the config's Observable
        cloud.checkUpdate();
        Map<String, String> result = Map.of();
        // Tries up to 500 times, 10 ms apart, until detect returns a non-empty map; an empty map
        // makes the loop try again.
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(); // the config delivers on the main thread
            Thread.sleep(10);
            result = detector.detect("loopback", List.of("127.0.0.1"));
        }
        System.out.println("example: detected " + result);
        server.stop();
        System.clearProperty(RemoteDataSource.SERVER_PROPERTY);
    }
}
