/*
 * Robolectric tests that drive the account screens from MainActivity's drawer against a stub
 * server started before each test. Every test first waits for the anonymous login that
 * MainActivity makes at start. The helpers open the account activity from the drawer's intent,
 * fill and submit the topmost stacked form, and wait for a toast. A registered account comes
 * either from the UI (register) or from a direct HTTP POST to the stub server (serverUser), so the
 * sign-in and reset tests begin signed out with an existing account.
 */
package com.welveren.accatracker.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.user;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Both registration paths use this address, so the sign-in and reset tests find the account
     * that serverUser made.
     */
    static final String EMAIL = "bobby@example.com";
    Context app;
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        main = TestSupport.setup(MainActivity.class, null).get();
        // Later assertions read user.loadMe and expect a stored user, so setup blocks until one
        // exists.
        TestSupport.idleUntil(() -> user.loadMe(app) != null); // the start's anonymous login
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    /** The drawer's Account item, and the AccountActivity it starts. */
    AccountActivity openAccount() {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Position 3 is taken as the Account row; if the drawer's order changes, the check on the
        // started intent below fails.
        drawer.performItemClick(null, 3, 3);
        // Robolectric only records the started intent, so the test builds the AccountActivity
        // itself from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        return TestSupport.setup(AccountActivity.class, intent).get();
    }

    /** The topmost of the stacked account screens. */
    static View top(AccountActivity a) {
        // The short idle lets pending fragment transactions run before the list is read; the last
        // fragment added is the one on top, and an empty list would throw here.
        TestSupport.idleFor(50);
        List<android.support.v4.app.Fragment> fs = a.getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1).getView();
    }

    /**
     * Returns the field so that submit can chain the editor action onto the password.
     */
    static EditText field(View v, int id, String text) {
        EditText e = (EditText) v.findViewById(id);
        e.setText(text);
        return e;
    }

    static void toast(String text) {
        // Polls until the latest toast has exactly this text; idleUntil fails the test if it never
        // appears.
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Fills the form on top and submits it with the keyboard's action. */
    static void submit(AccountActivity a, String name, String email, String password) {
        View v = top(a);
        // The login form has no username field, so callers pass null for it and the field is not
        // looked up.
        if (name != null) field(v, R.id.edit_username, name);
        field(v, R.id.edit_email, email);
        // The password goes last because its Done action submits the form, and by then the other
        // fields must already hold their text.
        field(v, R.id.edit_password, password).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    void register() {
        AccountActivity a = openAccount();
        // Opens the registration form on top of the account screen before submit fills it in.
        a.findViewById(R.id.button_register).performClick();
        submit(a, "bobby", EMAIL, "secret1");
        toast("bobby Registered and logged in!");
        // A successful registration closes the account activity.
        assertTrue(a.isFinishing());
    }

    /** A registered user on the server, made the way the app's register call makes one. */
    static void serverUser() throws Exception {
        // Sends the same form-encoded fields to the stub's register path; setDoOutput makes the
        // request carry a body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765/register").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=bobby&email=" + EMAIL + "&password=secret1").getBytes());
        }
        // Reading the reply completes the request, and role 1 marks a registered user, as opposed
        // to role 0 for the anonymous one.
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"role\":1"));
    }

    @Test
    public void aRecreatedAccountScreenKeepsOneScreen() {
        // The recreation replays a configuration change, and the checks show that the restored
        // screen does not stack a second fragment.
        AccountActivity a = TestSupport.setup(AccountActivity.class, null).recreate().get();
        TestSupport.idleFor(50);
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        // The user is still anonymous, so login stays fully opaque.
        assertEquals(1f, a.findViewById(R.id.button_login).getAlpha(), 0);
    }

    @Test
    public void registerClosesAndOptionsOfferSignOut() {
        register();
        assertEquals(Integer.valueOf(1), user.loadMe(app).role);

        AccountActivity a = openAccount();
        // When signed in, sign out is fully opaque and login is dimmed to half alpha.
        assertEquals(1f, a.findViewById(R.id.button_signout).getAlpha(), 0);
        assertEquals(0.5f, a.findViewById(R.id.button_login).getAlpha(), 0);
    }

    @Test
    public void signOutMakesAnAnonymousUser() {
        register();
        AccountActivity a = openAccount();
        a.findViewById(R.id.button_signout).performClick();

        View login = a.findViewById(R.id.button_login);
        // Sign-out finishes once the login button is back at full alpha.
        TestSupport.idleUntil(() -> login.getAlpha() == 1f);
        assertFalse(a.findViewById(R.id.button_signout).isEnabled());
        user me = user.loadMe(app);
        // The new anonymous user is named by the device id and has role 0.
        assertEquals(TestSupport.ANDROID_ID, me.username);
        assertEquals(Integer.valueOf(0), me.role);
    }

    @Test
    public void signInRefusesBadInputThenWorks() throws Exception {
        serverUser();
        AccountActivity a = openAccount();
        a.findViewById(R.id.button_login).performClick();

        // An empty email is refused without a request being made.
        submit(a, null, "", "secret1");
        // A four-character password is refused with the toast checked below.
        submit(a, null, EMAIL, "abcd");
        assertEquals("Enter a longer password", ShadowToast.getTextOfLatestToast());
        // The stored user is still the anonymous one, so neither refused form reached the server.
        assertEquals(TestSupport.ANDROID_ID, user.loadMe(app).username); // nothing was sent
        submit(a, null, EMAIL, "wrong1");
        toast("Loaded with error: Wrong email or password");
        // A wrong password leaves the form open for another try.
        assertFalse(a.isFinishing());

        submit(a, null, EMAIL, "secret1");
        toast("bobby logged in!");
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        serverUser();
        AccountActivity a = openAccount();
        a.findViewById(R.id.button_login).performClick();
        // The forgot button on the login form stacks the reset form on top of it.
        top(a).findViewById(R.id.button_forgot).performClick();

        View forgot = top(a);
        field(forgot, R.id.edit_email, EMAIL);
        forgot.findViewById(R.id.button_step1).performClick();
        toast("Reset code requested - please check your email");
        // The stub server hands back the code it generated for this address, standing in for the
        // mailed one.
        field(forgot, R.id.edit_code, StubServer.resetCodeFor(EMAIL));
        field(forgot, R.id.edit_password, "newpass");
        forgot.findViewById(R.id.button_step2).performClick();
        toast("Password reset!");

        submit(a, null, EMAIL, "newpass"); // the login form opened on top
        toast("bobby logged in!");
    }
}
