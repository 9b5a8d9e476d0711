/*
 * Non-cancelable dialog with a fixed size range that offers to open a URL. The OK button hands the
 * URL to an ACTION_VIEW intent and leaves the dialog open. The close button is the only way to
 * dismiss it.
 */
package com.zenletia.sdk.base.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.util.DpUtils;

public class UpdateDialog extends CenteredDialog {

    public String url;

    public UpdateDialog(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.zenletia_dialog_new_version);
        // Size range is 260–400 dp wide and 180–300 dp high. The display limit is taken first,
        // then the minimum, then the maximum. Example: on a 360 dp wide display, 360 − 100 = 260,
        // max(260, 260) = 260, which is under the 400 cap.
        setMinWidth((int) DpUtils.dpToPx(getContext(), 260));
        setMinHeight((int) DpUtils.dpToPx(getContext(), 180));
        setMaxWidth((int) DpUtils.dpToPx(getContext(), 400));
        setMaxHeight((int) DpUtils.dpToPx(getContext(), 300));
        int padding = (int) DpUtils.dpToPx(getContext(), 50);
        // The 50 dp padding on all sides only reduces the size limit taken from the display; the
        // min and max values still override it.
        setContentPadding(padding, padding, padding, padding);
        findViewById(R.id.zenletia_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure here is only printed, for example when no app handles the intent or
                // the URL is null, and the dialog stays up.
                try {
                    Intent intent = new Intent();      // 启动浏览器
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.zenletia_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // 关闭弹框
            }
        });
    }
}
