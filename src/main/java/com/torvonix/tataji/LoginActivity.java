/*
 * Signs a user in through the portal's login service, then reads Firebase data to choose between
 * MainActivity and ChatActivity. doLogin posts the credentials with Ion and stores the returned
 * Children in Session. It then hands over to getChildrenIDS, which signs in to Firebase Auth and
 * reads the children node once. When the matching child has a first friend, getAppjiId keeps a
 * live listener on chatSettings that fills Session.children and picks the next screen. The static
 * Firebase fields, the listener and alreadyNavigated are shared across calls and activities. The
 * screen also offers a forgot-password form, a password visibility toggle and a forced-update
 * prompt.
 */
package com.torvonix.tataji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.torvonix.tataji.chatting.ChatActivity;
import com.torvonix.tataji.common.Children;
import com.torvonix.tataji.common.ForceUpdateChecker;
import com.torvonix.tataji.common.Response;
import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the update-check callback so ForceUpdateChecker can report a required update back to
 * this screen.
 */
public class LoginActivity extends AppCompatActivity implements  ForceUpdateChecker.OnUpdateNeededListener {

    private ImageView passVisibilityButton;
    private EditText passwordField;

    private static FirebaseAuth mAuth;
    private static FirebaseAuth.AuthStateListener mAuthListener;
    private static FirebaseDatabase database;
    /**
     * Held statically so the callback built in getAppjiId can pass itself to removeEventListener.
     */
    static ValueEventListener listener;
    private static StorageReference mStorageRef;
    /**
     * Keeps the chatSettings listener from starting ChatActivity again each time it fires;
     * getAppjiId resets it to false before registering.
     */
    static boolean alreadyNavigated=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The update check starts first; if an update is needed, onUpdateNeeded shows the blocking
        // prompt.
        ForceUpdateChecker.with(LoginActivity.this).onUpdateNeeded(LoginActivity.this).check();

        // Built with this activity as context, so the shared dialogs are rebuilt each time this
        // screen is created.
        Session.dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();

        findViewById(R.id.progressLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch on the progress overlay stops taps from reaching the form
                // underneath while a request runs.
                return true;
            }
        });

        ((EditText) findViewById(R.id.password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the password field starts a login, whatever the actionId,
                // and true marks the event as handled.
                String email = ((EditText) findViewById(R.id.email)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                doLogin(LoginActivity.this, email,password);
                return true;
            }
        });

        findViewById(R.id.signin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = ((EditText) findViewById(R.id.email)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                doLogin(LoginActivity.this, email,password);
            }
        });

        findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.forgotEmail)).setText("");
                // The previous entry is cleared each time the form opens.
                findViewById(R.id.forgotLayout).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.forgotCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.forgotLayout).setVisibility(View.GONE);
            }
        });

        ((EditText) findViewById(R.id.forgotEmail)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reuses the forgotOk click handler; it is registered further down, but
                // callOnClick looks it up only when the key is pressed.
                findViewById(R.id.forgotOk).callOnClick();
                return true;
            }
        });

        findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivity(intent);
            }
        });
        passVisibilityButton =(ImageView) findViewById(R.id.showPass);
        passwordField =(EditText) findViewById(R.id.password);

        // The tag holds the visibility state: false means the password is masked, which matches
        // the initial field.
        passVisibilityButton.setTag(false);

        findViewById(R.id.showPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When flag is true, the password is currently shown, so this click masks it again
                // and swaps the icon; otherwise it unmasks it.
                boolean flag = (Boolean) passVisibilityButton.getTag();
                if (flag) {
                    passVisibilityButton.setBackgroundResource(R.drawable.ic_visibility);
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    passVisibilityButton.setBackgroundResource(R.drawable.ic_visibility_off);
                    passwordField.setTransformationMethod(null);
                }
                // Swapping the transformation method moves the cursor, so it is put back at the
                // end of the text.
                passwordField.setSelection(passwordField.getText().length());
                passVisibilityButton.setTag(!flag);
            }
        });

        findViewById(R.id.forgotOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFocus(LoginActivity.this);
                String email = ((EditText) findViewById(R.id.forgotEmail)).getText().toString();
                // The codes are read as 1 for a valid address, 0 for empty and -1 for malformed.
                // For example, "" gives 0 and shows "Please enter email id"; any other code shows
                // nothing.
                int code = Session.checkEmail(email, false);
                if (code == 1) {
                    // With no connection, no request is sent from here.
                    if (Session.checkInternet(LoginActivity.this)) {
                        Session.progress(LoginActivity.this, true, "Please wait...");
                        Ion.with(getApplicationContext())
                                .load("POST", Session.portal() + "/service/forgot-password")
                                .setBodyParameter("email", email)
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String result) {
                                        Session.progress(LoginActivity.this, false, "");
                                        if (e == null && result != null) {
                                            Session.alert(true, result);
                                            // Only this exact server text, ignoring case, closes
                                            // the form; any other reply is shown while the form
                                            // stays open for correction.
                                            if (result.equalsIgnoreCase("Password reset link is sent to your registered email ID")) {
                                                ((EditText) findViewById(R.id.forgotEmail)).setText("");
                                                findViewById(R.id.forgotLayout).setVisibility(View.GONE);
                                            }
                                        } else
                                            Session.alert(true, "Operation failed, try again...");
                                    }
                                });
                    }
                } else if (code == 0)
                    Session.alert(true, "Please enter email id");
                else if (code == -1)
                    Session.alert(true, "Please enter valid email id");
            }
        });

    }

    /**
     * Public and static so other activities can call it with saved credentials; the instanceof
     * checks below tell that case apart from a login typed on this screen.
     */
    public static void doLogin(final Activity activity, final String email, final String password) {
        hideFocus(activity);
        if (Session.checkInternet(activity)) {
            Session.progress(activity, true, "Please wait...");
            Ion.with(activity.getApplicationContext())
                    .load("POST", Session.portal() + "/service/login")
                    .setBodyParameter("emailID", email)
                    .setBodyParameter("password", password)
                    .as(new TypeToken<Response<Children>>() {
                    })
                    .setCallback(new FutureCallback<Response<Children>>() {
                        @Override
                        public void onCompleted(Exception e, Response<Children> result) {
                            Session.progress(activity, false, "");
                            if (e == null && result != null) {
                                // Success is decided by comparing the response message text,
                                // ignoring case, not by a status field.
                                if (result.getResponseMessage().equalsIgnoreCase("Successfully Loggedin")) {
                                    Session.children = result.getResult();
                                    // Credentials are stored locally only for a login made here;
                                    // other callers are replaying values already saved.
                                    if (activity instanceof LoginActivity)
                                        new SQLiteDB(activity.getApplicationContext()).saveUserFields(email, password);
                                    // The progress dialog is reopened because the Firebase sign-in
                                    // and read in getChildrenIDS continue asynchronously.
                                    Session.progress(activity, true, "Please wait...");
                                    getChildrenIDS(activity);
                                } else {
                                    if (activity instanceof LoginActivity)
                                        Session.alert(true, result.getResponseMessage());
                                    else
                                        Session.showOkAlert(activity, "Tataji", "Saved credentials are outdated. Please login again with updated credentials.");
                                }
                            } else
                                Session.alert(true, "Operation failed, try again...");
                        }
                    });
        }
    }


    /**
     * Signs in to Firebase Auth, then reads the children node once to find the logged-in child.
     * The next screen depends on whether that child has a first friend.
     */
    private static void getChildrenIDS(final Activity activity) {
        database = FirebaseDatabase.getInstance();
        mStorageRef = FirebaseStorage.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                firebaseAuth.getCurrentUser();
            }
        };

        // Signs in with a fixed Firebase account written into the code, not the user's portal
        // login. Because the listener is registered with the activity, it is detached if that
        // activity stops.
        mAuth.signInWithEmailAndPassword("account@mail.example", "YOUR_FIREBASE_PASSWORD")
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Session.progress(activity, false, "");
                            Session.alert(true, "Operation failed, try again...");
                            return;
                        }
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference myRef = database.getReference("children");
                        // Read from the database
                        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // This method is called once with the current value.

                                Log.d("childrenIDS", dataSnapshot.toString());

                                // The snapshots are copied into a list because they are scanned
                                // twice: once for the child and again for the friend's record.
                                Iterator<DataSnapshot> dsIterator = dataSnapshot.getChildren().iterator();
                                List<DataSnapshot> rs = new ArrayList<DataSnapshot>();
                                while (dsIterator.hasNext()) {
                                    rs.add(dsIterator.next());
                                }

                                boolean childFound=false;
                                for (DataSnapshot ds : rs) {
                                    // Matches the child whose key equals the logged-in id. The
                                    // loop has no break, so every record is still checked after a
                                    // match.
                                    if (Session.children.getId().equals(ds.getKey().toString())) {
                                        // Only the friend stored at index "0" is used; any further
                                        // friends are ignored.
                                        if (ds.child("friends").hasChild("0")) {
                                            Session.progress(activity, true, "Please wait...");
                                            String friend = ds.child("friends").child("0").getValue().toString();

                                            // Copies the pushId from the friend's own record. If
                                            // that friend has no record or no pushId, the stored
                                            // pushId is left as it was.
                                            for (DataSnapshot ss : rs) {
                                                if (ss.getKey().equals(friend) && ss.hasChild("pushId")) {
                                                    Session.children.setPushId(ss.child("pushId").getValue().toString());
                                                    break;
                                                }
                                            }
                                            // getAppjiId runs only when no appji id is set yet.
                                            if(Session.children.getAppjiId()==null)
                                                getAppjiId(activity);
                                        } else {
                                            // Without a friend there is no chat to open, so the
                                            // user goes to MainActivity.
                                            Session.progress(activity, false, "");
                                            activity.startActivity(new Intent(activity, MainActivity.class));
                                            activity.finish();
                                        }

                                        childFound=true;
                                    }
                                }
                                // A logged-in child missing from the tree also leads to
                                // MainActivity.
                                if(!childFound) {
                                    Session.progress(activity, false, "");
                                    activity.startActivity(new Intent(activity, MainActivity.class));
                                    activity.finish();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                // Failed to read value
                                System.out.println("The read failed: " + error.getCode());
                                // A failed read clears the progress dialog and asks the user to
                                // retry.
                                Session.progress(activity, false, "");
                                Session.alert(true, "Operation failed, try again...");
                            }
                        });
                    }
                });
    }


    /**
     * Registers a persistent listener on chatSettings, so onDataChange runs once with the current
     * data and again on every change. For example, a first call with globalChatSwitch "ON" opens
     * ChatActivity and sets alreadyNavigated. A later change to "OFF" takes the OFF branch, which
     * starts MainActivity and removes the listener.
     */
    private static void getAppjiId(final Activity activity) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference myRef = database.getReference("chatSettings");
        // Read from the database
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Session.progress(activity, false, "");
                Log.d("childrenIDS", dataSnapshot.toString());
                Iterator<DataSnapshot> dsIterator = dataSnapshot.getChildren().iterator();
                List<DataSnapshot> rs = new ArrayList<DataSnapshot>();
                while (dsIterator.hasNext()) {
                    rs.add(dsIterator.next());
                }
                // Only the three known keys are copied into Session.children; any other settings
                // are ignored.
                for (DataSnapshot ds : rs) {
                    if(ds.getKey().toString()!=null) {
                        if (ds.getKey().toString().equals("appajiChildRecordId")) {
                            Session.children.setAppjiId(ds.getValue().toString());
                        }
                        if (ds.getKey().toString().equals("appajiName")) {
                            Session.children.setAppjiName(ds.getValue().toString());
                        }
                        if (ds.getKey().toString().equals("globalChatSwitch")) {
                            Session.children.setGlobalChatSwitch(ds.getValue().toString());
                        }
                    }
                }
                // OFF is checked before alreadyNavigated, so it leads to MainActivity even after a
                // previous navigation.
                if(Session.children.getGlobalChatSwitch().equals("OFF")){
                    alreadyNavigated=true;
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                    // Only this branch detaches the listener; while chat stays on, it keeps
                    // receiving updates.
                    myRef.removeEventListener(listener);
                }
                else if(!alreadyNavigated){
                    alreadyNavigated=true;
                    activity.startActivity(new Intent(activity, ChatActivity.class));
                    activity.finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                System.out.println("The read failed: " + error.getCode());
            }
        };
        // The flag is static and keeps its value from earlier logins, so it is cleared before the
        // listener's first call.
        alreadyNavigated=false;
        myRef.addValueEventListener(listener);
    }

    /**
     * Hides the soft keyboard for the focused view; when nothing has focus, there is no window
     * token to use and nothing happens.
     */
    public static void hideFocus(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onUpdateNeeded(final String updateUrl) {
        // The prompt offers only an Update button, which opens the given URL.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please update to the latest version to continue to use your app. Thank you.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).create();
        dialog.show();
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK opens the store or browser in its own task, separate from this app's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
