/*
 * Holds one notification's display fields and its actions, and converts them to and from the JSON
 * that LocalNotificationManager keeps on disk. toJson writes actions as a JSON array and
 * defaultAction as a string containing JSON. fromJson reads both back with getString and parses
 * that text again, so the two methods must keep matching shapes. Any failure in either direction
 * is rethrown as a RuntimeException.
 */
package com.alteza.unity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification {

    public Notification() {
    }

    private int id;
    private String title;
    private String subtitle;
    private String icon;
    private String ticker;
    private String bigTitle;
    private String bigLargeIcon;
    private String bigImage;

    /**
     * Starts empty because actionsJson iterates it without a null check; setActions must not pass
     * null.
     */
    private List<NotificationAction> actions = new ArrayList<>();
    private NotificationAction defaultAction;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getBigTitle() {
        return bigTitle;
    }

    public void setBigTitle(String bigTitle) {
        this.bigTitle = bigTitle;
    }

    public String getBigLargeIcon() {
        return bigLargeIcon;
    }

    public void setBigLargeIcon(String bigLargeIcon) {
        this.bigLargeIcon = bigLargeIcon;
    }

    public String getBigImage() {
        return bigImage;
    }

    public void setBigImage(String bigImage) {
        this.bigImage = bigImage;
    }

    public List<NotificationAction> getActions() {
        return actions;
    }

    public void setActions(List<NotificationAction> actions) {
        this.actions = actions;
    }

    public NotificationAction getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(NotificationAction defaultAction) {
        this.defaultAction = defaultAction;
    }

    public static Notification fromJson(JSONObject json) {
        try {
            Notification nf = new Notification();
            // A missing id reads as 0. Fields that were null are left out by toJson, so they come
            // back as "" from optString, not as null.
            nf.id = json.optInt("id");
            nf.title = json.optString("title");
            nf.subtitle = json.optString("subtitle");
            nf.icon = json.optString("icon");
            nf.ticker = json.optString("ticker");
            nf.bigTitle = json.optString("bigTitle");
            nf.bigImage = json.optString("bigImage");
            nf.bigLargeIcon = json.optString("bigLargeIcon");

            // getString on a stored array returns its JSON text, which is parsed again here. A
            // stored defaultAction is already a string.
            if (json.has("actions")) {
                nf.actions = NotificationAction.fromJson(new JSONArray(json.getString("actions")));
            }

            if (json.has("defaultAction")) {
                nf.defaultAction = NotificationAction.fromJson(new JSONObject(json.getString("defaultAction")));
            }

            return nf;

        } catch (Throwable t) {
            throw new RuntimeException("Can't parse Notification", t);
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            // JSONObject.put with a null value removes the key, so null strings are not written at
            // all.
            json.put("id", id);
            json.put("title", title);
            json.put("icon", icon);
            json.put("subtitle", subtitle);
            json.put("ticker", ticker);
            json.put("bigTitle", bigTitle);
            json.put("bigImage", bigImage);
            json.put("bigLargeIcon", bigLargeIcon);

            json.put("actions", actionsJson());
            if (defaultAction != null) {
                // Written as a string, not as a nested object; fromJson parses it back from that
                // string.
                json.put("defaultAction", defaultAction.toJson().toString());
            }

            return json;

        } catch (Throwable t) {
            throw new RuntimeException("Can't toJson Notification", t);
        }
    }

    /**
     * Also used by the broadcast receiver to pass the actions as one string extra.
     */
    public JSONArray actionsJson() {
        JSONArray jsActions = new JSONArray();
        for (NotificationAction action : actions) {
            jsActions.put(action.toJson());
        }
        return jsActions;
    }
}
