// Stand-in for Instabug's confirmation dialog: a message with a positive and a negative button.
package com.instabug.library.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

public class AlertDialog extends DialogFragment {

    private String message;
    private OnAlertViewsClickListener listener;

    public interface OnAlertViewsClickListener {
        void onPositiveButtonClicked();

        void onClick(View view);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnAlertViewsClickListener(OnAlertViewsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onPositiveButtonClicked();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismiss())
                .create();
    }
}
