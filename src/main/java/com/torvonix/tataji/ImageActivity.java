/*
 * Displays the picture held in Session.imageInfo, which must be set before this activity starts.
 * Ion loads the image into the image view, and the text views get the caption, date-time and like
 * count.
 */
package com.torvonix.tataji;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.ion.Ion;
import com.torvonix.tataji.common.ImageInfo;
import com.torvonix.tataji.common.Session;

/**
 * Shows Session.imageInfo's image with its caption, date and like count.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ImageInfo imageInfo = Session.imageInfo;
        ImageView image = findViewById(R.id.image);
        // A set imagePath takes precedence over imageURL, so a local Uri is loaded as text instead
        // of the remote address.
        Ion.with(image).load(imageInfo.getImagePath() != null ? imageInfo.getImagePath().toString() : imageInfo.getImageURL());
        ((TextView) findViewById(R.id.caption)).setText(imageInfo.getCaption());
        ((TextView) findViewById(R.id.dateTime)).setText(imageInfo.getDateTime());
        ((TextView) findViewById(R.id.likeCount)).setText(String.valueOf(imageInfo.getLikeCount()));
    }
}
