/*
 * Drives the login flow end to end under Robolectric. Once the StandIn backend, network,
 * MainService and MainActivity are up, the test makes a visitor login and reads the generated
 * credentials from UserInfo. A KEY_SWITCH_LOGIN broadcast then logs out, and the same credentials
 * are used for an account login. Each step is checked through the next started activity, the main
 * screen's text, the stored LOGIN_MODE and the latest toast.
 */
package com.torrelio.youtu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torrelio.youtu.App;
import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CmdManagr.Actions;
import com.torrelio.youtu.DBControlor.DBConnectionControlor;
import com.torrelio.youtu.MainService;
import com.torrelio.youtu.R;
import com.torrelio.youtu.StartAppTest;
import com.torrelio.youtu.common.ViewBroadcastNotify;
import com.torrelio.youtu.network.LocalDataManager;
import com.torrelio.youtu.pojo.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Visitor and account login on LoginActivity; logout returns to "not logged in". */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Takes the activity the app most recently asked to start, checks that it is LoginActivity,
     * and creates it with that very intent, so the screen under test is the one the app requested.
     */
    private Activity openLogin() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Fills both fields and presses submit. The outcome is not checked here, so callers wait for
     * the screen to finish or for a toast.
     */
    static void login(Activity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(pass);
        login.findViewById(R.id.login_submit).performClick();
    }

    @Test
    public void visitorAndAccountLoginThenLogout() throws Exception {
        StandIn.startAll();
        StartAppTest.network(true);
        Robolectric.buildService(MainService.class).create();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20 s for the database controller to have a selected bean before any login
        // step begins.
        assertTrue(StartAppTest.waitFor(() -> DBConnectionControlor.getInstance().getCurrentSelectedBean() != null, 20000));

        MainActivity.goLoginActivity();
        Activity visitor = openLogin();
        visitor.findViewById(R.id.login_visitor).performClick();
        assertTrue(StartAppTest.waitFor(visitor::isFinishing, 20000));
        // The visitor login's username and password are kept and reused for the account login
        // below, which the backend accepts.
        String user = UserInfo.getInstance().getUsername();
        String pass = UserInfo.getInstance().getPass();
        assertTrue(StartAppTest.waitFor(() -> StartAppTest.screen(main).startsWith(app.getString(R.string.main_login_visitor, user)), 3000));

        // Logout (the account screen's KEY_SWITCH_LOGIN): not logged in, and the login screen opens.
        ViewBroadcastNotify.sendBroadcast(Actions.KEY_SWITCH_LOGIN.getKey());
        assertTrue(StartAppTest.waitFor(() -> StartAppTest.screen(main).startsWith(app.getString(R.string.main_not_logged_in)), 3000));
        // LOGIN_MODE is stored as the enum's ordinal, so the check compares ints.
        assertEquals(AppControl.LoginMode.NO_LOGIN.ordinal(), LocalDataManager.getInstance().getInt(LocalDataManager.CacheKey.LOGIN_MODE));
        Activity account = openLogin();

        // A wrong password is refused: the screen stays and shows the backend's message.
        ShadowToast.reset();
        // The toast was reset just above, so only a toast raised by this attempt can satisfy the
        // wait.
        login(account, user, "wrong");
        assertTrue(StartAppTest.waitFor(() -> "wrong username or password".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(account.isFinishing());
        login(account, user, pass);
        assertTrue(StartAppTest.waitFor(account::isFinishing, 20000));
        assertTrue(StartAppTest.waitFor(() -> StartAppTest.screen(main).startsWith(app.getString(R.string.main_login_user, user)), 3000));
    }
}
