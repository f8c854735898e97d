/*
 * Reads a help menu entry's label, app id and action from its JSON, each as an empty string when
 * the key is missing.
 */
package vj;

import org.json.JSONObject;

public class AcademyMenuItem {
    private final JSONObject json;

    public AcademyMenuItem(JSONObject json) {
        this.json = json;
    }

    public String getLabel() {
        return json.optString("label");
    }

    public String getAppId() {
        return json.optString("appId");
    }

    public String getAction() {
        return json.optString("action");
    }
}
