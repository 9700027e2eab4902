/*
 * Exercises the focus mode grid page, its popups and the add screen, and checks both what is shown
 * and the JSON saved for the modes. Every test starts from two stored modes with ids 1 and 4, so a
 * new mode is expected to take id 5. Helpers reach into library internals through
 * ReflectionHelpers to perform gestures Robolectric cannot, such as a long-press drag, a seek bar
 * release or a pull to refresh. Shared helpers such as saveModes, mode, popup, text and waitUntil
 * come from PageHost.
 */
package zenvafen.doing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenvafen.doing.data.PageHost.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.xw.repo.BubbleSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import zenvafen.doing.AddFocusModeActivity;
import zenvafen.doing.DialogActivity;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.home.MainActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Codec;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.MyViewPager;

@RunWith(RobolectricTestRunner.class)
public class FocusModesTest {

    /**
     * These fields are set by open(); a test that never calls open() leaves them null.
     */
    private FocusFragment page;
    private AppCompatActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // One tomato mode and one timing mode, with ids 1 and 4; the gap lets id assignment be
        // told apart from counting.
        saveModes(mode(1, "写作业", Pomodoro.MODE_TOMATO), mode(4, "读书", Pomodoro.MODE_TIMING));
    }

    private void open() {
        page = new FocusFragment();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The fragment is hosted in a plain AppCompatActivity, so it runs without MainActivity
        // around it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        grid = page.rootView.findViewById(R.id.recyclerView);
        // The grid is filled after the fragment attaches, so the helper waits until it is
        // fixed-size and holds one child per stored mode.
        waitUntil(() -> grid.hasFixedSize() && grid.getChildCount() == app().getFocusModes().size());
    }

    private View card(int position) {
        // Returns null for a position that is not laid out yet.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    /** A long-press pick-up of the card, through the grid's drag callback. */
    private ItemTouchHelper.Callback pickUp(RecyclerView.ViewHolder card) {
        // The drag callback uses the shared DoingApplication.viewPager, so a fresh MyViewPager on
        // this activity is assigned before the drag starts.
        DoingApplication.viewPager = new MyViewPager(activity);
        // ItemTouchHelper attaches itself as the grid's first item decoration, and its callback
        // sits in the private field mCallback.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(grid.getItemDecorationAt(0), "mCallback");
        drag.onSelectedChanged(card, ItemTouchHelper.ACTION_STATE_DRAG);
        return drag;
    }

    /** A long press released without moving opens the card's info popup. */
    private View infoPopup(int position) {
        RecyclerView.ViewHolder card = grid.findViewHolderForAdapterPosition(position);
        // Clearing the view with no onMove in between counts as a press without a move, which
        // opens the info popup.
        pickUp(card).clearView(grid, card);
        return popup();
    }

    private static void pickColor(AppCompatActivity activity, String tag, int color) {
        // The picker is shown as a dialog fragment, so the looper runs once for it to be added and
        // again afterwards so the chosen color reaches the form.
        ShadowLooper.idleMainLooper();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        picker.onColorChanged(color);
        // android.R.id.button1 is the dialog's positive button.
        picker.getDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A seek bar released at the value. */
    private static void release(BubbleSeekBar bar, int value) {
        // Without touch events the library never fires its release callback, so the listener is
        // read from the private progressListener field and called by hand.
        bar.setProgress(value);
        ReflectionHelpers.<BubbleSeekBar.OnProgressChangedListener>getField(bar, "progressListener")
                .getProgressOnActionUp(bar, value, value);
    }

    @Test
    public void gridShowsModesInColumnsAndTapStartsTheMode() {
        // pref_11 set to "3" gives a staggered grid with three columns.
        Storage.savePref(app(), "pref_11", "3");
        open();
        assertEquals(3, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("写作业 info", text(card(0), R.id.focusModeInfo));
        assertEquals(0xFF4CAF50, ((CardView) card(0).findViewById(R.id.card)).getCardBackgroundColor().getDefaultColor());
        // Card 0 is a tomato mode, so its timing view is hidden; card 1 is a timing mode, so its
        // tomato view is hidden.
        assertEquals(View.GONE, card(0).findViewById(R.id.timing).getVisibility());
        assertEquals(View.GONE, card(1).findViewById(R.id.tomato).getVisibility());
        // Tapping a card starts the mode it shows.
        card(1).findViewById(R.id.card).performClick();
        assertEquals("读书", startedMode(activity).getName());
    }

    @Test
    public void editPopupCreatesAModeWithTheNextId() throws Exception {
        open();
        page.getContentView().findViewById(R.id.add).performClick();
        View form = popup();
        // Starting with an empty name only shows the check_complete toast, which is why the mode
        // saved below is the third entry.
        form.findViewById(R.id.start).performClick();
        assertEquals(app().getString(R.string.check_complete), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.name)).setText("慢跑");
        form.findViewById(R.id.basic).performClick();
        release(form.findViewById(R.id.workduration), 23);
        form.findViewById(R.id.colorCV).performClick();
        pickColor(activity, "Q", 0xFF3F51B5);
        form.findViewById(R.id.start).performClick();
        JSONObject saved = savedModes().getJSONObject(2);
        assertEquals("慢跑", saved.getString("name"));
        // Id 5 is one past the largest stored id, 4.
        assertEquals(5, saved.getInt("id"));
        assertEquals(25, saved.getInt("workduration"));   // tomato tab, snapped to 5 minutes
        assertEquals("#ff3f51b5", saved.getString("color"));
        // The grid reloads and shows the third card.
        waitUntil(() -> grid.hasFixedSize() && grid.getChildCount() == 3);
    }

    @Test
    public void infoPopupEditReplacesTheMode() throws Exception {
        open();
        View info = infoPopup(1);
        assertEquals("读书", text(info, R.id.focusModeName));
        // Edit opens the form filled from the mode; confirming replaces it in place, keeping index
        // 1, id 4 and a count of 2.
        info.findViewById(R.id.edit).performClick();
        EditText name = popup().findViewById(R.id.name);
        assertEquals("读书", name.getText().toString());
        name.setText("读书笔记");
        popup().findViewById(R.id.start).performClick();
        assertEquals(2, savedModes().length());
        assertEquals("读书笔记", savedModes().getJSONObject(1).getString("name"));
        assertEquals(4, savedModes().getJSONObject(1).getInt("id"));
    }

    @Test
    public void infoPopupDeletesAfterConfirm() throws Exception {
        open();
        infoPopup(0).findViewById(R.id.delete).performClick();
        // The delete button posts a confirm dialog; the looper runs once to show it and again to
        // apply the deletion.
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, savedModes().length());
        assertEquals("读书", savedModes().getJSONObject(0).getString("name"));
        waitUntil(() -> grid.hasFixedSize() && grid.getChildCount() == 1);
    }

    @Test
    public void infoPopupSharesTheModeAsImportText() throws Exception {
        open();
        infoPopup(0).findViewById(R.id.share).performClick();
        String text = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        String tag = "[Doing++专注模式]";
        // The shared text is the encoded mode wrapped in the same tag at both ends; stripping the
        // tags and undoing base64 and compression gives a JSON array holding the mode.
        assertTrue(text.startsWith(tag) && text.endsWith(tag));
        // read back as the Me page's import does
        JSONArray shared = new JSONArray(Codec.decompress(Codec.decodeBase64(text.replace(tag, ""))));
        assertEquals("写作业", shared.getJSONObject(0).getString("name"));
    }

    @Test
    public void dragReordersAndSavesTheOrder() throws Exception {
        open();
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        ItemTouchHelper.Callback drag = pickUp(first);
        // onMove reports success for swapping positions 0 and 1.
        assertTrue(drag.onMove(grid, first, grid.findViewHolderForAdapterPosition(1)));
        // After a move, releasing the card saves the new order and opens no popup, unlike the
        // press in infoPopup.
        drag.clearView(grid, first);
        assertNull(shadowOf(app()).getLatestPopupWindow());
        assertEquals("读书", savedModes().getJSONObject(0).getString("name"));
        // Idling lets the adapter rebind, so the moved card's index label shows its new position,
        // counted from zero.
        ShadowLooper.idleMainLooper();
        // the moved card shows its new position, which its info popup acts on
        assertEquals("写作业", text(card(1), R.id.focusModeName));
        assertEquals("1", text(card(1), R.id.index));
    }

    @Test
    public void quickStartSheetStartsAnUnsavedMode() {
        open();
        page.getContentView().findViewById(R.id.faststart).performClick();
        popup().findViewById(R.id.basic).performClick();
        ((EditText) popup().findViewById(R.id.name)).setText("背单词");
        // The typed name is copied into the sheet's start label as it changes.
        assertEquals("背单词", text(popup(), R.id.startname));
        popup().findViewById(R.id.start).performClick();
        Pomodoro started = startedMode(activity);
        assertEquals("背单词", started.getName());
        assertEquals(25, started.getWorkDuration());
        // Id -1 marks a mode started without being saved, and the stored count stays at 2.
        assertEquals(-1, started.getId());
        assertEquals(2, app().getFocusModes().size());
    }

    @Test
    public void pullToRefreshReloadsAndFirstUseDialogShowsOnce() throws Exception {
        // startCount is stored as "1" before the page opens.
        Storage.savePref(app(), "startCount", "1");
        open();
        // A mode with id 7 is appended straight to storage after the page has loaded, so only a
        // refresh can show it.
        Storage.saveArray(app(), "focusModes", savedModes().put(mode(7, "冥想", Pomodoro.MODE_TIMING).toJson()));
        SwipeRefreshLayout srl = page.rootView.findViewById(R.id.srl);
        // The refresh listener is read from the private mListener field and called directly, as a
        // pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
        waitUntil(() -> grid.hasFixedSize() && grid.getChildCount() == 3);
        assertEquals("冥想", text(card(2), R.id.focusModeName));

        // Becoming visible shows the first-use dialog; hiding and showing the page again brings no
        // new dialog, so the latest one is still the dismissed one.
        page.setUserVisibleHint(true);
        AlertDialog firstUse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.first_use), shadowOf(firstUse).getTitle().toString());
        firstUse.dismiss();
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void dialogActivityShowsTheQuickStartSheet() {
        Bundle data = new Bundle();
        // dialogId 0 in the "data" bundle makes DialogActivity show the quick start sheet.
        data.putInt("dialogId", 0);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app(), DialogActivity.class).putExtra("data", data)).setup().get();
        ShadowLooper.idleMainLooper();
        // Starting without picking a tab uses the sheet's default, a timing mode named 碎片计时.
        popup().findViewById(R.id.start).performClick();
        Pomodoro started = startedMode(dialog);
        assertEquals("碎片计时", started.getName());
        assertEquals(Pomodoro.MODE_TIMING, started.getMode());
    }

    @Test
    public void addScreenCreatesAndEditsByCreatedDate() throws Exception {
        AddFocusModeActivity add = Robolectric.buildActivity(AddFocusModeActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText("练琴");
        add.findViewById(R.id.timeSet_ll).performClick();
        // The rest bar is released at 12 and shown as 10 minutes.
        release(popup().findViewById(R.id.restduration), 12);
        assertEquals("10 分钟", text(popup(), R.id.restdurationtextview));
        assertEquals("80", text(add.getWindow().getDecorView(), R.id.total));   // (30 + 10) × 2
        add.findViewById(R.id.colorcard).performClick();
        pickColor(add, "color-picker-dialog", 0xFF3F51B5);
        // Finishing appends the new mode at index 2 of the saved array.
        add.findViewById(R.id.finishcard).performClick();
        JSONObject created = savedModes().getJSONObject(2);
        assertEquals("练琴", created.getString("name"));
        assertEquals("5", created.getString("id"));   // one past the largest id (ids 1 and 4), not the count
        assertEquals("#ff3f51b5", created.getString("color"));
        assertEquals(3, app().getFocusModes().size());
        // The screen moves on to MainActivity after a delay, so the looper is advanced by one
        // second before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), startedClass(add));

        // haveData with id "1" opens the screen to edit the stored mode that has that id.
        Intent edit = new Intent(app(), AddFocusModeActivity.class).putExtra("haveData", true).putExtra("id", "1");
        add = Robolectric.buildActivity(AddFocusModeActivity.class, edit).setup().get();
        assertEquals("写作业", ((EditText) add.findViewById(R.id.name)).getText().toString());
        ((EditText) add.findViewById(R.id.info)).setText("数学");
        add.findViewById(R.id.finishcard).performClick();
        // The edited mode comes back at the end of the array, index 2, with the count still 3 and
        // the createddate it had before.
        JSONObject edited = savedModes().getJSONObject(2);
        assertEquals(3, savedModes().length());
        assertEquals("数学", edited.getString("info"));
        assertEquals("1001", edited.getString("createddate"));
    }
}
