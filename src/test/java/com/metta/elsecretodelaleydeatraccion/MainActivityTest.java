/*
 * Drives MainActivity under Robolectric and checks its tab bar, page names and back history. Each
 * test starts from a cleared AppState and a set-up activity, then moves between pages by goTo, tab
 * selection and onBackPressed, reading activity.currentPage after each move.
 */
package com.metta.elsecretodelaleydeatraccion;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.ralrorio.baseproject.app.data.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;
    TabLayout tabs;

    @Before
    public void start() {
        // Cleared before the activity is built, so it starts from the empty state a new process
        // would have.
        AppState.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tabs = activity.findViewById(R.id.tabs);
    }

    @Test
    public void startsOnTab1AndBackReturnsThroughTheHistory() {
        assertEquals(6, tabs.getTabCount());
        assertEquals("Tab1", tabs.getTabAt(0).getText());
        assertEquals("Sc_gallery", tabs.getTabAt(5).getText());
        assertNotNull(tabs.getTabAt(5).getIcon());
        assertEquals("tab1", activity.currentPage.getName());

        activity.goTo("sc_note");
        assertEquals("sc_note", activity.currentPage.getName());
        // A page reached by goTo hides the tab bar, and going back to a tab page shows it again.
        assertEquals(View.GONE, tabs.getVisibility());

        activity.onBackPressed();
        assertEquals("tab1", activity.currentPage.getName());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(activity.isFinishing());

        // The history is used up, so a second back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageLookupOfAMissingPathGivesNull() {
        // A dotted path that matches nothing gives null rather than throwing.
        assertNull(activity.currentPage.getJSONObject("content.none.events"));
    }

    @Test
    public void choosingEachTabShowsItsPage() {
        String[] fragments = {"Tab1Fragment", "Tab2Fragment", "Tab3Fragment", "Tab4Fragment", "Sc_notesFragment", "Sc_galleryFragment"};
        // Walking from the last tab to the first makes Tab2 the page just before Tab1 in the
        // history, which the back check below depends on.
        for (int i = fragments.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            assertEquals(fragments[i], activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
        }
        // Tab1 was left for Tab2, and back goes there again.
        activity.onBackPressed();
        assertEquals("tab2", activity.currentPage.getName());
    }

    @Test
    public void aPageThatAnEventLeftIsShownAgainWhenItsTabIsChosen() {
        activity.goTo("sc_note");
        // Choosing a tab while a non-tab page is shown replaces that page with the tab's page.
        tabs.getTabAt(0).select();
        assertEquals("tab1", activity.currentPage.getName());
    }
}
