/*
 * Drives the app's start, login, registration, password-reset, update-prompt and logout screens
 * under Robolectric and checks where each step leads. Each test builds an activity, types into its
 * fields, clicks, and lets the main looper run until a dialog or a started activity appears. It
 * then asserts on the static Session state, on the SQLiteDB row that holds saved credentials, or
 * on the next Intent. The helpers type, click, next, login, idleUntil and alertMessage, and the
 * server field, are inherited from RobolectricBase.
 */
package com.torvonix.tataji;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.torvonix.tataji.chatting.ChatActivity;
import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class StartAndLoginTest extends RobolectricBase {

    /**
     * Returns null until some AlertDialog has been created, which is why the outdated-login test
     * polls it before reading the message.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startWithoutSavedLoginOpensLogin() {
        // With no saved credentials, both the splash screen and a directly built MainActivity must
        // redirect to LoginActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, LoginActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next(main, LoginActivity.class);
    }

    @Test
    public void startWithSavedLoginLogsInSilently() {
        // Saving matching credentials first makes the splash screen sign in without showing the
        // form, and the session ends up holding the admin-1 child record.
        new SQLiteDB(RuntimeEnvironment.getApplication()).saveUserFields("admin.user@mail.example", "secret1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, MainActivity.class);
        assertEquals("admin-1", Session.children.getId());
    }

    @Test
    public void startWithOutdatedSavedLoginAsksToLoginAgain() {
        // The email is known but the saved password differs from the account's, so the silent
        // sign-in is refused. A dialog asks for a fresh login, and its positive button leads to
        // LoginActivity.
        new SQLiteDB(RuntimeEnvironment.getApplication()).saveUserFields("admin.user@mail.example", "changed");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> latestDialog() != null);
        assertEquals("Saved credentials are outdated. Please login again with updated credentials.",
                shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        next(splash, LoginActivity.class);
    }

    @Test
    public void loginWithFriendAndSwitchOnOpensChat() {
        // A child account with a friend and the chat switch on lands in ChatActivity. The session
        // then carries the friend's push id, id and name, and the credentials are stored for the
        // next start.
        login("child.user@mail.example", "secret1", ChatActivity.class);
        assertEquals("ANDROIDfriend-player", Session.children.getPushId());
        assertEquals("friend-1", Session.children.getAppjiId());
        assertEquals("Appaji", Session.children.getAppjiName());
        String[] saved = new SQLiteDB(RuntimeEnvironment.getApplication()).getUser();
        assertEquals("child.user@mail.example", saved[0]);
        assertEquals("secret1", saved[1]);
    }

    @Test
    public void loginRoutesToMainWithoutFriendOrWithChatSwitchOff() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, "admin.user@mail.example");
        type(login, R.id.password, "secret1");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        next(login, MainActivity.class);
        // Clearing the recorded intents means the assertNull below only sees an activity started
        // by the later database write.
        shadowOf(login).clearNextStartedActivities();
        // the children are read once: a later change opens nothing more
        FirebaseDatabase.getInstance().getReference("children/admin-1/updatedAt").setValue("20261217090000");
        // Idling runs any callbacks the write triggered, and none of them may start another
        // screen.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        // friends without a first one: the feed too
        FirebaseDatabase.getInstance().getReference("children/admin-1/friends/1").setValue("friend-1");
        // With a friend stored only under key 1, the admin still routes to MainActivity.
        login("admin.user@mail.example", "secret1", MainActivity.class);

        // Turning the global chat switch OFF sends even the child who has a friend to
        // MainActivity, and the switch value is copied into the session.
        FirebaseDatabase.getInstance().getReference("chatSettings/globalChatSwitch").setValue("OFF");
        login("child.user@mail.example", "secret1", MainActivity.class);
        assertEquals("OFF", Session.children.getGlobalChatSwitch());
    }

    @Test
    public void loginShowsRefusalAndUnreachableServer() {
        // A wrong password shows the refusal message, starts no activity and saves no credentials.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, "admin.user@mail.example");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.signin_btn).performClick();
        idleUntil(() -> Session.alertDialog.isShowing());
        assertEquals("Invalid email ID or password", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new SQLiteDB(RuntimeEnvironment.getApplication()).getUser());

        // Dismissing first matters because idleUntil waits for isShowing, which would otherwise be
        // true at once from the previous dialog.
        Session.alertDialog.dismiss();
        // With the backend stopped, the same click yields the generic failure text instead of the
        // refusal, so the two cases are told apart.
        server.stop();
        login.findViewById(R.id.signin_btn).performClick();
        idleUntil(() -> Session.alertDialog.isShowing());
        assertEquals("Operation failed, try again...", alertMessage());
    }

    @Test
    public void eyeButtonShowsAndHidesPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.password);
        View eye = login.findViewById(R.id.showPass);
        // The first click drops the password transformation and switches the icon to
        // ic_visibility_off. The second click restores masking and the ic_visibility icon.
        eye.performClick();
        assertNull(password.getTransformationMethod());
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eye.getBackground()).getCreatedFromResId());
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_visibility, shadowOf(eye.getBackground()).getCreatedFromResId());
    }

    @Test
    public void forgotPasswordChecksEmailAndClosesOnReset() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot).performClick();
        View panel = login.findViewById(R.id.forgotLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Each row pairs a typed email with the expected message. Only the last row, a registered
        // address, hides the panel.
        String[][] cases = {
                {"", "Please enter email id"},
                {"not-an-email", "Please enter valid email id"},
                {"nobody@mail.example", "Email ID is not registered"},
                {"admin.user@mail.example", "Password reset link is sent to your registered email ID"}};
        for (String[] c : cases) {
            // Dismissed before each try so that the wait below sees this try's dialog rather than
            // the previous one.
            Session.alertDialog.dismiss();
            type(login, R.id.forgotEmail, c[0]);
            login.findViewById(R.id.forgotOk).performClick();
            idleUntil(() -> Session.alertDialog.isShowing());
            assertEquals(c[1], alertMessage());
            // c == cases[3] compares references and so picks the fourth row. On that pass the
            // panel must be GONE; on the first three passes it stays VISIBLE.
            assertEquals(c == cases[3] ? View.GONE : View.VISIBLE, panel.getVisibility());
        }
    }

    @Test
    public void registerCreatesAccountThatLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvRegister).performClick();
        RegistrationActivity registration = next(login, RegistrationActivity.class);
        type(registration, R.id.firstNameField, "Ravi");
        type(registration, R.id.lastNameField, "Kumar");
        type(registration, R.id.emailField, "new.user@mail.example");
        type(registration, R.id.phoneField, "9800000009");
        type(registration, R.id.passwordField, "secret2");
        // The confirmation differs from the password, so the register click shows a mismatch
        // dialog and the screen stays open.
        type(registration, R.id.confirmPasswordField, "secret3");
        registration.findViewById(R.id.registerButton).performClick();
        assertEquals("Password & confirm password doesn't match", shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(!registration.isFinishing());

        type(registration, R.id.confirmPasswordField, "secret2");
        registration.findViewById(R.id.registerButton).performClick();
        // Registration answers asynchronously. The test therefore waits for the success text
        // itself, because until then the mismatch dialog is still the latest one.
        idleUntil(() -> shadowOf(latestDialog()).getMessage().toString().equals("Successfully Registered"));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(registration.isFinishing());
        // The account just registered must be able to sign in and reach MainActivity.
        login("new.user@mail.example", "secret2", MainActivity.class);
    }

    @Test
    public void requiredUpdateOffersStore() throws Exception {
        // A temporary JSON file, named through the firebase.remoteconfig.seed property, supplies
        // remote config that demands an update. The property must be set before LoginActivity is
        // built. The activity then shows the update dialog, and its OK button opens the store URL
        // with ACTION_VIEW.
        File config = File.createTempFile("remote-config", ".json");
        Files.write(config.toPath(), ("{\"force_update_required\": true, \"force_update_current_version\": \"2.0\","
                + " \"force_update_store_url\": \"market://details?id=com.torvonix.tataji\"}").getBytes());
        System.setProperty("firebase.remoteconfig.seed", config.getPath());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("New version available", shadowOf(latestDialog()).getTitle().toString());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torvonix.tataji", store.getDataString());
    }

    @Test
    public void secondLoginAfterLogoutOpensChatAgain() {
        ChatActivity chat = login("child.user@mail.example", "secret1", ChatActivity.class);
        // Waiting for the chat list's adapter ensures the chat screen has finished loading before
        // signing out.
        idleUntil(() -> ((RecyclerView) chat.findViewById(R.id.recyclerview)).getAdapter() != null);
        NavigationView nav = chat.findViewById(R.id.nav_view);
        // Sign-out asks for confirmation, and confirming clears the saved credentials and returns
        // to login. A second login of the same child must reach the chat again, so nothing left
        // from the first session may block it.
        chat.onNavigationItemSelected(nav.getMenu().findItem(R.id.signout));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(new SQLiteDB(RuntimeEnvironment.getApplication()).getUser());
        next(chat, LoginActivity.class);
        login("child.user@mail.example", "secret1", ChatActivity.class);
    }
}
