/*
 * Wraps an AppCompat AlertDialog.Builder behind chainable setters. Each setter forwards to the
 * builder and returns this, so a caller sets everything up and ends with show(). Button listeners
 * are turned into dialog listeners by wrap. The one value kept outside the builder, the button
 * text colour, is applied in show() once the dialog exists.
 */
package p4;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import n4.FormatUtils;

/**
 * Builds and shows an alert-style dialog. A button's listener gets the clicked button; a null
 * listener just closes the dialog.
 */
public class DialogBuilder {

    private final AlertDialog.Builder builder;
    /**
     * Stays null until setButtonColor is called. While it is null, show() leaves the buttons'
     * colours alone.
     */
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

    /** The view goes into a padded vertical LinearLayout, so it may take LinearLayout params. */
    public DialogBuilder setView(View view) {
        LinearLayout container = new LinearLayout(builder.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = FormatUtils.dpToPx(20);
        // If dpToPx(20) returns 40, this gives 40 px on each side, 20 px on top and none below.
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each call builds a new container and replaces the builder's view, so only the view from
        // the last call is shown.
        builder.setView(container);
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
        // The buttons are looked up only after builder.show() has created the dialog. The null
        // check skips any button that getButton does not return.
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
        // Turns the dialog's callback into a view callback: the button index which is mapped back
        // to the Button that was tapped, and the caller receives that view. The cast holds because
        // the dialog comes from an AlertDialog.Builder.
        return (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which));
    }
}
