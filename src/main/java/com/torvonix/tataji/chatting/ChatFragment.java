/*
 * Shows a chat screen in a fragment: a RecyclerView in reversed layout holds one shared list of
 * Messages, and a ChatInputView adds typed text, chosen files, photos and voice clips to the front
 * of that list on the device. When a session exists, the fragment signs in to Firebase, and
 * loadMessages attaches a listener to the tatajiMessages feed; each snapshot resets the paging
 * state and calls addMessages. addMessages turns one window of the feed into Messages and then
 * calls getChatMessages, which reads a second path once, adds the same window from it, sorts and
 * reverses the list and hands it to the adapter. Scrolling to the oldest item moves the window
 * forward and repeats that chain, guarded by the loading flag. Lifecycle callbacks attach and
 * detach the auth listener, the broadcast receiver and the feed listener.
 */
package com.torvonix.tataji.chatting;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.torvonix.tataji.LoginActivity;
import com.torvonix.tataji.R;
import com.torvonix.tataji.common.NotificationUtils;
import com.torvonix.tataji.common.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ChatFragment extends Fragment {

    /**
     * Bundle keys under which newInstance(String, String) stores its two arguments and onCreate
     * reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    CoordinatorLayout coordinatorLayout;
    ChatInputView chatInputView;
    RecordVoiceButton recordVoiceButton;

    RecyclerView recyclerView;
    ChatAdapter chatAdapter;
    LinearLayoutManager linearLayoutManager;
    /**
     * Backing list handed to ChatAdapter. Local sends insert at index 0, and the loaders append
     * and then re-sort. loadMessages replaces this reference on every snapshot, so an adapter
     * built earlier keeps the old list until getChatMessages builds a new adapter on page 0.
     */
    List<Messages> messages = new ArrayList<>();

    boolean isMenuOpen = true;
    int previousSize = 0;
    int latestSize = 0;
    /**
     * Paging window: a page covers indexes pageNo * 10 up to pageSize. pageSize is an exclusive
     * end that grows by 10 per page, not a page length. For example, page 0 gives 0 to 10, and
     * page 1 gives 10 to 20.
     */
    int pageNo = 0;
    int pageSize = 10;
    /**
     * Set by the scroll listener before a page is requested. It is cleared only inside
     * getChatMessages' onDataChange, so the scroll listener stays blocked until that read answers.
     */
    boolean loading = false;
    /**
     * Snapshot lists that paging reads from. They are emptied on each feed snapshot and then
     * filled once from the next non-empty result, so every page of one cycle indexes the same
     * list.
     */
    private List<DataSnapshot> pagedChatList = new ArrayList<>();
    private List<DataSnapshot> pagedFeedList = new ArrayList<>();


    public ChatFragment() {
    }

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Children of the latest single read in getChatMessages, rebuilt on each answer.
     */
    private List<DataSnapshot> chatDataList;
    private String mParam1;
    private String mParam2;
    private StorageReference mStorageRef;
    private FirebaseDatabase database;
    /**
     * The feed query and its listener are kept together so that loadMessages and onDestroy can
     * detach exactly the listener they attached.
     */
    private Query messagesQuery;
    private ValueEventListener messagesListener;
    private long count;

    /**
     * Created in setUp. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Stores both strings in the arguments Bundle, so they survive the fragment being recreated by
     * the system. onCreate copies them into mParam1 and mParam2.
     */
    public static ChatFragment newInstance(String param1, String param2) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made through the no-argument newInstance has no arguments Bundle, and both
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Creates the fragment without arguments, so onCreate leaves mParam1 and mParam2 unset.
     */
    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The emoji ImageLoader singleton is set up with the activity before setUp wires the
        // ChatInputView that uses it.
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        ImageLoader.getInstance(getActivity());
        setUp(view);
        return view;
    }

    /**
     * Second half of one page load, called only by addMessages after the feed window has been
     * added. It reads a fixed path once, appends the matching window of that data to messages,
     * then sorts, reverses and shows the combined list.
     */
    private void getChatMessages() {

        // Each page reads this path once, so no listener stays attached to add the page again.
        FirebaseDatabase.getInstance().getReference("Message/12344d2b0b8c6-ed81-4a9f-81eb-6531ef546591").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d("chatMessages", dataSnapshot.toString());
                // The page asked for is answered here, so scrolling may ask for the next one.
                loading = false;
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                // A fresh list on each answer. pagedChatList keeps only the first one after a
                // rebuild.
                chatDataList = new ArrayList<>();
                while (iterator.hasNext()) {
                    DataSnapshot value = iterator.next();
                    chatDataList.add(value);
                }
                // As with the other pager, only the first non-empty snapshot after a rebuild is paged.
                if (pagedChatList.isEmpty()) {
                    pagedChatList = chatDataList;
                }
                List<DataSnapshot> tempChatList1 = new ArrayList<>();

                // Uses the same window as addMessages. For example, with pageNo 1 and pageSize 20
                // the window is 10 to 20. With 15 children it becomes 10 to 15, and with 8
                // children start1 is pulled down to 8, giving an empty subList.
                start1 = pageNo * 10;
                end1 = pageSize;
                int chatListSize = pagedChatList.size();
                if (end1 >= chatListSize) {
                    end1 = chatListSize;
                }
                // A page past the end of this list (or an empty list) adds nothing from it, but the
                // page the other source has added (start to end) is still sorted and shown.
                if (start1 > end1) {
                    start1 = end1;
                }
                if (start < end) {
                    Toast.makeText(getActivity(), String.valueOf(start1) + " - " + String.valueOf(end1), Toast.LENGTH_SHORT).show();
                    // Every child in the window must have type and date children, because
                    // getValue().toString() is called on them directly. Entries whose type matches
                    // no case are skipped without adding a message.
                    for (DataSnapshot keyTag : pagedChatList.subList(start1, end1)) {
                        String msgType = keyTag.child("type").getValue().toString();
                        switch (msgType) {
                            case "text":
                                Messages messageData = new Messages();
                                messageData.imageType = msgType;
                                messageData.textMessage = keyTag.child("Message").getValue().toString();
                                messageData.date = keyTag.child("date").getValue().toString();
                                // Only the "text" case sets a message type, and it marks the
                                // message as incoming. Picture, Video and Audio entries carry only
                                // their date, plus imageType for Picture.
                                messageData.messageType = Messages.MessageType.LeftSimpleMessage;
                                messages.add(messageData);

                                break;
                            case "Picture":
                                Messages messageData1 = new Messages();
                                messageData1.imageType = msgType;
                                messageData1.date = keyTag.child("date").getValue().toString();
                                messages.add(messageData1);
                                break;
                            case "Video":
                                Messages messageData2 = new Messages();
                                messageData2.date = keyTag.child("date").getValue().toString();
                                messages.add(messageData2);
                                break;
                            case "Audio":
                                Messages messageData3 = new Messages();
                                messageData3.date = keyTag.child("date").getValue().toString();
                                messages.add(messageData3);
                                break;
                        }
                    }
                    // The order comes entirely from CustomComparator, not from the two sources.
                    // After sorting, locally sent items at index 0 move to wherever the comparator
                    // places them.
                    Collections.sort(messages, new CustomComparator());
                    // The list is reversed to fit the reversed layout. The first page creates the
                    // adapter; later pages report the re-sorted list to the existing adapter.
                    if (pageNo == 0) {
                        Collections.reverse(messages);
                        // The current messages reference is passed in. This matters because
                        // loadMessages replaced that reference, and the adapter from setUp still
                        // points at the old list. The activity is passed as the third argument
                        // only when it is a ChatActivity, and null otherwise.
                        recyclerView.setAdapter(chatAdapter = new ChatAdapter(getActivity(), messages, getActivity() instanceof ChatActivity ? (ChatActivity) getActivity() : null));
                        recyclerView.scrollToPosition(0);
                    } else {
                        Collections.reverse(messages);
                        chatAdapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed read is only printed. loading is not cleared here, so the scroll
                // listener does not ask for another page.
                System.out.println("The read failed: " + databaseError.getCode());
            }
        });


    }

    /**
     * Wires the view once per created view: the list and its pager, permissions, the push topic
     * and receiver, sign-in and message loading, and the input callbacks. It sends the user to
     * LoginActivity when Session.children is null.
     */
    private void setUp(View view) {
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        chatInputView = view.findViewById(R.id.chat_input);
        recyclerView = view.findViewById(R.id.recyclerview);

        // Sets RecyclerView state
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // With reverse layout, adapter position 0 sits at the bottom. That is why new items go in
        // at index 0 and scrollToPosition(0) shows the newest one.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);


        recyclerView.setLayoutManager(linearLayoutManager);
        // What is sent before the first snapshot arrives is shown in this adapter.
        recyclerView.setAdapter(chatAdapter = new ChatAdapter(getActivity(), messages, getActivity() instanceof ChatActivity ? (ChatActivity) getActivity() : null));
        // Paging trigger. It counts in adapter positions, which run upward on screen here.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // For example, with 10 items, 6 children attached and the first visible at
                // position 4, 4 + 6 >= 10, so the next page is requested.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                // Fires once the last visible item reaches the end of the adapter, which in this
                // reversed layout is the top of the screen, unless a page is still loading. It moves
                // both the page number and the window end forward before loading.
                if (!loading && pastVisibleItems + visibleItemCount >= totalItemCount) {
                    //Do pagination.. i.e. fetch new data
                    loading = true;
                    pageNo++;
                    // The window end moves by 10 together with pageNo. For example, page 2 reads
                    // 20 to 30.
                    pageSize = pageSize + 10;
                    addMessages();

                }

            }
        });
        // Each permission request goes through the activity, so the user's answers arrive at the
        // activity's onRequestPermissionsResult rather than at this fragment.
        checkPermissions();
        // The topic is subscribed right away, and again whenever a registrationComplete broadcast
        // arrives through the receiver below.
        FirebaseMessaging.getInstance().subscribeToTopic("global");
        // Handles the two local actions registered in onResume. A push message is shown through
        // Session.alert with its message extra. Any action other than these two does nothing.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                } else if (intent.getAction().equals("pushNotification")) {
                    Session.alert(true, intent.getStringExtra("message"));
                }
            }
        };
        // Firebase setup and loading run only when Session.children is set; otherwise the login
        // screen is started.
        if (Session.children != null) {
            mAuth = FirebaseAuth.getInstance();

            database = FirebaseDatabase.getInstance();
            mStorageRef = FirebaseStorage.getInstance().getReference();
            // Loads messages whenever the auth state reports a signed-in user. The listener is
            // attached in onStart and detached in onStop.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        loadMessages(view);
                    }

                }
            };
            // loadMessages is reached from two places: the auth listener once a user is signed in,
            // and this completion callback when the sign-in task does not succeed.
            mAuth.signInWithEmailAndPassword("user@mail.example", "PASSWORD_PLACEHOLDER")
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (!task.isSuccessful()) {
                                loadMessages(view);
                            }

                        }
                    });

        } else {
            // The rest of setUp still runs after this call, so the input callbacks are wired
            // either way.
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
        // Every send callback follows the same steps: build a Messages object on the device,
        // insert it at index 0, and post a full adapter refresh with a scroll to the newest item.
        chatInputView.setMenuClickListener(new OnMenuClickListener() {
            @Override
            public boolean onSendTextMessage(CharSequence input) {
                // Empty input adds nothing.
                if (input.toString().isEmpty()) {
                    return false;
                }

                Messages message = new Messages();
                message.setMessageType(Messages.MessageType.RightSimpleMessage);
                message.setTextMessage(input.toString());
                // The time label uses android.icu SimpleDateFormat, which exists only from API 24.
                // Older devices get messages without a time string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                    message.setTimeString(timeString);
                }
                messages.add(0, message);
                // Posting runs the refresh after the current input event, on the view's message
                // queue.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                    }
                });
                chatInputView.clearChildFocus(chatInputView.getInputView());
                hideMenu();
                return false;
            }

            @Override
            public boolean switchToMicrophoneMode() {
                return true;
            }

            @Override
            public boolean switchToGalleryMode() {
                return true;
            }

            @Override
            public boolean switchToCameraMode() {
                return true;
            }

            @Override
            public boolean switchToEmojiMode() {
                return true;
            }

            // Each selected file gets its own message, and a refresh is posted for each one.
            @Override
            public void onSendFiles(List<FileItem> list) {
                List<FileItem> filesSelected = new ArrayList<>();
                filesSelected.addAll(list);

                // One message is added per selected file. Only "Video" and "Image" types get a
                // message type, file path, file URL and time.
                for(int i=0;i<list.size();i++){
                    Messages message = new Messages();
                    // Only the type's string form is compared, so a type that is neither "Video"
                    // nor "Image" still inserts a Messages with no fields set.
                    if(list.get(i).getType().toString().equals("Video")){
                        message.setMessageType(Messages.MessageType.RightVideo);
                        message.setFilePath(Uri.fromFile(new File(list.get(i).getFilePath())));
                        message.fileUrl = message.getFilePath().toString();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                            message.setTimeString(timeString);
                        }
                        message.setImageType("Video");
                    } else if(list.get(i).getType().toString().equals("Image")){
                        message.setMessageType(Messages.MessageType.RightSingleImage);
                        message.setFilePath(Uri.fromFile(new File(list.get(i).getFilePath())));
                        message.fileUrl = message.getFilePath().toString();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                            message.setTimeString(timeString);
                        }
                        message.setImageType("Image");
                    }
                    messages.add(0, message);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatAdapter.notifyDataSetChanged();
                            recyclerView.scrollToPosition(0);
                        }
                    });
                    hideMenu();
                }
            }
        });

        recordVoiceButton = chatInputView.getRecordVoiceButton();
        recordVoiceButton.setRecordVoiceListener(new RecordVoiceListener() {
            @Override
            public void onStartRecord() {
                // Recordings go to a voice folder under the app's internal files directory.
                String dirPath = getActivity().getFilesDir().getAbsolutePath() + "/voice";
                // The file name comes from the current time in the pattern yyyy_MMdd_hhmmss. hh is
                // the 12-hour clock, so morning and evening recordings in the same minute and
                // second share a name.
                recordVoiceButton.setVoiceFilePath(dirPath, "" + android.text.format.DateFormat.format("yyyy_MMdd_hhmmss", Calendar.getInstance(Locale.CHINA)));
            }

            @Override
            public void onFinishRecord(File voiceFile, int duration) {

                // The finished clip is shown as an outgoing audio message with its duration and
                // local file URI.
                Messages message = new Messages();
                message.setMessageType(Messages.MessageType.RightAudio);
                message.setFilePath(Uri.fromFile(voiceFile));
                message.setDuration(duration);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                    message.setTimeString(timeString);
                }
                messages.add(0, message);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                    }
                });
                hideMenu();
            }

            @Override
            public void onCancelRecord() {
                // The cancel and preview callbacks below only show a toast.
                Toast.makeText(getActivity(), "onCancelRecord", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onPreviewCancel() {
                Toast.makeText(getActivity(), "onPreviewCancel", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPreviewSend() {
                Toast.makeText(getActivity(), "sending", Toast.LENGTH_SHORT).show();
            }
        });

        chatInputView.setOnCameraCallbackListener(new OnCameraCallbackListener() {
            @Override
            public void onTakePictureCompleted(String photoPath) {

                // A captured photo is shown as an outgoing single image, using its local file URI
                // both as filePath and as fileUrl.
                Messages message = new Messages();
                message.setMessageType(Messages.MessageType.RightSingleImage);
                message.setFilePath(Uri.fromFile(new File(photoPath)));
                message.fileUrl = message.getFilePath().toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                    message.setTimeString(timeString);
                }
                message.setImageType("Image");
                messages.add(0, message);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                    }
                });
                hideMenu();
            }

            @Override
            public void onStartVideoRecord() {
                // The video recording callbacks below only show a toast. A finished recording is
                // not added to the list.
                Toast.makeText(getActivity(), "Video record started", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinishVideoRecord(String videoPath) {
                Toast.makeText(getActivity(), "Video record finished", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelVideoRecord() {
                Toast.makeText(getActivity(), "Video cancelled", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Attaches the live feed listener, replacing any earlier one. Each snapshot restarts paging at
     * page 0 with a fresh list and runs addMessages, which chains into getChatMessages.
     */
    private void loadMessages(View view) {

        // The view passed in is used only when the fragment's recyclerView field is not yet set.
        if (recyclerView == null)
            recyclerView = view.findViewById(R.id.recyclerview);

        // The progress dialog is hidden again in onDataChange or onCancelled.
        Session.progress(getActivity(), true);
        pageNo = 0;

        // Entries arrive ordered by their reversedTimeStamp child. The listener stays attached and
        // fires again on every change under this reference, until the next call or onDestroy
        // removes it.
        if (messagesQuery != null) {
            // Without this, each call from the auth listener or the sign-in callback would add
            // another live listener, and every change would rebuild the list once per listener.
            messagesQuery.removeEventListener(messagesListener);
        }
        // Session.isTestEnvironment picks the feed at call time: "tatajiMessagesTest" when true,
        // "tatajiMessages" otherwise.
        messagesQuery = database.getReference("tatajiMessages" + (Session.isTestEnvironment ? "Test" : "")).orderByChild("reversedTimeStamp");
        messagesListener = messagesQuery.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                // All paging state goes back to its start values, so the first window of this
                // snapshot is 0 to 10. Emptying both paged lists makes addMessages and
                // getChatMessages capture this snapshot's data.
                messages = new ArrayList<>();
                pageNo = 0;
                pageSize = 10;
                pagedFeedList = new ArrayList<>();
                pagedChatList = new ArrayList<>();
                // The flag is set from the key of the reference that answered. It therefore
                // matches the feed that was chosen above.
                if (dataSnapshot.getRef().getKey().equalsIgnoreCase("tatajiMessages"))
                    Session.isTestEnvironment = false;
                else
                    Session.isTestEnvironment = true;

                count = dataSnapshot.getChildrenCount();
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();

                // Children keep the reversedTimeStamp order of the query.
                dataList = new ArrayList<>();
                while (iterator.hasNext()) {
                    DataSnapshot value = iterator.next();
                    dataList.add(value);
                }
                // Loads page 0. When the feed is empty, addMessages returns early and
                // getChatMessages is not called.
                addMessages();
                Session.progress(getActivity(), false);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a failed read the dialog is closed and an alert is shown. The messages list
                // is left as it was.
                Session.progress(getActivity(), false);
                Session.alert(true, "Unable to sync messages");
            }
        });
    }

    /**
     * The latest feed children, and the window bounds shared between addMessages and
     * getChatMessages.
     */
    private List<DataSnapshot> dataList;
    int start;
    int end;
    int start1;
    int end1;

    /**
     * First half of a page load. It computes the feed window, adds one Messages per entry in it,
     * and only when the window is non-empty calls getChatMessages. For example, with 25 entries:
     * page 0 reads 0 to 10, page 1 reads 10 to 20, and page 2 reads 20 to 25.
     */
    private void addMessages() {
        if (dataList == null) {
            return;
        }
        // The paging source is captured from the first non-empty dataList after a rebuild, which
        // empties this list, so later pages come from the same snapshot.
        if (pagedFeedList.isEmpty()) {
            pagedFeedList = dataList;
        }
        List<DataSnapshot> tempDataList = new ArrayList<>();
        start = pageNo * 10;
        end = pageSize;
        int chatListSize = pagedFeedList.size();
        if (end >= chatListSize) {
            end = chatListSize;
        }
        // An empty feed gives end 0. Nothing is added, and the second source is not read.
        if (end == 0) {
            return;
        }
        if (start < end) {
            Toast.makeText(getActivity(), String.valueOf(start) + " - " + String.valueOf(end), Toast.LENGTH_SHORT).show();
            // Every entry in the window must have msgType, postedDateTime and caption children,
            // plus the fields its case reads. getValue().toString() is called on each of them
            // without a null check.
            for (DataSnapshot keyTag : pagedFeedList.subList(start, end)) {
                String keyTagStr = keyTag.getKey();
                String msgType = keyTag.child("msgType").getValue().toString();
                // Any attached row view tagged with this entry's key is removed before the entry
                // is turned into a message.
                removeItemByTag(keyTagStr);
                switch (msgType) {
                    case "Text":

                        Messages messageData = new Messages();
                        messageData.imageType = msgType;
                        messageData.textMessage = keyTag.child("textMessage").getValue().toString();
                        messageData.timeString = keyTag.child("postedDateTime").getValue().toString();
                        // The sortable date is postedDateTime with hyphens, colons, plus signs and
                        // whitespace stripped. For example, "12-34 56:78" becomes "12345678".
                        messageData.date = messageData.timeString.replaceAll("[- : \\s+]", "");
                        messageData.caption = keyTag.child("caption").getValue().toString();
                        messageData.messageType = Messages.MessageType.LeftSimpleMessage;
                        messages.add(messageData);

                        break;
                    case "Picture":
                        Messages messageData1 = new Messages();
                        messageData1.imageType = msgType;
                        messageData1.fileUrl = keyTag.child("mediaFileURL").getValue().toString();
                        messageData1.timeString = keyTag.child("postedDateTime").getValue().toString();
                        messageData1.date = messageData1.timeString.replaceAll("[- : \\s+]", "");
                        messageData1.caption = keyTag.child("caption").getValue().toString();
                        messageData1.messageType = Messages.MessageType.LeftSingleImage;
                        messages.add(messageData1);
                        break;
                    case "Video":
                        Messages messageData2 = new Messages();
                        messageData2.imageType = msgType;
                        // For video, fileUrl holds the thumbnail and filePath holds the media
                        // file. Audio has no thumbnail and sets only filePath.
                        messageData2.fileUrl = keyTag.child("thumbnailURL").getValue().toString();
                        messageData2.filePath = Uri.parse(keyTag.child("mediaFileURL").getValue().toString());
                        messageData2.timeString = keyTag.child("postedDateTime").getValue().toString();
                        messageData2.date = messageData2.timeString.replaceAll("[- : \\s+]", "");
                        messageData2.caption = keyTag.child("caption").getValue().toString();
                        messageData2.messageType = Messages.MessageType.LeftVideo;
                        messages.add(messageData2);

                        break;
                    case "Audio":
                        Messages messageData3 = new Messages();
                        messageData3.imageType = msgType;
                        messageData3.filePath = Uri.parse(keyTag.child("mediaFileURL").getValue().toString());
                        messageData3.timeString = keyTag.child("postedDateTime").getValue().toString();
                        messageData3.date = messageData3.timeString.replaceAll("[- : \\s+]", "");
                        messageData3.caption = keyTag.child("caption").getValue().toString();
                        messageData3.messageType = Messages.MessageType.LeftAudio;
                        messages.add(messageData3);
                        break;
                }
            }
            // Reached only when this page added at least one feed entry. getChatMessages then
            // appends the same window from the second source and refreshes the display.
            getChatMessages();

        }
    }

    /**
     * On each pass over the child count, any view found with this tag is detached directly from
     * the RecyclerView, outside the adapter.
     */
    private void removeItemByTag(String keyTag) {
        if (recyclerView != null) {
            int totalViews = recyclerView.getChildCount();
            for (int i = 0; i < totalViews; i++) {
                if (recyclerView.findViewWithTag(keyTag) != null) {
                    recyclerView.removeView(recyclerView.findViewWithTag(keyTag));
                }
            }
        }
    }

    /**
     * Collects the tag of each attached child view. Every attached child must carry a tag, because
     * toString() is called on it.
     */
    private List<String> getCurrentItemIdList() {//method will get all item tags(ids) currently visible
        List<String> idList = new ArrayList<>();
        if (recyclerView != null) {
            int totalViews = recyclerView.getChildCount();
            for (int i = 0; i < totalViews; i++) {
                idList.add(recyclerView.getChildAt(i).getTag().toString());
            }
        }
        return idList;
    }


    /**
     * Request codes, one per permission, that checkPermissions passes to requestPermissions.
     */
    public static final int READ_EXTERNAL_STORAGE = 102;
    public static final int WRITE_EXTERNAL_STORAGE = 103;
    public static final int CAMERA = 104;
    public static final int RECORD_AUDIO = 105;

    /**
     * Checks four permissions in turn and asks for each one not yet granted with its own request
     * code. Both branches of the rationale check send the same request.
     */
    private void checkPermissions() {

        int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);
            }
        }

        int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
            }
        }

        int camera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (camera != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA);
            }
        }

        int record = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        if (record != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
            }
        }

    }

    /**
     * Closes the ChatInputView's open menu panel after a message is added.
     */
    private void hideMenu() {
        chatInputView.hideDefaultMenuLayout();

    }

    @Override
    public void onResume() {
        super.onResume();
        // New Session dialogs are built for this activity on every resume, so Session.progress and
        // Session.alert use the current context.
        Session.dialog = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).create();
        // The same receiver is registered once for each action. onPause undoes both with a single
        // unregisterReceiver call, which removes every registration of that receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getActivity());
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
        // mAuthListener exists only when setUp found a session. onCreateView runs before onStart,
        // so it is already set here when it exists at all. Firebase calls a newly added auth
        // listener once with the current state, which can trigger loadMessages.
        if (mAuthListener != null) {
            mAuth.addAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching here means sign-in changes while the fragment is stopped do not reload
        // messages.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the live feed listener, so snapshots stop reaching this destroyed fragment.
        if (messagesQuery != null) {
            messagesQuery.removeEventListener(messagesListener);
        }
    }
}
