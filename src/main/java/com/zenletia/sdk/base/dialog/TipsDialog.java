/*
 * Non-cancelable dialog that shows a title and a message with confirm and cancel buttons. Each
 * button runs its optional Runnable and then dismisses the dialog, so the buttons are the only way
 * to close it.
 */
package com.zenletia.sdk.base.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.util.DpUtils;

public class TipsDialog extends CenteredDialog {

    /**
     * Title and message are applied only in onCreate, so changes made after the first show do not
     * appear.
     */
    public CharSequence title, message;
    public Runnable confirmAction, cancelAction;

    public TipsDialog(@NonNull Context context, CharSequence title, CharSequence message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    public void setConfirmAction(Runnable confirmAction) {
        this.confirmAction = confirmAction;
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 50 dp of horizontal contentPadding keeps the dialog at least 100 dp narrower than the
        // display; no vertical padding is applied.
        int padding = (int) DpUtils.dpToPx(getContext(), 50);
        setContentPadding(padding, 0, padding, 0);
        setContentView(R.layout.zenletia_dialog_tips);
        TextView tvTitle = findViewById(R.id.zenletia_title);
        TextView tvMsg = findViewById(R.id.zenletia_msg);
        tvTitle.setText(title);
        tvMsg.setText(message);
        findViewById(R.id.zenletia_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismiss, so it still sees the dialog while it is showing;
                // a null action just closes it.
                if (confirmAction != null) confirmAction.run();
                dismiss();
            }
        });
        findViewById(R.id.zenletia_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelAction != null) cancelAction.run();
                dismiss();
            }
        });
        // Prevents back presses and outside touches from bypassing the two button actions.
        setCancelable(false);
    }
}
