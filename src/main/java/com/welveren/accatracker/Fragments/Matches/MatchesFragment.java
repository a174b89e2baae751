/*
 * Shows a day-by-day calendar of matches as a swipeable pager with day tabs, one list page per
 * calendar day, plus a live-mode toggle in the toolbar. On each resume it queues a login (only
 * without a saved user), a calendar call and a status call on a fresh ApiQueueService. The service
 * reports back through dataLoaded, dataLoadedWithError or dataFailed, and only dataLoaded asks it
 * for the next call. The first calendar builds the adapter and pager; later ones swap the calendar
 * into the adapter and rebuild every page. Today's page is tracked in mlfToday so live mode can be
 * pushed to it, and a status reporting a higher version than the installed one opens a download
 * dialog.
 */
package com.welveren.accatracker.Fragments.Matches;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.CustomViews.toolbarCartHelper;
import com.welveren.accatracker.Events.MatchesListChangedEvent;
import com.welveren.accatracker.Helpers.bannerHelper;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.calendar;
import com.welveren.accatracker.model.day;
import com.welveren.accatracker.model.status;
import com.welveren.accatracker.model.tutorialContainer;
import com.welveren.accatracker.model.user;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

public class MatchesFragment extends Fragment implements Animation.AnimationListener, ApiQueueService.ApiQueueServiceEvent {
    private static final int NUM_PAGES = 12;
    /**
     * Passed to setOffscreenPageLimit, so the pager keeps one day alive on each side of the
     * current one; pages further away are destroyed, which is when destroyItem may clear mlfToday.
     */
    private static final int NUM_PAGES_PREFETCH = 1;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    CalendarSlidingTabLayout tabs;
    private ApiQueueService apiQueueService = null;
    private View mView = null;
    /**
     * Null until the first calendar response; dataLoaded uses that null to choose between building
     * the pager and refreshing it.
     */
    private calendar mCalendar = null;
    /**
     * Toggled from the toolbar, forced false when another day is shown or on detach, and pushed to
     * today's list fragment.
     */
    private boolean mLive = false;
    private Menu mMenu;
    /**
     * Null when the adapter has not created today's page or has destroyed it; written only by
     * getItem, destroyItem, initialiseCalendar and the live toggle.
     */
    private MatchesListFragment mlfToday = null;
    private bannerHelper mBannerHelper;
    private boolean mFirstTimeShow;

    public static MatchesFragment newInstance() {
        MatchesFragment fragment = new MatchesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The banner helper is made once per instance; onResume starts it with the current view and
     * pager and onPause stops it.
     */
    public MatchesFragment() {
        mBannerHelper = new bannerHelper();
        mFirstTimeShow = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        setHasOptionsMenu(true);
        // Pairs with the unregister in onDetach; while registered, onEvent receives
        // MatchesListChangedEvent posts.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new queue service is made on every resume because onPause ends and drops the previous
        // one; reloadData does nothing without it.
        apiQueueService = new ApiQueueService(getContext());
        reloadData();
        // play adverts
        mBannerHelper.start(mView, mPager, this);

        //--- google Analytic support ----- Start
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Matches View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        //--- google Analytic support ----- End

    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the reference makes late callbacks hit the null check in dataLoaded and be
        // dropped, and makes reloadData from onHiddenChanged do nothing until the next resume.
        if (apiQueueService != null) {
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }
        if (mBannerHelper != null)
            mBannerHelper.stop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

     /**
      * Calls run in queue order: login only when no user is saved, then calendar, then status.
      * Nothing starts until beginRestQueueing, and each later call is started by
      * continueRestQueuing in dataLoaded.
      */
     void reloadData() {
        if (apiQueueService != null) {
            user u = user.loadMe(getContext());
            if (u == null) {
                //--- only log on if there is no saved user yet
                apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoginBasic, null, null);
            }
            // always reload the calendar
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoadCalendar, null, null);
            // load the app status (available version)
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoadStatus, null, null);
            apiQueueService.beginRestQueueing(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again refreshes its data; hiding it releases the toolbar cart
        // helper, which onCreateOptionsMenu initialises again.
        if (!hidden) {
            reloadData();
        } else {
            toolbarCartHelper.getInstance().uninitalise();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        MainActivity mainActivity = (MainActivity) getActivity();

        // Clearing first keeps items from other fragments or earlier inflations from piling up in
        // the menu.
        menu.clear();
        mMenu = menu;
        inflater.inflate(R.menu.matches, menu);

        restoreActionBar();

        if (mainActivity != null) {
            toolbarCartHelper.getInstance().initialise(mainActivity,menu);
            // Runs after mMenu is stored and the menu inflated, so the live icon matches mLive
            // from the start.
            setMenuLiveState();

        super.onCreateOptionsMenu(menu, inflater);

            if (mainActivity != null) {
                ActionBar actionBar = mainActivity.getSupportActionBar();

                if (actionBar != null) {
                    try {
                        // Zero elevation removes the action bar shadow; any exception from this
                        // call is caught and ignored.
                        actionBar.setElevation(0);

                    } catch (Exception e) {


                    }

                }
            }

        }
    }

    /**
     * Sets the toolbar title; without an attached activity it only writes a debug log.
     */
    public void restoreActionBar() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
        {
            Log.d("Debug", "Debug me");
        }
        else {
            ActionBar actionBar = mainActivity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle("Matches");
            }
        }

    }

    public void showActionBar(boolean bShow) {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            ActionBar actionBar = mainActivity.getSupportActionBar();

            if (actionBar != null) {
                if (!bShow)
                    actionBar.hide();
                else
                    actionBar.show();
            }
        }
    }

    /**
     * Receives the pager's page-change event. Moving to any page other than today's turns live
     * mode off; on today's page the current mode is passed to its list fragment. The icon is
     * refreshed either way. Example: with today at index 7, an event for position 8 clears mLive.
     */
    public void onEvent(MatchesListChangedEvent e)
    {
        if (e.mPosition != mCalendar.getIndexForToday())
        {
            mLive = false;
        }
        else
        {
            if (mlfToday != null)
                mlfToday.setLiveMode(mLive);
        }
        setMenuLiveState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        if (item.getItemId() == R.id.action_search) {
            //--- open the search screen
            MainActivity ma = (MainActivity) getActivity();
            ma.openSearch();
        }
        else if (item.getItemId() == R.id.action_live) {
            //--- toggle live mode and jump to today's page when it is switched on
            if (mCalendar == null)
            {
                // Before the first calendar arrives there is no today index, so the item gets the
                // default handling.
                bRet = super.onOptionsItemSelected(item);
            }
            else {
                mLive = !mLive;
                setMenuLiveState();
                if (mLive)
                {
                    // Switching on jumps to today's page so the live list is the one on screen.
                    mPager.setCurrentItem(mCalendar.getIndexForToday());
                }
                // Looked up from the adapter rather than taken from mlfToday; it may be null if
                // that page is not created yet, in which case getItem applies the live mode when
                // it is.
                mlfToday = (MatchesListFragment) mPagerAdapter.getFragment(mCalendar.getIndexForToday());
                if (mlfToday != null) {
                    mlfToday.setToday(true);
                    mlfToday.setLiveMode(mLive);
                }
            }
        }
        else {
            bRet = super.onOptionsItemSelected(item);
        }
        return  bRet;
    }

    /**
     * Picks the live icon from mLive; does nothing before the menu exists or if it lacks the live
     * item.
     */
    void setMenuLiveState() {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_live);
            if (item != null) {
                if (mLive)
                {
                    item.setIcon(R.drawable.ic_live_on);
                }
                else
                {
                    item.setIcon(R.drawable.ic_live_off);
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing the pager and the day tabs.
        View v  = inflater.inflate(R.layout.fragment_matches, container, false);
        // Kept for the banner helper and for hideLoadingSpinner, which looks up the spinner in it.
        mView = v;
        // Set up the ViewPager; its adapter is created once the calendar has loaded.
        mPager = (ViewPager) v.findViewById(R.id.pager);
        // The true flag draws pages from last to first, so a page on the left lies above the
        // fading, shrinking page to its right.
        mPager.setPageTransformer(true, new DepthPageTransformer());

        tabs = (CalendarSlidingTabLayout) v.findViewById(R.id.tabs);
        tabs.setCustomTabView(R.layout.calendar_day, R.id.day_name, R.id.day_number);


        return v;
    }

    /**
     * Used only for the first calendar. The adapter gets the calendar before being set, since
     * getCount and getItem read it; setting null first drops pages from any earlier binding. Tabs
     * are bound last so they read the populated adapter.
     */
    private void initialiseCalendar(calendar c) {
        mCalendar = c;
        FragmentManager fm = getChildFragmentManager();
        if (mPagerAdapter == null)
        {
            mPagerAdapter = new ScreenSlidePagerAdapter(fm);
        }

        mPagerAdapter.setCalendar(c);

        mPager.setAdapter(null);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(c.getIndexForToday());
        mPager.setOffscreenPageLimit(NUM_PAGES_PREFETCH);
        // The adapter's list may not hold today's page yet; getItem marks it when it is created.
        mlfToday = (MatchesListFragment) mPagerAdapter.getFragment(c.getIndexForToday());
        if (mlfToday != null) {
            mlfToday.setToday(true);
        }
        tabs.setViewPager(mPager);
    }


    /**
     * Hides rather than removes the spinner; called after a calendar load and from both error
     * callbacks.
     */
    private void hideLoadingSpinner() {
        if (mView != null)
        {
            if (mView.findViewById(R.id.spinner) != null)
            {
                mView.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
            }
        }
    }




    /**
     * A pager adapter that shows one MatchesListFragment per day of the calendar.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Null until setCalendar; getCount returns 0 meanwhile, but the other day lookups expect
         * it set.
         */
        private calendar theCalendar = null;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // reads the adapter's private fragment list via reflection
        public Fragment getFragment(int position) {
            try
            {
                // Returns null when the list is shorter than position, meaning that page was never
                // created; any reflection failure is rethrown unchecked.
                Field f = FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
                f.setAccessible(true);
                ArrayList<Fragment> fragments = (ArrayList<Fragment>) f.get(this);
                return fragments.size() > position ? fragments.get(position) : null;
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Each page gets its position as its string argument plus that day's short date and index;
         * e.g. position 3 gets "3" and the fourth day's date. The page at today's index also
         * becomes mlfToday with the current live mode.
         */
        @Override
        public Fragment getItem(int position) {
            Integer i = Integer.valueOf(position);
            day aDay = theCalendar.getDays().get(position);
            MatchesListFragment mlf =  MatchesListFragment.newInstance(i.toString());

            mlf.setCalendarDate(aDay.getShort_dateString());
            mlf.setIndex(position);
            boolean bToday = position == mCalendar.getIndexForToday();
            mlf.setToday(bToday);
            //--- handle the live fragment
            if (bToday)
            {
                MatchesFragment.this.mlfToday = mlf;
                mlfToday.setToday(true);
                mlfToday.setLiveMode(mLive);
            }
            return mlf;
        }

        @Override
        public int getCount() {
            return theCalendar == null ? 0 : theCalendar.getDays().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            day aDay = theCalendar.getDays().get(position);

            return aDay.getDay_name_short();
        }

        public CharSequence getPageDayNumber(int position) {
            day aDay = theCalendar.getDays().get(position);

            return aDay.getDay_number().toString();
        }

        public void setCalendar(calendar aCalendar) {
            theCalendar = aCalendar;
        }
        /**
         * Returns -1 when no calendar is set.
         */
        public int getTodayIndex() {
            return theCalendar == null ? -1 : theCalendar.getIndexForToday();
        }

        /**
         * With one page kept on each side, moving from today at 7 to page 9 destroys page 7;
         * mlfToday is then cleared so live mode is not pushed to a discarded fragment.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            boolean bToday = position == mCalendar.getIndexForToday();
            if (bToday) {
                MatchesFragment.this.mlfToday = null;
            }
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged treat every existing page as gone, so all pages
         * are rebuilt through getItem from the new calendar.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Ends event delivery; live mode is reset and the icon updated to off.
        EventBus.getDefault().unregister(this);
        mLive = false;
        setMenuLiveState();

        super.onDetach();
    }

    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
        // Null after onPause, so responses arriving later are ignored and the queue is not
        // advanced.
        if (apiQueueService != null) {

            if (rqi.callType.equals(ApiManager.savedCall.eLoginBasic)) {

                // Saving the user makes the next reloadData skip the login call.
                user theUser = (user)ro.decapsulate();
                theUser.save(getActivity());

            }

            else if (rqi.callType.equals(ApiManager.savedCall.eGetTutorial)) {
                tutorialContainer container = (tutorialContainer) ro.decapsulate();

            }

            else if (rqi.callType.equals(ApiManager.savedCall.eLoadCalendar)) {
                calendar cal = (calendar)ro.decapsulate();
                // Once a calendar exists, the adapter gets the new one and is notified, so the
                // day pages and tabs are rebuilt from it. The pager and adapter are built only on
                // the first load.
                if (mCalendar != null)
                {
                    mCalendar = cal;
                    mPagerAdapter.setCalendar(mCalendar);
                    mPagerAdapter.notifyDataSetChanged();
                    tabs.repopulate();
                }
                else
                {
                    initialiseCalendar(cal);
                }
                // The spinner is hidden after both first and later calendar loads.
                hideLoadingSpinner();
            }

            else if (rqi.callType.equals(ApiManager.savedCall.eLoadStatus)) {
                final status theStatus = (status)ro.decapsulate();

                try {
                    // Both versions are parsed as floats and compared numerically: available "2.1"
                    // against installed "2.0" shows the dialog, equal versions do not. A string
                    // that fails to parse throws into the empty catch, so no dialog appears.
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String version = pInfo.versionName;
                    float fVersionOfAvailableApp = Float.parseFloat(theStatus.getV());
                    float fVersionOfThisApp = Float.parseFloat(version);
                    if (fVersionOfAvailableApp > fVersionOfThisApp)
                    {
                        final MaterialDialog materialDialog = new MaterialDialog(getContext());
                        materialDialog.setTitle(theStatus.getTitle());

                        String msg = theStatus.getMsg();
                        // The regex matches a literal backslash followed by n and the replacement
                        // yields a newline, so escaped line breaks in the message become real
                        // ones.
                        msg = msg.replaceAll("\\\\n", "\\\n");
                        materialDialog.setMessage(msg);

                        materialDialog.setPositiveButton("DOWNLOAD", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theStatus.getDownload()));
                                startActivity(browserIntent);
                                materialDialog.dismiss();
                            }
                        });
                        materialDialog.setNegativeButton("CANCEL", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                materialDialog.dismiss();
                            }
                        });
                        materialDialog.show();
                    }


                } catch (Exception exc) {
                }
            }

            // complete marks the last queued call; hideSplash is empty here and protected so a
            // subclass can override it.
            if (complete) {
                hideSplash();
            }

            // Starts the next queued call; neither error callback below calls this.
            apiQueueService.continueRestQueuing();
        }
    }


    /**
     * Uses the response's message when present, otherwise a generic text, then hides the spinner.
     */
    @Override
    public void dataLoadedWithError (ApiQueueService.restQueueItem rqi, RestObject roError) {


        String s;
        if (roError != null && roError.getMessage() != null)
            s = String.format("Loaded with error: %s", roError.getMessage());
        else
            s = String.format("Loaded with error");
        // No toast once the fragment has no context, as after detaching.
        if (getContext() != null) {
            Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
        }

        hideLoadingSpinner();
    }


    @Override
    public  void dataFailed (ApiQueueService.restQueueItem rqi, String errorMessage) {
        if (getContext() != null) {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            if (t != null)
                t.show();
        }

        hideLoadingSpinner();
    }

    // nothing to hide in this fragment
    protected void hideSplash() {
    }



    /**
     * Shrinks pages as they leave the centre, with scale falling by distance to a floor of 0.85,
     * and maps that scale range onto an alpha of 0.5 to 1.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: position -0.1 gives scale 0.9; on a 600 by 1000 page the margins are 30
                // and 50, so translationX is 30 - 25 = 5, and alpha is 0.5 + (0.05 / 0.15) * 0.5,
                // about 0.67.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    /**
     * Pages on the left slide normally, while the page on the right fades, is held in place and
     * shrinks toward 0.75, so it seems to sink behind the incoming one.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                // Resets values set while this view was on the right, since the same page moves
                // through both ranges.
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Example: at position 0.5 on a 600-pixel page, alpha is 0.5, translationX -300
                // cancels half the slide, and scale is 0.75 + 0.25 * 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

}
