/*
 * Checks how PropertyManager resolves keys by their prefix and how it notifies listeners and keeps
 * values. A @property key reads an in-memory value, and a @database path reads a field from a
 * page's records. A @element key reads a view attribute, and text without a prefix comes back
 * unchanged. A part in parentheses is resolved first and put back into the path. Each test clears
 * AppState and builds a fresh MainActivity first, so values set by one test cannot reach the next.
 */
package com.ralrorio.baseproject.app.data;

import com.metta.elsecretodelaleydeatraccion.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PropertyManagerTest {

    /**
     * Kept as the controller rather than the activity, so a test can drive pause, stop and destroy
     * itself.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // Clearing comes before the activity is built, so the activity starts from empty state and
        // not from the previous test's values.
        AppState.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void resolvesKeysOfEachKind() {
        assertNull(PropertyManager.get("@property.unset"));
        assertEquals("plain text", PropertyManager.get("plain text"));

        PropertyManager.set("@property.note", "n2");
        // The inner key resolves first: @property.note is "n2", so the path becomes
        // @database.sc_notes.n2.title, which the shipped notes give as "Gratitude".
        assertEquals("Gratitude", PropertyManager.get("@database.sc_notes.(@property.note).title"));
        // If the inner key is unset, the whole path gives null instead of a lookup of the literal
        // text.
        assertNull(PropertyManager.get("@database.sc_notes.(@property.unset).title"));
        assertNull(PropertyManager.get("@database.nosuchdb.n1"));
        assertEquals("tab1.html", PropertyManager.get("@element.leyat1.url"));

        final ArrayList<Object> heard = new ArrayList<>();
        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String id, Object value) {
                heard.add(id + "=" + value);
            }
        };
        // The listener forms hand back the caller's id with the value. getKey resolves only the
        // part in parentheses and keeps the rest as text, so "galleryGrid.(@property.note)"
        // becomes "galleryGrid.n2".
        PropertyManager.get("@property.note", controller.get(), listener, "a");
        PropertyManager.getKey("galleryGrid.(@property.note)", controller.get(), listener, "b");
        assertEquals("[a=n2, b=galleryGrid.n2]", heard.toString());
    }

    @Test
    public void settingAKeyTellsItsListenersUntilRemoved() {
        final ArrayList<Object> heard = new ArrayList<>();
        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String id, Object value) {
                heard.add(id + "=" + value);
            }
        };
        // One listener is registered under two ids, and the id in each call tells which key fired.
        PropertyManager.addPropertyListener("@property.colour", listener, "x");
        PropertyManager.addPropertyListener("@database.sc_notes.n1.title", listener, "y");
        PropertyManager.set("@property.colour", "red");
        PropertyManager.set("@database.sc_notes.n1.title", "Renamed");
        assertEquals("Renamed", PropertyManager.get("@database.sc_notes.n1.title"));

        PropertyManager.removeListener("@property.colour", "x");
        PropertyManager.set("@property.colour", "blue");
        // Registering does not fire: n1 already had a title, yet no "y=" entry appears before
        // "Renamed". Removing by key and id stops "blue" from being heard.
        assertEquals("[x=red, y=Renamed]", heard.toString());
    }

    @Test
    public void aCookieOutlivesTheActivityAndTheMemory() {
        PropertyManager.set("@cookie.user", "ana");
        PropertyManager.set("@property.user", "ana");
        // Destroying the activity and clearing memory leaves only what was written to storage, so
        // only the @cookie value reads back after the rebuild.
        controller.pause().stop().destroy();
        AppState.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ana", PropertyManager.get("@cookie.user"));
        assertNull(PropertyManager.get("@property.user"));
    }
}
