/*
 * Robolectric tests that drive the chat screen and the main screen's chat tab end to end against
 * the Firebase database and the backend named by the "tataji.backend" system property. Each test
 * logs in through RobolectricBase, runs the main looper with idleUntil until the screen reaches a
 * state, and then checks two things: what the RecyclerView rows show, and what was written under
 * the room path, under Recent, or into the storage folder. freshStorage runs before every test so
 * that uploads land in an empty folder. State shared across tests includes the static
 * ChatAdapter.mediaPlayer, the Session fields and the static ShadowMediaPlayer and
 * ShadowMediaMetadataRetriever registrations. The helpers find rows, popup menus and the chat
 * input by view id, and they read the database through one-shot listeners.
 */
package com.torvonix.tataji;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import cn.jiguang.imui.chatinput.ChatInputView;
import cn.jiguang.imui.chatinput.model.FileItem;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ohoussein.playpause.PlayPauseView;
import com.skydoves.powermenu.PowerMenuItem;
import com.torvonix.tataji.chatting.ChatActivity;
import com.torvonix.tataji.chatting.ChatAdapter;
import com.torvonix.tataji.chatting.ChatFragment;
import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Native graphics: chat rows decode their file: Uris through ImageView.setImageURI. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends RobolectricBase {
    /**
     * The database path of the child's conversation. own(), read(ROOM) and stored() all depend on
     * its "friend-1child-1" suffix, which is also the chatRoomID that the Recent entries must
     * carry.
     */
    private static final String ROOM = "Message/friend-1child-1";
    /**
     * The rule gives each test a fresh temporary root, which holds both the storage folder and the
     * media copies that media() makes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set anew for each test; stored() and the delete test compare uploaded files' parent folders
     * against subfolders of it.
     */
    private File storage;

    /**
     * Runs before each test body and points the "firebase.storage.dir" property at a new empty
     * folder, so the empty-folder checks after a delete count only this test's files.
     */
    @Before
    public void freshStorage() throws Exception {
        storage = tmp.newFolder("storage");
        System.setProperty("firebase.storage.dir", storage.getPath());
    }

    @Test
    public void openMergesFeedAndPrivateMessagesWithDatesAndLoadsMore() {
        // The date is formatted in UTC as yyyyMMddHHmmss, 86,400,000 ms (one day) before now, so
        // this message falls under the "Yesterday" heading instead of today's.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> m = new HashMap<>();
        m.put("type", "text");
        // Message bodies are kept Base64-encoded in the database, and the row must show the
        // decoded text.
        m.put("Message", b64("From yesterday"));
        m.put("date", utc.format(System.currentTimeMillis() - 86_400_000L));
        m.put("messageId", "y1");
        m.put("senderId", "friend-1");
        m.put("status", "Delivered");
        FirebaseDatabase.getInstance().getReference(ROOM + "/y1").setValue(m);
        RecyclerView rv = list(openChat());
        // Rows run newest first, and each message is followed by its date row: the private
        // message, "Yesterday", the seeded "Hello child", its date, and then the first feed
        // message.
        assertEquals("From yesterday", text(row(rv, 0), R.id.message));
        assertEquals("Yesterday", text(row(rv, 1), R.id.dateTime));
        assertEquals("Hello child", text(row(rv, 2), R.id.message));
        assertEquals("25-Nov-2026", text(row(rv, 3), R.id.dateTime));
        assertEquals("Message number 1 from Tataji", text(row(rv, 4), R.id.message));
        // The first page holds 13 rows, date rows included. The dateTime view of the last row acts
        // as the load-more control, and clicking it grows the list to 25.
        assertEquals(13, rv.getAdapter().getItemCount());
        row(rv, 12).findViewById(R.id.dateTime).performClick();
        idleUntil(() -> rv.getAdapter().getItemCount() == 25);
        assertEquals("Message number 10 from Tataji", text(row(rv, 22), R.id.message));
        assertEquals("Load more messages", text(row(rv, 24), R.id.dateTime));
        row(rv, 24).findViewById(R.id.dateTime).performClick();
        // The size of the final page is not fixed here, so the wait is only for any change. After
        // it, the last row either has no dateTime view or shows something other than the load-more
        // text.
        idleUntil(() -> rv.getAdapter().getItemCount() != 25);
        TextView last = row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.dateTime);
        assertTrue(last == null || !last.getText().toString().equals("Load more messages"));

        // Opening the chat also writes the child's own record: a 14-digit timestamp, the device
        // type, and a pushId made of "ANDROID" followed by the player id saved in the "onesignal"
        // preferences.
        DataSnapshot me = read("children/child-1");
        assertTrue(me.child("updatedAt").getValue().toString().matches("\\d{14}"));
        assertEquals("ANDROID", me.child("deviceType").getValue());
        String player = RuntimeEnvironment.getApplication().getSharedPreferences("onesignal", 0).getString("playerId", null);
        assertEquals("ANDROID" + player, me.child("pushId").getValue());
    }

    @Test
    public void sendTextStoresItUpdatesRecentPushesAppajiAndShowsItRight() {
        ChatActivity chat = openChat();
        send(chat, "Namaste Appaji");
        // The room holds one seeded message, so a count of two means the sent text has been
        // stored. The wait also covers the push, which arrives separately.
        idleUntil(() -> read(ROOM).getChildrenCount() == 2 && !server.pushedPlayerIds().isEmpty());
        DataSnapshot sent = own("text").get(0);
        assertEquals(b64("Namaste Appaji"), sent.child("Message").getValue());
        assertEquals("Delivered", sent.child("status").getValue());
        // The push goes to the friend's player id, prefixed with the device type.
        assertEquals(asList("ANDROIDfriend-player"), server.pushedPlayerIds());
        RecyclerView rv = list(chat);
        // The sent row and a "Today" date row must reach the top before the row contents are read.
        idleUntil(() -> ownRowsOnTop(rv, 1));
        assertEquals("Namaste Appaji", text(row(rv, 0), R.id.message));
        assertTrue(text(row(rv, 0), R.id.time).endsWith(", Delivered"));
        assertEquals("Today", text(row(rv, 1), R.id.dateTime));
        // A successful send empties the input field.
        assertEquals("", input(chat).getInputView().getText().toString());

        send(chat, "Second");
        idleUntil(() -> server.pushedPlayerIds().size() == 2);
        DataSnapshot recent = read("Recent");
        // Recent keeps one entry per member of the room. Two sends update both entries instead of
        // adding more.
        assertEquals(2, recent.getChildrenCount());
        for (DataSnapshot r : recent.getChildren()) {
            boolean forAppaji = "friend-1".equals(r.child("userId").getValue());
            assertEquals(forAppaji ? "child-1" : "friend-1", r.child("withUserUserID").getValue());
            // Only the receiving friend's entry counts unread messages: two sends give 2, while
            // the sender's own entry stays at 0.
            assertEquals(forAppaji ? 2L : 0L, ((Number) r.child("counter").getValue()).longValue());
            assertEquals(b64("Second"), r.child("lastMessage").getValue());
            assertEquals("friend-1child-1", r.child("chatRoomID").getValue());
            assertEquals("friend-1", r.child("members/1").getValue());
        }
    }

    @Test
    public void sendPicturesAndVoiceUploadsThemAndShowsThem() throws Exception {
        ChatActivity chat = openChat();
        File png = media("pick.png");
        File mp4 = media("clip.mp4");
        // media() copies a PNG whatever the name, so no frame could be read from this file.
        // Registering a 64x32 frame under time -1 lets the video thumbnail be made.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(mp4.getPath()), -1, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        // The picked image, the video, the taken photo and the recorded voice each add one
        // message, which together with the seeded one gives the five awaited below.
        input(chat).sendFiles(asList(new FileItem(png.getPath(), FileItem.Type.Image), new FileItem(mp4.getPath(), FileItem.Type.Video)));
        input(chat).takePicture(media("photo.jpg").getPath());
        input(chat).getRecordVoiceButton().performClick();
        idleUntil(() -> read(ROOM).getChildrenCount() == 5);
        DataSnapshot video = own("video").get(0);
        // A video message stores two uploads: the clip itself, and its frame under the picture
        // folder.
        assertTrue(stored(video.child("video"), "ChatVideoMessages").exists());
        assertTrue(stored(video.child("picture"), "ChatPictureMessages").exists());
        assertEquals(2, own("picture").size());
        // Both pictures (the picked PNG and the "photo.jpg" copy) come from the same seed file, so
        // each stored file must match the PNG byte for byte.
        for (DataSnapshot p : own("picture")) {
            File f = stored(p.child("picture"), "ChatPictureMessages");
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(png.toPath()), Files.readAllBytes(f.toPath())));
        }
        assertTrue(stored(own("audio").get(0).child("audio"), "ChatAudioMessages").length() > 0);
        RecyclerView rv = list(chat);
        idleUntil(() -> ownRowsOnTop(rv, 4));
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            types.add(rv.getAdapter().getItemViewType(i));
        }
        types.sort(null);
        // After sorting, the four own rows' types are 4 for each picture, 6 for the video and 8
        // for the audio. All own types are even.
        assertEquals(asList(4, 4, 6, 8), types);
    }

    @Test
    public void longPressCopiesTextAndDeletesOwnVideoWithItsFiles() throws Exception {
        ChatActivity chat = openChat();
        send(chat, "Copy me");
        File mp4 = media("clip.mp4");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(mp4.getPath()), -1, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        input(chat).sendFiles(asList(new FileItem(mp4.getPath(), FileItem.Type.Video)));
        RecyclerView rv = list(chat);
        idleUntil(() -> ownRowsOnTop(rv, 2));
        // The text and video rows can reach the top in either order, so the index of the own text
        // row (type 2) is looked up instead of assumed.
        int text = rv.getAdapter().getItemViewType(0) == 2 ? 0 : 1;
        assertEquals(asList("Copy", "Delete"), menu(row(rv, text)));
        pick("Copy");
        assertEquals("Copy me", chat.getSystemService(ClipboardManager.class).getText().toString());
        assertEquals("Text Copied", ShadowToast.getTextOfLatestToast());
        // Below the two own rows and the "Today" row, row 3 is the friend's "Hello child", which
        // offers only Copy. Row 5, a feed row, opens no menu at all.
        assertEquals(asList("Copy"), menu(row(rv, 3)));
        assertEquals(asList(), menu(row(rv, 5)));

        // The own video row offers only Delete.
        assertEquals(asList("Delete"), menu(row(rv, 1 - text)));
        pick("Delete");
        idleUntil(() -> read(ROOM).getChildrenCount() == 2);
        assertTrue(own("video").isEmpty());
        // Deleting the video removes its clip and its frame picture from storage, leaving both
        // room folders empty.
        assertEquals(0, new File(storage, "ChatVideoMessages/friend-1child-1").list().length);
        assertEquals(0, new File(storage, "ChatPictureMessages/friend-1child-1").list().length);
    }

    @Test
    public void rowsOpenPictureAndVideoAndPlayAudio() {
        ChatActivity chat = openChat();
        RecyclerView rv = list(chat);
        // Seeded media URLs sit under the backend's /media/ path. Rows 4, 6 and 8 are feed
        // picture, video and audio rows.
        String base = System.getProperty("tataji.backend") + "/media/";
        row(rv, 4).findViewById(R.id.thumbImage).performClick();
        // A picture tap stores the picture's info in Session.imageInfo and opens ImageActivity
        // with its caption.
        ImageActivity image = next(chat, ImageActivity.class);
        assertEquals(base + "picture.png", Session.imageInfo.getImageURL());
        assertEquals("Caption 2", text(image.findViewById(android.R.id.content), R.id.caption));
        row(rv, 6).findViewById(R.id.thumbVideoImage).performClick();
        Intent video = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse(base + "video.mp4"), video.getData());
        // A video tap hands the URL to an external viewer, with MIME type video/mp4.
        assertEquals("video/mp4", video.getType());

        PlayPauseView play = row(rv, 8).findViewById(R.id.play_pause_view);
        SeekBar seek = row(rv, 8).findViewById(R.id.audioSeekbar);
        // no player can be made for a clip that can't be read: the row stays at play
        play.performClick();
        assertTrue(play.isPlay());
        // From here every clip reports a 60,000 ms duration and no preparation delay, so a player
        // can be made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        play.performClick();
        // While the clip plays, the button shows pause and the seek bar advances.
        idleUntil(() -> !play.isPlay() && seek.getProgress() > 0);
        play.performClick();
        assertTrue(play.isPlay());
        // Tapping again stops the playback and clears the static player.
        assertNull(ChatAdapter.mediaPlayer);

        // a clip that has ended is released when play is tapped again
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        // With a 1,000 ms clip, the button first turns to pause and then returns to play when the
        // clip ends. The ended player is captured in between.
        idleUntil(() -> !play.isPlay());
        MediaPlayer ended = ChatAdapter.mediaPlayer;
        idleUntil(() -> play.isPlay());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
    }

    @Test
    public void aReboundAudioRowShowsOnlyItsOwnClip() {
        Map<String, Object> m = new HashMap<>();
        m.put("type", "audio");
        // This second audio message points at a different clip URL than the feed's audio row.
        m.put("audio", System.getProperty("tataji.backend") + "/media/other.mp4");
        m.put("date", "20261125090000");
        m.put("messageId", "a1");
        m.put("senderId", "friend-1");
        m.put("status", "Delivered");
        FirebaseDatabase.getInstance().getReference(ROOM + "/a1").setValue(m);
        RecyclerView rv = list(openChat());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both the new private audio row at position 0 and the feed audio row at 9 are type 7,
        // which is the other side's audio.
        assertEquals(asList(7, 7), asList(rv.getAdapter().getItemViewType(0), rv.getAdapter().getItemViewType(9)));
        View feedClip = row(rv, 9);
        PlayPauseView play = feedClip.findViewById(R.id.play_pause_view);
        play.performClick();
        idleUntil(() -> !play.isPlay());
        // scrolling binds the row's holder to the other clip, which is not playing
        ((ChatAdapter) rv.getAdapter()).onBindViewHolder(rv.getChildViewHolder(feedClip), 0);
        // For 1.5 s (150 steps of 10 ms), the rebound row's button must stay at play, so the
        // progress of the clip that is still playing never reaches it.
        for (int i = 0; i < 150; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            assertTrue(play.isPlay());
        }
    }

    @Test
    public void openWithoutAChildGoesToLogin() {
        // Created without a logged-in child, the activity finishes at once and starts
        // LoginActivity.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).create().get();
        assertTrue(chat.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoWithoutAFrameEndsTheWaitWithAnError() throws Exception {
        ChatActivity chat = openChat();
        // No frame is registered for this copy, so no thumbnail can be made.
        input(chat).sendFiles(asList(new FileItem(media("clip.mp4").getPath(), FileItem.Type.Video)));
        // The progress overlay must be hidden even when the send fails.
        idleUntil(() -> chat.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        assertEquals(View.GONE, chat.findViewById(R.id.progressLayout).getVisibility());
        assertEquals("Unable to send video file, please try again...", alertMessage());
    }

    @Test
    public void aReloadedChatRedrawsOnceAndKeepsFeedTimes() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is global to the JVM, so it is set to Asia/Kolkata for the "03:00
        // PM" feed time and restored in finally for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            ChatActivity chat = openChat();
            RecyclerView rv = list(chat);
            assertEquals("Message number 1 from Tataji", text(row(rv, 2), R.id.message));
            assertEquals("03:00 PM", text(row(rv, 2), R.id.time));
            // to the test environment and back: each reloads the chat
            ShadowLog.clear();
            shadowOf(chat).clickMenuItem(R.id.change);
            // Each load of the chat logs once under the "chatMessages" tag, so the log count
            // measures reloads.
            idleUntil(() -> ShadowLog.getLogsForTag("chatMessages").size() == 1);
            shadowOf(chat).clickMenuItem(R.id.change);
            idleUntil(() -> ShadowLog.getLogsForTag("chatMessages").size() == 2);
            ShadowLog.clear();
            send(chat, "Namaste");
            idleUntil(() -> ownRowsOnTop(rv, 1));
            // After two reloads, a single send must still trigger exactly one redraw.
            assertEquals(1, ShadowLog.getLogsForTag("chatMessages").size());
            // The new own row and its "Today" date row push the first feed message from row 2 to
            // row 4, and its time must not change.
            assertEquals("Message number 1 from Tataji", text(row(rv, 4), R.id.message));
            assertEquals("03:00 PM", text(row(rv, 4), R.id.time));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void drawerHomeProfileAndLogout() {
        ChatActivity chat = openChat();
        NavigationView nav = drawer(chat);
        assertEquals("Appaji", nav.getMenu().findItem(R.id.home).getTitle().toString());
        assertEquals("Asha Kulkarni", text(nav.getHeaderView(0), R.id.name));
        // The chat screen hides the toolbar's filter item.
        assertFalse(((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter).isVisible());
        nav.getMenu().performIdentifierAction(R.id.profile, 0);
        // Profile replaces the container's fragment, hides the main container and sets the title.
        // Back restores both.
        idleUntil(() -> chat.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        assertEquals("Profile", chat.getTitle().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.mainContainer).getVisibility());
        chat.onBackPressed();
        assertEquals("Appaji", chat.getTitle().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.mainContainer).getVisibility());

        nav.getMenu().performIdentifierAction(R.id.signout, 0);
        AlertDialog logout = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(logout).getMessage().toString());
        // Confirming the logout starts LoginActivity and clears the saved user from SQLite.
        click(logout, AlertDialog.BUTTON_POSITIVE);
        next(chat, LoginActivity.class);
        assertNull(new SQLiteDB(chat).getUser());
    }

    /** Guards the mended slip: ChatFragment used to cast its activity to ChatActivity. */
    @Test
    public void chatTabInMainListsEntriesAndShowsWhatIsSent() throws Exception {
        // An admin login lands on MainActivity. Its drawer's chat item opens ChatFragment in the
        // same container that the profile uses.
        MainActivity main = login("admin.user@mail.example", "secret1", MainActivity.class);
        drawer(main).getMenu().performIdentifierAction(R.id.chat, 0);
        idleUntil(() -> list(main) != null && list(main).getAdapter() != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);
        RecyclerView rv = list(main);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            texts.add(text(row(rv, i), R.id.message));
        }
        // The tab lists both feed entries and chat messages. The list itself is added to the
        // failure message.
        assertTrue(texts.toString(), texts.containsAll(asList("Message number 1 from Tataji", "Welcome to the chat", "See you at the center")));

        send(main, "Hello from the tab");
        idleUntil(() -> rv.getAdapter().getItemViewType(0) == 2);
        assertEquals("Hello from the tab", text(row(rv, 0), R.id.message));
        input(main).sendFiles(asList(new FileItem(media("pick.png").getPath(), FileItem.Type.Image), new FileItem(media("clip.mp4").getPath(), FileItem.Type.Video)));
        input(main).takePicture(media("photo.jpg").getPath());
        idleUntil(() -> rv.getAdapter().getItemViewType(0) == 4);
        // Newest first: the taken photo, then the video, then the picked PNG.
        assertEquals(asList(4, 6, 4), asList(rv.getAdapter().getItemViewType(0), rv.getAdapter().getItemViewType(1), rv.getAdapter().getItemViewType(2)));
        shows(row(rv, 0).findViewById(R.id.thumbImage));
        shows(row(rv, 1).findViewById(R.id.thumbVideoImage));
        shows(row(rv, 2).findViewById(R.id.thumbImage));
        input(main).getRecordVoiceButton().performClick();
        idleUntil(() -> rv.getAdapter().getItemViewType(0) == 8);
        // Behind the three files and the voice row, the earlier text sits at row 4. In the tab,
        // that own text offers only Copy.
        assertEquals(asList("Copy"), menu(row(rv, 4)));
        pick("Copy");
        assertEquals("Hello from the tab", main.getSystemService(ClipboardManager.class).getText().toString());
    }

    // ---- helpers ----

    private ChatActivity openChat() {
        // Logs in as the child and waits until the chat's first rows exist.
        ChatActivity chat = login("child.user@mail.example", "secret1", ChatActivity.class);
        idleUntil(() -> list(chat).getAdapter() != null && list(chat).getAdapter().getItemCount() > 0);
        return chat;
    }

    /**
     * Opens the drawer without animation, so its menu and header can be used straight away.
     */
    private static NavigationView drawer(Activity a) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return a.findViewById(R.id.nav_view);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerview);
    }

    private static ChatInputView input(Activity a) {
        return a.findViewById(R.id.chat_input);
    }

    private static View row(RecyclerView rv, int position) {
        // A RecyclerView only holds holders for laid-out positions, so the row is scrolled to and
        // waited for before its view is read.
        rv.scrollToPosition(position);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The picture (or the video's frame) has been loaded into the view. */
    private static void shows(ImageView view) {
        idleUntil(() -> view.getDrawable() != null);
        assertNotNull(view.getDrawable());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the chat-input stand-in and clicks its Send button. */
    private static void send(Activity a, String text) {
        // Casts every child of the input to TextView while it looks for the "Send" label, so each
        // child must be a TextView.
        input(a).getInputView().setText(text);
        for (int i = 0; i < input(a).getChildCount(); i++) {
            if ("Send".equals(((TextView) input(a).getChildAt(i)).getText().toString())) {
                input(a).getChildAt(i).performClick();
            }
        }
    }

    /** The n newest rows are the child's own (right side, even types), then a date row. */
    private static boolean ownRowsOnTop(RecyclerView rv, int n) {
        // Type 0 is a date row and odd types belong to the other side. For example, with n = 1,
        // row 0 must be an own type such as 2, and row 1 must be a date row.
        for (int i = 0; i < n; i++) {
            int type = rv.getAdapter().getItemViewType(i);
            if (type == 0 || type % 2 == 1) {
                return false;
            }
        }
        return rv.getAdapter().getItemViewType(n) == 0;
    }

    /** Long-presses the row's bubble; the titles of the menu that opens (none if it doesn't). */
    private static List<String> menu(View row) {
        // performLongClick returns false when no listener handles the long press, which here means
        // the row offers no menu.
        if (!row.findViewById(R.id.messageBox).performLongClick()) {
            return asList();
        }
        // Idling lets the popup window open before its items are read.
        shadowOf(getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup().getCount(); i++) {
            titles.add(((PowerMenuItem) popup().getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    private static void pick(String title) {
        for (int i = 0; i < popup().getCount(); i++) {
            if (((PowerMenuItem) popup().getItemAtPosition(i)).getTitle().toString().equals(title)) {
                // Clicks every item whose title matches, and then idles so that the chosen action
                // runs.
                popup().performItemClick(null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private static ListView popup() {
        // Looks in the most recent popup window of the whole application, so a menu must have been
        // opened just before.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.power_menu_listView);
    }

    private File media(String name) throws Exception {
        // Every media file is a copy of the seed picture, whatever its name. Files.copy fails if
        // the target exists, so each name can be used only once per test.
        File f = new File(tmp.getRoot(), name);
        Files.copy(new File("stubs/seed/media/picture.png").toPath(), f.toPath());
        return f;
    }

    /** The file behind a stored URL, checked to lie in the storage stand-in's folder/friend-1child-1. */
    private File stored(DataSnapshot url, String folder) {
        // Maps a stored URL to its file and requires that it sits directly in
        // storage/folder/friend-1child-1.
        File f = new File(Uri.parse(url.getValue().toString()).getPath());
        assertEquals(new File(storage, folder + "/friend-1child-1"), f.getParentFile());
        return f;
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoding on one line, matching how message bodies are compared. The
        // bytes come from the default charset.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** The child's own messages of one type in the chat room. */
    private static List<DataSnapshot> own(String type) {
        List<DataSnapshot> out = new ArrayList<>();
        for (DataSnapshot d : read(ROOM).getChildren()) {
            // Keeps only messages whose type matches and whose sender is the child.
            if (type.equals(d.child("type").getValue()) && "child-1".equals(d.child("senderId").getValue())) {
                out.add(d);
            }
        }
        return out;
    }

    private static DataSnapshot read(String path) {
        DataSnapshot[] out = new DataSnapshot[1];
        // Reads once through a single-value listener. The one-element array lets the callback hand
        // back its snapshot.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idleUntil(() -> out[0] != null);
        return out[0];
    }

    /** Chat tab: a send before the first snapshot, pages in date order, changes without repeats, a push. */
    @Test
    public void chatTabPagesInOrderFollowsChangesAndTakesPushes() {
        String room = "Message/12344d2b0b8c6-ed81-4a9f-81eb-6531ef546591/";
        // Dated 20261101, this plain-text chat entry is older than every feed row, so it appears
        // only on the second page.
        put(room + "c0", "type", "text", "Message", "Oldest chat", "date", "20261101080000");
        login("admin.user@mail.example", "secret1", MainActivity.class);
        // A second activity is built with a controller, so that the test can drive its lifecycle
        // later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        drawer(main).getMenu().performIdentifierAction(R.id.chat, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        // Sent before any snapshot has arrived; the tab must still come up with its first page.
        send(main, "Before the first snapshot");
        RecyclerView rv = list(main);
        idleUntil(() -> rv.getAdapter().getItemCount() == 13);
        rv.scrollToPosition(12);
        // Scrolling to the last row adds the next page, growing the list from 13 to 15 rows in
        // date order.
        idleUntil(() -> rv.getAdapter().getItemCount() == 15);
        List<String> t = texts(rv);
        assertEquals("Message number 1 from Tataji", t.get(0));
        assertEquals(asList("Message number 11 from Tataji", "Message number 12 from Tataji", "Oldest chat"), t.subList(12, 15));

        // A new feed entry resets the list to a first page of 13 rows with that entry on top.
        put("tatajiMessages/m00", "msgType", "Text", "textMessage", "Fresh from Tataji", "caption", "", "likes", 0, "postedDateTime", "2026-11-23 09:30:00", "reversedTimeStamp", -1791123200000L);
        idleUntil(() -> rv.getAdapter().getItemCount() == 13);
        assertEquals("Fresh from Tataji", text(row(rv, 0), R.id.message));
        put(room + "c3", "type", "text", "Message", "Late chat", "date", "20261123100000");
        shadowOf(getMainLooper()).idle();
        // A new chat entry by itself does not redraw the tab.
        assertEquals(13, rv.getAdapter().getItemCount());
        FirebaseDatabase.getInstance().getReference("tatajiMessages/m01/likes").setValue(5);
        // A change to a feed row's likes redraws the tab, and the redraw picks up the late chat
        // entry on top.
        idleUntil(() -> rv.getAdapter().getItemCount() == 14);
        assertEquals("Late chat", text(row(rv, 0), R.id.message));

        // After a full stop and restart, another likes change must leave the count at 14, with no
        // rows added twice.
        c.pause().stop().restart().start().resume();
        FirebaseDatabase.getInstance().getReference("tatajiMessages/m01/likes").setValue(6);
        shadowOf(getMainLooper()).idle();
        assertEquals(14, rv.getAdapter().getItemCount());

        drawer(main).getMenu().performIdentifierAction(R.id.chat, 0);
        // Choosing the chat item again builds a new list view with the same 14 rows.
        idleUntil(() -> list(main) != rv && list(main).getAdapter().getItemCount() == 14);
        FirebaseDatabase.getInstance().getReference("tatajiMessages/m01/likes").setValue(7);
        // A local "pushNotification" broadcast shows its message in an alert.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("pushNotification").putExtra("message", "Pushed"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Pushed", alertMessage());
    }

    private static List<String> texts(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(row(rv, i), R.id.message));
        }
        return out;
    }

    /**
     * The arguments alternate key and value. An odd count makes the last key read past the end of
     * the array.
     */
    private static void put(String path, Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebaseDatabase.getInstance().getReference(path).setValue(m);
    }
}
