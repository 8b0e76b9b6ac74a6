/*
 * Collects the registration fields and validates them in a fixed order, showing the first problem
 * in a dialog. When every field is valid, it posts the form to the portal's registration service.
 * The server's reply appears in the same dialog. Only the reply "Successfully Registered", in any
 * letter case, makes its OK button finish this activity.
 */
package com.torvonix.tataji;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.torvonix.tataji.common.Session;

/**
 * Creates an account on the portal; on success goes back to the login screen.
 */
public class RegistrationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    /**
     * Returns the trimmed text of the EditText with this id. Passwords are read without trimming,
     * so spaces in them count.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Runs the checks in order: first name, last name, email, phone, password length, password
     * match. The first failure shows its message and stops, and the request is sent only when
     * every check passes.
     */
    private void register() {
        LoginActivity.hideFocus(this);
        String firstName = text(R.id.firstNameField);
        String lastName = text(R.id.lastNameField);
        String email = text(R.id.emailField);
        String phone = text(R.id.phoneField);
        String password = ((EditText) findViewById(R.id.passwordField)).getText().toString();
        String confirmPassword = ((EditText) findViewById(R.id.confirmPasswordField)).getText().toString();
        if (Session.checkValue(firstName) == 0) {
            show("Please enter first name", false);
        } else if (Session.checkValue(lastName) == 0) {
            show("Please enter last name", false);
        } else if (Session.checkEmail(email, false) != 1) {
            // With allowEmpty false, checkEmail returns 0 for blank input and -1 for malformed
            // input. The trimmed text chooses which of the two messages to show.
            show(email.isEmpty() ? "Please enter email id" : "Please enter valid email id", false);
        } else if (Session.checkPhone(phone, false) != 1) {
            // For example, "12345" has fewer than 10 digits, so checkPhone returns -1 and the
            // "valid phone" message is shown.
            show(phone.isEmpty() ? "Please enter phone" : "Please enter valid phone", false);
        } else if (password.length() < 6) {
            show("Password should be minimum six character length", false);
        } else if (!password.equals(confirmPassword)) {
            show("Password & confirm password doesn't match", false);
        } else {
            Ion.with(getApplicationContext())
                    .load("POST", Session.portal() + "/service/registration")
                    .setBodyParameter("firstName", firstName)
                    .setBodyParameter("lastName", lastName)
                    .setBodyParameter("emailID", email)
                    .setBodyParameter("phone", phone)
                    .setBodyParameter("password", password)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // Ion reports network errors in e. A null result is handled the same
                            // way as an error.
                            if (e == null && result != null) {
                                // The server's text is shown as is. done becomes true only when
                                // the text equals the success phrase, ignoring case.
                                show(result, result.equalsIgnoreCase("Successfully Registered"));
                            } else {
                                show("Operation failed, try again...", false);
                            }
                        }
                    });
        }
    }

    /**
     * The dialog cannot be cancelled, so pressing OK is the only way to close it. When done is
     * true, pressing OK also finishes the activity.
     */
    private void show(String message, final boolean done) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (done) {
                            finish();
                        }
                    }
                })
                .show();
    }
}
