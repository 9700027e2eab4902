package p4;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds and shows an alert-style dialog. A button's listener gets the clicked button; a null
 * listener just closes the dialog.
 */
public class DialogBuilder {

    private final AlertDialog.Builder builder;
    private Integer buttonColor;

    public DialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public DialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public DialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }

    public DialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, wrap(listener));
        return this;
    }

    public DialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, wrap(listener));
        return this;
    }

    public DialogBuilder setNeutralButton(String text, View.OnClickListener listener) {
        builder.setNeutralButton(text, wrap(listener));
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
        return this;
    }

    /** Text colour of the dialog's buttons. */
    public DialogBuilder setButtonColor(int color) {
        buttonColor = color;
        return this;
    }

    public AlertDialog show() {
        AlertDialog dialog = builder.show();
        if (buttonColor != null) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null) {
                    dialog.getButton(which).setTextColor(buttonColor);
                }
            }
        }
        return dialog;
    }

    private static DialogInterface.OnClickListener wrap(View.OnClickListener listener) {
        if (listener == null) {
            return null;
        }
        return (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which));
    }
}
