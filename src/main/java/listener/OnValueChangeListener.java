package listener;

/**
 * Listener of {@link zenvafen.doing.views.QianwuSeekbar}: called whenever its value or layout
 * changes.
 */
public interface OnValueChangeListener {

    void onValueChanged();
}
