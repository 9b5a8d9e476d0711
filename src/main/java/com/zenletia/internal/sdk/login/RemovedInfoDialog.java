/*
 * Shows a blocking notice when login reports the service as no longer supported, with text taken
 * from the removed_info section of the remote config. The only way out is the close button, which
 * opens the configured link if there is one and then exits the app.
 */
package com.zenletia.internal.sdk.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zenletia.internal.sdk.base.InstallReferrerHandler;
import com.zenletia.sdk.base.dialog.CenteredDialog;
import com.zenletia.sdk.base.util.DpUtils;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.login.R;

/**
 * 停服信息对话框
 */
public class RemovedInfoDialog extends CenteredDialog {
    /**
     * 创建对话框，并初始化
     *
     */
    public RemovedInfoDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither back nor a touch outside closes it, so the close button is the only exit.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.zenletia_login_dialog_stop);
        TextView tv = findViewById(R.id.zenletia_msg);
        // tips and support provide the message text; link is used by the close button.
        JsonNode removedInfo =
                InstallReferrerHandler.getInstance().getRemoteConfig().get("removed_info");
        final String tips = removedInfo.get("tips").asString();
        String support = removedInfo.get("support").asString();
        final String link = removedInfo.get("link").asString();

        // Falls back to the built-in not-supported string only when both are empty; otherwise it
        // shows tips, a blank line, then support, with null treated as empty, so tips "A" and no
        // support gives A followed by two line breaks.
        if (TextUtils.isEmpty(tips) && TextUtils.isEmpty(support)) {
            tv.setText(R.string.zenletia_login_msg_notSupported);
        } else {
            tv.setText(
                    String.format(
                            "%s\n\n%s", tips == null ? "" : tips, support == null ? "" : support));
        }

        // A failure to start the viewer is only printed, and the app exits either way.
        findViewById(R.id.zenletia_close).setOnClickListener(v -> {
            if (!TextUtils.isEmpty(link)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DpUtils.exitApp();
        });
    }
}
