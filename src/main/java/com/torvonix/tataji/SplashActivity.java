/*
 * Launcher screen. It first creates the shared progress and alert dialogs in Session that
 * Session.alert and others rely on. It then reads the saved login: with none it opens the login
 * screen and closes itself, otherwise it hands the saved email and password to
 * LoginActivity.doLogin.
 */
package com.torvonix.tataji;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;

/**
 * The launcher: logs in silently with the saved login, else opens the login screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // These shared dialogs must exist before any Session.alert call, and both are bound to
        // this activity's context.
        Session.dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        Session.alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        String[] user = new SQLiteDB(getApplicationContext()).getUser();
        if (user == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // getUser returns the email at index 0 and the password at index 1.
            LoginActivity.doLogin(this, user[0], user[1]);
        }
    }
}
