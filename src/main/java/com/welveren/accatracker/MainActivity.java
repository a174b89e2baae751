package com.welveren.accatracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welveren.accatracker.Account.AccountActivity;
import com.welveren.accatracker.Events.PN_OpenURLEvent;
import com.welveren.accatracker.Events.PN_ShowMatchEvent;
import com.welveren.accatracker.Fragments.Match.MatchFragment;
import com.welveren.accatracker.Fragments.Matches.MatchesFragment;
import com.welveren.accatracker.Fragments.MyAccas.AccaFragment;
import com.welveren.accatracker.Fragments.MyAccas.MyAccasFragment;
import com.welveren.accatracker.GCM.MyGcmListenerService;
import com.welveren.accatracker.GCM.PushMessageContainer;
import com.welveren.accatracker.GCM.PushMessageEntry;
import com.welveren.accatracker.Fragments.Offers.OffersViewPagerFragment;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.Search.SearchResultsActivity;
import com.welveren.accatracker.Settings.PreferencesActivity;
import com.welveren.accatracker.Tutorial.TutorialActivity;
import com.welveren.accatracker.model.match;

import de.greenrobot.event.EventBus;

/**
 * The launcher: its own toolbar as the action bar, a drawer listing the sections, and one fragment
 * per section in R.id.container. A section is added the first time it is chosen and afterwards only
 * shown or hidden, so each one reloads in onHiddenChanged.
 */
public class MainActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        loadToolbar();
        EventBus.getDefault().register(this);

        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_sections)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNavigationDrawerItemSelected(position);
            }
        });

        // After a recreation the fragment manager has restored the sections already.
        if (savedInstanceState == null) {
            onNavigationDrawerItemSelected(0);
        }
        openPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPush(intent);
        // the search screen comes back here with the match chosen in it
        if (intent.hasExtra(SearchResultsActivity.EXTRA_MATCH_ID)) {
            showMatch(null, intent.getIntExtra(SearchResultsActivity.EXTRA_MATCH_ID, 0));
        }
    }

    /** A tapped notification: MEP opens its match, MAU its link; other codes just open the app. */
    void openPush(Intent intent) {
        if (!intent.getBooleanExtra("FROM_NOTIFICATION", false)) return;
        PushMessageEntry pme = PushMessageContainer.getInstance().getEntry();
        if (pme == null) return;
        if (MyGcmListenerService.NOTIFICATION_MATCH_EVENT.equals(pme.code)) {
            showMatch(null, pme.id);
        } else if (MyGcmListenerService.NOTIFICATION_MANUAL_EVENT_TO_URL.equals(pme.code)) {
            PN_OpenURLEvent event = new PN_OpenURLEvent();
            event.url = pme.url;
            EventBus.getDefault().post(event);
        }
    }

    public void onEvent(PN_OpenURLEvent event) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.url)));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Installs and shows this activity's own toolbar as the action bar, with the drawer indicator.
     */
    public void loadToolbar() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.syncState();
    }

    public void onNavigationDrawerItemSelected(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);
        if (position == 3) {
            startActivity(new Intent(this, AccountActivity.class));
            return;
        }
        if (position == 4) {
            startActivity(new Intent(this, PreferencesActivity.class));
            return;
        }
        if (position == 5) {
            startActivity(new Intent(this, TutorialActivity.class));
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        String tag = "section" + position;
        Fragment section = fm.findFragmentByTag(tag);
        if (section == null) {
            if (position == 0) {
                section = MatchesFragment.newInstance();
            } else if (position == 1) {
                section = MyAccasFragment.newInstance(null, null);
            } else if (position == 2) {
                section = OffersViewPagerFragment.newInstance();
            } else {
                return;
            }
        }

        // A pending pop (AccaFragment's, on ConvertedBetSlipEvent) runs first, so it can't show
        // its section again over this one.
        fm.executePendingTransactions();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f != section && !f.isHidden()) {
                ft.hide(f);
            }
        }
        if (section.isAdded()) {
            ft.show(section);
        } else {
            ft.add(R.id.container, section, tag);
        }
        ft.commit();
    }

    public void openSearch() {
        startActivity(new Intent(this, SearchResultsActivity.class));
    }

    /**
     * The match screen goes over the current section, which is hidden, and leaves by the back stack.
     * Meanwhile the up arrow is the match screen's, not the drawer's.
     */
    public void showMatch(match m, Integer matchID) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (!f.isHidden()) {
                ft.hide(f);
            }
        }
        ft.add(R.id.container, m != null ? MatchFragment.newInstance(m) : MatchFragment.newInstance(matchID));
        ft.addToBackStack(null).commit();
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    /** One acca over the My Accas section, on the back stack so that popping it returns there. */
    public void showAcca(acca a) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().hide(fm.findFragmentByTag("section1"))
                .add(R.id.container, AccaFragment.newInstance(a)).addToBackStack(null).commit();
    }

    /** A bet tapped in an acca: opens its match by id. */
    public void onEvent(PN_ShowMatchEvent event) {
        showMatch(null, event.mMatchID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_betbasket) {
            startActivity(new Intent(this, ReviewAccaActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
