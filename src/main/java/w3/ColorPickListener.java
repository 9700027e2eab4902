/*
 * Gives the library's dismiss and colour-change callbacks empty defaults, so an implementer only
 * writes the callback for the selected colour.
 */
package w3;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * The colour picker's listener; only the chosen colour is required.
 */
public interface ColorPickListener extends ColorPickerDialogListener {

    @Override
    default void onDialogDismissed(int dialogId) {
    }

    /** The colour shown while the user is still choosing. */
    default void onColorChanged(int color) {
    }
}
