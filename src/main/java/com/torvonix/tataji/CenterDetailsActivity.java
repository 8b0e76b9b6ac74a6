/*
 * Displays one center passed in as a parcelled extra. onCreate reads it once, puts its name in the
 * title bar and the name field, and fills the address and phone text views.
 */
package com.torvonix.tataji;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvonix.tataji.common.Center;

/**
 * Shows the Center passed as "centerItem".
 */
public class CenterDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_details);
        // The starting screen must have put the Center under "centerItem". Center's CREATOR
        // rebuilds it here from the parcel.
        Center center = getIntent().getParcelableExtra("centerItem");
        setTitle(center.getName());
        ((TextView) findViewById(R.id.name)).setText(center.getName());
        ((TextView) findViewById(R.id.address)).setText(center.address);
        ((TextView) findViewById(R.id.phone)).setText(center.phone);
    }
}
