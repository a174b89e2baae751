/*
 * Serves as both the login and the registration form, switched by a register-mode flag passed
 * through its arguments. In login mode the username field is collapsed, and in register mode the
 * forgot-password button is hidden. An editor action on any field runs the same sequence: check
 * that all required fields are filled, validate with toasts, then call loading(true) and loginUser
 * or registerUser on AccountActivity. The activity calls loading(false) when a result or error
 * comes back.
 */
package com.welveren.accatracker.Account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welveren.accatracker.R;

public class AccountLoginFragment extends Fragment {

    private View mView = null;
    /**
     * Read from the arguments in onCreate; false selects login.
     */
    private boolean mRegisterMode = false;

    public static AccountLoginFragment newInstance(boolean registerMode) {
        AccountLoginFragment fragment = new AccountLoginFragment();
        Bundle args = new Bundle();

        // Kept in the arguments bundle so the flag survives the system recreating the fragment.
        args.putBoolean("ACCOUNT_REGISTER_MODE",registerMode);

        fragment.setArguments(args);
        return fragment;
    }

    public AccountLoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            mRegisterMode = getArguments().getBoolean("ACCOUNT_REGISTER_MODE", false);

        }

        // Enables onCreateOptionsMenu, where the toolbar up arrow is set up.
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
        View v = inflater.inflate(R.layout.fragment_account_login, container, false);

        mView = v;

        // Starting state: all fields editable and the progress bar hidden.
        loading(false);

        final EditText editUserName = (EditText) mView.findViewById(R.id.edit_username);
        final EditText editEmail = (EditText) mView.findViewById(R.id.edit_email);
        final EditText editPassword = (EditText) mView.findViewById(R.id.edit_password);

        final Button btnForgot = (Button) mView.findViewById(R.id.button_forgot);
        final Button btnTerms = (Button) mView.findViewById(R.id.button_terms);
        final Button btnPrivacy = (Button) mView.findViewById(R.id.button_privacy);


        // Height 0 hides the username field but keeps it in the layout, so lookups by its id still
        // succeed.
        if ( ! mRegisterMode ) {
            ViewGroup.LayoutParams lp = editUserName.getLayoutParams();
            lp.height = 0;
            editUserName.setLayoutParams(lp);
        } else {
            // Invisible keeps the button's space, and disabling it also blocks clicks.
            btnForgot.setVisibility(View.INVISIBLE);
            btnForgot.setEnabled(false);
        }

        final AccountLoginFragment fragment = this;

        btnTerms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {

                AccountActivity ac = (AccountActivity)fragment.getActivity();
                ac.openURL("http://static.studio-site.example/app/pages/terms-and-conditions.html");

            }

        } );

        btnPrivacy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {

                AccountActivity ac = (AccountActivity)fragment.getActivity();
                ac.openURL("http://static.studio-site.example/app/pages/privacy-policy.html");

            }

        } );

        btnForgot.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {

                AccountActivity ac = (AccountActivity)fragment.getActivity();
                ac.openForgotPassword();

            }

        } );

        // All three fields share this listener, so finishing any of them submits the form once
        // everything is filled.
        TextView.OnEditorActionListener editTextListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {

                // An incomplete form is ignored silently; only validation failures show a toast.
                if ( allFieldsComplete() ) {


                    AccountActivity ac = (AccountActivity)getActivity();
                    boolean ok;
                    if ( mRegisterMode )
                        ok = validateRegistration( true );
                    else
                        ok = validateLogin( true );

                    if( ok ){

                        // Locks the fields before the request; the activity unlocks them from its
                        // callbacks.
                        fragment.loading(true);


                        if ( mRegisterMode ) {
                            ac.registerUser( editUserName.getText().toString(), editEmail.getText().toString(), editPassword.getText().toString(), fragment);

                        } else {
                            ac.loginUser(editEmail.getText().toString(), editPassword.getText().toString(), fragment);

                        }
                    }

                }

                return true;  // false closes the keyboard, true keeps it open

            } // end method onEditorAction

        }; // end editTextListener

        editUserName.setOnEditorActionListener( editTextListener );
        editEmail.setOnEditorActionListener( editTextListener );
        editPassword.setOnEditorActionListener( editTextListener );

        return v;
    }

    /**
     * Public because AccountActivity's callbacks call it; it locks only the text fields, not the
     * buttons.
     */
    public void loading( boolean isLoading ){

        EditText editUserName = (EditText) mView.findViewById(R.id.edit_username);
        EditText editEmail = (EditText) mView.findViewById(R.id.edit_email);
        EditText editPassword = (EditText) mView.findViewById(R.id.edit_password);
        ProgressBar pb = (ProgressBar)mView.findViewById(R.id.progressBar);

        editUserName.setEnabled(!isLoading);
        editEmail.setEnabled(!isLoading);
        editPassword.setEnabled(!isLoading);

        if( isLoading )
            pb.setVisibility(View.VISIBLE);
        else
            pb.setVisibility(View.INVISIBLE);
    }

    /**
     * The username counts only in register mode, because it is collapsed otherwise. For example,
     * in login mode a filled email and password with no username gives true.
     */
    protected boolean allFieldsComplete() {

        boolean result = true; // will be used to determine whether EditTexts are filled



            EditText editEmail = (EditText) mView.findViewById(R.id.edit_email);
            EditText editPassword = (EditText) mView.findViewById(R.id.edit_password);
            EditText editUserName = (EditText) mView.findViewById(R.id.edit_username);

            int l = editEmail.getText().length();

            if( (l == 0) || (editPassword.getText().length() == 0) || ( mRegisterMode && editUserName.getText().length() == 0 ) ) {
                result = false; // the EditTexts are not all filled in
            }


        return result; // returns true if all are filled in, false if one or more are not
    }

    /**
     * Checks stop at the first failure, so at most one toast appears.
     */
    protected boolean validateLogin( boolean showError ) {

        boolean result = true;



        EditText text = (EditText) mView.findViewById(R.id.edit_email);

        EditText editPassword = (EditText) mView.findViewById(R.id.edit_password);

        if( ! isValidEmail(text.getText()) ) {
            result = false; // the email is not an address

            if ( showError )
                Toast.makeText(getActivity(), "Enter a valid email", Toast.LENGTH_LONG).show();
        }

        // Minimum of five characters: "abcd" (4) fails and "abcde" (5) passes.
        if( result && (editPassword.getText().length() < 5 ) ) {
            result = false; // the password is too short

            if ( showError )
                Toast.makeText(getActivity(), "Enter a longer password", Toast.LENGTH_LONG).show();

        }

        return result; // returns true if all are valid, false if one or more are not
    }

    /**
     * The username must have at least five characters, and only then are email and password
     * checked through validateLogin.
     */
    protected boolean validateRegistration( boolean showError  ) {

        boolean result = true;

        EditText editUserName = (EditText) mView.findViewById(R.id.edit_username);

        if( result && (editUserName.getText().length() < 5 ) ) {
            result = false; // the username is too short

            if ( showError )
                Toast.makeText(getActivity(), "Enter a longer username", Toast.LENGTH_LONG).show();
        } else {
            result =  validateLogin(  showError );
        }

        return result; // returns true if all are valid, false if one or more are not

    }

    public final static boolean isValidEmail(CharSequence target) {
        // Empty or null input is rejected before the pattern runs.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // The platform EMAIL_ADDRESS pattern must match the whole text, not just a part of it.
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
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
     * Same setup as the forgot-password screen, leaving only the up arrow.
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

        // The home arrow acts as Back, removing this stacked fragment or leaving the activity.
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




}
