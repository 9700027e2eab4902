/*
 * Holds the settings of one timer entry (name, info, color, mode, work and rest durations, repeat
 * count, id, position and creation date) and converts them to and from a JSONObject with
 * lower-case keys. The copy constructor and the JSON constructor both go through fromJson, so
 * toJson and fromJson must keep the same key set. getValue looks up any field by one of the FIELD_
 * numbers.
 */
package zenvafen.doing.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Pomodoro implements Serializable {


    /**
     * Selectors for getValue; each number maps to exactly one field there, and any other number
     * makes getValue return an empty string.
     */
    public static int FIELD_NAME = 1;
    public static int FIELD_INFO = 2;
    public static int FIELD_COLOR = 3;
    public static int FIELD_MODE = 4;
    public static int FIELD_WORK_DURATION = 5;
    public static int FIELD_REST_DURATION = 6;
    public static int FIELD_REPEAT = 7;
    public static int FIELD_ID = 8;
    public static int FIELD_POSITION = 9;
    public static int FIELD_CREATED_DATE = 10;
    /**
     * Values intended for mode; a default-constructed Pomodoro has mode 0, which is neither of
     * them.
     */
    public static final int MODE_TIMING = 10;
    public static final int MODE_TOMATO = 11;

    private String name = "";

    private String info = "";

    /**
     * Default color as a hex string, kept by the no-argument constructor and by fromJson when it
     * stops before the color key.
     */
    private String color = "#FF9800";

    private int mode = 0;

    private int workDuration = 30;

    private int restDuration = 20;

    private int repeat = 2;

    private int id = 0;

    private int position = 0;

    private String createdDate = "";

    public Pomodoro() {

    }


    /**
     * Copies by writing the source with toJson and reading it back, so a field added to the class
     * must be handled in both methods or the copy keeps its default.
     */
    public Pomodoro(Pomodoro pomodoro) {

        // 通过 JSON 复制全部字段
        this.fromJson(pomodoro.toJson());
    }

    public Pomodoro(String name,
                    String info,
                    String color,
                    int mode,
                    int workDuration,
                    int restDuration,
                    int repeat,
                    int id,
                    int position,
                    String createdDate) {

        this.name = name;
        this.info = info;
        this.color = color;
        this.mode = mode;
        this.workDuration = workDuration;
        this.restDuration = restDuration;
        this.repeat = repeat;
        this.id = id;
        this.position = position;
        this.createdDate = createdDate;
    }

    public Pomodoro(JSONObject jsonObject) {

        this.fromJson(jsonObject);
    }

    /**
     * Returns a boxed Integer for the numeric fields and a String for the others, so callers cast
     * according to the field; an unknown number gives an empty string rather than null.
     */
    public Object getValue(int field) {

        if (field == FIELD_NAME)                 return this.name;
        else if (field == FIELD_INFO)            return this.info;
        else if (field == FIELD_COLOR)           return this.color;
        else if (field == FIELD_MODE)            return this.mode;
        else if (field == FIELD_WORK_DURATION)   return this.workDuration;
        else if (field == FIELD_REST_DURATION)   return this.restDuration;
        else if (field == FIELD_REPEAT)          return this.repeat;
        else if (field == FIELD_ID)              return this.id;
        else if (field == FIELD_POSITION)        return this.position;
        else if (field == FIELD_CREATED_DATE)    return this.createdDate;
        else                                     return "";
    }

    /**
     * 将 Pomodoro 转换为 JSON
     *
     * @return json 对象
     */
    public JSONObject toJson() {

        // Keys written here must match those read in fromJson, including the lower-case
        // workduration, restduration and createddate.
        JSONObject json = new JSONObject();

        try {

            json.put("name", name);
            json.put("info", info);
            json.put("color", color);
            json.put("mode", mode);
            json.put("workduration", workDuration);
            json.put("restduration", restDuration);
            json.put("repeat", repeat);
            json.put("id", id);
            json.put("position", position);
            json.put("createddate", createdDate);
        }
        catch (JSONException e) {

        }

        return json;
    }

    /**
     * 从 JSON 中还原 Pomodoro
     *
     * @param json json 对象
     */
    public void fromJson(JSONObject json) {

        // Fields are read in order, and a missing or mistyped key throws at that point, so earlier
        // fields are updated and later ones keep their current values; for example, JSON without
        // "mode" applied to a new object sets name, info and color but leaves mode 0, durations 30
        // and 20, repeat 2, id 0 and position 0.
        try {

            this.name = json.getString("name");
            this.info = json.getString("info");
            this.color = json.getString("color");
            this.mode = json.getInt("mode");
            this.workDuration = json.getInt("workduration");
            this.restDuration = json.getInt("restduration");
            this.repeat = json.getInt("repeat");
            this.id = json.getInt("id");
            this.position = json.getInt("position");
            this.createdDate = json.getString("createddate");
        }
        catch (JSONException e) {

        }
    }

    public String getName() {

        return name;
    }

    public String getInfo() {

        return info;
    }

    public String getColor() {

        return color;
    }

    public int getMode() {

        return mode;
    }

    public int getWorkDuration() {

        return workDuration;
    }

    public int getRestDuration() {

        return restDuration;
    }

    public int getRepeat() {

        return repeat;
    }

    public int getId() {

        return id;
    }

    public int getPosition() {

        return position;
    }

    public String getCreatedDate() {

        return createdDate;
    }
}
