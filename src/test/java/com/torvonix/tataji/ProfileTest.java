/*
 * Drives MainActivity's profile screen under Robolectric. Each test logs in with the ADMIN
 * account, opens the profile fragment from the drawer, and acts through toolbar menu items, views
 * and dialogs. It then checks the fragment's fields and the message of the shared
 * Session.alertDialog. The save and password helpers dismiss that alert first and wait until it
 * shows again, so each expected message belongs to the latest action. The BackendServer in server
 * answers every request; stopping it, or replacing it with a fresh one, turns the next request
 * into a lost connection or a lost session.
 */
package com.torvonix.tataji;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.torvonix.tataji.centerlist.CenterSucces;
import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import de.hdodenhof.circleimageview.CircleImageView;
import stubs.BackendServer;

public class ProfileTest extends RobolectricBase {
    /**
     * Used as the login email, as the expected email field, and as the email half of the login row
     * that SQLiteDB keeps; every login in these tests pairs it with secret1 or, after a change,
     * secret2.
     */
    private static final String ADMIN = "admin.user@mail.example";

    @Test
    public void profileShowsTheLoggedInChild() {
        MainActivity main = openProfile();
        assertEquals("Profile", main.getTitle().toString());
        assertEquals("Anil", text(main, R.id.firstName));
        assertEquals("Rao", text(main, R.id.lastName));
        assertEquals(ADMIN, text(main, R.id.email));
        assertEquals("9800000001", text(main, R.id.phone));
        // The date of birth is shown as month/day/year, the same format the date picker writes
        // into dobField.
        assertEquals("01/15/1970", text(main, R.id.dob));
        assertEquals("Pune, Maharashtra, India", text(main, R.id.location));
        assertEquals("Marathi", text(main, R.id.tongue));
        assertEquals("No", text(main, R.id.bhagavadGita1));
        assertEquals("No", text(main, R.id.gurugita1));
        // The child starts without a center, shown as "-", which the next test replaces by
        // choosing one.
        assertEquals("-", text(main, R.id.centerName));
    }

    @Test
    public void centerChosenWhileEditingIsShownAndOpensItsDetails() {
        MainActivity main = openProfile();
        menu(main, R.id.edit);
        Spinner spinner = view(main).findViewById(R.id.spnCenter);
        // The three centers keep server order: position 0 is Riverside Center and position 1 is
        // Hillview Center, which the saved profile then shows.
        assertEquals(3, spinner.getCount());
        assertEquals("Riverside Center", spinner.getItemAtPosition(0));
        spinner.setSelection(1);
        save(main, "Profile updated successfully");
        TextView center = view(main).findViewById(R.id.centerName);
        assertEquals("Hillview Center", center.getText().toString());
        // An UnderlineSpan over the start of the name marks the center as tappable; the tap later
        // opens its details.
        assertEquals(1, ((Spanned) center.getText()).getSpans(0, 3, UnderlineSpan.class).length);
        // a Save that validation refuses keeps the center
        idleUntil(() -> ((Spinner) view(main).findViewById(R.id.spnCenter)).getAdapter() != null);
        menu(main, R.id.edit);
        type(main, R.id.firstNameField, "");
        // A refused save, then cancel confirmed at the positive button, must still leave Hillview
        // as the center that the tap below opens.
        save(main, "Please enter first name");
        menu(main, R.id.cancel);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        view(main).findViewById(R.id.centerName).performClick();
        // The address and phone belong to Hillview, the center at position 1.
        CenterDetailsActivity details = next(main, CenterDetailsActivity.class);
        assertEquals("4 Hill Street, Mysuru", ((TextView) details.findViewById(R.id.address)).getText().toString());
        assertEquals("0821-5550102", ((TextView) details.findViewById(R.id.phone)).getText().toString());
        // the center list passed on in a Parcel keeps its centers
        Parcel parcel = Parcel.obtain();
        profile(main).centerSucces.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes createFromParcel read from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        // Index 1 matches the spinner position chosen above, so the order of centers survives the
        // Parcel.
        assertEquals("Hillview Center", CenterSucces.CREATOR.createFromParcel(parcel).getResult().get(1).name);

        // without the center list (the server is gone) a tap on the center opens nothing
        server.stop();
        // The old fragment is kept so the wait can tell when the drawer has put in a new one;
        // progressLayout going GONE marks its loading as over.
        ProfileFragment before = profile(main);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.profile));
        idleUntil(() -> profile(main) != before && main.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        // Clearing earlier starts leaves only what the tap itself starts to be checked.
        shadowOf(main).clearNextStartedActivities();
        view(main).findViewById(R.id.centerName).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void editAndSaveShowsNewValuesInProfileAndDrawer() {
        MainActivity main = openProfile();
        menu(main, R.id.edit);
        // Edit mode shows details1; a successful save hides it again.
        assertEquals(View.VISIBLE, view(main).findViewById(R.id.details1).getVisibility());
        assertEquals("Anil", text(main, R.id.firstNameField));
        type(main, R.id.firstNameField, "Anand");
        // Clicking the switch toggles Bhagavad Gita from No to Yes, shown after the save as
        // bhagavadGita1.
        view(main).findViewById(R.id.bhagavadGita).performClick();
        save(main, "Profile updated successfully");
        assertEquals("Anand", text(main, R.id.firstName));
        assertEquals("Yes", text(main, R.id.bhagavadGita1));
        assertEquals(View.GONE, view(main).findViewById(R.id.details1).getVisibility());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer header joins first and last name with a space, and picks up the saved first
        // name without a new login.
        assertEquals("Anand Rao", ((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void saveValidatesCancelRestoresAndTimeoutRestarts() {
        MainActivity main = openProfile();
        menu(main, R.id.edit);
        // A single space is refused like an empty name, so the check ignores surrounding blanks.
        type(main, R.id.firstNameField, " ");
        save(main, "Please enter first name");
        type(main, R.id.firstNameField, "Anand");
        // Each fix lets validation reach the next rule: five digits fail the phone check, and only
        // a valid phone lets the father email check run.
        type(main, R.id.phoneField, "12345");
        save(main, "Please enter valid phone");
        type(main, R.id.phoneField, "9800000009");
        type(main, R.id.femailField, "not-an-email");
        save(main, "Please enter valid father email");
        // Refused saves leave Session.children unchanged.
        assertEquals("Anil", Session.children.getFirstName());
        // This toggle is never saved; after cancel the switch must be off again.
        view(main).findViewById(R.id.bhagavadGita).performClick();

        menu(main, R.id.cancel);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to cancel the profile editing?", shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Confirming cancel returns to the read-only layout input1 and restores the old first
        // name.
        assertEquals(View.VISIBLE, view(main).findViewById(R.id.input1).getVisibility());
        assertEquals("Anil", text(main, R.id.firstName));

        menu(main, R.id.edit);
        assertFalse(((Switch) view(main).findViewById(R.id.bhagavadGita)).isChecked());
        server.stop();
        // A fresh server knows no logged-in session, so the next save answers "Session Timedout",
        // and the app opens SplashActivity and finishes MainActivity.
        server = BackendServer.start(); // the backend lost its sessions
        save(main, "Session Timedout");
        next(main, SplashActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void dateOfBirthPickerIsBoundedAndFillsTheField() {
        MainActivity main = openProfile();
        menu(main, R.id.edit);
        // With the field empty the picker opens on its upper bound.
        type(main, R.id.dobField, "");
        DatePicker picker = openDatePicker(main);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // For current year Y the bounds fall in Y-21 and Y-4, and the picker starts at Y-4.
        assertEquals(year - 21, yearOf(picker.getMinDate()));
        assertEquals(year - 4, yearOf(picker.getMaxDate()));
        assertEquals(year - 4, picker.getYear());
        picker.updateDate(year - 10, Calendar.MARCH, 9);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DatePickerDialog.BUTTON_POSITIVE);
        // Month and day are zero-padded: March 9 of Y-10 becomes "03/09/" followed by Y-10.
        assertEquals(String.format("03/09/%d", year - 10), text(main, R.id.dobField));
        // Reopening reads the date back from the field, while the bounds stay the same.
        picker = openDatePicker(main);
        assertEquals(year - 10, picker.getYear());
        assertEquals(Calendar.MARCH, picker.getMonth());
        assertEquals(9, picker.getDayOfMonth());
        assertEquals(year - 4, yearOf(picker.getMaxDate()));
    }

    @Test
    public void changePasswordKeepsTheNewPasswordInTheSavedLogin() {
        MainActivity main = openProfile();
        menu(main, R.id.passwordEdit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.resetPasswordLayout).getVisibility());
        // The helper types the old password, the new one and its confirmation, then presses
        // passwordOk.
        password(main, "secret1", "secret2", "secret2", "Password changed successfully");
        assertEquals(View.GONE, main.findViewById(R.id.resetPasswordLayout).getVisibility());
        // getUser returns the saved email and password; it holds the new password, and a login
        // with it still routes to MainActivity.
        assertArrayEquals(new String[]{ADMIN, "secret2"},
                new SQLiteDB(RuntimeEnvironment.getApplication()).getUser());
        login(ADMIN, "secret2", MainActivity.class);
    }

    @Test
    public void changePasswordRulesAndRefusalKeepTheOldLogin() {
        MainActivity main = openProfile();
        menu(main, R.id.passwordEdit);
        // Each call breaks one rule, in the order the checks are reached; the last one passes all
        // typed rules but gives a wrong old password.
        password(main, "", "secret2", "secret2", "Please enter old password");
        password(main, "secret1", "", "", "Please enter new password");
        // "abc" has three characters, under the minimum of six.
        password(main, "secret1", "abc", "abc", "Password should be minimum six character length");
        password(main, "secret1", "secret2", "secret3", "Password & confirm password doesn't match");
        password(main, "wrong1", "secret2", "secret2", "Old password is incorrect");
        // After refusals the password layout stays open and the saved login keeps secret1.
        assertEquals(View.VISIBLE, main.findViewById(R.id.resetPasswordLayout).getVisibility());
        assertArrayEquals(new String[]{ADMIN, "secret1"},
                new SQLiteDB(RuntimeEnvironment.getApplication()).getUser());
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndKept() throws Exception {
        MainActivity main = openProfile();
        // The negative button of the source dialog picks the gallery, which asks for content with
        // ACTION_GET_CONTENT.
        chooseSource(main, AlertDialog.BUTTON_NEGATIVE);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Only the Uri matters here: it is passed on as the data of the crop intent checked in
        // cropAndUpload.
        Uri picked = Uri.fromFile(new File(main.getCacheDir(), "picked.png"));
        shadowOf(main).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(picked));
        cropAndUpload(main, picked);
        String url = Session.children.getProfilePictureURL();
        // The picture URL is a local file path that exists after the upload.
        assertTrue(new File(Uri.parse(url).getPath()).exists());
        // A new login gives the same URL, so the picture was kept past the session.
        login(ADMIN, "secret1", MainActivity.class);
        assertEquals(url, Session.children.getProfilePictureURL());
    }

    @Test
    public void cameraAsksForThePermissionFirstThenItsPhotoIsCroppedAndUploaded() throws Exception {
        MainActivity main = openProfile();
        chooseSource(main, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{android.Manifest.permission.CAMERA},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The permission result comes back under this request code.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // no Pictures folder can be made: no capture
        shadowOf(main).clearNextStartedActivities();
        // With a plain temporary file as the public directory, no folder can be created under it,
        // so the app shows the error and starts no capture.
        ShadowEnvironment.setExternalStoragePublicDirectory(File.createTempFile("not-a-folder", "").toPath());
        chooseSource(main, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Unable to take a photo", alertMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Restoring the folder lets the next choice go on to the camera intent.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        chooseSource(main, AlertDialog.BUTTON_POSITIVE);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo to the given Uri
        try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Writing three bytes lets the length check below prove that photoFile is the file
            // behind EXTRA_OUTPUT.
            out.write(new byte[]{1, 2, 3});
        }
        // The result carries no data; the photo is read from the file whose Uri was handed to the
        // camera.
        shadowOf(main).receiveResult(capture, MainActivity.RESULT_OK, null);
        Uri photo = Uri.fromFile(profile(main).photoFile);
        assertEquals(3, new File(photo.getPath()).length());
        cropAndUpload(main, photo);
    }

    @Test
    public void countryFieldSuggestsCountryNames() {
        MainActivity main = openProfile();
        menu(main, R.id.edit);
        AutoCompleteTextView country = view(main).findViewById(R.id.countryField);
        country.setText("Ind");
        // Filtering runs after the text changes, so the wait ends once the suggestions shrink
        // below five.
        idleUntil(() -> country.getAdapter().getCount() < 5);
        assertEquals(3, country.getAdapter().getCount());
        // A match at the start of any word counts, and suggestions are sorted alphabetically.
        assertEquals("British Indian Ocean Territory", country.getAdapter().getItem(0));
        assertEquals("India", country.getAdapter().getItem(1));
        assertEquals("Indonesia", country.getAdapter().getItem(2));
    }

    // --- helpers ---

    /** Plays the crop screen for the picture at source; the upload is then shown and kept. */
    private static void cropAndUpload(MainActivity main, Uri source) throws Exception {
        Intent crop = shadowOf(main).getNextStartedActivity();
        // The crop screen gets the chosen picture, a 1:1 aspect and an output Uri in the cache
        // directory.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        assertEquals(source, crop.getData());
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(main.getCacheDir().getPath(), new File(output.getPath()).getParent());

        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // An 8x8 PNG plays the cropped result written to the output path.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Dismissing first means the wait below ends only on the upload's message.
        Session.alertDialog.dismiss();
        shadowOf(main).receiveResult(crop, MainActivity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        idleUntil(() -> Session.alertDialog.isShowing());
        assertEquals("Profile picture updated successfully", alertMessage());
        // An intrinsic width of 8 shows the cropped bitmap is the one displayed.
        assertEquals(8, ((CircleImageView) view(main).findViewById(R.id.profileImage1)).getDrawable().getIntrinsicWidth());
    }

    private MainActivity openProfile() {
        MainActivity main = login(ADMIN, "secret1", MainActivity.class);
        // Idling after login lets the drawer finish setting up before its profile item is
        // selected.
        shadowOf(getMainLooper()).idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.profile));
        // The spinner adapter being set shows the center list has arrived, so the fragment is
        // fully loaded.
        idleUntil(() -> profile(main) != null && profile(main).getView() != null
                && ((Spinner) view(main).findViewById(R.id.spnCenter)).getAdapter() != null);
        return main;
    }

    private static ProfileFragment profile(MainActivity main) {
        // The cast fails if another fragment fills the container.
        return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View view(MainActivity main) {
        return profile(main).getView();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) view(main).findViewById(id)).getText().toString();
    }

    private static DatePicker openDatePicker(MainActivity main) {
        view(main).findViewById(R.id.dobField).performClick();
        // The click on dobField shows the date picker as the latest dialog.
        return ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
    }

    private static void menu(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Asserting visibility first fails fast when the screen is in the wrong mode for that
        // item.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static void save(MainActivity main, String expected) {
        // Save always ends in an alert, so dismissing first makes the wait end on the new message.
        Session.alertDialog.dismiss();
        menu(main, R.id.save);
        idleUntil(() -> Session.alertDialog.isShowing());
        assertEquals(expected, alertMessage());
    }

    private static void password(MainActivity main, String old, String next, String again, String expected) {
        Session.alertDialog.dismiss();
        type(main, R.id.oldPass, old);
        type(main, R.id.newPass, next);
        type(main, R.id.newPass1, again);
        main.findViewById(R.id.passwordOk).performClick();
        idleUntil(() -> Session.alertDialog.isShowing());
        assertEquals(expected, alertMessage());
    }

    private static void chooseSource(MainActivity main, int button) {
        view(main).findViewById(R.id.editProfilePic).performClick();
        // The positive button chooses the camera and the negative button the gallery.
        click(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    private static int yearOf(long millis) {
        // Uses the default time zone, as the picker's bounds do, so the year matches.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR);
    }
}
