/*
 * Shows a paged feed of messages from a Firebase Realtime Database node as text, picture, video
 * and audio cards, with per-user likes, a type filter and a drawer that swaps in profile and chat
 * fragments. Once a logged-in child is in Session, onCreate signs in. Either the auth-state
 * listener or a failed sign-in then calls loadMessages, whose value listener refills dataList on
 * every change. addMessages slices filteredList into pages of pageSize cards tagged with message
 * keys, and a scroll listener calls it again for later pages. Like taps write to four nodes, and
 * each audio card owns a Player that onDestroy releases.
 */
package com.torvonix.tataji;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.torvonix.tataji.chatting.ChatFragment;
import com.torvonix.tataji.common.ImageInfo;
import com.torvonix.tataji.common.NotificationUtils;
import com.torvonix.tataji.common.ObservableScrollView;
import com.torvonix.tataji.common.ScrollViewListener;
import com.torvonix.tataji.common.Session;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Host activity for the feed and the drawer screens. The fragment, mStorageRef, convertDpToPixel
 * and getImageUri members used here are inherited, and ProfileFragment calls back into
 * stopProfileEditing.
 */
public class MainActivity extends CustomActivity
        implements NavigationView.OnNavigationItemSelectedListener, ProfileFragment.OnFragmentInteractionListener {

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseDatabase database;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private Menu menu;
    private Menu navMenu;
    /**
     * Id of the last item passed to onNavigationItemSelected. onBackPressed reads it to tell
     * whether the chat screen is showing.
     */
    int id;

    /**
     * Drawer header views, set only when Session.children existed in onCreate. stopProfileEditing
     * rewrites them after a profile save.
     */
    TextView nameView, emailView;

    /**
     * Container that the message cards are added to. loadMessages looks it up lazily, and
     * removeItemByTag and getCurrentItemIdList do nothing while it is null.
     */
    private LinearLayout itemLayout;
    /**
     * Every snapshot from the latest query result, in query order. addMessages returns at once
     * while this is null, that is, before the first result arrives.
     */
    private List<DataSnapshot> dataList;
    /**
     * Set while a next-page load is pending so that further scroll events do not queue more pages.
     * It is cleared at the end of addMessages and again 100 ms after a scroll-triggered page.
     */
    private boolean loading = false;
    /**
     * Zero-based index of the last page drawn, pageSize cards per page. Page 2 covers list
     * positions 20 to 29.
     */
    int pageNo = 0;
    int pageSize = 10;
    /**
     * Either dataList itself (filter All) or a new list of the snapshots whose msgType matches the
     * filter's first word. onDataChange empties it so that the next addMessages refills it from
     * dataList.
     */
    private List<DataSnapshot> filteredList = new ArrayList<DataSnapshot>();
    /**
     * Unfiltered child count of the last query result. It appears as the Total in the paging
     * snackbar when the filtered list is shorter.
     */
    private long count;
    /**
     * Label of the chosen radio button in the filter dialog, such as Picture Messages. Only its
     * first word is compared with msgType, and All means no filtering.
     */
    private String messageFilter = "All";
    /**
     * The query and listener currently attached, kept so that loadMessages can detach the old
     * listener before it attaches a new one.
     */
    private Query messagesQuery;
    private ValueEventListener messagesListener;
    /**
     * Every Player that has built a MediaPlayer, kept so that onDestroy can release them. A Player
     * tapped again after a failure is added again, which release tolerates because it nulls its
     * player.
     */
    private List<Player> players = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The progress overlay consumes every touch by returning true, so cards beneath it cannot
        // be tapped while it is shown.
        findViewById(R.id.progressLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    return true;
            }
        });
        // Shared dialog bound to this activity. onRestart and onResume rebuild it, together with
        // Session.dialog, so that it follows the current MainActivity instance.
        Session.alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        setTitle("Our Dearest Tataji Says...");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so that back handling, sign-out and stopProfileEditing can check and trigger drawer
        // items in code.
        navMenu = navigationView.getMenu();
        FirebaseMessaging.getInstance().subscribeToTopic("global");
        // Handles the two local broadcasts registered in onResume. Any receipt repeats the global
        // topic subscription. A pushNotification broadcast also passes its message extra to
        // Session.alert.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FirebaseMessaging.getInstance().subscribeToTopic("global");
                // getAction is non-null here because both filters registered in onResume match on
                // an action.
                Log.d("intentType", intent.getAction().toString());
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    Session.alert(true, message);
                }
            }
        };
        // Both branches request the same permission, so no rationale UI is shown. Request codes
        // 102 and 103 tell the two results apart.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
            }
        }
        // Session.children holds the logged-in child. Without it, no Firebase setup happens and
        // LoginActivity is started, leaving mAuth and mAuthListener null.
        if (Session.children != null) {
            View view = navigationView.inflateHeaderView(R.layout.nav_header_main);
            nameView = view.findViewById(R.id.name);
            emailView = view.findViewById(R.id.email);
            nameView.setText(Session.children.getFirstName() + " " + Session.children.getLastName());
            emailView.setText(Session.children.getEmailID());
            // Ion loads the profile picture asynchronously as a bitmap. On an error or a null
            // result, the header falls back to the person drawable.
            Ion.with(getApplicationContext())
                    .load(Session.children.getProfilePictureURL())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null && result != null) {
                                ((CircleImageView) view.findViewById(R.id.profileImage)).setImageBitmap(result);
                            } else {
                                ((CircleImageView) view.findViewById(R.id.profileImage)).setImageResource(R.drawable.person);
                            }
                        }
                    });
            mAuth = FirebaseAuth.getInstance();
            database = FirebaseDatabase.getInstance();
            mStorageRef = FirebaseStorage.getInstance().getReference();
            // Registered in onStart and removed in onStop. It calls loadMessages whenever the
            // reported state has a signed-in user.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                    if (currentUser != null) {
                        loadMessages();
                    }
                }
            };
            // On success, the auth-state listener sees the new user and calls loadMessages. On
            // failure, loadMessages is called here directly, so the feed is requested either way.
            mAuth.signInWithEmailAndPassword("app.user@mail.example", "YOUR_PASSWORD").addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        loadMessages();
                    }
                }
            });
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onResume follows onRestart and rebuilds the same two shared dialogs again.
        Session.dialog = new ProgressDialog(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT).create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session.dialog = new ProgressDialog(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT).create();
        // The same receiver is registered twice, once per action. The single unregisterReceiver
        // call in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Attaches a value listener to the message node ordered by reversedTimeStamp, replacing any
     * earlier one. On every change it rebuilds dataList, redraws page 0 and removes cards that no
     * longer belong. It is called on sign-in and when the test toggle flips.
     */
    private void loadMessages() {
        if (itemLayout == null) {
            itemLayout = findViewById(R.id.itemLayout);
        }
        Session.progress(this, true);
        pageNo = 0;
        // The node name gets a Test suffix while Session.isTestEnvironment is true, so flipping
        // that flag switches to a separate data set.
        DatabaseReference ref = database.getReference("tatajiMessages" + (Session.isTestEnvironment?"Test":""));
        // loadMessages can run more than once, for example after sign-in and again after the test
        // toggle. Detaching first keeps a single listener, so there are not two listeners each
        // redrawing the list.
        if (messagesQuery != null) {
            messagesQuery.removeEventListener(messagesListener);
        }
        messagesQuery = ref.orderByChild("reversedTimeStamp");
        messagesListener = messagesQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any change resets paging and the filter. A user viewing Picture Messages on page
                // 3 returns to page 0 of the full list whenever a message is added, edited or
                // liked.
                pageNo = 0;
                messageFilter = "All";
                // Drop the previously shown list so the fresh data gets displayed
                filteredList = new ArrayList<>();
                count = dataSnapshot.getChildrenCount();
                Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                Iterator<DataSnapshot> itr = children.iterator();
                List<String> currentNewMessageKeys = new ArrayList<>();
                // pageNo was just set to 0, so this block always runs. The scroll to the top is
                // posted 100 ms later, so it runs after the redraw below has finished.
                if (pageNo == 0) {
                    View viewScroll = findViewById(R.id.scrollView);
                    viewScroll.postDelayed(new Runnable() {
                        public void run() {
                            ((ObservableScrollView) findViewById(R.id.scrollView)).scrollTo(0, 0);
                        }
                    }, 100L);
                }
                // Snapshots are copied in query order. Their keys are kept separately so that
                // cards outside the first page can be found afterwards.
                dataList = new ArrayList<>();
                while (itr.hasNext()) {
                    DataSnapshot snapshot = itr.next();
                    dataList.add(snapshot);
                    currentNewMessageKeys.add(snapshot.getKey());
                }
                // filteredList is empty, so addMessages(false) takes dataList as the list and
                // draws page 0, replacing each existing card that has the same key.
                addMessages(false);
                // Removes any card whose key is not among the first pageSize keys. Example: with
                // 23 messages and 20 cards shown from earlier scrolling, the cards for positions
                // 10 to 19 go, along with cards for deleted messages.
                List<String> temp = getCurrentItemIdList();
                temp.removeAll(currentNewMessageKeys.subList(0, Math.min(pageSize, currentNewMessageKeys.size())));
                for(String aTemp : temp) {
                    removeItemByTag(aTemp);
                }
                Session.progress(MainActivity.this, false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Session.progress(MainActivity.this, false);
                Session.alert(true, "Unable to sync messages");
            }
        });
    }

    /**
     * Draws page pageNo of filteredList into itemLayout. With messageFilterChanged set, it first
     * clears every message card, rebuilds filteredList from dataList for messageFilter and
     * restarts at page 0. Otherwise it keeps the current list. On page 0, when more items remain,
     * it arms the scroll listener that draws later pages.
     */
    private void addMessages(boolean messageFilterChanged) {
        if (dataList == null) {
            return;
        }
        List<DataSnapshot> tempList = new ArrayList<DataSnapshot>();
        int startIndex;
        int endIndex;
        if (messageFilterChanged) {
            pageNo = 0;
            View viewScroll = findViewById(R.id.scrollView);
            viewScroll.postDelayed(new Runnable() {
                public void run() {
                    ((ObservableScrollView) findViewById(R.id.scrollView)).scrollTo(0, 0);
                }
            }, 100L);
            // Removing the card for every snapshot clears the screen before the first page of the
            // new selection is drawn.
            if (messageFilter.equalsIgnoreCase("All")) {
                filteredList = dataList;
                for (DataSnapshot d : dataList) {
                    final String id = d.getKey();
                    removeItemByTag(id);
                }
            } else {
                filteredList = new ArrayList<>();
                // Only the first word of the label is compared. Video Messages gives Video, which
                // matches a msgType of Video regardless of case.
                String msgTypeFilter = messageFilter.split(" ")[0];
                for (DataSnapshot d : dataList) {
                    final String id = d.getKey();
                    final String msgType = d.child("msgType").getValue().toString();
                    removeItemByTag(id);
                    if (msgTypeFilter.equalsIgnoreCase(msgType)) {
                        filteredList.add(d);
                    }
                }
            }
        } else {
            // An empty list here means onDataChange has just reset it, so the whole dataList is
            // used with the All filter.
            if (filteredList.isEmpty()) {
                filteredList = dataList;
            }
        }
        // Example with 23 items: page 0 spans 0 to 10, page 1 spans 10 to 20, and page 2 spans 20
        // to 30, which is clamped to 23.
        startIndex = pageNo * pageSize;
        endIndex = pageSize * (pageNo + 1);
        int totalSize = filteredList.size();
        if (endIndex >= totalSize) {
            endIndex = totalSize;
        }
        // endIndex is 0 only when the filtered list is empty. The empty-state image then replaces
        // the scroll view and a snackbar says why.
        if (endIndex == 0) {
            findViewById(R.id.no_image).setVisibility(View.VISIBLE);
            findViewById(R.id.scrollView).setVisibility(View.GONE);
            String message = "No messages found!";
            Snackbar.make(findViewById(R.id.drawer_layout), message, Snackbar.LENGTH_LONG).show();
            return;
        }
        // A page past the end draws nothing and leaves the screen unchanged.
        if (!(startIndex < endIndex)) {
            return;
        } else {
            findViewById(R.id.no_image).setVisibility(View.GONE);
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        }
        tempList = filteredList.subList(startIndex, endIndex);
        // Skipped while a profile or chat fragment is current. Example: a Picture filter matching
        // 5 of 23 messages shows Showing 1 to 5 of 5 (Total: 23). On page 1 of 23 unfiltered items
        // it shows Showing 1 to 20 of 23.
        if (!(fragment instanceof ProfileFragment) && !(fragment instanceof ChatFragment)) {
            String message = "Showing 1 to " + endIndex + " of " + totalSize + (totalSize < count ? " (Total: " + count + ")" : "");
            Snackbar.make(findViewById(R.id.drawer_layout), message, Snackbar.LENGTH_SHORT).show();
        }
        for (final DataSnapshot d : tempList) {
            final String id = d.getKey();
            final String msgType = d.child("msgType").getValue().toString();
            // Removing the old card with this key first means a redrawn message replaces its card
            // instead of duplicating it. The new card goes to the end of itemLayout.
            removeItemByTag(id);
            boolean messageTypeMatch = false;
            // Repeats the filter test for each item. With filteredList built as above, every item
            // passes it.
            if (messageFilter.equalsIgnoreCase("All")) {
                messageTypeMatch = true;
            } else {
                String filterMessageType = messageFilter.split(" ")[0];
                if (filterMessageType.equalsIgnoreCase(msgType)) {
                    messageTypeMatch = true;
                }
            }
            if (messageTypeMatch) {
                // Each case inflates the layout for its type, tags it with the message key, and
                // fills it from the snapshot's child fields. The fields each case reads must
                // exist, since toString is called on each value. A msgType outside these four adds
                // no card.
                switch(msgType) {
                    case "Audio":
                         final CardView audioLayout = (CardView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_audio, null);
                        audioLayout.setTag(id);
                        // The like state arrives asynchronously. Until it does, the icon has no
                        // tag, which likeOrUnlikeMessage treats as not liked.
                        updateLikes(audioLayout);
                        // One Player per audio card, so play state carries across taps on the same
                        // card.
                        final Player p = new Player();
                        audioLayout.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                p.playAudio(audioLayout, d.child("mediaFileURL").getValue().toString());
                            }
                        });
                        ((TextView)audioLayout.findViewById(R.id.dateTime)).setText(d.child("postedDateTime").getValue().toString());
                        ((TextView)audioLayout.findViewById(R.id.likeCount)).setText(d.child("likes").getValue().toString());
                        ((TextView)audioLayout.findViewById(R.id.caption)).setText(d.child("caption").getValue().toString());
                        audioLayout.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Session.alert(true, "Sharing of Audio/Video will be available in next version!");
                            }
                        });
                        audioLayout.findViewById(R.id.likeIcon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                likeOrUnlikeMessage(audioLayout);
                            }
                        });
                        itemLayout.addView(audioLayout);
                        break;
                    case "Video":
                        final CardView videoLayout = (CardView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_video, null);
                        videoLayout.setTag(id);
                        updateLikes(videoLayout);
                        ImageView image = (ImageView)videoLayout.findViewById(R.id.photo);
                        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                        // Ion loads the thumbnail scaled to the screen width in pixels, minus
                        // convertDpToPixel(50).
                        Ion.with(image).resizeWidth(width - (int)convertDpToPixel(50, getApplicationContext())).load(d.child("thumbnailURL").getValue().toString());
                        videoLayout.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the media URL with ACTION_VIEW typed as video/mp4 for
                                // whatever player handles it. The videoPlay overlay below does the
                                // same.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(d.child("mediaFileURL").getValue().toString()));
                                intent.setDataAndType(Uri.parse(d.child("mediaFileURL").getValue().toString()), "video/mp4");
                                startActivity(intent);
                            }
                        });
                        videoLayout.findViewById(R.id.likeIcon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                likeOrUnlikeMessage(videoLayout);
                            }
                        });
                        videoLayout.findViewById(R.id.videoPlay).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(d.child("mediaFileURL").getValue().toString()));
                                intent.setDataAndType(Uri.parse(d.child("mediaFileURL").getValue().toString()), "video/mp4");
                                startActivity(intent);
                            }
                        });
                        ((TextView)videoLayout.findViewById(R.id.dateTime)).setText(d.child("postedDateTime").getValue().toString());
                        ((TextView)videoLayout.findViewById(R.id.likeCount)).setText(d.child("likes").getValue().toString());
                        ((TextView)videoLayout.findViewById(R.id.caption)).setText(d.child("caption").getValue().toString());
                        videoLayout.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Session.alert(true, "Sharing of Audio/Video will be available in next version!");
                            }
                        });
                        itemLayout.addView(videoLayout);
                        break;
                    case "Picture":
                        final CardView pictureLayout = (CardView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_photo, null);
                        pictureLayout.setTag(id);
                        updateLikes(pictureLayout);
                        ImageView photo = (ImageView)pictureLayout.findViewById(R.id.photo);
                        int deviceWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                        // The picture itself is loaded at the same width as the video thumbnails.
                        Ion.with(photo).resizeWidth(deviceWidth - (int)convertDpToPixel(50, getApplicationContext())).load(d.child("mediaFileURL").getValue().toString());
                        pictureLayout.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The full-screen viewer receives its data through
                                // Session.imageInfo rather than through intent extras. The like
                                // flag is read from the icon tag that updateLikes or a like tap
                                // sets.
                                ImageInfo imgInfo = new ImageInfo();
                                imgInfo.setImageURL(d.child("mediaFileURL").getValue().toString());
                                imgInfo.setCaption(d.child("caption").getValue().toString());
                                imgInfo.setDateTime(d.child("postedDateTime").getValue().toString());
                                imgInfo.setLikeCount(Integer.parseInt(d.child("likes").getValue().toString()));
                                imgInfo.setLikeFlag(Boolean.valueOf(pictureLayout.findViewById(R.id.likeIcon).getTag().toString()));
                                Session.imageInfo = imgInfo;
                                startActivity(new Intent(MainActivity.this, ImageActivity.class));
                            }
                        });

                        pictureLayout.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                // The caption is attached as EXTRA_TEXT only when present.
                                // image/jpeg, set next, is the final type, and tryToShareImage
                                // adds the image as EXTRA_STREAM.
                                if (d.child("caption").getValue() != null) {
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, d.child("caption").getValue().toString());
                                }
                                intent.setType("image/jpeg");
                                tryToShareImage(MainActivity.this, intent, d.child("mediaFileURL").getValue().toString());
                            }
                        });

                        pictureLayout.findViewById(R.id.likeIcon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                likeOrUnlikeMessage(pictureLayout);
                            }
                        });
                        ((TextView)pictureLayout.findViewById(R.id.dateTime)).setText(d.child("postedDateTime").getValue().toString());
                        ((TextView)pictureLayout.findViewById(R.id.likeCount)).setText(d.child("likes").getValue().toString());
                        ((TextView)pictureLayout.findViewById(R.id.caption)).setText(d.child("caption").getValue().toString());
                        itemLayout.addView(pictureLayout);
                        break;
                    case "Text":
                        final CardView textLayout = (CardView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_text, null);
                        textLayout.setTag(id);
                        updateLikes(textLayout);
                        ((TextView)textLayout.findViewById(R.id.textMessage)).setText(d.child("textMessage").getValue().toString());
                        ((TextView)textLayout.findViewById(R.id.dateTime)).setText(d.child("postedDateTime").getValue().toString());
                        ((TextView)textLayout.findViewById(R.id.likeCount)).setText(d.child("likes").getValue().toString());
                        ((TextView)textLayout.findViewById(R.id.caption)).setText(d.child("caption").getValue().toString());
                        textLayout.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, d.child("textMessage").getValue().toString());
                                // Opens a chooser to share the message text.
                                startActivity(Intent.createChooser(sharingIntent, "Share using"));
                                Session.progress(MainActivity.this, false);
                            }
                        });

                        textLayout.findViewById(R.id.likeIcon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                likeOrUnlikeMessage(textLayout);
                            }
                        });
                        itemLayout.addView(textLayout);
                        break;
                }
            }
        }
        // Also clears the guard for calls that did not come from scrolling, such as a filter
        // change.
        loading = false;
        // Armed only on page 0, and only when more items remain. totalSize is captured here, so
        // later pages are checked against the list size at that time. Calls for later pages skip
        // this block and keep the same listener.
        if (tempList.size() < totalSize && pageNo == 0) {
            // Load the next page when the list is scrolled near its bottom
            ((ObservableScrollView)findViewById(R.id.scrollView)).setScrollViewListener(new ScrollViewListener() {
                @Override
                public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                    View contentView = scrollView.getChildAt(0);
                    // Gap in pixels between the content's bottom and the visible bottom. Example
                    // with 23 items: pages load from page 0 and page 1, since 10 and 20 are below
                    // 23, but not from page 2, since 30 is not.
                    int temp = contentView.getBottom()-(scrollView.getHeight()+scrollView.getScrollY());
                    if(temp < 50 && !loading && (pageNo+1) * pageSize < totalSize) {
                        loading = true;
                        // The page increment and draw run 100 ms later on the UI thread. loading
                        // stays true for another 100 ms so that scroll events caused by the new
                        // cards do not start another page straight away.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                pageNo++;
                                addMessages(false);
                                View view = findViewById(R.id.scrollView);
                                view.postDelayed(new Runnable() {
                                    public void run() {
                                        loading = false;
                                    }
                                }, 100L);
                            }
                        }, 100L);
                    }
                }
            });
        }
    }

    /**
     * Reads likesByChild/<first last>/likes/<message key> once. It sets the like icon to the
     * filled or outline drawable and tags the icon with a Boolean. A missing value tags it false
     * and leaves the drawable unchanged.
     */
    private void updateLikes(final CardView itemLayout) {
        DatabaseReference userMessageLikesRef = database.getReference("likesByChild" + (Session.isTestEnvironment?"Test":""));
        DatabaseReference userMessageLikesChildRef = userMessageLikesRef.child(Session.children.getFirstName() + " " + Session.children.getLastName());
        DatabaseReference userMessageLikesChildLikesRef = userMessageLikesChildRef.child("likes");
        DatabaseReference userMessageLikesChildLikesMsgRef = userMessageLikesChildLikesRef.child(itemLayout.getTag().toString());
        userMessageLikesChildLikesMsgRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    boolean isLiked = Boolean.valueOf(snapshot.getValue().toString());
                    itemLayout.findViewById(R.id.likeIcon).setBackground(getResources().getDrawable(isLiked ? R.drawable.likefill : R.drawable.like));
                    itemLayout.findViewById(R.id.likeIcon).setTag(isLiked);
                } else {
                    itemLayout.findViewById(R.id.likeIcon).setTag(false);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // A refused read only switches progress off, and the icon keeps no tag.
                Session.progress(MainActivity.this, false);
            }
        });
    }

    /**
     * Flips the current child's like on one card and mirrors the change to four nodes: per child,
     * per message, the message's own likes counter, and a retrieval record of the child's details.
     * The new count comes from the displayed count: with 4 shown, an unliked card writes 5 and a
     * liked card writes 3.
     */
    private void likeOrUnlikeMessage(final CardView itemLayout) {
        try {
            boolean isLiked = false;
            Object tag = itemLayout.findViewById(R.id.likeIcon).getTag();
            if (tag != null) {
                isLiked = Boolean.valueOf(tag.toString());
            }
            // The count is read from the screen, not from the database.
            int likeCount = Integer.parseInt(((TextView)itemLayout.findViewById(R.id.likeCount)).getText().toString());

            DatabaseReference userMessageLikesRef = database.getReference("likesByChild" + (Session.isTestEnvironment?"Test":""));
            DatabaseReference userMessageLikesChildRef = userMessageLikesRef.child(Session.children.getFirstName() + " " + Session.children.getLastName());
            DatabaseReference userMessageLikesChildLikesRef = userMessageLikesChildRef.child("likes");
            userMessageLikesChildLikesRef.child(itemLayout.getTag().toString()).setValue(!isLiked);
            // push() without setValue only builds a child reference with a generated key. The
            // setValue calls are what reach the database.
            userMessageLikesRef.push();
            DatabaseReference messageLikesRef = database.getReference("likesByMessage" + (Session.isTestEnvironment?"Test":""));
            DatabaseReference messageIdChild = messageLikesRef.child(itemLayout.getTag().toString());
            DatabaseReference messageIdChildLikesChild = messageIdChild.child("likes");
            messageIdChildLikesChild.child(Session.children.getFirstName() + " " + Session.children.getLastName()).setValue(!isLiked);
            messageLikesRef.push();
            DatabaseReference messageRef = database.getReference("tatajiMessages" + (Session.isTestEnvironment?"Test":""));
            DatabaseReference messageIdRef = messageRef.child(itemLayout.getTag().toString());
            // Writing under the message node fires the listener from loadMessages. Its redraw
            // shows the new count and resets both the page and the filter.
            messageIdRef.child("likes").setValue(new Integer(isLiked ? --likeCount : ++likeCount));
            messageRef.push();
            // This record per message is overwritten on every tap with the tapping child's
            // details, whether the tap likes or unlikes.
            DatabaseReference messageRetrieveRef = database.getReference("likesByMessageForRetrieve" + (Session.isTestEnvironment?"Test":""));
            DatabaseReference messageIdChildForRetrieveRef = messageRetrieveRef.child(itemLayout.getTag().toString());
            messageIdChildForRetrieveRef.child("childEmail").setValue(Session.children.getEmailID());
            messageIdChildForRetrieveRef.child("childID").setValue(Session.children.getId());
            messageIdChildForRetrieveRef.child("fullName").setValue(Session.children.getFirstName() + " " + Session.children.getLastName());
            messageIdChildForRetrieveRef.child("messageid").setValue(itemLayout.getTag().toString());
            messageIdChildForRetrieveRef.child("profilePictureURL").setValue(Session.children.getProfilePictureURL());
            messageRetrieveRef.push();
            // The icon and tag change locally right away, so a second tap flips the like back
            // without waiting for a read.
            isLiked = !isLiked;
            itemLayout.findViewById(R.id.likeIcon).setBackground(getResources().getDrawable(isLiked ? R.drawable.likefill : R.drawable.like));
            itemLayout.findViewById(R.id.likeIcon).setTag(isLiked);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops once per child present at the start and removes one match per pass, so every duplicate
     * card with this tag is cleared. findViewWithTag searches descendants too, and each pass
     * removes the first match it finds.
     */
    private void removeItemByTag (String tag){
        if (itemLayout != null) {
            int count = itemLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                if (itemLayout.findViewWithTag(tag) != null) {
                    itemLayout.removeView(itemLayout.findViewWithTag(tag));
                }
            }
        }
    }

    /**
     * Collects the tags of itemLayout's direct children as strings, in screen order. Each child
     * needs a tag, and every card added by addMessages has one.
     */
    private List<String> getCurrentItemIdList (){
        List<String> currentCheckedMessageIds	= new ArrayList<String>();
        if (itemLayout != null) {
            int count = itemLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                currentCheckedMessageIds.add(itemLayout.getChildAt(i).getTag().toString());
            }
        }
        return currentCheckedMessageIds;
    }

    /**
     * Back closes the drawer first. On a fragment screen, it returns to the feed from chat, or
     * from a profile whose editProfilePic is visible. Otherwise it asks to confirm cancelling the
     * edit. On the feed, the task moves to the back instead of the activity finishing.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(findViewById(R.id.mainContainer).getVisibility() == View.GONE) {
                if(id == R.id.chat) {
                    navMenu.findItem(R.id.home).setChecked(true);
                    onNavigationItemSelected(navMenu.findItem(R.id.home));
                } else if (findViewById(R.id.editProfilePic).getVisibility() == View.VISIBLE) {
                    navMenu.findItem(R.id.home).setChecked(true);
                    onNavigationItemSelected(navMenu.findItem(R.id.home));
                } else {
                    Session.showOkAlert(this,"Confirmation", "Do you want to cancel the profile editing?");
                }
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept because onNavigationItemSelected, onOptionsItemSelected and stopProfileEditing
        // change item visibility later, which requires this method to have run.
        this.menu = menu;
        // Starts in the feed state: profile groups hidden and the filter shown. The test-data
        // toggle stays visible only for one fixed admin email.
        menu.setGroupVisible(R.id.profileActions, false);
        menu.setGroupVisible(R.id.profileEditActions, false);
        menu.findItem(R.id.filter).setVisible(true);
        menu.findItem(R.id.passwordEdit).setVisible(false);
        //Test environment related handling
            if(Session.children == null || !Session.children.getEmailID().equalsIgnoreCase("admin.user@mail.example")) {
                menu.findItem(R.id.change).setVisible(false);
            }
        //End of test environment related handling
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit, save, cancel and password items belong to the profile menu state, which is set
        // only when ProfileFragment is current. The casts of fragment rely on that.
        if (item.getItemId() == R.id.edit) {
            this.menu.setGroupVisible(R.id.profileActions, false);
            this.menu.setGroupVisible(R.id.profileEditActions, true);
            this.menu.findItem(R.id.signout).setVisible(false);
            this.menu.findItem(R.id.passwordEdit).setVisible(false);
            ((ProfileFragment) fragment).showEditFields();
        } else if (item.getItemId() == R.id.save) {
            ((ProfileFragment) fragment).saveProfile();
        } else if (item.getItemId() == R.id.cancel) {
            Session.showOkAlert(this,"Confirmation", "Do you want to cancel the profile editing?");
        } else if (item.getItemId() == R.id.signout) {
            onNavigationItemSelected(navMenu.findItem(R.id.signout));
        } else if (item.getItemId() == R.id.passwordEdit) {
            this.menu.findItem(R.id.passwordEdit).setVisible(false);
            this.menu.findItem(R.id.signout).setVisible(false);
            this.menu.setGroupVisible(R.id.profileActions, false);
            this.menu.setGroupVisible(R.id.profileEditActions, false);
            findViewById(R.id.resetPasswordLayout).setVisibility(View.VISIBLE);
        } else if(item.getItemId() == R.id.change) {
            // Flips every database path built with the Test suffix and reloads from the other
            // node.
            Session.isTestEnvironment =! Session.isTestEnvironment;
            loadMessages();
        } else if (item.getItemId() == R.id.filter) {
            // The dialog opens with the current filter preselected.
            messageFilterDialog(messageFilter);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches screens for drawer taps, and for calls from back handling, the sign-out item and
     * stopProfileEditing. Home shows the feed container and sets fragment to null. Profile and
     * chat each replace the container with a new fragment. Sign-out only shows a confirmation, and
     * any other id clears fragment.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        id = item.getItemId();
        Fragment fragment;
        if (id == R.id.home) {
            //Test environment related handling
                if(Session.children.getEmailID().equalsIgnoreCase("admin.user@mail.example")) {
                    menu.findItem(R.id.change).setVisible(true);
                } else {
                    menu.findItem(R.id.change).setVisible(false);
                }
            //End of test environment related handling
            this.menu.setGroupVisible(R.id.profileActions, false);
            this.menu.findItem(R.id.passwordEdit).setVisible(false);
            this.menu.findItem(R.id.signout).setVisible(true);
            this.menu.findItem(R.id.filter).setVisible(true);
            this.menu.setGroupVisible(R.id.profileEditActions, false);
            setTitle("Our Dearest Tataji Says...");
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.mainContainer).setVisibility(View.VISIBLE);
            fragment = null;
        } else if (id == R.id.profile) {
            //Test environment related handling
                menu.findItem(R.id.change).setVisible(false);
            //End of test environment related handling
            this.menu.findItem(R.id.passwordEdit).setVisible(true);
            this.menu.findItem(R.id.signout).setVisible(true);
            this.menu.findItem(R.id.filter).setVisible(false);
            this.menu.setGroupVisible(R.id.profileActions, true);
            this.menu.setGroupVisible(R.id.profileEditActions, false);
            setTitle("Profile");
            fragment = ProfileFragment.newInstance();
        } else if (id == R.id.chat) {
            //Test environment related handling
                menu.findItem(R.id.change).setVisible(false);
            //End of test environment related handling
            this.menu.findItem(R.id.passwordEdit).setVisible(false);
            this.menu.findItem(R.id.signout).setVisible(true);
            this.menu.findItem(R.id.filter).setVisible(false);
            this.menu.setGroupVisible(R.id.profileActions, false);
            this.menu.setGroupVisible(R.id.profileEditActions, false);
            setTitle("Chat");
            fragment = ChatFragment.newInstance();
        }  else {
            if (id == R.id.signout) {
                Session.showOkAlert(this,"Logout", "Are you sure you want to logout?");
            }
            fragment = null;
        }
        // Sign-out leaves the current screen and fragment in place, so a declined confirmation
        // changes nothing.
        if (id != R.id.signout) {
            if (fragment != null) {
                findViewById(R.id.container).setVisibility(View.VISIBLE);
                findViewById(R.id.mainContainer).setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
            this.fragment = fragment;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mAuthListener is null only when onCreate went to LoginActivity, where mAuth is also
        // null, so both hooks skip.
        if (mAuthListener != null) {
            mAuth.addAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Carries the seek bar, handler and player into seekUpdation so that each tick can repost this
     * same runnable.
     */
    class MyRunnable implements Runnable {
        SeekBar seekBar;
        Handler seekHandler;
        MediaPlayer player;
        MyRunnable(SeekBar seekBar, Handler seekHandler, MediaPlayer player) {
            this.seekBar = seekBar;
            this.seekHandler = seekHandler;
            this.player = player;
        }
        @Override
        public void run() {
            seekUpdation(seekBar, seekHandler, player, this);
        }
    }


    /**
     * Sets the bar to the player's position in milliseconds, the same unit as the max taken from
     * getDuration. It then reposts itself after 1000 ms, and release clearing the handler's
     * callbacks is what stops the loop.
     */
    public void seekUpdation(SeekBar seekBar, Handler seekHandler, MediaPlayer player, Runnable thisInstance){
        seekBar.setProgress(player.getCurrentPosition());
        seekHandler.postDelayed(thisInstance, 1000);
    }

    /**
     * Play/pause state for one audio card. The first tap creates and asynchronously prepares the
     * MediaPlayer, and playPause records what the user last asked for. Example: one tap shows
     * pause, sets playPause to true, and playback starts on prepare. A second tap before prepare
     * sets it to false, so prepare finishes without starting.
     */
    class Player {
        MediaPlayer player;
        Handler seekHandler;
        SeekBar seekBar;
        boolean playPause;
        View view;
        public void playAudio(View layout, String url) {
            view = layout.findViewById(R.id.photo);
            // A null seekBar marks a Player that has no prepared MediaPlayer, either because it is
            // new or because failed() reset it.
            if (seekBar == null) {
                Session.progress(MainActivity.this, true);
                seekBar = (SeekBar) layout.findViewById(R.id.seek_bar);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch){
                        // Only user drags seek. Progress set by the once-a-second update arrives
                        // with fromTouch false and is ignored.
                        if(fromTouch) { player.seekTo(value); }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar){}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){}
                });
                player = new MediaPlayer();
                players.add(this);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // seekHandler is created only once prepared. playAudio uses a non-null
                        // handler to know the player is ready before it calls start.
                        seekHandler = new Handler();
                        seekBar.setMax(player.getDuration());
                        new MyRunnable(seekBar, seekHandler, player).run();
                        Session.progress(MainActivity.this, false);
                        if (playPause) {
                            player.start();
                        }
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        failed();
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call an OnCompletionListener.
                        return true;
                    }
                });
                try {
                    player.setDataSource(url);
                    player.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    failed();
                    return;
                }
            }
            if(!playPause) {
                view.setBackgroundResource(R.drawable.pause);
                // Before prepare, seekHandler is null, so starting is left to onPrepared.
                if (seekHandler != null && !player.isPlaying()) {
                    player.start();
                }
                playPause = true;
            } else{
                view.setBackgroundResource(R.drawable.play);
                // player is null after a failure, so only a live, playing player is paused.
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                playPause = false;
            }
        }

        // the stream could not be had: the next tap prepares it again
        void failed() {
            Session.progress(MainActivity.this, false);
            Session.alert(true, "Unable to play this audio");
            view.setBackgroundResource(R.drawable.play);
            playPause = false;
            // release runs before seekHandler is cleared because it uses the handler to cancel
            // pending seek updates. Clearing seekBar afterwards sends playAudio down its setup
            // path.
            release();
            seekHandler = null;
            seekBar = null;
        }

        /**
         * Stops the seek loop and frees the MediaPlayer. Nulling player makes a second call
         * harmless, as happens when onDestroy releases a Player that failed() already released.
         */
        void release() {
            if (seekHandler != null) {
                seekHandler.removeCallbacksAndMessages(null);
            }
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases every MediaPlayer built by the audio cards before the activity goes away.
        for (Player p : players) {
            p.release();
        }
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Called by ProfileFragment when editing ends. After a save, it refreshes the drawer header
     * from Session.children and reopens the profile screen with a new fragment. On cancel, it
     * restores the profile menu and asks the current ProfileFragment to hide its edit fields.
     */
    @Override
    public void stopProfileEditing(boolean save) {
        if (save) {
            nameView.setText(Session.children.getFirstName() + " " + Session.children.getLastName());
            emailView.setText(Session.children.getEmailID());
            navMenu.findItem(R.id.profile).setChecked(true);
            onNavigationItemSelected(navMenu.findItem(R.id.profile));
        } else {
            this.menu.findItem(R.id.passwordEdit).setVisible(true);
            this.menu.findItem(R.id.signout).setVisible(true);
            this.menu.setGroupVisible(R.id.profileActions, true);
            this.menu.setGroupVisible(R.id.profileEditActions, false);
            ((ProfileFragment) fragment).hideEditFields();
        }
    }

    /**
     * Static, and works only from its arguments. It downloads the URL as a bitmap with Ion,
     * converts it with getImageUri into EXTRA_STREAM on the caller's intent, and opens a chooser.
     * A null bitmap ends in an alert instead.
     */
    public static void tryToShareImage(Activity activity, Intent intent, String url) {
        Session.progress(activity, true);
        Ion.with(activity.getApplicationContext()).load(url).asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap finalImage) {
                Session.progress(activity, false);
                if (finalImage == null) {
                    e.printStackTrace();
                    Session.alert(true, "Unable to share this image");
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, getImageUri(activity.getApplicationContext(), finalImage));
                    activity.startActivity(Intent.createChooser(intent , "Share using..."));
                }
            }
        });
    }

    /**
     * Shows radio buttons for the five filters with the current one checked. OK stores the checked
     * button's label as messageFilter and redraws with addMessages(true), while Cancel only
     * closes. The case labels are the strings that OK stores, so each begins with the msgType word
     * that addMessages compares.
     */
    private void messageFilterDialog(final String currentMessageFilterType) {
        final View filterDialogView = LayoutInflater.from(this).inflate(R.layout.message_filter, null);
        final AlertDialog filterDialog = new AlertDialog.Builder(this).create();
        filterDialog.setTitle("Filter Messages");
        filterDialog.setView(filterDialogView);
        ((RadioButton)filterDialogView.findViewById(R.id.all)).setChecked(false);
        ((RadioButton)filterDialogView.findViewById(R.id.text)).setChecked(false);
        ((RadioButton)filterDialogView.findViewById(R.id.image)).setChecked(false);
        ((RadioButton)filterDialogView.findViewById(R.id.video)).setChecked(false);
        ((RadioButton)filterDialogView.findViewById(R.id.audio)).setChecked(false);
        switch(currentMessageFilterType) {
            case "All":
                ((RadioButton)filterDialogView.findViewById(R.id.all)).setChecked(true);
                break;
            case "Text Messages":
                ((RadioButton)filterDialogView.findViewById(R.id.text)).setChecked(true);
                break;
            case "Picture Messages":
                ((RadioButton)filterDialogView.findViewById(R.id.image)).setChecked(true);
                break;
            case "Video Messages":
                ((RadioButton)filterDialogView.findViewById(R.id.video)).setChecked(true);
                break;
            case "Audio Messages":
                ((RadioButton)filterDialogView.findViewById(R.id.audio)).setChecked(true);
                break;
            default:
                break;
        }
        filterDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The label of the checked button becomes the filter, for example Audio Messages.
                int selectedId = ((RadioGroup)filterDialogView.findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
                messageFilter = ((RadioButton)filterDialogView.findViewById(selectedId)).getText().toString();
                addMessages(true);
                filterDialog.dismiss();
            }
        });
        filterDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                filterDialog.dismiss();
            }
        });
        filterDialog.show();
    }
}
