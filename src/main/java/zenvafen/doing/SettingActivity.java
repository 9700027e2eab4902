/*
 * Shows the preference screen under a toolbar whose up arrow closes the activity.
 */
package zenvafen.doing;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_setting);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Uses the framework FragmentManager, so SettingFragment must be an android.app.Fragment
        // rather than an AndroidX one.
        getFragmentManager().beginTransaction().add(R.id.setting_fl, new SettingFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up acts like back here: the activity finishes instead of navigating to a declared
            // parent.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
