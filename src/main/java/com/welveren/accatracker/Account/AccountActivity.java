/*
 * Hosts the account screens and runs their server calls. At start it shows either the options
 * fragment or the login fragment in register mode, and on request it stacks login, registration
 * and forgot-password fragments on top. Each request method remembers the calling fragment, queues
 * one call on an ApiQueueService and starts the queue with this activity as listener. The
 * callbacks then clear that fragment's loading state, save any returned user and show a toast. The
 * service exists only between onResume and onPause, so request methods must be called while the
 * activity is resumed.
 */
package com.welveren.accatracker.Account;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.Events.UserLoadedEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.user;

import de.greenrobot.event.EventBus;

public class AccountActivity extends AppCompatActivity implements ApiQueueService.ApiQueueServiceEvent {

    /**
     * Boolean intent extra; when true the activity opens straight into the registration form
     * instead of the options screen.
     */
    public static final String EXTRA_REGISTER = "EXTRA_REGISTER";
    private Toolbar toolbar;
    private Fragment mCurrentFragment;
    /**
     * Fragments remembered from the latest request of each kind, so the callbacks can switch their
     * loading state off; each stays null until its first request.
     */
    private AccountOptionsFragment mAccountOptionsFragment;
    private AccountLoginFragment mAccountLoginFragment;
    private AccountForgotPasswordFragment mAccountForgotPasswordFragment;


    /**
     * Created in onResume and ended and cleared in onPause; while it is null, dataLoaded drops any
     * late result.
     */
    private ApiQueueService apiQueueService = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Status bar colouring uses window calls from API level 21, so older devices keep the
        // theme default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.ColorPrimaryDark));
        }


        Intent intent = getIntent();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();


        // Register mode opens the login fragment with its username field; otherwise the options
        // fragment comes first.
        if ( intent.getBooleanExtra(EXTRA_REGISTER, false)  ) {
            AccountLoginFragment f = AccountLoginFragment.newInstance(true);
            ft.add(R.id.container, f, "");
        } else {
            AccountOptionsFragment f = AccountOptionsFragment.newInstance();
            ft.add(R.id.container, f, "");
        }

        // A recreated activity gets its fragments back from the saved state, so the first one is
        // only added on a fresh start.
        if ( savedInstanceState == null )
            ft.commit();


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A fresh service on every resume, because the previous one was ended and cleared in
        // onPause.
        this.apiQueueService = new ApiQueueService(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        if ( apiQueueService != null){
            apiQueueService.endRestQueueing();
            apiQueueService=null;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // The toolbar home arrow behaves like Back, which pops a stacked fragment or finishes the
        // activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
            return result;
        } else {

            result = super.onOptionsItemSelected(item);
            return result;
        }

    }

    public void openLogin(){
        openLoginFragement(false);
    }

    public void openRegister() {
        openLoginFragement(true);
    }

    /**
     * Deletes the locally stored user, then queues an eLoginBasic call; dataLoaded saves its
     * result as the new user and posts a UserLoadedEvent with manualUser false.
     */
    public void signUserOut(AccountOptionsFragment fragment){
        mAccountOptionsFragment = fragment;

        user theUser = user.loadMe(this);
        theUser.deleteMe(this);

        apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoginBasic, null, null);
        apiQueueService.beginRestQueueing(this);

    }

    /**
     * Adds rather than replaces, so the new fragment lies over the current one and addToBackStack
     * lets Back remove it again.
     */
    public void openLoginFragement( boolean register ) {
        // Begin the transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out);
        AccountLoginFragment f = AccountLoginFragment.newInstance(register);
        ft.add(R.id.container, f, "");
        ft.addToBackStack(null);
        ft.commit();

    }

    public void openForgotPassword() {
        // Begin the transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out);
        AccountForgotPasswordFragment f = AccountForgotPasswordFragment.newInstance();
        ft.add(R.id.container, f, "");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Receives each successful queued call. Manual login and registration save the returned user,
     * toast its name and finish. A reset-code request only toasts, and a completed reset reopens
     * the login form. Only the eLoginBasic branch reaches continueRestQueuing, because the other
     * branches return first.
     */
    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {

        // After onPause the service is null, so a result that arrives late is ignored.
        if (apiQueueService != null) {

            if (rqi.callType.equals(ApiManager.savedCall.eLoginBasic)) {

                if (mAccountOptionsFragment != null ) mAccountOptionsFragment.loading(false);

                user theUser = (user) ro.decapsulate();
                theUser.save(this);

                UserLoadedEvent ule = new UserLoadedEvent();
                ule.manualUser = false;
                EventBus.getDefault().post(ule);

            } else if (rqi.callType.equals(ApiManager.savedCall.eLoginManual)) {

                if (mAccountLoginFragment != null ) mAccountLoginFragment.loading(false);

                user theUser = (user) ro.decapsulate();
                theUser.save(this);

                // For example, a returned user named sam gives the toast "sam logged in!".
                String toastString = theUser.username + " ";

                toastString += "logged in!";

                Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();

                finish();
                return;

            }

            else if (rqi.callType.equals(ApiManager.savedCall.eRegisterUser)) {

                if (mAccountLoginFragment != null ) mAccountLoginFragment.loading(false);

                user theUser = (user) ro.decapsulate();
                theUser.save(this);

                String toastString = theUser.username + " ";

                toastString += "Registered and logged in!";


                Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();


                finish();
                return;

            }

            else if (rqi.callType.equals(ApiManager.savedCall.eRequestPasswordReset)) {

                if (mAccountForgotPasswordFragment != null ) mAccountForgotPasswordFragment.loading(false);

                String toastString = "Reset code requested - please check your email";

                Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();

                return;

            }


            else if (rqi.callType.equals(ApiManager.savedCall.eResetPassword)) {

                if (mAccountForgotPasswordFragment != null ) mAccountForgotPasswordFragment.loading(false);

                String toastString = "Password reset!";

                Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();


                // After a successful reset, a login form is stacked over the forgot-password
                // screen.
                openLoginFragement(false);
                return;

            }




            apiQueueService.continueRestQueuing();

        }

    }

    /**
     * The failed call may belong to any remembered fragment, so every non-null one leaves its
     * loading state.
     */
    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError){

        if ( mAccountLoginFragment != null ) mAccountLoginFragment.loading(false);
        if ( mAccountOptionsFragment != null ) mAccountOptionsFragment.loading(false);
        if ( mAccountForgotPasswordFragment != null ) mAccountForgotPasswordFragment.loading(false);


        String s = "";
        // Falls back to the bare text when no error object or message came back.
        if ( (roError != null) && (roError.getMessage()!= null) )
            s = String.format("Loaded with error: %s", roError.getMessage());
        else
            s = String.format("Loaded with error");


        Toast.makeText(this, s, Toast.LENGTH_LONG).show();

    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage){

        if ( mAccountLoginFragment != null ) mAccountLoginFragment.loading(false);
        if ( mAccountOptionsFragment != null ) mAccountOptionsFragment.loading(false);
        if ( mAccountForgotPasswordFragment != null ) mAccountForgotPasswordFragment.loading(false);

        Toast t = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        if ( t != null )
            t.show();


    }

    public void openURL(String url){

        // Hands the address to whichever app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);


    }

    /**
     * Stores the typed credentials as the local user before queuing eRegisterUser; the queue entry
     * itself carries nothing beyond the call type.
     */
    public void registerUser(String userName, String email, String password, AccountLoginFragment fragment  ){

        mAccountLoginFragment = fragment;

        user aUser = new user();
        aUser.email = email;
        aUser.password = password;
        aUser.username = userName;
        aUser.save(this);

        apiQueueService.addToWaitingQueue(ApiManager.savedCall.eRegisterUser, null, null);
        apiQueueService.beginRestQueueing(this);

    }

    /**
     * Same pattern as registerUser, with an empty username and an eLoginManual call.
     */
    public void loginUser(String email, String password, AccountLoginFragment fragment   ){

        mAccountLoginFragment = fragment;

        user aUser = new user();
        aUser.email = email;
        aUser.password = password;
        aUser.username = "";
        aUser.save(this);

        apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoginManual, null, null);
        apiQueueService.beginRestQueueing(this);

    }

    /**
     * Unlike login, the email travels in the queue entry itself.
     */
    public void requestResetPassword(AccountForgotPasswordFragment fragment, String email  ){

        mAccountForgotPasswordFragment = fragment;
        apiQueueService.addToWaitingQueue(ApiManager.savedCall.eRequestPasswordReset, email, null);
        apiQueueService.beginRestQueueing(this);

    }

    /**
     * The forgot-password fragment writes the new password and reset code into the local user
     * before calling this; only the email goes into the queue entry.
     */
    public void resetPassword(AccountForgotPasswordFragment fragment, String email  ){

        mAccountForgotPasswordFragment = fragment;
        apiQueueService.addToWaitingQueue(ApiManager.savedCall.eResetPassword, email, null);
        apiQueueService.beginRestQueueing(this);

    }

}
