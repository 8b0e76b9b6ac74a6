/*
 * Robolectric tests for the feed on MainActivity, where each message is a card in itemLayout
 * tagged with its message id. feed() logs in and waits for the first ten cards; the tests then
 * change the database through FirebaseDatabase and check the cards, the snackbar, alerts and
 * started intents. value() reads single database values back, so the tests can check what likes,
 * the admin's environment switch and logout wrote. Media playback is steered through the static
 * ShadowMediaPlayer registrations, and database state carries over between tests through Session
 * and the saved login.
 */
package com.torvonix.tataji;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.*;
import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

public class FeedTest extends RobolectricBase {
    /**
     * Most tests log in as this user, whose display name is "Kiran Joshi".
     */
    private static final String FRIEND = "friend.user@mail.example";

    @Test
    public void feedShowsNewestFirstAndFollowsTheDatabase() {
        MainActivity main = feed(FRIEND);
        // The feed shows the ten newest of twelve messages, newest first.
        assertEquals(List.of("m01", "m02", "m03", "m04", "m05", "m06", "m07", "m08", "m09", "m10"), tags(main));
        View m01 = card(main, "m01");
        assertEquals("Message number 1 from Tataji", text(m01, R.id.textMessage));
        assertEquals("Caption 1", text(m01, R.id.caption));
        assertEquals("2026-11-22 09:30:00", text(m01, R.id.dateTime));
        assertEquals("1", text(m01, R.id.likeCount));
        assertNotNull(card(main, "m03").findViewById(R.id.videoPlay));
        assertNotNull(card(main, "m04").findViewById(R.id.seek_bar));
        assertEquals("Showing 1 to 10 of 12", snackbar(main));

        FirebaseDatabase.getInstance().getReference("tatajiMessages/m01").removeValue();
        idleUntil(() -> !tags(main).contains("m01"));
        // After m01 is removed, the feed refills to ten cards from m02 through m11.
        assertEquals(List.of("m02", "m11"), List.of(tags(main).get(0), tags(main).get(9)));

        FirebaseDatabase.getInstance().getReference("tatajiMessages").removeValue();
        idleUntil(() -> tags(main).isEmpty());
        // Once every message is gone, the empty-state image shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_image).getVisibility());
        assertEquals("No messages found!", snackbar(main));
    }

    @Test
    public void scrollingToTheBottomAddsTheNextPage() {
        MainActivity main = feed(FRIEND);
        settle();
        ViewGroup scroll = main.findViewById(R.id.scrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        settle();
        // Scrolling to the bottom appends the next page, so m11 and m12 follow m10.
        assertEquals(List.of("m10", "m11", "m12"), tags(main).subList(9, 12));

        card(main, "m01").findViewById(R.id.likeIcon).performClick();
        // A like brings the feed back to its first page of ten.
        idleUntil(() -> tags(main).size() == 10);
        assertEquals(List.of("m01", "m02", "m03", "m04", "m05", "m06", "m07", "m08", "m09", "m10"), tags(main));
        assertEquals("2", text(card(main, "m01"), R.id.likeCount));
    }

    @Test
    public void filterShowsOnlyTheChosenTypeAndAllRestores() {
        MainActivity main = feed(FRIEND);
        filter(main, R.id.image);
        assertEquals(List.of("m02"), tags(main));
        // The snackbar counts the filtered entries and also gives the unfiltered total.
        assertEquals("Showing 1 to 1 of 1 (Total: 12)", snackbar(main));
        shadowOf(main).clickMenuItem(R.id.filter);
        // Reopening the filter keeps the last choice checked. The negative button closes the
        // dialog without applying anything.
        assertTrue(((RadioButton) getLatestAlertDialog().findViewById(R.id.image)).isChecked());
        click(getLatestAlertDialog(), BUTTON_NEGATIVE);
        filter(main, R.id.text);
        assertEquals(List.of("m01", "m05", "m06", "m07", "m08", "m09", "m10", "m11", "m12"), tags(main));
        filter(main, R.id.all);
        assertEquals(10, tags(main).size());
    }

    @Test
    public void likeAndUnlikeWriteTheLikesAndShowAgain() {
        MainActivity main = feed(FRIEND);
        View before = card(main, "m01");
        before.findViewById(R.id.likeIcon).performClick();
        // A like rebuilds the card, so the wait is for a new view showing the raised count.
        idleUntil(() -> card(main, "m01") != before && "2".equals(text(card(main, "m01"), R.id.likeCount)));
        assertEquals(R.drawable.likefill, likeIcon(main));
        // A like writes four places: by child name, by message, the message's count, and the child
        // id kept for retrieval.
        assertEquals(true, value("likesByChild/Kiran Joshi/likes/m01"));
        assertEquals(true, value("likesByMessage/m01/likes/Kiran Joshi"));
        assertEquals(2, ((Number) value("tatajiMessages/m01/likes")).intValue());
        assertEquals("friend-1", value("likesByMessageForRetrieve/m01/childID"));

        card(main, "m01").findViewById(R.id.likeIcon).performClick();
        idleUntil(() -> "1".equals(text(card(main, "m01"), R.id.likeCount)));
        assertEquals(R.drawable.like, likeIcon(main));
        // Unliking stores false instead of removing the entry.
        assertEquals(false, value("likesByMessage/m01/likes/Kiran Joshi"));
    }

    @Test
    public void shareTextPictureAndMedia() {
        MainActivity main = feed(FRIEND);
        card(main, "m01").findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Text is shared through a chooser that wraps the real send intent.
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Message number 1 from Tataji", text.getStringExtra(Intent.EXTRA_TEXT));

        card(main, "m02").findViewById(R.id.shareButton).performClick();
        // A picture is shared only after it has been fetched, so the test waits for the chooser to
        // start.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent image = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        assertEquals("Caption 2", image.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.torvonix.tataji.provider", ((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        for (String id : new String[] {"m03", "m04"}) {
            Session.alert(false, null);
            card(main, id).findViewById(R.id.shareButton).performClick();
            // Audio and video cards raise an alert instead of sharing.
            assertTrue(Session.alertDialog.isShowing());
            assertEquals("Sharing of Audio/Video will be available in next version!", alertMessage());
        }
    }

    @Test
    public void pictureTapOpensImageScreen() {
        MainActivity main = feed(FRIEND);
        card(main, "m02").findViewById(R.id.photo).performClick();
        ImageActivity image = next(main, ImageActivity.class);
        View root = image.findViewById(android.R.id.content);
        assertEquals("Caption 2", text(root, R.id.caption));
        assertEquals("2026-11-21 09:30:00", text(root, R.id.dateTime));
        assertEquals("2", text(root, R.id.likeCount));
        ImageView picture = image.findViewById(R.id.image);
        // Ion loads when its drawable is first drawn
        picture.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // The 64x64 seed picture is loaded into the image screen.
        idleUntil(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() == 64);
        assertEquals(64, picture.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void audioPlaysAndPausesAndVideoOpensViewer() {
        String media = System.getProperty("tataji.backend") + "/media/";
        DataSource audio = DataSource.toDataSource(media + "audio.mp4");
        // Registering an IOException for the audio URL makes the first tap fail.
        ShadowMediaPlayer.addException(audio, new IOException("unreachable"));
        feed(FRIEND);
        // A second activity is built with a controller, so that destroying it can be checked
        // below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idleUntil(() -> tags(main).size() == 10);
        View play = card(main, "m04").findViewById(R.id.photo);
        SeekBar seek = card(main, "m04").findViewById(R.id.seek_bar);
        play.performClick();
        assertEquals("Unable to play this audio", alertMessage());
        assertEquals(R.drawable.play, icon(play.getBackground()));

        // the next tap tries again; the host's media player needs to know the stream's length
        ShadowMediaPlayer.resetStaticState();
        // The new info gives a 5,000 ms clip with a 500 ms preparation delay, and the create
        // listener captures the player made for it.
        ShadowMediaPlayer.addMediaInfo(audio, new ShadowMediaPlayer.MediaInfo(5000, 500));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        long tapped = SystemClock.uptimeMillis();
        play.performClick();
        assertEquals("the stream is prepared off the main thread", tapped, SystemClock.uptimeMillis());
        assertEquals(R.drawable.pause, icon(play.getBackground()));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s the seek bar has moved.
        assertTrue(seek.getProgress() > 0);
        play.performClick();
        assertEquals(R.drawable.play, icon(play.getBackground()));
        controller.pause().stop().destroy();
        // Destroying the activity releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

        card(main, "m03").findViewById(R.id.videoPlay).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        assertEquals(media + "video.mp4", video.getData().toString());
    }

    @Test
    public void onlyAdminSwitchesToTestEnvironment() {
        assertFalse(menu(feed(FRIEND)).findItem(R.id.change).isVisible());
        MainActivity admin = feed("admin.user@mail.example");
        assertTrue(menu(admin).findItem(R.id.change).isVisible());
        shadowOf(admin).clickMenuItem(R.id.change);
        // The admin's switch replaces the feed with the single test-environment message.
        idleUntil(() -> tags(admin).equals(List.of("t01")));
        assertEquals("Test environment message", text(card(admin, "t01"), R.id.textMessage));
        // a change to a production row no longer reaches the switched feed; a like goes to the row shown
        FirebaseDatabase.getInstance().getReference("tatajiMessages/m01/likes").setValue(7);
        settle();
        assertEquals(List.of("t01"), tags(admin));
        card(admin, "t01").findViewById(R.id.likeIcon).performClick();
        idleUntil(() -> "1".equals(text(card(admin, "t01"), R.id.likeCount)));
        assertEquals(1, ((Number) value("tatajiMessagesTest/t01/likes")).intValue());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so a page that is no picture fails to decode
    public void drawerShowsUserAndNavigates() {
        MainActivity main = feed(FRIEND);
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("Kiran Joshi", text(header, R.id.name));
        assertEquals(FRIEND, text(header, R.id.email));
        // another feed screen whose header holds an image when its picture URL fails to load
        Session.children.setProfilePictureURL(System.getProperty("tataji.backend") + "/media/missing.png");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        ImageView photo = ((NavigationView) again.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.profileImage);
        photo.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // When the picture URL fails to load, the header falls back to the person icon.
        idleUntil(() -> icon(photo.getDrawable()) == R.drawable.person);
        assertEquals(R.drawable.person, icon(photo.getDrawable()));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Up to 40 steps of 50 ms (2 s) with computeScroll let the closing animation finish.
        for (int i = 0; i < 40 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        for (int item : new int[] {R.id.profile, R.id.chat}) {
            nav.getMenu().performIdentifierAction(item, 0);
            settle();
            assertEquals(item == R.id.profile ? "Profile" : "Chat", main.getTitle().toString());
            // Profile and Chat each hide the main container, and back restores it.
            assertEquals(View.GONE, main.findViewById(R.id.mainContainer).getVisibility());
            main.onBackPressed();
            assertEquals(View.VISIBLE, main.findViewById(R.id.mainContainer).getVisibility());
        }
    }

    @Test
    public void logoutAsksThenClearsSavedLogin() {
        MainActivity main = feed(FRIEND);
        shadowOf(main).clickMenuItem(R.id.signout);
        assertEquals("Are you sure you want to logout?", shadowOf(getLatestAlertDialog()).getMessage().toString());
        click(getLatestAlertDialog(), BUTTON_NEGATIVE);
        // Declining the logout keeps the saved login.
        assertEquals(FRIEND, new SQLiteDB(RuntimeEnvironment.getApplication()).getUser()[0]);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.signout, 0);
        click(getLatestAlertDialog(), BUTTON_POSITIVE);
        assertNull(new SQLiteDB(RuntimeEnvironment.getApplication()).getUser());
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
        // the finished feed still listens: a change must not crash it
        FirebaseDatabase.getInstance().getReference("tatajiMessages/m01/likes").setValue(7);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pushToGlobalShowsAlert() {
        feed(FRIEND);
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/global").putExtra("gcm.notification.body", "Satsang at six");
        // Delivers a message to the service as if it came from the "global" topic.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        idleUntil(() -> Session.alertDialog.isShowing());
        assertEquals("Satsang at six", alertMessage());
    }

    private static MainActivity feed(String email) {
        MainActivity main = login(email, "secret1", MainActivity.class);
        // Waits for the first ten cards, and then drops the intents already started, so that each
        // test sees only its own.
        idleUntil(() -> tags(main).size() == 10);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static void settle() {
        // Runs the main looper for 500 ms of simulated time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static List<String> tags(MainActivity main) {
        ViewGroup items = main.findViewById(R.id.itemLayout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Card tags in display order. A card without a tag shows up as "null".
            out.add(String.valueOf(items.getChildAt(i).getTag()));
        }
        return out;
    }

    private static View card(MainActivity main, String id) {
        return main.findViewById(R.id.itemLayout).findViewWithTag(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int likeIcon(MainActivity main) {
        return icon(card(main, "m01").findViewById(R.id.likeIcon).getBackground());
    }

    private static int icon(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static String snackbar(MainActivity main) {
        settle();
        // Settles first, so the snackbar shown last is the one read.
        return text(main.findViewById(android.R.id.content), com.google.android.material.R.id.snackbar_text);
    }

    private static void filter(MainActivity main, int choice) {
        shadowOf(main).clickMenuItem(R.id.filter);
        ((RadioButton) getLatestAlertDialog().findViewById(choice)).setChecked(true);
        click(getLatestAlertDialog(), BUTTON_POSITIVE);
        settle();
    }

    private static Object value(String path) {
        // The second slot marks that the callback has run, because the value itself may be null.
        Object[] out = new Object[2];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
                out[1] = true;
            }

            public void onCancelled(DatabaseError error) { }
        });
        idleUntil(() -> out[1] != null);
        return out[0];
    }
}
