/*
 * Shows the tutorial as a swipeable pager. Each resume creates a fresh ApiQueueService, queues an
 * eGetTutorial call and shows the spinner, and each pause ends that queue again. When the tutorial
 * arrives, dataLoaded stores the container and rebuilds the pager, whose adapter makes one
 * TutorialFragment per page from that shared container. showNextFragment and showPreviousFragment
 * step from the pager's current page by moving the circle indicator; stepping back from the first
 * page opens MainActivity and finishes this one. Both error callbacks only hide the spinner and
 * show a toast.
 */
package com.welveren.accatracker.Tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.tutorialContainer;
import com.welveren.accatracker.model.tutorialNode;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class TutorialActivity extends AppCompatActivity implements ApiQueueService.ApiQueueServiceEvent {
    private ViewPager mPager;
    private TutorialSlidePagerAdapter mPagerAdapter;
    private ApiQueueService apiQueueService = null;
    /**
     * Only caches the last target page; both step methods re-read it from the pager before using
     * it.
     */
    private int mCurrentPosition = 0;
    /**
     * Set by dataLoaded and null until the first tutorial response; while it is null the adapter
     * reports zero pages.
     */
    private tutorialContainer mTutorialContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Passing null clears any page transformer, so pages use the pager's default slide.
        mPager.setPageTransformer(true, null);
    }

    public void reloadData()
    {
        // Does nothing while no queue service exists, i.e. before onResume or after onPause;
        // otherwise the spinner stays visible until one of the three callbacks hides it.
        if (apiQueueService!=null) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.spinner);
            if (pb!=null) {
                pb.setVisibility(View.VISIBLE);
            }
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetTutorial, null, null);
            apiQueueService.beginRestQueueing(this);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (apiQueueService != null)
        {
            apiQueueService.endRestQueueing();
            // Nulling the field is what makes dataLoaded drop responses that arrive after the
            // pause.
            apiQueueService = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A new service on every resume, because onPause ended and dropped the previous one.
        apiQueueService = new ApiQueueService(getApplicationContext());
        reloadData();
    }

    public void openMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void dataLoaded(final ApiQueueService.restQueueItem rqi, final RestObject ro, Boolean complete) {
        if (apiQueueService!=null) {
            // Other call types skip straight to continueRestQueuing, so the queue still advances.
            if (rqi.callType.equals(ApiManager.savedCall.eGetTutorial)) {
                mTutorialContainer = (tutorialContainer) ro.decapsulate();
                ProgressBar pb = (ProgressBar) findViewById(R.id.spinner);
                if (pb != null) {
                    pb.setVisibility(View.INVISIBLE);
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The adapter is created once and reused across reloads; its getCount and getItem
                // read mTutorialContainer, so they see the new data.
                if (mPagerAdapter==null) {
                    mPagerAdapter = new TutorialSlidePagerAdapter(fragmentManager);
                }
                // Detaching and reattaching the adapter makes the pager discard its current pages
                // and build them again from getItem with the new page count.
                mPager.setAdapter(null);
                mPager.setAdapter(mPagerAdapter);
                mPager.setCurrentItem(0);
                // Keeps every page alive off screen, e.g. a five-page tutorial gets a limit of 5,
                // so swiping back and forth does not recreate fragments.
                mPager.setOffscreenPageLimit(mTutorialContainer.getPages().size());
                CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.titles);
                titleIndicator.setViewPager(mPager);

            }

            // Called for every response, matched or not, so the queue runs its next waiting item.
            apiQueueService.continueRestQueuing();
        }
    }

    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
        // Unlike dataLoaded, this runs whether or not the queue service is still set.
        Toast.makeText(this, "loaded with error", Toast.LENGTH_LONG).show();

        ProgressBar pb = (ProgressBar) findViewById(R.id.spinner);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
        if (getApplicationContext() != null) {
            Toast t = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            if (t != null) {
                t.show();
            }
        }
        ProgressBar pb = (ProgressBar) findViewById(R.id.spinner);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    public class TutorialSlidePagerAdapter extends FragmentStatePagerAdapter {

        public TutorialSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads the superclass's private mFragments list through reflection and returns the live
         * fragment at position, or null when the list is shorter than that; any reflection failure
         * is rethrown unchecked.
         */
        public Fragment getFragment(int position)
        {
            try
            {
                Field f = FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
                f.setAccessible(true);
                ArrayList<Fragment> fragments = (ArrayList<Fragment>) f.get(this);
                return (fragments.size() > position ? fragments.get(position) : null);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same container plus its own index, and the fragment picks its
            // page from those.
            TutorialFragment tf = TutorialFragment.newInstance();
            tf.setIndex(position);
            tf.setTutorialContainer(mTutorialContainer);
            return tf;
        }

        @Override
        public int getCount() {
            return ((mTutorialContainer == null) ? (0):(mTutorialContainer.getPages().size()));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as gone on a data change, so all pages are rebuilt rather
            // than reused.
            return POSITION_NONE;
        }
    }

    /**
     * Fades, shrinks and holds in place the page leaving to the right, while the page on the left
     * keeps the normal slide.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // For example, at position 0.5 the page is at alpha 0.5, shifted back by half its
                // width and scaled to 0.75 + 0.25 × 0.5 = 0.875; at position 1 it reaches
                // MIN_SCALE.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Moves the indicator, and the pager with it, to the page at position. Positions at or past
     * the page count are ignored, and mTutorialContainer must already be loaded.
     */
    public void showFragment(int position)
    {
        if (position < mTutorialContainer.getPages().size()) {
            tutorialNode node = mTutorialContainer.getPages().get(position);
            ((CirclePageIndicator) findViewById(R.id.titles)).setCurrentItem(position);
        }
    }

    /**
     * From the first page this leaves the tutorial for MainActivity; from any later page it moves
     * one page back, e.g. from page 2 to page 1.
     */
    public void showPreviousFragment()
    {
        mCurrentPosition = mPager.getCurrentItem();
        if (mCurrentPosition==0)
        {
            openMainActivity();
        }
        else {
            if (mCurrentPosition > 0)
            {
                mCurrentPosition--;
            }
            showFragment(mCurrentPosition);
        }
    }

    /**
     * Moves one page forward only when a later page exists: with three pages, page 1 goes to 2 but
     * page 2 stays put. Does nothing before the tutorial has loaded.
     */
    public void showNextFragment()
    {
        mCurrentPosition = mPager.getCurrentItem();
        if ((mTutorialContainer!=null)&&(mCurrentPosition + 1 < mTutorialContainer.getPages().size())) {
            mCurrentPosition++;
            showFragment(mCurrentPosition);
        }
    }
}
