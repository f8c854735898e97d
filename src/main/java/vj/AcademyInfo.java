/*
 * Wraps the academy JSON that sign-in stores and reads its name, id and help menu from it.
 * HelpSettings is parsed once, in the constructor, from the help object, so later changes to the
 * JSON do not reach it. The name and id getters read the JSON on each call.
 */
package vj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The academy's info as sign-in stores it (JSON). */
public class AcademyInfo {
    private final JSONObject json;
    private final HelpSettings helpSettings;

    public AcademyInfo(JSONObject json) {
        this.json = json;
        this.helpSettings = new HelpSettings(json.optJSONObject("help"));
    }

    public HelpSettings getHelpSettings() {
        return helpSettings;
    }

    public String getName() {
        // optString yields an empty string when the key is missing.
        return json.optString("name");
    }

    public String getId() {
        return json.optString("id");
    }

    public static class HelpSettings {
        private final boolean visible;
        private final List<AcademyMenuItem> items = new ArrayList<>();

        HelpSettings(JSONObject json) {
            // Without a help object the menu is hidden and has no items.
            visible = json != null && json.optBoolean("visible");
            JSONArray array = json == null ? null : json.optJSONArray("items");
            // A missing or non-array items value leaves the list empty.
            for (int i = 0; array != null && i < array.length(); i++) {
                items.add(new AcademyMenuItem(array.optJSONObject(i)));
            }
        }

        public boolean isVisible() {
            return visible;
        }

        public List<AcademyMenuItem> getItems() {
            return items;
        }
    }
}
