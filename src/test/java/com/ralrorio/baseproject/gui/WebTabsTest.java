package com.ralrorio.baseproject.gui;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.tabs.TabLayout;
import com.metta.elsecretodelaleydeatraccion.MainActivity;
import com.metta.elsecretodelaleydeatraccion.R;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.data.AppState;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.fragments.BaseFragment;
import com.ralrorio.baseproject.util.SerializableJSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    static final String BASE = "file:///android_asset/cdz/web/LeyAtraccion.zip/";
    MainActivity activity;

    @Before
    public void start() {
        AppState.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    WebView web(int n) {
        // Tab n maps to array index n - 1, so tab 1 is R.id.leyat1.
        return activity.findViewById(new int[]{R.id.leyat1, R.id.leyat2, R.id.leyat3, R.id.leyat4}[n - 1]);
    }

    /**
     * Calls the client as the engine would for a link. A true result means the app took the link
     * over.
     */
    boolean follow(int n, String url) {
        return shadowOf(web(n)).getWebViewClient().shouldOverrideUrlLoading(web(n), url);
    }

    @Test
    public void eachWebTabLoadsItsPage() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int n = 1; n <= 4; n++) {
            tabs.getTabAt(n - 1).select();
            assertEquals(BASE + "tab" + n + ".html", shadowOf(web(n)).getLastLoadedUrl());
            activity.getAssets().open("cdz/web/LeyAtraccion.zip/tab" + n + ".html").close();
        }
    }

    @Test
    public void aLinkRunsTheLocationEventThenLoadsAndBackWalksTheHistory() {
        // The shadow keeps no history of its own: record the pages as the engine would.
        shadowOf(web(1)).pushEntryToHistory(BASE + "tab1.html");
        // Tab 1 has a location event, so the client returns true. It stores the path relative to
        // BASE, "tab2.html", in @element.leyat1.url and @property.webLocation, and then loads the
        // URL itself.
        assertTrue(follow(1, BASE + "tab2.html"));
        shadowOf(web(1)).pushEntryToHistory(BASE + "tab2.html");
        assertEquals("tab2.html", PropertyManager.get("@element.leyat1.url"));
        assertEquals("tab2.html", PropertyManager.get("@property.webLocation"));
        assertEquals(BASE + "tab2.html", shadowOf(web(1)).getLastLoadedUrl());

        // The first back press calls goBack once and stays on tab1. The second press has no
        // history left to walk, so it finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(1)).getGoBackInvocations());
        assertEquals("tab1", activity.currentPage.getName());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLocationEventThatGoesToAnotherPageKeepsTheWebViewWhereItWas() throws Exception {
        // org.json accepts single-quoted strings, which keeps this inline page definition
        // readable. Its location event for leyat1 goes to sc_note.
        Page page = new Page(new SerializableJSONObject("{'id':'tab1','wrapper':'tabs','events':"
                + "{'leyat1.onlocationchanged':[{'function':'goto','page':'sc_note'}]}}"));
        activity.currentPage = page;
        BaseFragment fragment = (BaseFragment) page.getFragment();
        // commitNow attaches the fragment at once, so the WebView exists before the link is
        // followed.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        WebView web = web(1);

        assertTrue(follow(1, BASE + "tab2.html"));
        assertEquals("sc_note", activity.currentPage.getName());
        // The event moved the app to sc_note, so the link is not loaded and the WebView keeps
        // tab1.html.
        assertEquals(BASE + "tab1.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void externalAndEventLinks() {
        activity.goTo("tab3");
        assertTrue(follow(3, "external://https://example.org/"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        // A link that is a JSON object runs as an event, here a set of @property.clicked, and the
        // WebView stays on tab3.html.
        assertTrue(follow(3, "{\"function\":\"set\",\"key\":\"@property.clicked\",\"value\":\"yes\"}"));
        assertEquals("yes", PropertyManager.get("@property.clicked"));
        assertEquals(BASE + "tab3.html", shadowOf(web(3)).getLastLoadedUrl());
        // Tab3 has no location event: its links load in place.
        assertFalse(follow(3, BASE + "tab4.html"));
    }
}
