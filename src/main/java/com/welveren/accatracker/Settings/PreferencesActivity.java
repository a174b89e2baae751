/*
 * Shows the app's settings screen and keeps the on-device preferences in step with the server's
 * copy. The activity sets up the toolbar and places a PrefsNumberFormatFragment, which queues a
 * settings load on every resume and writes the reply into SharedPreferences. Each later change to
 * a tracked key is pushed back as one server field with a string value. While a queue runs, the
 * screen is disabled under a progress bar; it is re-enabled on completion or on an error. The
 * listener and queue service both live only from onResume to onPause.
 */
package com.welveren.accatracker.Settings;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.settings;

public class PreferencesActivity extends AppCompatActivity
{

    private Toolbar toolbar;

    /**
     * The stored odds format is one of these two strings, and the same string is sent to the
     * server as odds_format.
     */
    public static final String PREFS_NUMBER_FORMAT = "PREFS_NUMBER_FORMAT";
    public static final String PREFS_NUMBER_FORMAT_FRACTIONS = "fraction";
    public static final String PREFS_NUMBER_FORMAT_DECIMALS = "decimal";

    /**
     * Master notification switch; when it is off, the per-event category is removed from the
     * screen.
     */
    public static final String PREFS_ENABLE_NOTIFS = "PREFS_ENABLE_NOTIFS";

    /**
     * Per-event notification switches, each mapped to one server push field in
     * onSharedPreferenceChanged.
     */
    public static final String PREFS_ENABLE_NOTIFS_KICKOFF = "PREFS_ENABLE_NOTIFS_KICKOFF";
    public static final String PREFS_ENABLE_NOTIFS_GOAL = "PREFS_ENABLE_NOTIFS_GOAL";
    public static final String PREFS_ENABLE_NOTIFS_GOALSCORER = "PREFS_ENABLE_NOTIFS_GOALSCORER";
    public static final String PREFS_ENABLE_NOTIFS_GOALASSIST = "PREFS_ENABLE_NOTIFS_GOALASSIST";
    public static final String PREFS_ENABLE_NOTIFS_YELLOWCARD = "PREFS_ENABLE_NOTIFS_YELLOWCARD";
    public static final String PREFS_ENABLE_NOTIFS_REDCARD = "PREFS_ENABLE_NOTIFS_REDCARD";
    public static final String PREFS_ENABLE_NOTIFS_SUBSTITUTION = "PREFS_ENABLE_NOTIFS_SUBSTITUTION";
    public static final String PREFS_ENABLE_NOTIFS_HALFTIME = "PREFS_ENABLE_NOTIFS_HALFTIME";
    public static final String PREFS_ENABLE_NOTIFS_FULLTIME = "PREFS_ENABLE_NOTIFS_FULLTIME";
    public static final String PREFS_ENABLE_NOTIFS_EXTRATIME = "PREFS_ENABLE_NOTIFS_EXTRATIME";
    public static final String PREFS_ENABLE_NOTIFS_PENALTYSHOOTOUT = "PREFS_ENABLE_NOTIFS_PENALTYSHOOTOUT";


    private PrefsNumberFormatFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        toolbar = (Toolbar) findViewById(R.id.prefstoolbar);
        setSupportActionBar(toolbar);
        // Status bar colouring needs API 21. The translucent flag is cleared and bar-background
        // drawing turned on, because the colour takes effect only in that state.
        if (Build.VERSION.SDK_INT >= 21) {

            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDark));

        }
        toolbar.setTitle("Settings");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The fragment is placed after creation, once the layout holding R.id.container exists;
        // replace swaps in a fresh fragment rather than stacking another on a repeat call.
        FragmentManager fragmentManager = getFragmentManager();
        fragment = new PrefsNumberFormatFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen; any other item falls through to the
            // default handling.
            case android.R.id.home:
                finish();
                handled = true;

                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    public static class PrefsNumberFormatFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, ApiQueueService.ApiQueueServiceEvent
    {
        ApiQueueService apiQueueService;
        /**
         * Cached notification-type category. Once it has been removed from the screen,
         * findPreference can no longer find it, so this reference is what lets it be added back.
         */
        PreferenceCategory mPCNotifTypes = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource( R.xml.prefs_odds_number_format );
        }

        @Override
        public void onResume () {
            super.onResume();
            // Registered before the load is queued, so the values written by
            // syncToSharedPreferences come back through onSharedPreferenceChanged and refresh the
            // widgets.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // A new queue service is built on each resume, with the settings load as its first
            // item, so server settings are re-read every time the screen returns.
            apiQueueService = new ApiQueueService(getActivity().getApplicationContext());

            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoadSettings,null, null);
            apiQueueService.beginRestQueueing(this);

            // The screen stays disabled under the progress bar until dataLoaded reports completion
            // or an error callback re-enables it.
            enableForLoading(false);
        }

        /**
         * true hides the progress bar and enables the views; false shows the bar and disables
         * them. The bar is found from the view two levels above the fragment's own. Both visible
         * summaries are then refreshed from stored values. Nothing happens while the fragment has
         * no view.
         */
        void enableForLoading(boolean enable)
        {
            if (getView() != null) {
                ProgressBar pg = (ProgressBar) ((View) getView().getParent().getParent()).findViewById(R.id.progressBar);
                if (enable)
                    pg.setVisibility(View.INVISIBLE);
                else
                    pg.setVisibility(View.VISIBLE);

                enableDisableViewGroup((ViewGroup) getView(), enable);

                updateForKey(PREFS_ENABLE_NOTIFS, PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

                updateForKey(PREFS_NUMBER_FORMAT, PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
            }
        }

        /**
         * Depth-first walk, so nested groups and all their children get the same state; the group
         * passed in is not itself changed.
         */
        public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = viewGroup.getChildAt(i);
                view.setEnabled(enabled);
                if (view instanceof ViewGroup) {
                    enableDisableViewGroup((ViewGroup) view, enabled);
                }
            }
        }

        @Override
        public void onPause () {
            // Unregistering first stops preference writes after pause from reaching
            // onSharedPreferenceChanged, which relies on the queue service cleared below.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            if (apiQueueService != null)
            {
                apiQueueService.endRestQueueing();
                // With the field cleared, dataLoaded ignores replies that arrive after pause.
                apiQueueService = null;
            }


            super.onPause();
        }

        /**
         * True for the thirteen keys this screen tracks: the odds format, the master switch and
         * the eleven event switches. Changes to any other key are ignored.
         */
        boolean isKeyPreference(String s)
        {
            return  s.equals(PREFS_NUMBER_FORMAT)  ||
                    s.equals(PREFS_ENABLE_NOTIFS) ||
                    s.equals(PREFS_ENABLE_NOTIFS_KICKOFF)  ||
                    s.equals(PREFS_ENABLE_NOTIFS_GOAL)   ||
                    s.equals(PREFS_ENABLE_NOTIFS_GOALSCORER)   ||
                    s.equals(PREFS_ENABLE_NOTIFS_GOALASSIST)    ||
                    s.equals(PREFS_ENABLE_NOTIFS_YELLOWCARD)    ||
                    s.equals(PREFS_ENABLE_NOTIFS_REDCARD)    ||
                    s.equals(PREFS_ENABLE_NOTIFS_SUBSTITUTION)    ||
                    s.equals(PREFS_ENABLE_NOTIFS_HALFTIME)    ||
                    s.equals(PREFS_ENABLE_NOTIFS_FULLTIME)    ||
                    s.equals(PREFS_ENABLE_NOTIFS_EXTRATIME)    ||
                    s.equals(PREFS_ENABLE_NOTIFS_PENALTYSHOOTOUT)
                    ;

        }

        void updateForKey (String key, SharedPreferences sharedPreferences)
        {
            // Every tracked key but the odds format is a checkbox read with a default of true, so
            // a switch never written shows as on.
            if (!(key.equals(PREFS_NUMBER_FORMAT)))
            {
                boolean b = sharedPreferences.getBoolean(key, true);
                CheckBoxPreference cb = (CheckBoxPreference)getPreferenceScreen().findPreference(key);
                if (cb != null)
                    cb.setChecked(b);
            }
            else
            {

                ListPreference p = (ListPreference) getPreferenceScreen().findPreference(PREFS_NUMBER_FORMAT);

                if (p != null)
                {
                    // A missing value counts as fractions; any stored value other than "fraction",
                    // e.g. "decimal", shows as decimals.
                    if (sharedPreferences.getString(PREFS_NUMBER_FORMAT, PREFS_NUMBER_FORMAT_FRACTIONS).equals(PREFS_NUMBER_FORMAT_FRACTIONS))
                    {
                        p.setSummary("Fractions");
                        p.setDefaultValue( PREFS_NUMBER_FORMAT_FRACTIONS);
                        p.setValue(PREFS_NUMBER_FORMAT_FRACTIONS);
                    }
                    else
                    {
                        p.setSummary("Decimals");
                        p.setDefaultValue(PREFS_NUMBER_FORMAT_DECIMALS);
                        p.setValue( PREFS_NUMBER_FORMAT_DECIMALS);
                    }
                }

            }


            // Runs after the branch above, so the master switch both ticks its checkbox and shows
            // or hides the event category.
            if (key.equals(PREFS_ENABLE_NOTIFS))
            {
                boolean bNotifsEnabled = sharedPreferences.getBoolean( PREFS_ENABLE_NOTIFS, true);

                // Looked up only while the field is empty, so the first lookup must happen while
                // the category is still on the screen.
                if (mPCNotifTypes == null)
                    mPCNotifTypes = (PreferenceCategory)getPreferenceScreen().findPreference("prefCatNotifTypes");


                if (bNotifsEnabled)
                    getPreferenceScreen().addPreference(mPCNotifTypes);
                else
                    getPreferenceScreen().removePreference(mPCNotifTypes);

            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (isKeyPreference(key)) {

                // The widget is refreshed whether or not the change is then sent.
                updateForKey(key, sharedPreferences);

                ProgressBar pg = (ProgressBar)((View) getView().getParent().getParent()).findViewById(R.id.progressBar);
                // The change is sent unless the queue reports it is processing and the progress
                // bar is visible at the same time. The bar stays shown from the start of each load
                // until completion, so a change arriving in that state only refreshes the widget.
                if ((!apiQueueService.isProcessing()) || (pg.getVisibility() != View.VISIBLE)) {

                    enableForLoading(false);
                    if (key.equals(PREFS_NUMBER_FORMAT) ) {
                        // The odds format is sent as its stored string, defaulting to "fraction".
                        apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "odds_format", sharedPreferences.getString(key,PREFS_NUMBER_FORMAT_FRACTIONS));
                    }
                    else
                    {
                        // Switches go to the server as the strings "true" or "false". Each key
                        // matches exactly one check below, so one field is queued per change.
                        boolean b = sharedPreferences.getBoolean(key, true);
                        String val = "true";
                        if (!b)
                            val = "false";

                        if (key.equals(PREFS_ENABLE_NOTIFS) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_enabled", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_KICKOFF) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_kick_off", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_GOAL) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_goals", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_GOALSCORER) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_goal_scorers", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_GOALASSIST) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_goal_assists", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_YELLOWCARD) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_yellow_cards", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_REDCARD) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_red_cards", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_SUBSTITUTION) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_substitutes", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_HALFTIME) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_half_time", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_FULLTIME) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_full_time", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_EXTRATIME) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_extra_time", val);

                        if (key.equals(PREFS_ENABLE_NOTIFS_PENALTYSHOOTOUT) )
                            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eChangeSettingsValue, "push_penalty_shootout", val);
                    }

                    // Starts the queue with this fragment as listener; dataLoaded re-enables the
                    // screen when it reports completion.
                    apiQueueService.beginRestQueueing(this);
                }
            }

        }

        /**
         * Copies a server settings object into SharedPreferences in one commit. commit writes at
         * once and notifies registered listeners of changed keys, which is how the checkboxes and
         * the summary pick up the server values.
         */
        void syncToSharedPreferences (settings theSettings)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor e = sp.edit();

            e.putString(PREFS_NUMBER_FORMAT, theSettings.odds_format);

            // The only flag the server may leave out; then the stored switch is kept.
            if (theSettings.push_enabled != null)
                e.putBoolean(PREFS_ENABLE_NOTIFS, theSettings.push_enabled);

            e.putBoolean(PREFS_ENABLE_NOTIFS_KICKOFF, theSettings.push_kick_off);
            e.putBoolean(PREFS_ENABLE_NOTIFS_GOAL, theSettings.push_goals);
            e.putBoolean(PREFS_ENABLE_NOTIFS_GOALSCORER, theSettings.push_goal_scorers);
            e.putBoolean(PREFS_ENABLE_NOTIFS_GOALASSIST, theSettings.push_goal_assists);
            e.putBoolean(PREFS_ENABLE_NOTIFS_YELLOWCARD, theSettings.push_yellow_cards);
            e.putBoolean(PREFS_ENABLE_NOTIFS_REDCARD, theSettings.push_red_cards);
            e.putBoolean(PREFS_ENABLE_NOTIFS_SUBSTITUTION, theSettings.push_substitutes);
            e.putBoolean(PREFS_ENABLE_NOTIFS_HALFTIME, theSettings.push_half_time);
            e.putBoolean(PREFS_ENABLE_NOTIFS_FULLTIME, theSettings.push_full_time);
            e.putBoolean(PREFS_ENABLE_NOTIFS_EXTRATIME, theSettings.push_extra_time);
            e.putBoolean(PREFS_ENABLE_NOTIFS_PENALTYSHOOTOUT, theSettings.push_penalty_shootout);

            e.commit();
        }

        public static PrefsNumberFormatFragment newInstance(ApiQueueService anApiQueueService) {
            PrefsNumberFormatFragment fragment = new PrefsNumberFormatFragment();
            Bundle args = new Bundle();

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
            if (apiQueueService != null) {
                // Only the settings load carries data to store; replies to change calls just
                // advance the queue.
                if (!(rqi.callType.equals(ApiManager.savedCall.eChangeSettingsValue)))
                {
                    if (rqi.callType.equals(ApiManager.savedCall.eLoadSettings)) {
                        syncToSharedPreferences((settings) ro.decapsulate());
                    }
                }
                // Each reply advances the queue, and the screen is enabled again once complete is
                // true.
                apiQueueService.continueRestQueuing();
                if (complete)
                    enableForLoading(true);
            }
        }

        @Override
        public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
            // Shown only while the fragment is attached; the screen is re-enabled after the toast.
            if (getActivity() != null) {

                Toast.makeText(getActivity(), "saved with error", Toast.LENGTH_LONG).show();
                enableForLoading(true);
            }
        }

        @Override
        public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
            // Shows the failure message passed in by the queue service and unlocks the screen in
            // the same way.
            if (getActivity() != null) {
                Toast t = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                if (t != null)
                    t.show();
                enableForLoading(true);
            }
        }

    }


}
