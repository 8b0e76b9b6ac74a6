/*
 * Runs a chat screen between the logged-in child held in Session.children and one contact (the
 * appji), mixed with a feed of posts read from a separate node. setUp wires the views and signs in
 * to Firebase. The auth listener then points myRef at the chat room and myRefMessages at the feed,
 * and calls loadMessages. That reads the feed once; addMessages turns it into Messages and, after
 * a short delay, getChatMessages attaches a live listener to the room. Each room snapshot is
 * merged with the feed, converted from UTC to local time, given day headers and paged into
 * ChatAdapter by loadRecycleView. Sends upload media to Storage, write a record into the room,
 * then update the Recent entries and call the push server through checkAndWriteRecent and write.
 */
package com.torvonix.tataji.chatting;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jiguang.imui.chatinput.ChatInputView;
import cn.jiguang.imui.chatinput.emoji.ImageLoader;
import cn.jiguang.imui.chatinput.listener.OnCameraCallbackListener;
import cn.jiguang.imui.chatinput.listener.OnMenuClickListener;
import cn.jiguang.imui.chatinput.listener.RecordVoiceListener;
import cn.jiguang.imui.chatinput.model.FileItem;
import cn.jiguang.imui.chatinput.record.RecordVoiceButton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.onesignal.OneSignal;
import com.torvonix.tataji.CustomActivity;
import com.torvonix.tataji.LoginActivity;
import com.torvonix.tataji.ProfileFragment;
import com.torvonix.tataji.R;
import com.torvonix.tataji.Utility;
import com.torvonix.tataji.common.NotificationUtils;
import com.torvonix.tataji.common.Session;
import com.torvonix.tataji.common.ThumbnailUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import tgio.rncryptor.RNCryptorNative;

/**
 * Activity that is also the drawer's item listener and the ProfileFragment callback target, so
 * profile editing and navigation both run through the menu state kept here.
 */
public class ChatActivity extends CustomActivity
        implements NavigationView.OnNavigationItemSelectedListener, ProfileFragment.OnFragmentInteractionListener {

    Dialog dialog;
    /**
     * Taken from chatInputView in setUp; its listener sets the voice file path when recording
     * starts and uploads the file when recording ends.
     */
    RecordVoiceButton recordVoiceButton;
    RecyclerView recyclerView;
    ChatInputView chatInputView;
    /**
     * Reassigned by every upload path. The success callbacks build the download reference again
     * from mStorageRef and the saved name rather than reading this field, so a later upload
     * replacing it does not change which file's URL is fetched.
     */
    StorageReference uploadMediaRef;
    /**
     * Rebuilt on every room snapshot: the room's messages plus the feed messages, sorted, then
     * their dates rewritten to local time in place.
     */
    private List<Messages> mChangedMessages;
    TextView nameView;
    TextView emailView;
    private Toolbar toolbar;
    private FirebaseDatabase database;
    /**
     * Raw feed snapshots from the last loadMessages read, kept in query order; addMessages does
     * nothing while this is still null.
     */
    private List<DataSnapshot> dataList;
    private Menu menu;
    private Menu navMenu;
    private DatabaseReference myRef;
    /**
     * Feed node, named with a "Test" suffix when Session.isTestEnvironment is true at the moment
     * the reference is built.
     */
    private DatabaseReference myRefMessages;
    /**
     * Kept so getChatMessages can detach the previous live listener before adding a new one;
     * otherwise every reload would leave one more listener rebuilding the screen on each change.
     */
    private ValueEventListener chatMessagesListener;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAuth mAuth;
    /**
     * Full display list, messages plus inserted day-header rows; loadRecycleView reverses it once
     * and then serves it page by page.
     */
    private List<Messages> list;
    LinearLayoutManager linearLayoutManager;
    /**
     * Feed posts built by addMessages; reused by every room snapshot, which is why their dates are
     * reset from timeString before each conversion.
     */
    List<Messages> messages;
    private List<DataSnapshot> chatList;
    ChatAdapter chatAdapter;
    /**
     * Lets only the first idsAvailable callback in this activity instance write the push id.
     */
    boolean oneSignalFlag = true;
    /**
     * Paging cursor into list: 0 means the next loadRecycleView call builds a first page and a new
     * adapter; otherwise it is the index where the next page starts, and it equals list.size()
     * once nothing is left.
     */
    int lastIndex = 0;
    /**
     * Registered in onResume for two actions and unregistered in onPause, so broadcasts are only
     * handled while the screen is in front.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Session dialogs are replaced before the login check so Session.progress and
        // Session.alert have dialogs tied to this activity from the start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ImageLoader.getInstance(ChatActivity.this);
        Session.dialog = new ProgressDialog(ChatActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(ChatActivity.this, AlertDialog.THEME_HOLO_LIGHT).create();
        database = FirebaseDatabase.getInstance();
        // Without a logged-in child nothing here can work, because setUp reads Session.children
        // everywhere; return so setUp is never reached after finish.
        if (Session.children == null) {
            startActivity(new Intent(ChatActivity.this, LoginActivity.class));
            finish();
            return;
        }
        // Stored chat dates are written in UTC; getChatMessages parses them back as UTC and
        // formats them in the device zone.
        messageDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setUp();
    }

    /**
     * Field initialisers run at construction, before onCreate, so this is ready when onCreate sets
     * its zone. The pattern gives 14 digits from year down to second with no separators, the form
     * getChatMessages expects first.
     */
    final SimpleDateFormat messageDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Wires the toolbar, drawer, push registration, profile header, Firebase sign-in and the three
     * input listeners; must run after Session.children is known to be set.
     */
    private void setUp(){
        // Returning true consumes every touch on the progress overlay, so taps do not reach the
        // chat beneath while it is shown.
        findViewById(R.id.progressLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        chatInputView = (ChatInputView) findViewById(R.id.chat_input);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        linearLayoutManager = new LinearLayoutManager(this);
        // With reverse layout, adapter position 0 is drawn at the bottom, which is why the code
        // later calls scrollToPosition(0) after each rebuild.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (Session.children.getAppjiName() != null) {
            toolbar.setTitle(Session.children.getAppjiName());
        }
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
        // The home drawer item shows the contact's name, matching the toolbar title.
        navMenu.findItem(R.id.home).setTitle(Session.children.getAppjiName());
        // Asks up front for any of the four media permissions not yet granted; the input mode
        // switches ask again later.
        checkPermissions();
        FirebaseMessaging.getInstance().subscribeToTopic("global");
        // Handles the two local broadcast actions registered in onResume: registration completion
        // subscribes to the topic again, and a push notification shows its "message" extra through
        // Session.alert.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FirebaseMessaging.getInstance().subscribeToTopic("global");
                Log.d("intentType", intent.getAction().toString());
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    Session.alert(true, message);
                }
            }
        };

        // Foreground pushes are shown as system notifications, and the device is unsubscribed when
        // the user turns notifications off.
        OneSignal.startInit(ChatActivity.this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        if (Session.children != null) {
            // Marks this child's record with the current UTC time in the 14-digit form and the
            // device type.
            String messageDate = messageDateFormat.format(new Date());
            database.getReference().child("children").child(Session.children.getId()).child("updatedAt").setValue(messageDate);
            database.getReference().child("children").child(Session.children.getId()).child("deviceType").setValue("ANDROID");
            final View header = navigationView.inflateHeaderView(R.layout.nav_header_main);
            nameView = (TextView) header.findViewById(R.id.name);
            emailView = (TextView) header.findViewById(R.id.email);
            nameView.setText(Session.children.getFirstName() + " " + Session.children.getLastName());
            emailView.setText(Session.children.getEmailID());
            // The profile picture loads asynchronously; on any error or a null bitmap the header
            // falls back to the default person drawable.
            Ion.with(getApplicationContext())
                    .load(Session.children.getProfilePictureURL())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e != null || result == null) {
                                CircleImageView circleImageView = (CircleImageView) header.findViewById(R.id.profileImage);
                                circleImageView.setImageResource(R.drawable.person);
                            } else {
                                CircleImageView circleImageView = (CircleImageView) header.findViewById(R.id.profileImage);
                                circleImageView.setImageBitmap(result);
                            }
                        }
                    });
            mAuth = FirebaseAuth.getInstance();
            database = FirebaseDatabase.getInstance();
            mStorageRef = FirebaseStorage.getInstance().getReference();
            // Registered in onStart, which makes Firebase call it at once with the current user;
            // with a user present it sets both references and loads, so every start of the
            // activity reloads the chat.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        myRef = database.getReference("Message/" + Session.children.getAppjiId() + Session.children.getId());
                        myRefMessages = database.getReference("tatajiMessages" + (Session.isTestEnvironment ? "Test" : ""));
                        loadMessages();
                    }
                }
            };
            // When sign-in succeeds the auth listener sees the new user and loads, so loading here
            // only on failure avoids a second load for the same sign-in; the references are still
            // set either way so loadMessages has targets.
            mAuth.signInWithEmailAndPassword("chat-member@mail.example", "<PASSWORD>")
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            myRef = database.getReference("Message/" + Session.children.getAppjiId() + Session.children.getId());
                            myRefMessages = database.getReference("tatajiMessages" + (Session.isTestEnvironment ? "Test" : ""));
                            if (!task.isSuccessful()) {
                                loadMessages();
                            }
                        }
                    });
            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                @Override
                public void idsAvailable(String userId, String registrationId) {
                    if (oneSignalFlag) {
                        // Stored as "ANDROID" followed by the push user id under
                        // children/<id>/pushId.
                        database.getReference().child("children").child(Session.children.getId()).child("pushId").setValue("ANDROID" + userId);
                    }
                    oneSignalFlag = false;
                }
            });
        } else {
            startActivity(new Intent(ChatActivity.this, LoginActivity.class));
        }
        chatInputView.setMenuClickListener(
                new OnMenuClickListener() {
                    @Override
                    public boolean onSendTextMessage(CharSequence input) {
                        String message = input.toString();
                        if (!message.isEmpty()) {
                            try {
                                hideMenu();
                                String messageDate = messageDateFormat.format(new Date());
                                DatabaseReference myRef;
                                // Records go under Message/<appjiId><childId>, the same room path
                                // the auth listener watches, so the live listener redraws the
                                // screen with the new message.
                                myRef = FirebaseDatabase.getInstance().getReference("Message").child(Session.children.getAppjiId() + Session.children.getId());
                                Map<String, Object> data = new HashMap<>();
                                data.put("date", messageDate);
                                new RNCryptorNative();
                                byte[] encoded = Base64.encode(message.trim().getBytes(), Base64.DEFAULT);
                                String text = new String(encoded, "UTF-8");
                                if (text.endsWith("\n")) {
                                    text = text.replace("\n", "");
                                }
                                data.put("Message", text);
                                // The random id serves both as the record key and as the messageId
                                // field; getChatMessages skips records that lack that field.
                                data.put("messageId", UUID.randomUUID().toString());
                                data.put("senderId", Session.children.getId());
                                data.put("senderName", Session.children.getFirstName() + ((Session.children.getLastName() == null) ? "" : (" " + Session.children.getLastName())));
                                // This status is what getChatMessages appends to the time label of
                                // the last message sent by this child.
                                data.put("status", "Delivered");
                                data.put("type", "text");
                                myRef.child(data.get("messageId").toString()).setValue(data);
                                // Passes the untrimmed raw text; checkAndWriteRecent does its own
                                // Base64 encoding for the Recent entries.
                                checkAndWriteRecent(input.toString());
                                chatInputView.getInputView().setText("");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onSendFiles(@NonNull List<FileItem> list) {
                        hideMenu();
                        List<FileItem> itemList = new ArrayList<FileItem>();
                        itemList.addAll(list);
                        Session.progress(ChatActivity.this, true, "Please wait...");
                        for (int i = 0; i < list.size(); i++) {
                            File file = new File(list.get(i).getFilePath());
                            final Uri fileUri = Uri.fromFile(file);
                            if (list.get(i).getType().toString().equals("Video")) {
                                String fileName = file.getAbsolutePath();
                                // The thumbnail is written beside the video as a PNG: a name
                                // ending ".mp4" gets ".png" in its place, any other name gets
                                // ".png" added, e.g. "clip.3gp" becomes "clip.3gp.png".
                                Bitmap thumbnail = ThumbnailUtil.createVideoThumbnail(fileName, 320);
                                // One failure handler shared by the thumbnail step and all four
                                // upload and URL stages, so any break in the chain hides the
                                // progress dialog and shows the same alert.
                                final OnFailureListener videoSendFailed = new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Session.progress(ChatActivity.this, false, "Please wait...");
                                        Session.alert(true, "Unable to send video file, please try again...");
                                    }
                                };
                                try {
                                    FileOutputStream thumbnailStream = new FileOutputStream(fileName.endsWith(".mp4") ? fileName.replace(".mp4", ".png") : fileName + ".png");
                                    // PNG is lossless, so the quality argument has no effect on
                                    // the written file.
                                    thumbnail.compress(Bitmap.CompressFormat.PNG, 1, thumbnailStream);
                                    thumbnailStream.close();
                                    final Uri thumbNailUri = Uri.fromFile(new File(fileName.endsWith(".mp4") ? fileName.replace(".mp4", ".png") : fileName + ".png"));
                                    // Videos are stored as
                                    // ChatVideoMessages/<appjiId><childId>/<lower-case uuid>.mp4.
                                    final String videoPath = Session.children.getAppjiId() + Session.children.getId() + "/" + UUID.randomUUID().toString().toLowerCase() + ".mp4";
                                    uploadMediaRef = mStorageRef.child("ChatVideoMessages/").child(videoPath);
                                    // The four stages run strictly in order, video upload, video
                                    // URL, thumbnail upload, thumbnail URL, because the record
                                    // needs both URLs; the thumbnail is stored under
                                    // ChatPictureMessages with no extension.
                                    uploadMediaRef.putFile(fileUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                            mStorageRef.child("ChatVideoMessages/").child(videoPath).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                @Override
                                                public void onSuccess(final Uri videoUri) {
                                                    final String videoURI = videoUri.toString();
                                                    final String fileName = Session.children.getAppjiId() + Session.children.getId() + "/" + UUID.randomUUID().toString().toLowerCase();
                                                    uploadMediaRef = mStorageRef.child("ChatPictureMessages/").child(fileName);
                                                    Session.progress(ChatActivity.this, true, "Please wait...");
                                                    uploadMediaRef.putFile(thumbNailUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                        @Override
                                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                                            mStorageRef.child("ChatPictureMessages/").child(fileName).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                                @Override
                                                                public void onSuccess(Uri uri) {
                                                                    Session.progress(ChatActivity.this, false, "Please wait...");
                                                                    Log.d("imageURI", uri.toString());
                                                                    String messageDate = messageDateFormat.format(new Date());
                                                                    DatabaseReference myRef;
                                                                    myRef = FirebaseDatabase.getInstance().getReference("Message").child(Session.children.getAppjiId() + Session.children.getId());
                                                                    Map<String, Object> data = new HashMap<>();
                                                                    data.put("date", messageDate);
                                                                    data.put("Message", "");
                                                                    data.put("video", videoURI);
                                                                    // The thumbnail URL goes into "picture", which
                                                                    // getChatMessages reads as the preview image of a
                                                                    // video record.
                                                                    data.put("picture", uri.toString());
                                                                    data.put("messageId", UUID.randomUUID().toString());
                                                                    data.put("senderId", Session.children.getId());
                                                                    data.put("senderName", Session.children.getFirstName() + ((Session.children.getLastName() != null) ? (" " + Session.children.getLastName()) : ""));
                                                                    data.put("status", "Delivered");
                                                                    data.put("type", "video");
                                                                    myRef.child(data.get("messageId").toString()).setValue(data);
                                                                    checkAndWriteRecent("video");
                                                                }
                                                            }).addOnFailureListener(videoSendFailed);
                                                        }
                                                    }).addOnFailureListener(videoSendFailed);
                                                }
                                            }).addOnFailureListener(videoSendFailed);
                                        }
                                    }).addOnFailureListener(videoSendFailed);
                                } catch (Exception e) {
                                    // An exception while creating or writing the thumbnail starts
                                    // no upload; it is reported through the same failure handler
                                    // so the progress dialog is still hidden.
                                    e.printStackTrace();
                                    videoSendFailed.onFailure(e);
                                }
                            } else if (list.get(i).getType().toString().equals("Image")) {
                                // Images are stored as
                                // ChatPictureMessages/<appjiId><childId>/<lower-case uuid>.jpg,
                                // and the record is written only after the download URL is known.
                                final String fileName = Session.children.getAppjiId() + Session.children.getId() + "/" + UUID.randomUUID().toString().toLowerCase() + ".jpg";
                                uploadMediaRef = mStorageRef.child("ChatPictureMessages/").child(fileName);
                                Session.progress(ChatActivity.this, true, "Please wait...");
                                uploadMediaRef.putFile(fileUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        mStorageRef.child("ChatPictureMessages/").child(fileName).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                Session.progress(ChatActivity.this, false, "Please wait...");
                                                Log.d("imageURI", uri.toString());
                                                String messageDate = messageDateFormat.format(new Date());
                                                DatabaseReference myRef;
                                                myRef = FirebaseDatabase.getInstance().getReference("Message").child(Session.children.getAppjiId() + Session.children.getId());
                                                Map<String, Object> data = new HashMap<>();
                                                data.put("date", messageDate);
                                                data.put("Message", "");
                                                data.put("picture", uri.toString());
                                                data.put("messageId", UUID.randomUUID().toString());
                                                data.put("senderId", Session.children.getId());
                                                data.put("senderName", Session.children.getFirstName() + ((Session.children.getLastName() != null) ? (" " + Session.children.getLastName()) : ""));
                                                data.put("status", "Delivered");
                                                data.put("type", "picture");
                                                myRef.child(data.get("messageId").toString()).setValue(data);
                                                checkAndWriteRecent("picture");
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Session.progress(ChatActivity.this, false, "Please wait...");
                                                Session.alert(true, "Unable to send image, please try again...");
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Session.progress(ChatActivity.this, false, "Please wait...");
                                        Session.alert(true, "Unable to send image, please try again...");
                                    }
                                });
                            }
                            hideMenu();
                        }
                    }

                    @Override
                    public boolean switchToMicrophoneMode() {
                        checkPermissions();
                        return true;
                    }

                    @Override
                    public boolean switchToGalleryMode() {
                        checkPermissions();
                        return true;
                    }

                    @Override
                    public boolean switchToCameraMode() {
                        checkPermissions();
                        return true;
                    }

                    @Override
                    public boolean switchToEmojiMode() {
                        return true;
                    }
                });

        recordVoiceButton = chatInputView.getRecordVoiceButton();
        recordVoiceButton.setRecordVoiceListener(
                new RecordVoiceListener() {
                    @Override
                    public void onStartRecord() {
                        // The recording goes into a "voice" folder in app-private storage, named
                        // from the current time with pattern yyyy_MMdd_HHmmss.
                        checkPermissions();
                        String path = getFilesDir().getAbsolutePath() + "/voice";
                        recordVoiceButton.setVoiceFilePath(path,
                                new DateFormat().format("yyyy_MMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + "");
                    }

                    @Override
                    public void onFinishRecord(final File file, int duration) {
                        hideMenu();

                        final String voiceMessageName = Session.children.getAppjiId() + Session.children.getId() + "/" + UUID.randomUUID().toString().toLowerCase() + ".mp4";
                        uploadMediaRef = mStorageRef.child("ChatAudioMessages/").child(voiceMessageName);
                        final Uri uri = Uri.fromFile(file);
                        Session.progress(ChatActivity.this, true, "Please wait...");
                        uploadMediaRef.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                mStorageRef.child("ChatAudioMessages/").child(voiceMessageName).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        Session.progress(ChatActivity.this, false, "Please wait...");
                                        Log.d("imageURI", uri.toString());
                                        String messageDate = messageDateFormat.format(new Date());
                                        DatabaseReference myRef;
                                        myRef = FirebaseDatabase.getInstance().getReference("Message").child(Session.children.getAppjiId() + Session.children.getId());
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("date", messageDate);
                                        data.put("Message", "");
                                        data.put("audio", uri.toString());
                                        data.put("messageId", UUID.randomUUID().toString());
                                        data.put("senderId", Session.children.getId());
                                        data.put("senderName", Session.children.getFirstName() + ((Session.children.getLastName() != null) ? (" " + Session.children.getLastName()) : ""));
                                        data.put("status", "Delivered");
                                        data.put("type", "audio");
                                        myRef.child(data.get("messageId").toString()).setValue(data);
                                        checkAndWriteRecent("audio");
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Session.progress(ChatActivity.this, false, "Please wait...");
                                        Session.alert(true, "Unable to send video, please try again...");
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Session.progress(ChatActivity.this, false, "Please wait...");
                                Session.alert(true, "Unable to send video, please try again...");
                            }
                        });
                        hideMenu();
                    }

                    @Override
                    public void onCancelRecord() {
                        // The cancel and preview callbacks only show a toast; no upload starts
                        // from them.
                        Toast.makeText(ChatActivity.this, "onCancelRecord", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPreviewCancel() {
                        Toast.makeText(ChatActivity.this, "onPreviewCancel", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPreviewSend() {
                        Toast.makeText(ChatActivity.this, "sending", Toast.LENGTH_SHORT).show();
                    }
                }
        );


        chatInputView.setOnCameraCallbackListener(
                new OnCameraCallbackListener() {
                    @Override
                    public void onTakePictureCompleted(final String photoPath) {
                        hideMenu();
                        File file = new File(photoPath);
                        final String fileName = Session.children.getAppjiId() + Session.children.getId() + "/" + UUID.randomUUID().toString().toLowerCase() + ".jpg";
                        uploadMediaRef = mStorageRef.child("ChatPictureMessages").child(fileName);
                        Uri uri = Uri.fromFile(file);
                        Session.progress(ChatActivity.this, true, "Please wait...");
                        uploadMediaRef.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                hideMenu();
                                mStorageRef.child("ChatPictureMessages").child(fileName).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        Session.progress(ChatActivity.this, false, "Please wait...");
                                        Log.d("imageURI", uri.toString());
                                        String messageDate = messageDateFormat.format(new Date());
                                        DatabaseReference myRef;
                                        myRef = FirebaseDatabase.getInstance().getReference("Message").child(Session.children.getAppjiId() + Session.children.getId());
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("date", messageDate);
                                        data.put("Message", "");
                                        data.put("picture", uri.toString());
                                        data.put("messageId", UUID.randomUUID().toString());
                                        data.put("senderId", Session.children.getId());
                                        data.put("senderName", Session.children.getFirstName() + ((Session.children.getLastName() != null) ? (" " + Session.children.getLastName()) : ""));
                                        data.put("status", "Delivered");
                                        data.put("type", "picture");
                                        myRef.child(data.get("messageId").toString()).setValue(data);
                                        checkAndWriteRecent("picture");
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Session.progress(ChatActivity.this, false, "Please wait...");
                                        Session.alert(true, "Unable to send an image, please try again...");
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Session.progress(ChatActivity.this, false, "Please wait...");
                                Session.alert(true, "Unable to send an image, please try again...");
                            }
                        });
                        hideMenu();
                    }

                    @Override
                    public void onStartVideoRecord() {
                        Toast.makeText(ChatActivity.this, "Video record started", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinishVideoRecord(String path) {
                        Toast.makeText(ChatActivity.this, "Video record finished", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelVideoRecord() {
                        Toast.makeText(ChatActivity.this, "Video cancelled", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Reads the whole Recent node once and clears the ids kept for any child logged in before,
     * then finds this child's own entry (userId equals the child id) and the contact's entry
     * (withUserUserID equals the child id), taking the contact's unread counter from the latter.
     * The Base64 form of the input then goes to write with that counter.
     */
    private void checkAndWriteRecent(String input) {
        try {
            byte[] encoded = Base64.encode(input.getBytes(), Base64.DEFAULT);
            final String text = new String(encoded, "UTF-8");
            database.getReference("Recent").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int counter = 0;
                    // the entries of this child only, not those found for a child logged in before
                    Session.recentRecordId1 = null;
                    Session.recentRecordId2 = null;
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        if (Session.children.getId().equals(ds.child("userId").getValue().toString())) {
                            Session.recentRecordId1 = ds.getKey();
                        } else if (Session.children.getId().equals(ds.child("withUserUserID").getValue().toString())) {
                            Session.recentRecordId2 = ds.getKey();
                            // Only the contact's entry carries a counter to increase; the child's
                            // own entry is reset to 0 in write.
                            counter = Integer.parseInt(ds.child("counter").getValue().toString());
                        }
                    }
                    write(text, counter);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Writes two Recent entries for room <appjiId><childId>: one owned by the contact with the
     * counter raised by one, e.g. 3 becomes 4, and one owned by the child with counter 0. Keys
     * found by checkAndWriteRecent are reused; when none was found a random id is used, so the
     * first message creates both entries.
     */
    private void write(final String text, int counter) {
        String chatRoomId = Session.children.getAppjiId() + Session.children.getId();
        // The text arrives Base64-encoded; the trailing newline that encoding adds is removed,
        // together with any inner line breaks.
        String lastMessage = text.endsWith("\n") ? text.replace("\n", "") : text;
        String messageDate = messageDateFormat.format(new Date());
        DatabaseReference recentRef = FirebaseDatabase.getInstance().getReference("Recent");
        Map<String, Object> data = new HashMap<>();
        data.put("date", messageDate);
        data.put("lastMessage", lastMessage);
        data.put("chatRoomID", chatRoomId);
        data.put("counter", counter + 1);
        data.put("recentId", (Session.recentRecordId2 == null) ? UUID.randomUUID().toString() : Session.recentRecordId2);
        data.put("type", "private");
        data.put("userId", Session.children.getAppjiId());
        data.put("withUserUserID", Session.children.getId());
        data.put("withUserUserName", Session.children.getFirstName() + ((Session.children.getLastName() == null) ? "" : (" " + Session.children.getLastName())));
        recentRef.child(data.get("recentId").toString()).setValue(data);
        recentRef.child(data.get("recentId").toString()).child("members").child("0").setValue(Session.children.getId());
        recentRef.child(data.get("recentId").toString()).child("members").child("1").setValue(Session.children.getAppjiId());
        // The same map is then changed into the child's own entry: counter 0, its own key, and the
        // user and peer ids swapped.
        data.put("counter", 0);
        data.put("recentId", (Session.recentRecordId1 == null) ? UUID.randomUUID().toString() : Session.recentRecordId1);
        data.put("userId", Session.children.getId());
        data.put("withUserUserID", Session.children.getAppjiId());
        data.put("withUserUserName", Session.children.getAppjiName());
        recentRef.child(data.get("recentId").toString()).setValue(data);
        recentRef.child(data.get("recentId").toString()).child("members").child("0").setValue(Session.children.getId());
        recentRef.child(data.get("recentId").toString()).child("members").child("1").setValue(Session.children.getAppjiId());
        // Ask the push server to notify the other chat member
        Ion.with(getApplicationContext())
                .load(Session.push() + "/jsonPlayerResponse?app_id=ONESIGNAL_APP_ID&include_player_ids=%22"
                        + Session.children.getPushId()
                        + "%22&ios_badgeType=Increase&ios_badgeCount=1&contentType=en&contentMsg=Message%20from%20Tataji%20Member%20"
                        + Uri.encode(Session.children.getFirstName())
                        + ((Session.children.getLastName() != null) ? ("%20" + Uri.encode(Session.children.getLastName())) : ""))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, final String result) {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // From the profile screen Back returns to the chat view; elsewhere the task moves to the
        // background, so the activity and its listeners stay alive instead of finishing.
        if (getTitle().equals("Profile")) {
            onNavigationItemSelected(navMenu.findItem(R.id.home));
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Resets the paging cursor and reads the feed once, ordered by reversedTimeStamp, into
     * dataList, then hands over to addMessages. Called from the auth listener, the failed sign-in
     * path and the environment menu item.
     */
    private void loadMessages() {
        if (recyclerView == null) {
            recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        }
        final Dialog progressDialog = Utility.generateProgressDialog(ChatActivity.this);
        lastIndex = 0;
        mChangedMessages = new ArrayList<Messages>();
        myRefMessages.orderByChild("reversedTimeStamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messages = new ArrayList<Messages>();
                lastIndex = 0;
                // Sets the test flag from the node actually read, so later like writes use the
                // same "Test" suffix as the feed they refer to.
                if (dataSnapshot.getRef().getKey().equalsIgnoreCase("tatajiMessages")) {
                    Session.isTestEnvironment = false;
                } else {
                    Session.isTestEnvironment = true;
                }
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                dataList = new ArrayList<>();
                // Children of an ordered query come back in that order, so dataList keeps the
                // reversedTimeStamp order.
                while (iterator.hasNext()) {
                    DataSnapshot next = iterator.next();
                    dataList.add(next);
                }
                Utility.closeProgressDialog(progressDialog);
                addMessages();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utility.closeProgressDialog(progressDialog);
                Session.alert(true, "Unable to sync messages");
            }
        });
    }

    /**
     * Turns the feed snapshots into left-side Messages marked feed=true, keyed by snapshot key and
     * typed by msgType ("Text", "Picture", "Video", "Audio"). A video keeps its thumbnail in
     * fileUrl and its media in filePath; any other msgType leaves messageType unset.
     */
    private void addMessages() {
        if (dataList == null) {
            return;
        }
        for (DataSnapshot postSnapshot : dataList) {
            Messages newMessage = new Messages();
            newMessage.messageId = postSnapshot.getKey();
            final String imageType = postSnapshot.child("msgType").getValue().toString();
            switch (imageType) {
                case "Text":
                    newMessage.textMessage = postSnapshot.child("textMessage").getValue().toString();
                    newMessage.messageType = Messages.MessageType.LeftSimpleMessage;
                    break;
                case "Picture":
                    newMessage.fileUrl = postSnapshot.child("mediaFileURL").getValue().toString();
                    newMessage.messageType = Messages.MessageType.LeftSingleImage;
                    break;
                case "Video":
                    newMessage.fileUrl = postSnapshot.child("thumbnailURL").getValue().toString();
                    newMessage.messageType = Messages.MessageType.LeftVideo;
                    newMessage.filePath = Uri.parse(postSnapshot.child("mediaFileURL").getValue().toString());
                    break;
                case "Audio":
                    newMessage.messageType = Messages.MessageType.LeftAudio;
                    newMessage.filePath = Uri.parse(postSnapshot.child("mediaFileURL").getValue().toString());
                    break;
            }
            newMessage.timeString = postSnapshot.child("postedDateTime").getValue().toString();
            // The class strips '-', ':', '+', spaces and other whitespace, so a postedDateTime in
            // the form yyyy-MM-dd HH:mm:ss becomes the 14-digit form the chat records use;
            // timeString keeps the original.
            newMessage.date = postSnapshot.child("postedDateTime").getValue().toString().replaceAll("[- : \\s+]", "");
            newMessage.caption = postSnapshot.child("caption").getValue().toString();
            newMessage.likeCount = postSnapshot.child("likes").getValue().toString();
            newMessage.feed = true;
            newMessage.imageType = imageType;
            messages.add(newMessage);
        }
        // The room listener is attached 100 ms later on this thread's looper, after the feed list
        // is complete.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getChatMessages();
            }
        }, 100);
    }

    /**
     * Reads likesByChild[Test]/<first last>/likes/<messageId>. When that flag is missing, or is
     * anything other than "true" (case ignored), likeOrUnlikeMessage runs with the stored count,
     * treating an empty count as 0; a stored true does nothing.
     */
    public void checkLikeStatus(final String messageId, final String likes) {
        database.getReference("likesByChild" + (Session.isTestEnvironment ? "Test" : "")).child(Session.children.getFirstName() + " " + Session.children.getLastName()).child("likes").child(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    if (!Boolean.valueOf(dataSnapshot.getValue().toString())) {
                        likeOrUnlikeMessage(messageId, (!TextUtils.isEmpty(likes)) ? Integer.parseInt(likes) : 0);
                    }
                } else {
                    likeOrUnlikeMessage(messageId, (!TextUtils.isEmpty(likes)) ? Integer.parseInt(likes) : 0);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Session.progress(ChatActivity.this, false);
            }
        });
    }

    /**
     * Marks the like in both index nodes keyed by child name and by message, sets the feed
     * record's likes to the given count plus one, e.g. 4 becomes 5, and stores the child's email,
     * id, name and picture under likesByMessageForRetrieve/<messageId>/<childId>. Any exception is
     * only printed.
     */
    public void likeOrUnlikeMessage(final String messageId, final int likes) {
        try {
            final DatabaseReference userMessageLikesRef = database.getReference("likesByChild" + (Session.isTestEnvironment ? "Test" : ""));
            userMessageLikesRef.child(Session.children.getFirstName() + " " + Session.children.getLastName()).child("likes").child(messageId).setValue(true);
            userMessageLikesRef.push();
            final DatabaseReference messageLikesRef = database.getReference("likesByMessage" + (Session.isTestEnvironment ? "Test" : ""));
            messageLikesRef.child(messageId).child("likes").child(Session.children.getFirstName() + " " + Session.children.getLastName()).setValue(true);
            messageLikesRef.push();
            final DatabaseReference messageRef = database.getReference("tatajiMessages" + (Session.isTestEnvironment ? "Test" : ""));
            messageRef.child(messageId).child("likes").setValue(new Integer(likes + 1));
            messageRef.push();
            final DatabaseReference messageRetrieveRef = database.getReference("likesByMessageForRetrieve" + (Session.isTestEnvironment ? "Test" : ""));
            DatabaseReference messageIdChildForRetrieveRef = messageRetrieveRef.child(messageId).child(Session.children.getId());
            messageIdChildForRetrieveRef.child("childEmail").setValue(Session.children.getEmailID());
            messageIdChildForRetrieveRef.child("childID").setValue(Session.children.getId());
            messageIdChildForRetrieveRef.child("fullName").setValue(Session.children.getFirstName() + " " + Session.children.getLastName());
            messageIdChildForRetrieveRef.child("messageid").setValue(messageId);
            messageIdChildForRetrieveRef.child("profilePictureURL").setValue(Session.children.getProfilePictureURL());
            messageRetrieveRef.push();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches a live listener to the room; it fires with the current data and again on every
     * change, and each call rebuilds the whole display list and adapter.
     */
    private void getChatMessages() {
        Session.progress(ChatActivity.this, true, "Please wait...");
        if (chatMessagesListener != null) {
            myRef.removeEventListener(chatMessagesListener);
        }
        chatMessagesListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d("chatMessages", dataSnapshot.toString());
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                mChangedMessages = new ArrayList<Messages>();
                chatList = new ArrayList<>();
                while (iterator.hasNext()) {
                    DataSnapshot next = iterator.next();
                    chatList.add(next);
                }
                if (chatList.size() > 0) {
                    for (DataSnapshot postSnapshot : chatList) {
                        // Records without a type or without a messageId are skipped.
                        if (postSnapshot.child("type").getValue() == null) {
                            continue;
                        }
                        String type = postSnapshot.child("type").getValue().toString();
                        Messages tempMessage = new Messages();
                        tempMessage.date = postSnapshot.child("date").getValue().toString();
                        tempMessage.status = postSnapshot.child("status").getValue().toString();
                        if (postSnapshot.child("messageId").getValue() == null) {
                            continue;
                        }
                        tempMessage.messageId = postSnapshot.child("messageId").getValue().toString();
                        // Each type needs its own content field or the record is skipped; senderId
                        // equal to this child's id gives the Right variant, anyone else the Left
                        // one.
                        switch (type) {
                            case "text":
                                if (postSnapshot.child("Message").getValue() == null) {
                                    continue;
                                }
                                try {
                                    tempMessage.textMessage = postSnapshot.child("Message").getValue().toString();
                                    // Undoes the Base64 encoding done on send; undecodable content
                                    // becomes an empty message instead of stopping the rebuild.
                                    tempMessage.textMessage = new String(Base64.decode(tempMessage.textMessage, Base64.DEFAULT), "UTF-8");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    tempMessage.textMessage = "";
                                }
                                if (postSnapshot.child("senderId").getValue().toString().equals(Session.children.getId())) {
                                    tempMessage.messageType = Messages.MessageType.RightSimpleMessage;
                                } else {
                                    tempMessage.messageType = Messages.MessageType.LeftSimpleMessage;
                                }
                                break;
                            case "picture":
                                if (postSnapshot.child("picture").getValue() == null) {
                                    continue;
                                }
                                tempMessage.imageType = type;
                                tempMessage.fileUrl = postSnapshot.child("picture").getValue().toString();
                                if (postSnapshot.child("senderId").getValue().toString().equals(Session.children.getId())) {
                                    tempMessage.messageType = Messages.MessageType.RightSingleImage;
                                } else {
                                    tempMessage.messageType = Messages.MessageType.LeftSingleImage;
                                }
                                break;
                            case "video":
                                if (postSnapshot.child("video").getValue() == null) {
                                    continue;
                                }
                                // Video records keep the video URL in filePath and the thumbnail
                                // from "picture" in fileUrl, the same split addMessages uses for
                                // feed videos.
                                tempMessage.filePath = Uri.parse(postSnapshot.child("video").getValue().toString());
                                tempMessage.fileUrl = postSnapshot.child("picture").getValue().toString();
                                if (postSnapshot.child("senderId").getValue().toString().equals(Session.children.getId())) {
                                    tempMessage.messageType = Messages.MessageType.RightVideo;
                                } else {
                                    tempMessage.messageType = Messages.MessageType.LeftVideo;
                                }
                                break;
                            case "audio":
                                if (postSnapshot.child("audio").getValue() == null) {
                                    continue;
                                }
                                tempMessage.filePath = Uri.parse(postSnapshot.child("audio").getValue().toString());
                                if (postSnapshot.child("senderId").getValue().toString().equals(Session.children.getId())) {
                                    tempMessage.messageType = Messages.MessageType.RightAudio;
                                } else {
                                    tempMessage.messageType = Messages.MessageType.LeftAudio;
                                }
                                break;
                        }
                        mChangedMessages.add(tempMessage);
                    }
                    // the feed's dates afresh: the loop below turns each date to local time in place
                    for (Messages message : messages) {
                        message.date = message.timeString.replaceAll("[- : \\s+]", "");
                    }
                    mChangedMessages.addAll(messages);
                    // plainDateFormat reads the stored 14-digit form, dashedDateFormat a dashed
                    // form with hours 1 to 24, timeFormat gives the 12-hour label such as "05:30
                    // PM", and dayFormat the day key for headers; all use the default locale.
                    SimpleDateFormat plainDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat dashedDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                    SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM-yyyy");
                    // Day keys for today and yesterday, compared below with each message's day key
                    // to pick the header text.
                    String today = dayFormat.format(new Date());
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, -1);
                    String yesterday = dayFormat.format(c.getTime());
                    String date = "";
                    list = new LinkedList<Messages>();
                    // Sorting with CustomComparator happens on the raw stored dates; list is then
                    // a copy in that order holding the same objects, so the in-place date
                    // conversion below shows through list as well.
                    Collections.sort(mChangedMessages, new CustomComparator());
                    list.addAll(mChangedMessages);
                    for (Messages message : mChangedMessages) {
                        try {
                            // Parses as UTC and formats in the device zone: in a zone five and a
                            // half hours ahead, a value ending 120000 becomes one ending 173000.
                            // If the 14-digit parse fails the dashed form is tried, and a value
                            // neither form reads is left unchanged.
                            plainDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date convertedDate = plainDateFormat.parse(message.date);
                            // plainDateFormat is left on the device zone, which the header loop
                            // relies on to read the converted dates without shifting them again.
                            plainDateFormat.setTimeZone(TimeZone.getDefault());
                            message.date = plainDateFormat.format(convertedDate);
                        } catch (Exception e) {
                            try {
                                dashedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date convertedDate = dashedDateFormat.parse(message.date);
                                plainDateFormat.setTimeZone(TimeZone.getDefault());
                                message.date = plainDateFormat.format(convertedDate);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // index is the position in list, counting both messages and inserted date headers
                    int index = 0;
                    // Walks the messages in sorted order, sets each one's time label and inserts a
                    // header row into list whenever the day key changes. For yesterday, today,
                    // today the list becomes: header "Yesterday", message, header "Today",
                    // message, message.
                    for (Messages message : mChangedMessages) {
                        try {
                            String myDate = dayFormat.format(plainDateFormat.parse(message.date));
                            if (myDate.equals(today)) {
                                myDate = "Today";
                            }
                            if (myDate.equals(yesterday)) {
                                myDate = "Yesterday";
                            }
                            message.dateLabel = timeFormat.format(plainDateFormat.parse(message.date));
                            if (!date.equals(myDate)) {
                                date = myDate;
                                Messages newMessage = new Messages();
                                newMessage.dateLabel = date;
                                newMessage.dateOnly = true;
                                list.add(index++, newMessage);
                            }
                            index++;
                        } catch (ParseException e) {
                            try {
                                String myDate = dayFormat.format(plainDateFormat.parse(message.date));
                                if (myDate.equals(today)) {
                                    myDate = "Today";
                                }
                                if (myDate.equals(yesterday)) {
                                    myDate = "Yesterday";
                                }
                                // Fallback for a date that failed the 14-digit parse: the time
                                // label is read with the dashed format instead.
                                message.dateLabel = timeFormat.format(dashedDateFormat.parse(message.date));
                                if (!date.equals(myDate)) {
                                    date = myDate;
                                    Messages newMessage = new Messages();
                                    newMessage.dateLabel = date;
                                    newMessage.dateOnly = true;
                                    list.add(index++, newMessage);
                                }
                                index++;
                            } catch (ParseException e1) {
                            }
                        }
                    }
                    // The last message in sorted order, when sent by this child and carrying a
                    // status, gets the status after its time, e.g. "05:30 PM, Delivered".
                    if (!mChangedMessages.isEmpty()
                            && mChangedMessages.get(mChangedMessages.size() - 1) != null
                            && !TextUtils.isEmpty(mChangedMessages.get(mChangedMessages.size() - 1).status)
                            && mChangedMessages.get(mChangedMessages.size() - 1).messageType.name().toLowerCase().contains("right")) {
                        mChangedMessages.get(mChangedMessages.size() - 1).dateLabel += ", " + mChangedMessages.get(mChangedMessages.size() - 1).status;
                    }
                    // Cursor 0 makes loadRecycleView reverse the fresh list and build a new
                    // adapter, discarding pages loaded from the previous snapshot.
                    lastIndex = 0;
                    loadRecycleView();
                    recyclerView.scrollToPosition(0);
                    Session.progress(ChatActivity.this, false, "");
                } else {
                    list = new LinkedList<Messages>();
                    list.addAll(messages);
                    Collections.sort(list, new CustomComparator());
                    lastIndex = 0;
                    loadRecycleView();
                    recyclerView.scrollToPosition(0);
                    Session.progress(ChatActivity.this, false, "");
                }
                Session.progress(ChatActivity.this, false, "");
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value //
                System.out.println("The read failed: " + error.getCode());
                Session.progress(ChatActivity.this, false, "");
                Session.alert(true, "Unable to sync messages");
            }
        });
    }

    /**
     * Serves list in pages that end just after a day header. The first call reverses list and
     * copies rows until a header at index 10 or later, e.g. 30 rows with headers at 0, 7, 12 and
     * 20 gives rows 0 to 12 and lastIndex 13; a "Load more messages" row follows because rows
     * remain. Feed rows shown trigger checkLikeStatus.
     */
    public void loadRecycleView() {
        List<Messages> tempList = new ArrayList<>();
        if (lastIndex == 0) {
            Collections.reverse(list);
            lastIndex = list.size();
            for (int index = 0; index < list.size(); index++) {
                tempList.add(list.get(index));
                if (!tempList.get(index).dateOnly && tempList.get(index).feed) {
                    checkLikeStatus(tempList.get(index).messageId, tempList.get(index).likeCount);
                }
                if (index >= 10 && tempList.get(index).dateOnly) {
                    lastIndex = index + 1;
                    break;
                }
            }
            if (lastIndex < list.size()) {
                Messages loadMoreRow = new Messages();
                loadMoreRow.dateLabel = "Load more messages";
                loadMoreRow.dateOnly = true;
                tempList.add(loadMoreRow);
            }
            chatAdapter = new ChatAdapter(this, tempList, ChatActivity.this);
            recyclerView.setAdapter(chatAdapter);
        } else {
            // A later call continues from the cursor and stops at the first header at least ten
            // rows further on; from 13 with the headers above, none is at 23 or later, so rows 13
            // to 29 are added and lastIndex becomes 30 with no load-more row.
            int from = lastIndex;
            lastIndex = list.size();
            for (int index = from; index < list.size(); index++) {
                tempList.add(list.get(index));
                if (!list.get(index).dateOnly && list.get(index).feed) {
                    checkLikeStatus(list.get(index).messageId, list.get(index).likeCount);
                }
                if (index >= (from + 10) && list.get(index).dateOnly) {
                    lastIndex = index + 1;
                    break;
                }
            }
            // Drops the previous load-more row before appending; a page with rows remaining always
            // ends with that row, which this removal depends on.
            chatAdapter.messages.remove(chatAdapter.messages.size() - 1);
            if (lastIndex < list.size()) {
                Messages loadMoreRow = new Messages();
                loadMoreRow.dateLabel = "Load more messages";
                loadMoreRow.dateOnly = true;
                tempList.add(loadMoreRow);
            }
            chatAdapter.messages.addAll(tempList);
            chatAdapter.notifyDataSetChanged();
        }
        Session.progress(ChatActivity.this, false, "");
    }


    /**
     * Deletes the record from the room, then each non-null media file. The Storage path is the
     * part of the URL from the first "Chat" up to any '?', URL-decoded, so a URL ending in
     * ChatPictureMessages%2Fab%2Fx.jpg?alt=media gives ChatPictureMessages/ab/x.jpg. A URL without
     * "Chat" throws inside the outer try, and the remaining URLs are skipped.
     */
    public void deleteMessage(String messageId, String... urls) {
        FirebaseDatabase.getInstance().getReference("Message").child(Session.children.getAppjiId() + Session.children.getId()).child(messageId).removeValue();
        if (urls != null && urls.length > 0) {
            try {
                for (String url : urls) {
                    if (url != null) {
                        String temp = url.substring(url.indexOf("Chat"), (url.indexOf('?') == -1) ? url.length() : url.indexOf('?'));
                        try {
                            temp = URLDecoder.decode(temp, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        mStorageRef.child(temp).delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code for the combined permission request, matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    public static final int READ_EXTERNAL_STORAGE = 102;
    public static final int WRITE_EXTERNAL_STORAGE = 103;
    public static final int CAMERA = 104;
    public static final int RECORD_AUDIO = 105;

    /**
     * Collects whichever of storage read and write, audio recording and camera are not granted and
     * asks for them in one request; returns true only when all four were already granted.
     */
    private boolean checkPermissions() {
        int storagePermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int write = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO);
        int camera = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA);
        List<String> permissions = new ArrayList<>();
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (write != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (record != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (camera != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CAMERA);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    /**
     * Posts to the UI thread so that any callback can call it; closes every input panel and then
     * hides the keyboard.
     */
    private void hideMenu() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        chatInputView.hideDefaultMenuLayout();
                        chatInputView.dismissMenuLayout();
                        chatInputView.dismissPhotoLayout();
                        chatInputView.dismissCameraLayout();
                        chatInputView.dismissEmojiLayout();
                        chatInputView.dismissRecordVoiceLayout();
                        hideFocus();
                    }
                }
        );
    }

    @Override
    public void hideFocus() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.main, m);
        menu = m;
        menu.setGroupVisible(R.id.profileActions, false);
        menu.setGroupVisible(R.id.profileEditActions, false);
        menu.findItem(R.id.passwordEdit).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            menu.setGroupVisible(R.id.profileActions, false);
            menu.setGroupVisible(R.id.profileEditActions, true);
            menu.findItem(R.id.signout).setVisible(false);
            menu.findItem(R.id.passwordEdit).setVisible(false);
            ((ProfileFragment) fragment).showEditFields();
        } else if (item.getItemId() == R.id.save) {
            ((ProfileFragment) fragment).saveProfile();
        } else if (item.getItemId() == R.id.cancel) {
            Session.showOkAlert(ChatActivity.this, "Confirmation", "Do you want to cancel the profile editing?");
        } else if (item.getItemId() == R.id.signout) {
            onNavigationItemSelected(navMenu.findItem(R.id.signout));
        } else if (item.getItemId() == R.id.passwordEdit) {
            menu.findItem(R.id.passwordEdit).setVisible(false);
            menu.findItem(R.id.signout).setVisible(false);
            menu.setGroupVisible(R.id.profileActions, false);
            menu.setGroupVisible(R.id.profileEditActions, false);
            findViewById(R.id.resetPasswordLayout).setVisibility(View.VISIBLE);
        } else if (item.getItemId() == R.id.change) {
            Session.isTestEnvironment = !Session.isTestEnvironment;
            loadMessages();
        }
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        ProfileFragment fragment = null;
        int id = item.getItemId();
        if (id == R.id.home) {
            menu.setGroupVisible(R.id.profileActions, false);
            menu.findItem(R.id.passwordEdit).setVisible(false);
            menu.findItem(R.id.signout).setVisible(true);
            menu.findItem(R.id.filter).setVisible(false);
            menu.setGroupVisible(R.id.profileEditActions, false);
            setTitle(Session.children.getAppjiName());
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.mainContainer).setVisibility(View.VISIBLE);
        } else if (id == R.id.profile) {
            menu.findItem(R.id.change).setVisible(false);
            menu.findItem(R.id.passwordEdit).setVisible(true);
            menu.findItem(R.id.signout).setVisible(true);
            menu.findItem(R.id.filter).setVisible(false);
            menu.setGroupVisible(R.id.profileActions, true);
            menu.setGroupVisible(R.id.profileEditActions, false);
            setTitle("Profile");
            fragment = ProfileFragment.newInstance();
        } else if (id == R.id.signout) {
            Session.showOkAlert(ChatActivity.this, "Logout", "Are you sure you want to logout?");
        }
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
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void stopProfileEditing(boolean saved) {
        if (saved) {
            nameView.setText(Session.children.getFirstName() + " " + Session.children.getLastName());
            emailView.setText(Session.children.getEmailID());
            navMenu.findItem(R.id.profile).setChecked(true);
            onNavigationItemSelected(navMenu.findItem(R.id.profile));
        } else {
            menu.findItem(R.id.passwordEdit).setVisible(true);
            menu.findItem(R.id.signout).setVisible(true);
            menu.setGroupVisible(R.id.profileActions, true);
            menu.setGroupVisible(R.id.profileEditActions, false);
            ((ProfileFragment) fragment).hideEditFields();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        chatInputView.dismissCameraLayout();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Recreated whenever the activity returns so that Session's shared dialogs belong to this
        // activity's window.
        Session.dialog = new ProgressDialog(ChatActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(ChatActivity.this, AlertDialog.THEME_HOLO_LIGHT).create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session.dialog = new ProgressDialog(ChatActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(ChatActivity.this, AlertDialog.THEME_HOLO_LIGHT).create();
        // The same receiver is registered once per action; onPause undoes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // Clears notifications shown while the screen was away.
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    private String toAscii(String input) {
        String output = "";
        for (int i = 0; i < "a".trim().length(); i++) {
            output += (int) "a".charAt(i);
        }
        return output;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                perms.put(Manifest.permission.RECORD_AUDIO, 0);
                perms.put(Manifest.permission.CAMERA, 0);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            showDialogOK("Storage, Camera and Record Audio access required.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkPermissions();
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Both buttons share one listener; that listener acts only on the positive button, so Cancel
     * just closes the dialog.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

}
