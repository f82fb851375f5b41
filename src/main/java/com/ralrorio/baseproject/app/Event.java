/*
 * Runs a page's action lists. The constructor turns a definition into a list of steps, execute
 * starts at the first step, and runSteps walks them in order, dispatching each by its "function".
 * A step may navigate, set properties, change a database, refresh the fragment on screen, handle
 * users or share. When an "open" step sets waiting, the loop returns, and the database later
 * resumes it through prepareNextFunction. The listener hears onSuccess after the last step, or
 * onFailed after a step throws.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import com.ralrorio.baseproject.app.content.ShareManager;
import com.ralrorio.baseproject.app.data.DataBase;
import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;
import com.metta.elsecretodelaleydeatraccion.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One action list, run step by step. A step is {"function": NAME, ...}; an "open" step waits until
 * its database calls prepareNextFunction. A step that throws stops the list.
 */
public class Event {

    /**
     * Stays empty when the definition is null, of another type, or fails to parse, so execute then
     * reports success at once.
     */
    JSONArray steps = new JSONArray();
    EventCaller caller;
    Context context;
    EventListener listener;
    int next;
    /**
     * Set by an "open" step before it calls its database, so a database that answers at once
     * already finds it set.
     */
    boolean waiting;
    boolean running;
    /**
     * Set by the goto, back and finish steps and cleared by execute; read through
     * shouldPreventWebNavigation.
     */
    boolean preventWebNavigation;

    /**
     * @param definition a JSONArray of steps, one step JSONObject, the JSON text of either, or null
     */
    public Event(Object definition, EventCaller caller, Context context) {
        this.caller = caller;
        this.context = context;
        try {
            if (definition instanceof String) {
                String text = ((String) definition).trim();
                // Text starting with "[" is a list of steps; any other text is read as one step,
                // e.g. "{\"function\":\"back\"}" gives a one-step list.
                definition = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            }
            if (definition instanceof JSONArray)
                steps = (JSONArray) definition;
            else if (definition instanceof JSONObject)
                steps.put(definition);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public void execute(EventListener listener) {
        this.listener = listener;
        // Resetting the position lets the same Event run again from its first step.
        next = 0;
        waiting = false;
        preventWebNavigation = false;
        runSteps();
    }

    /**
     * Ends the step that waits and runs the next; does nothing when no step waits.
     */
    public void prepareNextFunction() {
        if (!waiting)
            return;
        waiting = false;
        // Called from inside the step itself, the loop in runSteps goes on by itself.
        if (!running)
            runSteps();
    }

    public boolean shouldPreventWebNavigation() {
        return preventWebNavigation;
    }

    private void runSteps() {
        running = true;
        try {
            while (next < steps.length()) {
                // next moves on before the step runs, so a resumed list continues after the step
                // that waited.
                JSONObject step = steps.getJSONObject(next++);
                run(step);
                // A waiting step leaves running false, so the later prepareNextFunction call
                // starts the loop again from next.
                if (waiting) {
                    running = false;
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            running = false;
            if (listener != null)
                listener.onFailed();
            return;
        }
        running = false;
        if (listener != null)
            listener.onSuccess();
    }

    private void run(JSONObject step) throws Exception {
        // With no caller given, navigation goes to the activity on screen.
        EventCaller ec = caller != null ? caller : CustomApplication.instance.currentActivity;
        // A step with an unknown function name matches no case and is skipped without failing the
        // list.
        switch (step.getString("function")) {
            case "goto":
                ec.goTo(step.getString("page"));
                preventWebNavigation = true;
                break;
            case "back":
                ec.goBack();
                preventWebNavigation = true;
                break;
            case "finish":
                ec.finish();
                preventWebNavigation = true;
                break;
            case "set":
                Object value = step.opt("value");
                if (value instanceof String)
                    value = PropertyManager.get((String) value);
                PropertyManager.set(step.getString("key"), value);
                break;
            case "add":
                String collection = step.getString("collection");
                // A copy, as JsonDataBase.add writes the resolved values into the object it gets.
                JSONObject what = new JSONObject(step.getJSONObject("what").toString());
                DatabaseManager.getDataBase(collection, context).add(what, null, collection, context, null);
                break;
            case "delete":
                // getKey resolves parenthesised parts without reading the value, so both the
                // database and the record to delete come from the resolved key.
                PropertyManager.getKey(step.getString("key"), context, new PropertyManager.PropertyListener() {
                    @Override
                    public void onPropertyReady(String id, Object key) {
                        DatabaseManager.getDataBase(key.toString(), context).delete(key.toString());
                    }
                }, "delete");
                break;
            case "open":
                String node = step.getString("collection");
                DataBase dataBase = DatabaseManager.getDataBase(node, context);
                waiting = true;
                dataBase.open(node, step.opt("filter"), step.optJSONObject("order"), step.opt("limit"), context, this);
                break;
            case "refresh":
                // Needs a fragment on screen; optString gives "" when the step has no id.
                CustomApplication.instance.currentActivity.currentFragment.refresh(step.optString("id"));
                break;
            case "signup":
                UserManager.signup(step, context);
                break;
            case "login":
                UserManager.login(step, context);
                break;
            case "logout":
                UserManager.logout(step);
                break;
            case "share":
                ShareManager.share(step.getString("content"), context);
                break;
        }
    }

    /**
     * The definition under key in the events of the page on screen, or null.
     */
    public static Object getEvent(String key, Context context) {
        // Reads the "events" object of the page data; e.g. key "onback" gives the step list that
        // MainActivity runs on the back key.
        MainActivity activity = CustomApplication.instance.currentActivity;
        if (activity == null || activity.currentPage == null)
            return null;
        JSONObject events = activity.currentPage.data.optJSONObject("events");
        return events != null ? events.opt(key) : null;
    }

    public interface EventCaller {
        public void goTo(String pageId);
        public void goBack();
        public void finish();
    }

    public interface EventListener {
        public void onSuccess();
        public void onFailed();
    }
}
