/*
 * Builds the focus settings screen: onCreate inflates SettingsBinding and wires each preference
 * row to a listener that reads the stored value from DatabaseHelper, opens a dialog where needed,
 * and writes the choice back as a string under a "pref_N" key. The ringtone and image-background
 * choices leave the activity through startActivityForResult and return in onActivityResult. There,
 * request code 16 copies a picked ringtone, 19 starts a crop, and 20 turns the cropped image into
 * a plain or blurred background. The white-noise row runs its network calls on worker threads that
 * share a progress value and a downloading flag with a polling thread. previewPlayer is shared by
 * the ringtone dialog, testRingtone and onStop.
 */
package zenvafen.doing.activities.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import zenvafen.doing.R;
import zenvafen.doing.activities.account.LoginActivity;
import zenvafen.doing.util.HttpUtils;
import zenvafen.doing.views.QianwuSeekbar;

import h4.BackgroundDialogBinding;
import h4.FontDialogBinding;
import h4.FontSizeDialogBinding;
import h4.ImageBackgroundDialogBinding;
import h4.RecordLimitDialogBinding;
import h4.RingtoneDialogBinding;
import h4.SettingsBinding;
import h4.ToggleDialogBinding;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Vector;

import n4.AccountUtil;
import n4.BlurUtil;
import n4.DatabaseHelper;
import n4.ErrorLogger;
import n4.FormatUtils;
import n4.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p4.BaseActivity;
import p4.DialogBuilder;

import w3.ColorPickListener;

import v0.BitmapUtil;

/**
 * Extends BaseActivity, which provides the content container that onCreate fills and the title-bar
 * hooks overridden below.
 */
public class FocusSettingActivity extends BaseActivity {

    /**
     * Set in onCreate before any listener is wired. Listeners such as the entries change listener
     * reach back into it to refresh the row they belong to.
     */
    public SettingsBinding binding;
    /**
     * A new player is created each time the ringtone dialog opens, and the dialog's dismiss
     * listener releases it. Outside that window it is either null or released, so only
     * testRingtone, which is reachable from inside the dialog, uses it for playback.
     */
    MediaPlayer previewPlayer;

    /**
     * Each of the four font selectors shows exactly one check mark and writes its keyword to
     * pref_44. The same four keywords set the initial marks in the font dialog and pick the
     * typeface of the font-size preview, so a new font needs a case in all three places.
     */
    private static void selectSystemFont(FontDialogBinding layout, View view) {
        layout.systemFontCheck.setVisibility(View.VISIBLE);
        layout.lightFontCheck.setVisibility(View.GONE);
        layout.songFontCheck.setVisibility(View.GONE);
        layout.monoFontCheck.setVisibility(View.GONE);

        DatabaseHelper.putString("pref_44", "system");
    }

    private static void selectLightFont(FontDialogBinding layout, View view) {
        layout.systemFontCheck.setVisibility(View.GONE);
        layout.lightFontCheck.setVisibility(View.VISIBLE);
        layout.songFontCheck.setVisibility(View.GONE);
        layout.monoFontCheck.setVisibility(View.GONE);

        DatabaseHelper.putString("pref_44", "light");
    }

    private static void selectSongFont(FontDialogBinding layout, View view) {
        layout.systemFontCheck.setVisibility(View.GONE);
        layout.lightFontCheck.setVisibility(View.GONE);
        layout.songFontCheck.setVisibility(View.VISIBLE);
        layout.monoFontCheck.setVisibility(View.GONE);

        DatabaseHelper.putString("pref_44", "song");
    }

    private static void selectMonoFont(FontDialogBinding layout, View view) {
        layout.systemFontCheck.setVisibility(View.GONE);
        layout.lightFontCheck.setVisibility(View.GONE);
        layout.songFontCheck.setVisibility(View.GONE);
        layout.monoFontCheck.setVisibility(View.VISIBLE);

        DatabaseHelper.putString("pref_44", "mono");
    }

    /**
     * getTextSize reports pixels, so the preview size is converted with pxToSp before storing. The
     * seek bar fed that size into setTextSize in sp, so the stored number is in the same unit as
     * the slider.
     */
    private static void onSaveFontSizeClick(FontSizeDialogBinding layout, View view) {
        DatabaseHelper.putInt("pref_48", FormatUtils.pxToSp(layout.previewText.getTextSize()));
    }

    /**
     * The neutral button resets pref_48 to 36, the same default the font-size dialog uses when
     * nothing is stored.
     */
    private static void onRestoreFontSizeClick(View view) {
        DatabaseHelper.putInt("pref_48", 36);
    }

    /**
     * These two selectors mirror the font selectors for pref_49. Each writes its keyword and swaps
     * which of the two check marks is visible.
     */
    private static void selectSystemBackground(BackgroundDialogBinding layout, View view) {
        DatabaseHelper.putString("pref_49", "system");
        layout.systemCheck.setVisibility(View.VISIBLE);
        layout.songCheck.setVisibility(View.GONE);
    }

    private static void selectSongBackground(BackgroundDialogBinding layout, View view) {
        DatabaseHelper.putString("pref_49", "song");
        layout.systemCheck.setVisibility(View.GONE);
        layout.songCheck.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        // Stops a ringtone preview that is still playing when the activity leaves the screen. The
        // catch-all absorbs the cases where the player was never created or was already released
        // by the dialog's dismiss listener.
        super.onStop();
        try {
            previewPlayer.stop();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.setting_title);
    }

    @Override
    public int getRightButtonType() {
        return RIGHT_BUTTON_NONE;
    }

    @Override
    public String getSubtitleText() {
        return getString(R.string.setting_focus_subtitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, so a cancelled picker or cropper leaves the stored
        // files untouched. uri is read defensively because data may be null.
        if (resultCode == RESULT_OK) {
            Uri uri = data != null ? data.getData() : null;
            switch (requestCode) {
                // Ringtone picker result: the MIME subtype of the picked URI becomes the file
                // extension, so audio/ogg is stored as pref_16.ogg in the files directory.
                case 16:
                    try {
                        Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        String mimeType = getContentResolver().getType(ringtoneUri);
                        String fileType = mimeType.substring(mimeType.lastIndexOf("/") + 1);
                        // The previous copy is removed first, so a file with an older extension
                        // does not linger beside the new one.
                        String oldRingtone = DatabaseHelper.findFilePath("pref_16");
                        File oldFile = new File(oldRingtone);
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                        String fileName = "pref_16." + fileType;
                        File file = new File(this.getFilesDir(), fileName);
                        // Copies the picked sound in 1 KB chunks. A null URI or MIME type, or a
                        // provider that refuses access, lands in the catch below and is only
                        // logged.
                        try (InputStream in = this.getContentResolver().openInputStream(ringtoneUri);
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        }
                    } catch (IOException | NullPointerException | SecurityException e) {
                        ErrorLogger.log(this.getString(R.string.setting_file_error), e);
                    }
                    break;
                // Image picked for the background. Every stored pref_36 file is removed until the
                // lookup returns an empty path. The image is then handed to a crop activity whose
                // aspect ratio equals the screen's width and height in pixels.
                case 19:
                    try {
                        Cursor cursor = this.getContentResolver().query(uri, null, null,
                                null, null);
                        cursor.moveToFirst();
                        cursor.close();
                        while (true) {
                            String filePath = DatabaseHelper.findFilePath("pref_36");
                            if (!filePath.equals("")) {
                                //noinspection ResultOfMethodCallIgnored
                                new File(filePath).delete();
                            } else {
                                break;
                            }
                        }

                        // return-data is false, so the cropper writes into the FileProvider URI
                        // given as EXTRA_OUTPUT instead of returning the bitmap. Its result comes
                        // back as request code 20.
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", getResources().getDisplayMetrics().widthPixels);
                        intent.putExtra("aspectY", getResources().getDisplayMetrics().heightPixels);
                        intent.putExtra("return-data", false);
                        File croppedFile = new File(getCacheDir() + "/cache/pref_36.png");

                        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", croppedFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                        intent.putExtra("noFaceDetection", true);

                        try {
                            // mkdirs creates the whole path, including its last part as a
                            // directory. The delete then removes that empty directory, and
                            // createNewFile leaves an empty file inside the now existing
                            // cache/cache folder for the cropper to write into.
                            File tempFile = new File(getCacheDir() + "/cache/pref_36.png");
                            //noinspection ResultOfMethodCallIgnored
                            tempFile.mkdirs();
                            if (tempFile.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                tempFile.delete();
                            }
                            //noinspection ResultOfMethodCallIgnored
                            tempFile.createNewFile();
                        } catch (IOException ex) {
                            ErrorLogger.log(this.getString(R.string.setting_file_error), ex);
                            finish();
                        }

                        // Every activity that can handle the crop intent gets read and write
                        // access to the output URI, because it is not known in advance which one
                        // will run.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            this.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // Any failure while preparing the crop is logged by the outer catch, and
                        // no crop starts.
                        startActivityForResult(intent, 20);
                    } catch (Exception e) {
                        ErrorLogger.log(this.getString(R.string.setting_general_error), e);
                    }
                    break;
                // Crop result: the cropped PNG is copied from the cache into the files directory
                // as pref_36.png before the preview is built.
                case 20:
                    try {
                        File tempFile = new File(getCacheDir() + "/cache/pref_36.png");
                        File file = new File(getFilesDir() + "/pref_36.png");
                        try (InputStream in = new FileInputStream(tempFile);
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        }
                        String filePath = DatabaseHelper.findFilePath("pref_36");
                        // An empty path here means the lookup did not find the copy just written,
                        // so only an error is logged and no dialog appears.
                        if (filePath.equals("")) {
                            ErrorLogger.log(this.getString(R.string.setting_file_error), new Exception());
                        } else {
                            Bitmap bitmap = ((BitmapDrawable) Drawable.createFromPath(filePath)).getBitmap();
                            Matrix matrix = new Matrix();
                            // Each axis is scaled to the screen on its own. A 540x1200 crop on a
                            // 1080x2400 screen gets a factor of 2.0 on both axes, so the preview
                            // matches the final background.
                            matrix.setScale((float) getResources().getDisplayMetrics().widthPixels / bitmap.getWidth(), (float) getResources().getDisplayMetrics().heightPixels / bitmap.getHeight());
                            Bitmap previewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            LinearLayout dialogLayout = new LinearLayout(this);
                            dialogLayout.setOrientation(LinearLayout.VERTICAL);
                            dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            ImageView image = new ImageView(this);
                            image.setImageBitmap(previewBitmap);

                            SeekBar bar = new SeekBar(this);

                            // A one-element array lets the seek bar listener write the radius and
                            // the button lambda read it later.
                            final int[] blurRadius = new int[1];

                            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // The slider maps to a radius in quarters. Progress 50 gives
                                    // round(12.5) = 13, progress 1 gives 0 and shows the unblurred
                                    // preview, and only radii from 1 to 25 reach BlurUtil.
                                    blurRadius[0] = Math.round(progress / 4f);
                                    image.setImageBitmap(blurRadius[0] > 0 && blurRadius[0] <= 25
                                            ? BlurUtil.blur(FocusSettingActivity.this, previewBitmap, blurRadius[0]) : previewBitmap);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            dialogLayout.addView(image);
                            dialogLayout.addView(bar);

                            new DialogBuilder(this)
                                    .setTitle(getString(R.string.setting_blur_title))
                                    .setMessage(getString(R.string.setting_blur_message))
                                    .setView(dialogLayout)
                                    .setPositiveButton(getString(R.string.setting_ok), view -> {
                                        // Saving runs on a worker thread, and results reach the
                                        // user only through toasts posted with runOnUiThread.
                                        new Thread(() -> {
                                            try {
                                                File backgroundFile = new File(getFilesDir() + "/pref_36.png");
                                                // The bitmap is decoded again from filePath instead
                                                // of reusing previewBitmap. The blur is therefore
                                                // computed at the crop's own size and only then
                                                // scaled to the screen. With radius 0 the unblurred
                                                // image goes through BitmapUtil.save instead.
                                                Bitmap blurredBitmap = blurRadius[0] == 0 ? ((BitmapDrawable) Drawable.createFromPath(filePath)).getBitmap() : BlurUtil.blur(FocusSettingActivity.this, ((BitmapDrawable) Drawable.createFromPath(filePath)).getBitmap(), blurRadius[0]);
                                                if (blurRadius[0] == 0) {
                                                    if (BitmapUtil.of(blurredBitmap).save() == null) {
                                                        runOnUiThread(() -> Toast.makeText(this, R.string.setting_save_failed, Toast.LENGTH_LONG).show());
                                                    } else {
                                                        runOnUiThread(() -> Toast.makeText(this, R.string.setting_saved, Toast.LENGTH_SHORT).show());
                                                    }
                                                } else {
                                                    // Scale the blurred image to the screen size and store it as the background
                                                    Matrix scaleMatrix = new Matrix();
                                                    // The blurred image is scaled per axis to the
                                                    // screen, the same way as the preview.
                                                    scaleMatrix.setScale((float) getResources().getDisplayMetrics().widthPixels / blurredBitmap.getWidth(), (float) getResources().getDisplayMetrics().heightPixels / blurredBitmap.getHeight());
                                                    Bitmap scaledBitmap = Bitmap.createBitmap(blurredBitmap, 0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), scaleMatrix, true);
                                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                                    // PNG is lossless, so the quality value 100 does not
                                                    // change the output. The bytes are buffered in
                                                    // memory and then streamed over files/pref_36.png in
                                                    // 1 KB chunks.
                                                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                                    try (InputStream in1 = new ByteArrayInputStream(os.toByteArray());
                                                         OutputStream out1 = new FileOutputStream(backgroundFile)) {
                                                        byte[] buffer = new byte[1024];
                                                        int read;
                                                        while ((read = in1.read(buffer)) != -1) {
                                                            out1.write(buffer, 0, read);
                                                        }
                                                    }
                                                    // The toast reports only the album save; the
                                                    // background file above has already been written by
                                                    // this point.
                                                    if (BitmapUtil.of(scaledBitmap).saveToAlbum() == null) {
                                                        runOnUiThread(() -> Toast.makeText(this, R.string.setting_save_failed, Toast.LENGTH_LONG).show());
                                                    } else {
                                                        runOnUiThread(() -> Toast.makeText(this, R.string.setting_saved, Toast.LENGTH_SHORT).show());
                                                    }
                                                }
                                            } catch (IOException e) {
                                                ErrorLogger.log(this.getString(R.string.setting_file_error), e);
                                            } catch (Exception e) {
                                                ErrorLogger.log(this.getString(R.string.setting_general_error), e);
                                            }
                                        }).start();
                                    })
                                    .setNegativeButton("原图", view -> {
                                        // The negative button saves the screen-scaled, unblurred
                                        // previewBitmap to the album on the calling thread and
                                        // does not touch files/pref_36.png.
                                        if (BitmapUtil.of(previewBitmap).saveToAlbum() == null) {
                                            runOnUiThread(() -> Toast.makeText(this, R.string.setting_save_failed, Toast.LENGTH_LONG).show());
                                        } else {
                                            runOnUiThread(() -> Toast.makeText(this, R.string.setting_saved, Toast.LENGTH_SHORT).show());
                                        }
                                    }).show();
                            // Preview keeps the screen's aspect ratio at a width of 200dp
                            int imageHeight = Math.round((float) getResources().getDisplayMetrics().heightPixels * FormatUtils.dpToPx(200.0F) / getResources().getDisplayMetrics().widthPixels);
                            // For example, on a 1080x2400 screen where 200dp is 550 px, the height
                            // is round(2400 x 550 / 1080) = 1222 px. The params are applied after
                            // show, to the image already placed in the dialog.
                            image.setLayoutParams(new LinearLayout.LayoutParams(FormatUtils.dpToPx(200.0F), imageHeight));
                        }
                    } catch (IOException e) {
                        ErrorLogger.log(this.getString(R.string.setting_file_error), e);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SettingsBinding.inflate(getLayoutInflater());
        // The settings layout goes into the base class's content container at full width.
        getContentLayout().addView(this.binding.getRoot(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Each switch follows the same pattern: setChecked with the stored value and a default,
        // then a change listener that writes String.valueOf of the new boolean under the same key
        // through putString.
        this.binding.pref2Switch.setChecked(DatabaseHelper.getBoolean("pref_2", true), true);
        this.binding.pref2Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            DatabaseHelper.putString("pref_2", String.valueOf((boolean) newValue));
            return false;
        });
        this.binding.pref11Preference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Stores the new value as text and warns that a restart is needed for it to apply.
            DatabaseHelper.putString("pref_11", newValue + "");
            Toast.makeText(this, R.string.setting_restart_needed, Toast.LENGTH_LONG).show();
            return false;
        });
        this.binding.pref68Switch.setChecked(DatabaseHelper.getBoolean("pref_68", false), true);
        this.binding.pref68Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            DatabaseHelper.putString("pref_68", String.valueOf((boolean) newValue));
            return false;
        });
        // Each opening of the ringtone dialog creates a fresh MediaPlayer, and the dismiss
        // listener releases it. The test action therefore always works on the player of the dialog
        // currently shown.
        this.binding.ringtonePreference.setOnPreferenceClickListener(preference -> {
            RingtoneDialogBinding layout = RingtoneDialogBinding.inflate(getLayoutInflater());
            layout.pickRingtonePreference.setOnPreferenceClickListener(this::pickRingtone);
            layout.deleteRingtonePreference.setOnPreferenceClickListener(this::deleteRingtone);
            previewPlayer = new MediaPlayer();
            layout.testRingtonePreference.setOnPreferenceClickListener(this::testRingtone);
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_ringtone_title))
                    .setPositiveButton(getString(R.string.setting_ok), null)
                    .setOnDismissListener(dialog -> previewPlayer.release())
                    .setView(layout.getRoot())
                    .setButtonColor(getResources().getColor(R.color.setting_ringtone_button)).show();
            return false;
        });

        // The multi-select row shows its checked entries as the labels "1" to "5", one per stored
        // flag, in the fixed order pref_3, pref_4, pref_7, pref_8, pref_9. Every flag defaults to
        // true, so with nothing stored all five are shown.
        Vector<String> vector = new Vector<>();
        if (DatabaseHelper.getBoolean("pref_3", true)) vector.add("1");
        if (DatabaseHelper.getBoolean("pref_4", true)) vector.add("2");
        if (DatabaseHelper.getBoolean("pref_7", true)) vector.add("3");
        if (DatabaseHelper.getBoolean("pref_8", true)) vector.add("4");
        if (DatabaseHelper.getBoolean("pref_9", true)) vector.add("5");
        String[] strings = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) strings[i] = vector.get(i);
        this.binding.entriesPreference.setSelectEntries(strings);
        this.binding.entriesPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // newValue is a boolean array indexed in that same order and must hold at least five
            // entries, so selected[1] controls pref_4. After storing, the labels are rebuilt from
            // storage: with pref_4 and pref_8 false the row shows 1, 3 and 5.
            boolean[] selected = (boolean[]) newValue;
            DatabaseHelper.putString("pref_3", selected[0] + "");
            DatabaseHelper.putString("pref_4", selected[1] + "");
            DatabaseHelper.putString("pref_7", selected[2] + "");
            DatabaseHelper.putString("pref_8", selected[3] + "");
            DatabaseHelper.putString("pref_9", selected[4] + "");

            Vector<String> selectedEntries = new Vector<String>();
            if (DatabaseHelper.getBoolean("pref_3", true)) selectedEntries.add("1");
            if (DatabaseHelper.getBoolean("pref_4", true)) selectedEntries.add("2");
            if (DatabaseHelper.getBoolean("pref_7", true)) selectedEntries.add("3");
            if (DatabaseHelper.getBoolean("pref_8", true)) selectedEntries.add("4");
            if (DatabaseHelper.getBoolean("pref_9", true)) selectedEntries.add("5");
            String[] entries = new String[selectedEntries.size()];
            for (int i = 0; i < selectedEntries.size(); i++) entries[i] = selectedEntries.get(i);

            this.binding.entriesPreference.setSelectEntries(entries);
            return false;
        });


        this.binding.whitelistPreference.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(FocusSettingActivity.this, AppWhitelistActivity.class));
            return false;
        });
        this.binding.imageBackgroundPreference.setOnPreferenceClickListener(preference -> {
            ImageBackgroundDialogBinding layout = ImageBackgroundDialogBinding.inflate(getLayoutInflater());
            // Picks an image with request code 19. When no app can pick images, only a toast is
            // shown.
            layout.chooseImagePreference.setOnPreferenceClickListener(preference1 -> {
                Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                intent1.setType("image/*");
                try {
                    startActivityForResult(intent1, 19);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.setting_no_image_picker), Toast.LENGTH_SHORT).show();
                }
                return false;
            });
            layout.showBackgroundSwitch.setChecked(DatabaseHelper.getBoolean("pref_37", true), true);
            layout.showBackgroundSwitch.setOnPreferenceChangeListener((preference1, newValue) -> {
                DatabaseHelper.putString("pref_37", String.valueOf((boolean) newValue));
                return false;
            });

            // Removes every stored background file until the lookup returns an empty path. The
            // image-picked branch of onActivityResult runs the same loop before starting a new
            // crop.
            layout.deleteBackgroundPreference.setOnPreferenceClickListener(preference1 -> {
                while (true) {
                    String path = DatabaseHelper.findFilePath("pref_36");
                    if (!path.equals("")) {
                        File file = new File(path);
                        file.delete();
                    } else {
                        break;
                    }
                }
                return false;
            });
            layout.backgroundDeepPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // depth is read from pref_59 once, when this listener is created, and then kept in
                // the listener. A value dragged and then cancelled is still the starting point the
                // next time the dialog opens in this activity.
                int depth = DatabaseHelper.getInt("pref_59", 0);

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String path = DatabaseHelper.findFilePath("pref_36");
                    // Without a stored background image there is nothing to preview, so only a
                    // toast is shown.
                    if (path.equals("")) {
                        Toast.makeText(FocusSettingActivity.this, R.string.setting_no_background_image, Toast.LENGTH_LONG).show();
                    } else {
                        LinearLayout container = (LinearLayout) LayoutInflater.from(FocusSettingActivity.this).inflate(R.layout.background_depth_dialog, null, false);
                        // The preview card is 200dp wide with the screen's aspect ratio, the same
                        // sizing used for the blur preview.
                        int cardHeight = Math.round(FormatUtils.dpToPx(200.0F) * (float) getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().widthPixels);
                        container.findViewById(R.id.depth_preview).setLayoutParams(new LinearLayout.LayoutParams(FormatUtils.dpToPx(200.0F), cardHeight));
                        container.findViewById(R.id.depth_preview).setBackground(Drawable.createFromPath(path));
                        // Depth maps to the preview's alpha as a percentage: a stored 40 shows the
                        // image at 0.4 opacity, and 0 makes it fully transparent.
                        container.findViewById(R.id.depth_preview).setAlpha((float) depth / 100);
                        QianwuSeekbar seekbar = container.findViewById(R.id.depth_seekbar);
                        seekbar.setValue(depth);
                        seekbar.setOnValueChangeListener(() -> {
                            depth = seekbar.getValue();
                            container.findViewById(R.id.depth_preview).setAlpha(depth / 100f);
                        });
                        new AlertDialog.Builder(FocusSettingActivity.this)
                                .setView(container)
                                .setTitle(getString(R.string.setting_background_depth_title))
                                .setPositiveButton(getString(R.string.setting_ok), (dialog, which) -> {
                                    // Only the OK button stores the value, as text, and the toast
                                    // says a restart is needed for it to take effect.
                                    DatabaseHelper.putString("pref_59", "" + depth);
                                    Toast.makeText(FocusSettingActivity.this, R.string.setting_restart_needed, Toast.LENGTH_LONG).show();
                                })
                                .setNegativeButton(getString(R.string.setting_cancel), null)
                                .show();
                    }
                    return false;
                }
            });
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_image_background_title))
                    .setPositiveButton(getString(R.string.setting_ok), null)
                    .setView(layout.getRoot())
                    .setButtonColor(getResources().getColor(R.color.setting_image_button)).show();
            return false;
        });
        this.binding.colorPreference.setOnPreferenceClickListener(preference -> {
            // The current color comes from pref_80 and defaults to #FFC107. The chosen color is
            // stored as # plus Integer.toHexString, which gives eight digits in AARRGGBB form for
            // an opaque color. For example, 0xFFFFC107 becomes #ffffc107, which Color.parseColor
            // reads back.
            final ColorPickerDialog colorPickerDialog = ColorPickerDialog.newBuilder().setColor(Color.parseColor(DatabaseHelper.getString("pref_80", "#FFC107"))).setDialogType(ColorPickerDialog.TYPE_PRESETS).create();
            colorPickerDialog.setColorPickerDialogListener(new ColorPickListener() {
                @Override
                public void onColorSelected(int dialogId, int color) {
                    DatabaseHelper.putString("pref_80", "#" + Integer.toHexString(color));
                }

                @Override
                public void onColorChanged(int color) {

                }
            });
            colorPickerDialog.show(getSupportFragmentManager(), "Q");
            return false;
        });
        this.binding.togglePreference.setOnPreferenceClickListener(preference -> {
            ToggleDialogBinding toggleDialogBinding = ToggleDialogBinding.inflate(getLayoutInflater());

            // The toggle dialog holds three more switches that follow the same store-as-text
            // pattern, with pref_58 defaulting to true and the other two to false.
            toggleDialogBinding.pref42Switch.setChecked(DatabaseHelper.getBoolean("pref_42", false), true);
            toggleDialogBinding.pref42Switch.setOnPreferenceChangeListener((preference1, newValue) -> {
                DatabaseHelper.putString("pref_42", String.valueOf((boolean) newValue));
                // The warning toast appears only when pref_42 is switched on, not when it is
                // switched off.
                if ((boolean) newValue) {
                    Toast.makeText(this, R.string.setting_pref42_warning, Toast.LENGTH_SHORT).show();
                }
                return false;
            });
            toggleDialogBinding.pref43Switch.setChecked(DatabaseHelper.getBoolean("pref_43", false), true);
            toggleDialogBinding.pref43Switch.setOnPreferenceChangeListener((preference1, newValue) -> {
                DatabaseHelper.putString("pref_43", String.valueOf((boolean) newValue));
                return false;
            });
            toggleDialogBinding.pref58Switch.setChecked(DatabaseHelper.getBoolean("pref_58", true), true);
            toggleDialogBinding.pref58Switch.setOnPreferenceChangeListener((preference1, newValue) -> {
                DatabaseHelper.putString("pref_58", String.valueOf((boolean) newValue));
                return false;
            });
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_toggle_title))
                    .setPositiveButton(getString(R.string.setting_ok), null)
                    .setView(toggleDialogBinding.getRoot())
                    .setButtonColor(getResources().getColor(R.color.setting_toggle_button)).show();
            return false;
        });
        this.binding.pref39Switch.setChecked(DatabaseHelper.getBoolean("pref_39", true), true);
        this.binding.pref39Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            DatabaseHelper.putString("pref_39", String.valueOf((boolean) newValue));
            return false;
        });
        this.binding.pref40Preference.setOnPreferenceClickListener(preference -> {
            EditText text = new EditText(this);
            // Number-only input prefilled with pref_40, or 1000 when unset. The OK button stores
            // the text exactly as typed, with no range check, and the layout params are applied
            // after show.
            text.setText(String.valueOf(DatabaseHelper.getInt("pref_40", 1000)));
            text.setInputType(InputType.TYPE_CLASS_NUMBER);
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_pref40_title))
                    .setMessage(getString(R.string.setting_pref40_message))
                    .setPositiveButton(getString(R.string.setting_ok), view -> DatabaseHelper.putString("pref_40", text.getText().toString()))
                    .setNegativeButton(getString(R.string.setting_cancel), null)
                    .setView(text).show();
            text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            return false;
        });
        this.binding.fontPreference.setOnPreferenceClickListener(preference -> {
            FontDialogBinding layout = FontDialogBinding.inflate(getLayoutInflater());
            // Marks the stored font. A stored value outside the four keywords matches no case and
            // leaves the layout's own initial visibility.
            switch (DatabaseHelper.getString("pref_44", "system")) {
                case "system":
                    layout.systemFontCheck.setVisibility(View.VISIBLE);
                    layout.lightFontCheck.setVisibility(View.GONE);
                    layout.songFontCheck.setVisibility(View.GONE);
                    layout.monoFontCheck.setVisibility(View.GONE);
                    break;
                case "light":
                    layout.systemFontCheck.setVisibility(View.GONE);
                    layout.lightFontCheck.setVisibility(View.VISIBLE);
                    layout.songFontCheck.setVisibility(View.GONE);
                    layout.monoFontCheck.setVisibility(View.GONE);
                    break;
                case "song":
                    layout.systemFontCheck.setVisibility(View.GONE);
                    layout.lightFontCheck.setVisibility(View.GONE);
                    layout.songFontCheck.setVisibility(View.VISIBLE);
                    layout.monoFontCheck.setVisibility(View.GONE);
                    break;
                case "mono":
                    layout.systemFontCheck.setVisibility(View.GONE);
                    layout.lightFontCheck.setVisibility(View.GONE);
                    layout.songFontCheck.setVisibility(View.GONE);
                    layout.monoFontCheck.setVisibility(View.VISIBLE);
                    break;
            }
            layout.systemFontItem.setOnClickListener(view -> selectSystemFont(layout, view));
            layout.lightFontItem.setOnClickListener(view -> selectLightFont(layout, view));
            layout.songFontItem.setOnClickListener(view -> selectSongFont(layout, view));
            layout.monoFontItem.setOnClickListener(view -> selectMonoFont(layout, view));
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_font_title))
                    .setView(layout.getRoot()).show();
            return false;
        });
        this.binding.fontSizePreference.setOnPreferenceClickListener(preference -> {
            FontSizeDialogBinding layout = FontSizeDialogBinding.inflate(getLayoutInflater());

            // The preview typeface follows pref_44. "system" matches no case and keeps the default
            // typeface.
            switch (DatabaseHelper.getString("pref_44", "system")) {
                case "light":
                    layout.previewText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.light));
                    break;
                case "song":
                    layout.previewText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.song));
                    break;
                case "mono":
                    layout.previewText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.mono));
                    break;
            }
            // The same number drives the seek bar position and the preview size in sp, defaulting
            // to 36. Moving the slider only changes the preview until OK stores it.
            int fontSize = DatabaseHelper.getInt("pref_48", 36);
            layout.sizeSeekBar.setProgress(fontSize);
            layout.previewText.setTextSize(fontSize);
            layout.sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    layout.previewText.setTextSize(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_font_size_title))
                    .setView(layout.getRoot())
                    .setPositiveButton(getString(R.string.setting_ok), view -> onSaveFontSizeClick(layout, view))
                    .setNegativeButton(getString(R.string.setting_cancel), null)
                    .setNeutralButton(getString(R.string.setting_restore_default), FocusSettingActivity::onRestoreFontSizeClick)
                    .show();
            return false;
        });
        this.binding.backgroundStylePreference.setOnPreferenceClickListener(preference -> {
            BackgroundDialogBinding layout = BackgroundDialogBinding.inflate(getLayoutInflater());
            // Marks the stored background style. A value other than the two keywords leaves both
            // marks as the layout defines them.
            switch (DatabaseHelper.getString("pref_49", "system")) {
                case "system":
                    layout.systemCheck.setVisibility(View.VISIBLE);
                    layout.songCheck.setVisibility(View.GONE);
                    break;
                case "song":
                    layout.systemCheck.setVisibility(View.GONE);
                    layout.songCheck.setVisibility(View.VISIBLE);
                    break;
            }
            layout.systemItem.setOnClickListener(view -> selectSystemBackground(layout, view));
            layout.songItem.setOnClickListener(view -> selectSongBackground(layout, view));
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_background_style_title))
                    .setView(layout.getRoot())
                    .show();
            return false;
        });
        this.binding.pref50Switch.setChecked(DatabaseHelper.getBoolean("pref_50", true), true);
        this.binding.pref50Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            DatabaseHelper.putString("pref_50", String.valueOf((boolean) newValue));
            return false;
        });
        this.binding.recordLimitPreference.setOnPreferenceClickListener(preference -> {
            RecordLimitDialogBinding layout = RecordLimitDialogBinding.inflate(getLayoutInflater());
            // Prefilled with pref_55, or 5 when unset, with the cursor placed after the last
            // digit.
            layout.limitInput.setText(String.valueOf(DatabaseHelper.getInt("pref_55", 5)));
            layout.limitInput.setSelection(String.valueOf(DatabaseHelper.getInt("pref_55", 5)).length());
            new DialogBuilder(this)
                    .setTitle(getString(R.string.setting_record_limit_title))
                    .setMessage(getString(R.string.setting_record_limit_message))
                    .setPositiveButton(getString(R.string.setting_done), view -> onSaveRecordLimitClick(layout, view))
                    .setNegativeButton(getString(R.string.setting_cancel), null)
                    .setView(layout.getRoot()).show();
            return false;
        });
        // This listener object keeps the download state for the screen. The download thread writes
        // progress and the polling thread reads it, while isDownloading allows only one download
        // at a time. Both are volatile because separate threads read and write them.
        this.binding.whiteNoisePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            volatile int progress = 0;
            volatile boolean isDownloading = false;

            // Pushes the current download progress to the bar while a download runs
            private void pollProgress(ProgressBar bar) {
                // Runs on its own thread and pushes the latest percentage to the bar every 200 ms.
                // It returns only when isDownloading is cleared, so every return and catch in
                // download must reset the flag.
                while (isDownloading) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ignored) {
                    }
                    bar.setProgress(progress);
                }
            }

            private void loadList(ProgressBar bar, LinearLayout layout) {
                try {
                    // Fetches the list over the network on the calling worker thread and builds
                    // the rows on the UI thread. Failures are logged and shown as a network error,
                    // which leaves the dialog without rows.
                    String data = HttpUtils.get("http://203.0.113.10/app/v4/pro/white_noise/get_white_noise_list.php");
                    JSONArray array = new JSONArray(data);
                    runOnUiThread(() -> showList(array, bar, layout));
                } catch (Exception e) {
                    Log.e("e", e.toString());
                    ToastUtil.show(FocusSettingActivity.this, R.string.setting_network_error, Toast.LENGTH_LONG);
                }
            }

            private void download(ProgressBar bar, int index) {
                try {
                    // Posts the account values stored in pref_26 and pref_27. A reply of -100
                    // shows the pro-only message and ends the download without touching any file.
                    String data = HttpUtils.post("https://203.0.113.10/app/v4/pro/white_noise/get_white_noise.php", new String[]{"email", "password"}, new String[]{DatabaseHelper.getString("pref_26", "0"), DatabaseHelper.getString("pref_27", "0")});
                    if (data.equals("-100")) {
                        ToastUtil.show(FocusSettingActivity.this, getString(R.string.setting_white_noise_pro_only), Toast.LENGTH_LONG);
                        isDownloading = false;
                        runOnUiThread(() -> bar.setVisibility(View.GONE));
                        return;
                    }
                    // Otherwise the reply is a list, and index, the row's position from showList,
                    // picks the entry. Both replies must therefore list items in the same order.
                    JSONArray dataArray = new JSONArray(data);
                    JSONObject dataObject = dataArray.getJSONObject(index);
                    String url = dataObject.getString("path");
                    String name = dataObject.getString("name");
                    String function = dataObject.getString("function");
                    // The extension is everything from the URL's last dot, so a path ending in
                    // rain.mp3 yields .mp3. The file is named function_name plus that extension
                    // inside the files directory.
                    String fileType = url.substring(url.lastIndexOf("."));
                    HttpURLConnection conn = HttpUtils.open(url);
                    long totalLength = conn.getContentLength();
                    File file = resolveInFilesDir(function + "_" + name + fileType);
                    // An existing file whose length equals the server's content length is skipped.
                    // A file of any other length is removed and downloaded again.
                    if (file.exists()) {
                        // Already fully downloaded
                        if (file.length() == totalLength) {
                            conn.disconnect();
                            ToastUtil.show(FocusSettingActivity.this, getString(R.string.setting_white_noise_downloaded), Toast.LENGTH_LONG);
                            isDownloading = false;
                            runOnUiThread(() -> bar.setVisibility(View.GONE));
                            return;
                        } else {
                            file.delete();
                        }
                    }
                    ToastUtil.show(FocusSettingActivity.this, getString(R.string.setting_white_noise_download_started), Toast.LENGTH_LONG);
                    try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                         FileOutputStream fos = new FileOutputStream(file);
                         BufferedOutputStream out = new BufferedOutputStream(fos)) {
                        int len;
                        long downloaded = 0L;
                        byte[] buffer = new byte[1024];
                        while ((len = in.read(buffer)) != -1) {
                            downloaded += len;
                            // The percentage comes from the bytes received so far: 512000 of
                            // 2048000 bytes gives 25. updateProgress only stores the number, and
                            // the polling thread moves the bar.
                            updateProgress((int) (downloaded * 100 / totalLength));
                            Log.d("d", String.valueOf((int) (downloaded * 100 / totalLength)));
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    } finally {
                        // The connection is closed whether the copy finished or threw.
                        conn.disconnect();
                    }
                    isDownloading = false;
                    runOnUiThread(() -> bar.setVisibility(View.GONE));
                } catch (IOException | NullPointerException | JSONException e) {
                    // Any network, JSON or null failure clears the flag and hides the bar, which
                    // also ends pollProgress.
                    ToastUtil.show(FocusSettingActivity.this, R.string.setting_network_error, Toast.LENGTH_LONG);
                    isDownloading = false;
                    runOnUiThread(() -> bar.setVisibility(View.GONE));
                    Log.e("e", e.toString());
                }
            }

            private void onDownloadClick(ProgressBar bar, int index, View view) {
                // A second download is refused while one is running. Otherwise the flag is set
                // before the poller starts, so its loop does not end at once, and then the
                // download thread starts.
                if (isDownloading) {
                    ToastUtil.show(FocusSettingActivity.this, "等另一个先下载完吧~", Toast.LENGTH_LONG);
                    return;
                }
                isDownloading = true;
                bar.setVisibility(View.VISIBLE);
                new Thread(() -> pollProgress(bar)).start();
                new Thread(() -> download(bar, index)).start();
            }

            // Tapping the selected item clears pref_57. Tapping another item works only if
            // function_name.mp3 exists in the files directory; then every row's mark is cleared
            // before this row is checked.
            private void onSelectClick(JSONObject jsonObject, LinearLayout item, LinearLayout layout, View view) {
                try {
                    String name = jsonObject.getString("name");
                    String function = jsonObject.getString("function");
                    if (DatabaseHelper.getString("pref_57", "").equals(name)) {
                        DatabaseHelper.putString("pref_57", "");
                        ((ImageView) item.findViewById(R.id.white_noise_select)).setImageResource(R.drawable.setting_unchecked);
                    } else if (resolveInFilesDir(function + "_" + name + ".mp3").exists()) {
                        DatabaseHelper.putString("pref_57", name);
                        // The container's last child is the progress bar, which has no
                        // white_noise_select view. Its lookup gives null, and the resulting
                        // NullPointerException is ignored.
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            try {
                                ((ImageView) layout.getChildAt(i).findViewById(R.id.white_noise_select)).setImageResource(R.drawable.setting_unchecked);
                            } catch (NullPointerException ignored) {
                            }
                        }
                        ((ImageView) item.findViewById(R.id.white_noise_select)).setImageResource(R.drawable.setting_checked);
                    } else {
                        ToastUtil.show(FocusSettingActivity.this, R.string.setting_white_noise_not_downloaded, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    ToastUtil.show(FocusSettingActivity.this, R.string.setting_network_error, Toast.LENGTH_LONG);
                }
            }

            // Deletes function_name.mp3 when present. It then clears pref_57 and every row's mark,
            // whichever item was selected before.
            private void onDeleteClick(JSONObject jsonObject, LinearLayout layout, View view) {
                try {
                    String name = jsonObject.getString("name");
                    String function = jsonObject.getString("function");
                    File file = resolveInFilesDir(function + "_" + name + ".mp3");
                    if (file.exists()) {
                        DatabaseHelper.putString("pref_57", "");
                        file.delete();
                        ToastUtil.show(FocusSettingActivity.this, getString(R.string.setting_white_noise_deleted), Toast.LENGTH_SHORT);
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            try {
                                ((ImageView) layout.getChildAt(i).findViewById(R.id.white_noise_select)).setImageResource(R.drawable.setting_unchecked);
                            } catch (NullPointerException ignored) {
                            }
                        }
                    } else {
                        ToastUtil.show(FocusSettingActivity.this, getString(R.string.setting_white_noise_not_downloaded), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    ToastUtil.show(FocusSettingActivity.this, R.string.setting_network_error, Toast.LENGTH_LONG);
                }
            }

            // Builds one row per list entry. The download button is bound to the row's index, and
            // the select and delete buttons to its JSON object. The row whose name equals pref_57
            // starts checked, and the progress bar is appended after all rows.
            private void showList(JSONArray array, ProgressBar bar, LinearLayout layout) {
                try {
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject jsonObject = array.getJSONObject(i);
                        final LinearLayout item = (LinearLayout) LayoutInflater.from(FocusSettingActivity.this).inflate(R.layout.white_noise_item, null);
                        item.setPadding(0, FormatUtils.dpToPx(8.0F), 0, 0);
                        final int index = i;
                        item.findViewById(R.id.white_noise_download).setOnClickListener(view -> onDownloadClick(bar, index, view));
                        item.findViewById(R.id.white_noise_select).setOnClickListener(view -> onSelectClick(jsonObject, item, layout, view));
                        item.findViewById(R.id.white_noise_delete).setOnClickListener(view -> onDeleteClick(jsonObject, layout, view));
                        ((TextView) item.findViewById(R.id.item_name)).setText(jsonObject.getString("name"));
                        if (DatabaseHelper.getString("pref_57", "").equals(jsonObject.getString("name"))) {
                            ((ImageView) item.findViewById(R.id.white_noise_select)).setImageResource(R.drawable.setting_checked);
                        } else {
                            ((ImageView) item.findViewById(R.id.white_noise_select)).setImageResource(R.drawable.setting_unchecked);
                        }
                        layout.addView(item);
                    }
                    layout.addView(bar);
                } catch (Exception e) {
                    Log.e("e", e.toString());
                    ToastUtil.show(FocusSettingActivity.this, R.string.setting_network_error, Toast.LENGTH_LONG);
                }
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only logged-in users get the list; anyone else is sent to LoginActivity and no
                // dialog opens.
                if (!AccountUtil.isLoggedIn()) {
                    startActivity(new Intent(FocusSettingActivity.this, LoginActivity.class));
                    return false;
                }

                LinearLayout linearLayout = new LinearLayout(FocusSettingActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                ProgressBar bar = (ProgressBar) LayoutInflater.from(FocusSettingActivity.this).inflate(R.layout.download_progress, null);
                bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The dialog is shown at once, and its rows are added when loadList finishes on
                // its own thread.
                new Thread(() -> loadList(bar, linearLayout)).start();
                new DialogBuilder(FocusSettingActivity.this)
                        .setTitle(getString(R.string.setting_white_noise_title))
                        .setMessage(getString(R.string.setting_white_noise_message))
                        .setView(linearLayout)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.setting_done), null)
                        .show();
                return false;
            }

            // Called from the download thread. pollProgress picks up the value on its next 200 ms
            // tick.
            public void updateProgress(int value) {
                progress = value;
            }
        });
        this.binding.pref77Switch.setChecked(DatabaseHelper.getBoolean("pref_77", false), true);
        this.binding.pref77Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            DatabaseHelper.putString("pref_77", String.valueOf((boolean) newValue));
            return false;
        });
    }

    /**
     * Opens the system picker for any ringtone type, with a default entry but no silent entry. The
     * result arrives as request code 16, and a device with no picker only shows a toast.
     */
    private boolean pickRingtone(Preference preference) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        try {
            startActivityForResult(intent, 16);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.setting_general_error), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Removes every pref_16 file until the lookup returns an empty path. After that, testRingtone
     * plays the default notification sound instead.
     */
    private boolean deleteRingtone(Preference preference) {
        while (true) {
            String path = DatabaseHelper.findFilePath("pref_16");
            if (!path.equals("")) {
                //noinspection ResultOfMethodCallIgnored
                new File(path).delete();
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Plays the stored ringtone through previewPlayer, or the system default notification sound
     * when no stored file exists. reset runs first so the same player can be prepared again on
     * repeated taps.
     */
    private boolean testRingtone(Preference preference) {
        try {
            String path = DatabaseHelper.findFilePath("pref_16");
            File file = new File(path);
            if (!file.exists()) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                ringtone.play();
            } else {
                previewPlayer.reset();
                previewPlayer.setDataSource(this, Uri.parse(path));
                previewPlayer.prepare();
                previewPlayer.start();
            }
        } catch (NullPointerException | IOException e) {
            ErrorLogger.log(getString(R.string.setting_audio_error), e);
        }
        return false;
    }

    /**
     * Both paths are made canonical, and the result must lie strictly below the files directory,
     * so file names built from server data stay inside it. "a_b.mp3" resolves to files/a_b.mp3 and
     * passes. A name whose ".." parts climb out, or one that resolves to the directory itself,
     * throws IOException, which the callers' catch blocks turn into an error toast.
     */
    private File resolveInFilesDir(String fileName) throws IOException {
        File base = getFilesDir().getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Accepts whole numbers from 1 to 60 inclusive and stores the text as typed. An entry of 0 or
     * 61, or non-numeric text, falls through to the range toast and leaves pref_55 unchanged.
     */
    private void onSaveRecordLimitClick(RecordLimitDialogBinding layout, View view) {
        try {
            int limit = Integer.parseInt(layout.limitInput.getText().toString());
            if (limit <= 60 && limit >= 1) {
                DatabaseHelper.putString("pref_55", layout.limitInput.getText().toString());
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        Toast.makeText(this, R.string.setting_record_limit_range, Toast.LENGTH_LONG).show();
    }
}
