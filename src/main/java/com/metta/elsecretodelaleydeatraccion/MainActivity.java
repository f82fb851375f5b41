/*
 * Builds one tab per page id in the tabs array and drives navigation between pages. goTo pushes
 * the page on screen onto a history list when that page allows it. goBack pops that list, or
 * closes the activity when the list is empty. show swaps the page's fragment into the container
 * and hides the tab bar unless the page's section is "tabs". The back key goes to the fragment
 * first, then to the page's "onback" event, and only then to goBack.
 */
package com.metta.elsecretodelaleydeatraccion;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.gui.fragments.BaseFragment;

import java.util.ArrayList;

/**
 * The start: a tab bar over the container that shows the page on screen.
 */
public class MainActivity extends AppCompatActivity implements Event.EventCaller {

    TabLayout tabs;
    ArrayList<Page> history = new ArrayList<>();
    public Page currentPage;
    public BaseFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any page is shown, since Event and PropertyManager reach the activity through
        // this field.
        CustomApplication.instance.currentActivity = this;
        setContentView(R.layout.activity_main);
        tabs = findViewById(R.id.tabs);
        String[] pageIds = getResources().getStringArray(R.array.tabs);
        for (String pageId : pageIds) {
            Page page = Page.getPage(pageId, this);
            tabs.addTab(tabs.newTab().setText(page.getCamelizedName()).setIcon(page.getIconID()).setTag(pageId));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab and choosing it again follow one rule: switch only when the
                // tab's page is not already on screen.
                onTabReselected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // An event may have left the selected tab's page, so choosing it again goes back to it.
                if (!tab.getTag().equals(currentPage.getName()))
                    goTo((String) tab.getTag());
            }
        });
        // The first id in the array is the start page; currentPage is still null here, so nothing
        // enters the history.
        goTo(pageIds[0]);
    }

    @Override
    public void goTo(String pageId) {
        Page page = Page.getPage(pageId, this);
        if (page == null)
            throw new IllegalArgumentException("No page " + pageId);
        // A page whose keepInHistory is false is left out of the history, so goBack later skips
        // past it.
        if (currentPage != null && currentPage.keepInHistory())
            history.add(currentPage);
        show(page);
    }

    @Override
    public void goBack() {
        if (history.isEmpty())
            finish();
        else
            show(history.remove(history.size() - 1));
    }

    @Override
    public void onBackPressed() {
        if (currentFragment != null && currentFragment.onBackPressed())
            return;
        Event onBack = currentPage.getEvent("onback", this, this);
        if (onBack != null)
            onBack.execute(null);
        else
            goBack();
    }

    private void show(Page page) {
        // The page is on screen before its fragment is made, so the fragment reads its events.
        currentPage = page;
        currentFragment = (BaseFragment) page.getFragment();
        // commitNow attaches the fragment before show returns, rather than on a later pass of the
        // fragment manager.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commitNow();
        boolean withTabs;
        try {
            withTabs = page.getSection().equals("tabs");
        }
        catch (Page.InvalidPageConfigurationException ex) {
            withTabs = false;
        }
        tabs.setVisibility(withTabs ? View.VISIBLE : View.GONE);
    }
}
