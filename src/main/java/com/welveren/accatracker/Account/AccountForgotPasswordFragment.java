/*
 * Runs a two-step password reset screen. Step one sends the typed email to AccountActivity to
 * request a code. Step two saves the typed code and new password into the locally stored user,
 * then asks the activity to reset with the email. Button alpha doubles as the busy flag:
 * loading(true) dims and disables both buttons and shows the progress bar, and the activity calls
 * loading(false) when its callback arrives.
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
import android.widget.EditText;
import android.widget.ProgressBar;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.user;

public class AccountForgotPasswordFragment extends Fragment {

    /**
     * Root view set in onCreateView; loading and the step methods find their widgets through it,
     * so they must run after the view exists.
     */
    private View mView = null;

    public static AccountForgotPasswordFragment newInstance() {
        AccountForgotPasswordFragment fragment = new AccountForgotPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AccountForgotPasswordFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        // Needed for onCreateOptionsMenu to be called, which is where the up arrow is set up.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_account_forgot, container, false);

        mView = v;

        Button button = (Button) mView.findViewById(R.id.button_step1);
        final AccountForgotPasswordFragment fragment = this;
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View v) {

                // Alpha is 0.5 while loading and 1.0 otherwise, so 0.5 < 1.0 marks a tap during a
                // pending request, and that tap is ignored.
                final boolean isLoading = v.getAlpha() < 1.0f ? true : false;
                if( !isLoading){
                    fragment.requestCode();
                }

            }

        } );

        button = (Button) mView.findViewById(R.id.button_step2);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View v) {

                final boolean isLoading = v.getAlpha() < 1.0f ? true : false;
                if( !isLoading){
                    fragment.resetPassword();
                }

            }

        } );


        // Starting state: progress bar hidden, both buttons enabled and fully opaque.
        loading(false);

        return v;
    }

    /**
     * Package-private so AccountActivity can call it from its callbacks in the same package.
     */
    void loading(boolean isLoading){
        ProgressBar pb = (ProgressBar)mView.findViewById(R.id.progressBar);
        if( isLoading )
            pb.setVisibility(View.VISIBLE);
        else
            pb.setVisibility(View.INVISIBLE);

        Button b1 = (Button) mView.findViewById(R.id.button_step1);
        Button b2 = (Button) mView.findViewById(R.id.button_step2);

        b1.setEnabled( ! isLoading );
        b2.setEnabled( ! isLoading );
        if ( isLoading ){
            b1.setAlpha( 0.5f );
            b2.setAlpha( 0.5f );

        } else {
            b1.setAlpha( 1.0f );
            b2.setAlpha( 1.0f );

        }


    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        AccountActivity activity = (AccountActivity)getActivity();

        inflater.inflate(R.menu.main, menu);

        restoreActionBar();

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Leaves only the up arrow: the title is set empty and then hidden, and the logo is off.
     */
    public void restoreActionBar() {

        AccountActivity activity = (AccountActivity)getActivity();

        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("");

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);

        activity.getSupportActionBar().setHomeButtonEnabled(true);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // The home arrow acts like Back, popping this stacked fragment off the activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            result = true;
            return result;
        } else {

            result = super.onOptionsItemSelected(item);
            return result;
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

    /**
     * Dims the buttons before the call, so a second tap is ignored until the activity reports
     * back.
     */
    void requestCode () {
        loading(true);
        EditText etEmail = (EditText)mView.findViewById(R.id.edit_email);

        AccountActivity activity = (AccountActivity) getActivity();
        activity.requestResetPassword( this, etEmail.getText().toString() );
    }

    void resetPassword () {
        loading(true);
        EditText etEmail = (EditText)mView.findViewById(R.id.edit_email);
        EditText etCode = (EditText)mView.findViewById(R.id.edit_code);
        EditText etPassword = (EditText)mView.findViewById(R.id.edit_password);

        // The stored user carries the new password and reset_code; both are saved before the
        // activity queues eResetPassword.
        user theUser = user.loadMe( getActivity().getApplicationContext()  );
        theUser.password = etPassword.getText().toString();
        theUser.reset_code = etCode.getText().toString();
        theUser.save(getActivity().getApplicationContext());

        AccountActivity activity = (AccountActivity) getActivity();
        activity.resetPassword( this, etEmail.getText().toString() );



    }




}
