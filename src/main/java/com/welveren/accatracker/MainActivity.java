package com.welveren.accatracker;

import android.content.Intent;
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

import com.welveren.accatracker.Fragments.Matches.MatchesFragment;
import com.welveren.accatracker.model.match;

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
    }

    /**
     * Installs and shows this activity's own toolbar as the action bar, with the drawer indicator.
     */
    public void loadToolbar() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        mDrawerToggle.syncState();
    }

    public void onNavigationDrawerItemSelected(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);

        FragmentManager fm = getSupportFragmentManager();
        String tag = "section" + position;
        Fragment section = fm.findFragmentByTag(tag);
        if (section == null) {
            if (position == 0) {
                section = MatchesFragment.newInstance();
            } else {
                return;
            }
        }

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
    }

    public void showMatch(match m, Integer matchID) {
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
