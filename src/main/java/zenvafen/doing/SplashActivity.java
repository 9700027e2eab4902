/*
 * Runs at each launch: it counts launches and seeds three default focus modes on the first one. It
 * then runs every numbered block from the one recorded up to the application's codeblock count,
 * opens MainActivity and finishes. The "ranCodeblocks" preference holds the next block to run, so
 * each block number runs once. The blocks rewrite stored JSON arrays and preferences through
 * Storage.
 */
package zenvafen.doing;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import zenvafen.doing.activities.home.MainActivity;
import zenvafen.doing.util.Storage;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Numbers with no case, such as 0 and 2 to 5, do nothing. With a count of 11, block 12 is not
     * reached until codeblockCount is raised to at least 12.
     */
    public void runCodeblock(int codeblock) {
        switch (codeblock) {
            case 1:
                // 按顺序重新设置 id 与 position
                try {
                    // Each object is updated and put back at its own index, so the third entry
                    // ends with id 2 and position 2.
                    JSONArray allModes = Storage.loadArray((DoingApplication) getApplicationContext(), "focusModes");
                    for (int i = 0; i < allModes.length(); i++) {
                        allModes.put(i, allModes.getJSONObject(i).put("id", i));
                        allModes.put(i, allModes.getJSONObject(i).put("position", i));
                    }
                    Storage.saveArray((DoingApplication) getApplicationContext(), "focusModes", allModes);
                } catch (JSONException ignored) {

                }
                break;

            case 6:
                try {
                    // Each bulbs entry loses its "bulbs" key and gains realfocustime as a string
                    // equal to (work + rest) × repeat; for example, 45, 10 and 2 give "110". Any
                    // failure is logged and nothing is saved. The bulbs array itself is not
                    // written back.
                    JSONArray allRecords = new JSONArray();
                    JSONArray allBulbs = Storage.loadArray((DoingApplication) getApplicationContext(), "bulbs");
                    for (int i = 0; i < allBulbs.length(); i++) {
                        JSONObject bulbItem = allBulbs.getJSONObject(i);
                        bulbItem.remove("bulbs");
                        bulbItem.put("realfocustime",
                                String.valueOf(
                                        (Integer
                                                .parseInt(bulbItem.getString("workduration"))
                                                + Integer.parseInt(bulbItem.getString("restduration")))
                                                * (Integer.parseInt(bulbItem.getString("repeat")))));
                        allRecords.put(bulbItem);
                    }
                    Storage.saveArray((DoingApplication) getApplicationContext(), "focusHistory", allRecords);
                } catch (JSONException | NullPointerException e) {
                    Log.e("ERRORRRRRRRRRRRRR", e.toString());
                }
                break;

            case 7:
                Storage.savePref(this, "pref_13", "false");
                break;

            case 8:
                // Removes history entries with realfocustime of 1 or less and bulb entries whose
                // bulbs value is 0. The index steps back after each removal so the element that
                // slides into that slot is checked next.
                JSONArray allRecords = Storage.loadArray((DoingApplication) getApplicationContext(), "focusHistory");
                JSONArray allBulbs = Storage.loadArray((DoingApplication) getApplicationContext(), "bulbs");
                for (int i = 0; i < allRecords.length(); i++) {
                    try {
                        if (Integer.parseInt(allRecords.getJSONObject(i).getString("realfocustime")) <= 1)
                            allRecords.remove(i--);
                    } catch (JSONException ignored) {
                    }
                }
                Storage.saveArray((DoingApplication) getApplicationContext(), "focusHistory", allRecords);

                for (int i = 0; i < allBulbs.length(); i++) {
                    try {
                        if (Integer.parseInt(allBulbs.getJSONObject(i).getString("bulbs")) == 0)
                            allBulbs.remove(i--);
                    } catch (JSONException ignored) {
                    }
                }
                Storage.saveArray((DoingApplication) getApplicationContext(), "bulbs", allBulbs);
                break;

            case 9:
                try {
                    // Any mode stored as neither "10" nor "11" becomes "11", including the seeded
                    // "0" modes. The two preferences after the try are written whether or not the
                    // array update succeeded.
                    JSONArray allModes = Storage.loadArray((DoingApplication) getApplicationContext(), "focusModes");
                    for (int i = 0; i < allModes.length(); i++) {
                        if (!allModes.getJSONObject(i).getString("mode").equals("10") && !allModes.getJSONObject(i).getString("mode").equals("11"))
                            allModes.put(i, allModes.getJSONObject(i).put("mode", "11"));
                    }
                    Storage.saveArray((DoingApplication) getApplicationContext(), "focusModes", allModes);
                } catch (JSONException ignored) {

                }
                Storage.savePref(getApplicationContext(), "pref_19", "false");
                // The theme preference stores the style resource id as a string.
                Storage.savePref(getApplicationContext(), "pref_25", String.valueOf(R.style.DefTheme));
                break;

            // Blocks 10 and 11 write the same values as the end of block 9.
            case 10:
                Storage.savePref(getApplicationContext(), "pref_19", "false");
                break;

            case 11:
                Storage.savePref(getApplicationContext(), "pref_25", String.valueOf(R.style.DefTheme));
                break;

            // Writes the same value as block 7.
            case 12:
                Storage.savePref(getApplicationContext(), "pref_13", "false");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The counter is incremented and read back, so it equals 1 only when no count was stored
        // before.
        Storage.savePref(this, "startCount", String.valueOf(Storage.getIntPref(this, "startCount", 0) + 1));
        if (Storage.getIntPref(this, "startCount", 0) == 1) {
            // The firstRun preference receives the current time in milliseconds. The seeded modes
            // are written before the block loop, so blocks 1 and 9 process them on this same
            // launch. The application loaded its focus modes before this activity started, so the
            // in-memory list lacks them until loadFocusModes runs again.
            Storage.savePref(this, "firstRun", String.valueOf(new Date().getTime()));
            try {
                Storage.saveArray((DoingApplication) getApplicationContext(), "focusModes", new JSONArray("[" +
                        "{\"name\":\"写作业\",\"info\":\"不愿束缚在笔墨繁文，希望追逐生活中的真实灵动。 共100分钟。\",\"color\":\"#ff03a9f4\",\"mode\":\"0\",\"workduration\":\"45\",\"restduration\":\"10\",\"repeat\":\"2\",\"createddate\":\"1548426577334\"}," +
                        "{\"name\":\"读书\",\"info\":\"在读书之余，不要忘记放松眼睛，放松心情。\",\"color\":\"#ff795548\",\"mode\":\"0\",\"workduration\":\"80\",\"restduration\":\"10\",\"repeat\":\"1\",\"createddate\":\"1548427027355\"}," +
                        "{\"name\":\"慢跑\",\"info\":\"不要偷懒哦！大量实验证明，一次慢跑40分钟左右效果最佳。\",\"color\":\"#ff4caf50\",\"mode\":\"0\",\"workduration\":\"40\",\"restduration\":\"20\",\"repeat\":\"1\",\"createddate\":\"1548427411956\"}" +
                        "]"));
            } catch (JSONException e) {
                Toast.makeText(this, "bug", Toast.LENGTH_LONG).show();
            }
        }

        // A fresh install starts at 0 and runs blocks 0 through the count inclusive, then stores
        // count + 1 (12 for a count of 11). The next launch therefore runs nothing until the count
        // is raised.
        int codeblock = Storage.getIntPref(this, "ranCodeblocks", 0);
        while (codeblock <= ((DoingApplication) getApplication()).getCodeblockCount())
            runCodeblock(codeblock++);

        Storage.savePref(this, "ranCodeblocks", String.valueOf(codeblock));
        // MainActivity opens with a scene transition, and the splash finishes so Back does not
        // return to it.
        startActivity(new Intent(this, MainActivity.class), ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        finish();
    }
}
