/*
 * Shows the account screen's login, register and sign-out buttons and enables them according to
 * the stored user's role. onCreateView wires each button and sets the first state. While the
 * fragment is resumed it is registered on the EventBus, and each UserLoadedEvent re-reads the user
 * and refreshes the buttons. Clicks are forwarded to the hosting AccountActivity, and sign-out
 * also switches to the loading state. The fragment adds the main menu and sets the action bar to
 * show only an up button, which acts as back.
 */
package com.welveren.accatracker.Account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.welveren.accatracker.Events.UserLoadedEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.user;

import de.greenrobot.event.EventBus;

public class AccountOptionsFragment extends Fragment {
    /**
     * Root view set in onCreateView; loading and refreshButtonStates find their buttons through
     * it, so neither may run before onCreateView.
     */
    private View mView = null;

    /**
     * Attaches an empty argument bundle, so getArguments is non-null in onCreate.
     */
    public static AccountOptionsFragment newInstance() {
        AccountOptionsFragment fragment = new AccountOptionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AccountOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Without this, onCreateOptionsMenu is not called, so neither the menu nor the action bar
        // setup would happen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so UserLoadedEvent is handled only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
    }
    /**
     * EventBus delivers to public methods named onEvent by parameter type; a newly loaded user may
     * have another role, so both buttons are recomputed.
     */
    public void onEvent(UserLoadedEvent ule) {
        refreshButtonStates();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_options, container, false);
        mView=v;

        final AccountOptionsFragment fragment = this;

        Button button = (Button)mView.findViewById(R.id.button_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dimmed button (alpha below 1) counts as disabled. This check matters because
                // loading(false) sets every button enabled again without touching alpha, so alpha
                // is what still blocks a dimmed button.
                boolean disabled = v.getAlpha()<1;
                if(!disabled) {
                    fragment.login();
                }
            }
        });

        button = (Button)mView.findViewById(R.id.button_register);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean disabled = v.getAlpha()<1;
                if(!disabled) {
                    fragment.register();
                }
            }
        });

        button = (Button)mView.findViewById(R.id.button_signout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean disabled = v.getAlpha()<1;
                if(!disabled) {
                    fragment.signout();
                }
            }
        });
        // Order matters: refreshButtonStates sets enabled and alpha by role, then loading(false)
        // hides the progress bar and enables all three buttons, leaving alpha to mark the
        // unavailable ones.
        refreshButtonStates();

        loading(false);


        return v;
    }

    /**
     * True disables all three buttons and shows the progress bar; false enables them and makes the
     * bar INVISIBLE, which keeps its layout space.
     */
    void loading(boolean isLoading) {
        Button btnLogin = (Button)mView.findViewById(R.id.button_login);
        Button btnRegister = (Button)mView.findViewById(R.id.button_register);
        Button btnSignout = (Button)mView.findViewById(R.id.button_signout);
        ProgressBar pb = (ProgressBar)mView.findViewById(R.id.progressBar);
        btnLogin.setEnabled(!isLoading);
        btnRegister.setEnabled(!isLoading);
        btnSignout.setEnabled(!isLoading);
        if(isLoading) {
            pb.setVisibility(View.VISIBLE);
        }
        else {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Login is available unless role is set and non-zero; sign-out is the reverse. Example: role
     * null or 0 leaves login on and sign-out dimmed; role 2 dims login and turns sign-out on.
     * Register is not touched here.
     */
    void refreshButtonStates() {

        // Re-read on every call; needs the fragment attached, since getActivity is dereferenced.
        user theUser = user.loadMe(getActivity().getApplicationContext());

        Button button = (Button)mView.findViewById(R.id.button_login);
        // Reset to enabled first so a button dimmed by an earlier call comes back when the role
        // changes.
        button.setAlpha(1f);
        button.setEnabled(true);
        if(theUser.role!=null) {
            if(theUser.role!=0) {
                button.setAlpha(0.5f);
                button.setEnabled(false);
            }
        }


        button = (Button)mView.findViewById(R.id.button_signout);
        button.setAlpha(1f);
        button.setEnabled(true);
        if(theUser.role==null || theUser.role==0) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }
    }

    /**
     * login, register and signout cast the host to AccountActivity, so the fragment only works
     * inside that activity.
     */
    void login() {
        AccountActivity ac = (AccountActivity)getActivity();
        ac.openLogin();
    }

    void register() {
        AccountActivity ac = (AccountActivity)getActivity();
        ac.openRegister();
    }

    void signout() {
        AccountActivity ac = (AccountActivity)getActivity();
        ac.signUserOut(this);
        // After the sign-out request is handed to the activity, the buttons are disabled and the
        // progress bar shown.
        loading(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates R.menu.main and reapplies the action bar setup each time the options menu is
     * created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AccountActivity activity = (AccountActivity)getActivity();
        inflater.inflate(R.menu.main, menu);


        restoreActionBar();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Net effect: title hidden, because the later setDisplayShowTitleEnabled(false) overrides the
     * earlier true, no logo, and the home button shown as an up arrow. Requires the host's support
     * action bar to be non-null.
     */
    public void restoreActionBar() {
        AccountActivity activity = ((AccountActivity) getActivity());
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("");


        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(true) ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in restoreActionBar behaves like the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
