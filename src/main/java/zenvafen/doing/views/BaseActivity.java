/*
 * Screens get the stored theme by extending this activity instead of AppCompatActivity.
 */
package zenvafen.doing.views;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import zenvafen.doing.R;
import zenvafen.doing.util.Storage;

/**
 * Base of the app's screens: applies the theme saved in "pref_25" (an R.style id) before the
 * screen is created, so a theme chosen on the Me page applies to every screen created afterwards.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate, which builds the window with the theme set at
        // that point. pref_25 must hold a style resource id; DefTheme is used when it is unset.
        setTheme(Storage.getIntPref(this, "pref_25", R.style.DefTheme));
        super.onCreate(savedInstanceState);
    }
}
