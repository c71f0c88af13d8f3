/*
 * Describes a notification tap target or button: optional text, an optional drawable name, and a
 * list of Parameter values. It converts to and from JSON, and into a PendingIntent that opens
 * SpaceApeActivity with each parameter as an intent extra. Notification and NotificationHelper
 * both rely on these conversions.
 */
package com.alteza.unity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationAction {

    private static final String TAG = "spaceape";

    public String image;
    public String text;

    public List<Parameter> parameters = new ArrayList<>();

    public NotificationAction() {
    }

    public NotificationAction(String image, String text, List<Parameter> parameters) {
        this.image = image;
        this.text = text;
        this.parameters = parameters;
    }

    public static List<NotificationAction> fromJson(JSONArray jsActions) {
        try {
            List<NotificationAction> actions = new ArrayList<>();
            for (int i = 0; i < jsActions.length(); i++) {
                actions.add(fromJson(jsActions.getJSONObject(i)));
            }
            return actions;
        } catch (Throwable t) {
            // Every parse failure is wrapped with the JSON that caused it, and the list parse
            // stops at the first bad element.
            throw new RuntimeException("Can't parse NotificationActions: " + jsActions.toString(), t);
        }
    }

    public static NotificationAction fromJson(JSONObject jsAction) {
        try {
            // The null fallback keeps missing fields null. toJson then omits them again, and
            // NotificationHelper uses a null image to mean "no icon".
            String text = jsAction.optString("text", null);
            String image = jsAction.optString("image", null);

            List<Parameter> parameters = Parameter.fromJson(jsAction.optJSONArray("parameters"));

            return new NotificationAction(image, text, parameters);
        } catch (Throwable t) {
            throw new RuntimeException("Can't parse NotificationAction: " + jsAction.toString(), t);
        }
    }

    public PendingIntent toPendingIntent(Context context) {
        Intent newIntent = new Intent(context, SpaceApeActivity.class);

        // Parameters that share a name overwrite each other; the last one wins.
        for(Parameter param : parameters ) {
            Log.d(TAG, "Adding param: " + param.name + " value " + param.value);
            newIntent.putExtra(param.name, param.value);
        }

        // Intents that differ only in extras resolve to one PendingIntent per request code, so the
        // code is taken from this action's JSON: each action keeps its own parameters.
        return PendingIntent.getActivity(context, toJson().toString().hashCode(), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The string form of this object is also the request code in toPendingIntent, so adding a
     * field here changes every action's request code.
     */
    public JSONObject toJson() {
        try {

            JSONObject action = new JSONObject();

            action.put("text", text);
            action.put("image", image);

            JSONArray jsParams = new JSONArray();
            for( Parameter param : parameters) {
                jsParams.put( param.toJson());
            }
            action.put( "parameters", jsParams );

            return action;

        } catch( Throwable t ) {
            throw new RuntimeException("Can't generate NotificationAction", t);
        }
    }
}
