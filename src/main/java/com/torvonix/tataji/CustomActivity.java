/*
 * Shared base for activities that host the profile. It holds the shown fragment and a storage
 * reference that subclasses set, and it runs the profile-picture pipeline. A camera or gallery
 * result arrives in onActivityResult, which starts a square crop into a fresh cache file. The
 * crop's result comes back to the same method and is passed to uploadProfilePicture. That method
 * stores the file, fetches its download URL and records it on the session user, shows the bitmap,
 * then posts the URL to the backend. The progress layout stays up until the final reply or a
 * failure.
 */
package com.torvonix.tataji;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.soundcloud.android.crop.Crop;
import com.torvonix.tataji.common.Session;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Base of the activities that host the profile: the shown fragment, the storage reference and the
 * profile-picture flow (camera or gallery, crop, upload).
 */
public abstract class CustomActivity extends AppCompatActivity {
    /**
     * When request code 101 arrives, this must be a ProfileFragment whose photoFile holds the
     * camera image. The upload also looks up profileImage1 in this fragment's view.
     */
    protected Fragment fragment;
    /**
     * uploadProfilePicture builds the picture's storage path from this reference, so a subclass
     * must set it before any crop finishes.
     */
    protected StorageReference mStorageRef;

    public void hideFocus() {
        LoginActivity.hideFocus(this);
    }

    /**
     * Session.showOkAlert calls this with save set to false when the user presses OK on a
     * "Confirmation" dialog.
     */
    public abstract void stopProfileEditing(boolean save);

    /**
     * Writes the bitmap as a quality-100 JPEG into a timestamped cache file and returns a content
     * URI for it. The URI comes from the FileProvider whose authority is the package name plus
     * ".provider". The timestamp keeps earlier files from being overwritten. If writing fails, the
     * method returns null.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "share_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Multiplies dp by densityDpi over the 160 dpi baseline. For example, 10 dp on a 480 dpi
     * screen gives 10 × 480 / 160 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture, pick or crop stops here, so no crop is started and no
        // upload runs.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A new timestamped destination is built for every result, but only the two branches that
        // start a crop use it.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg"));
        // Request code 101 takes its source image from the profile fragment's photoFile rather
        // than from the result intent.
        if (requestCode == 101) {
            // Crop sends its result back to this same method with REQUEST_CROP, and that branch
            // starts the upload.
            Crop.of(Uri.fromFile(((ProfileFragment) fragment).photoFile), destination).asSquare().start(this);
        } else if (requestCode == Crop.REQUEST_PICK) {
            // For a gallery pick, data.getData() is the chosen image.
            Crop.of(data.getData(), destination).asSquare().start(this);
        } else if (requestCode == Crop.REQUEST_CROP) {
            uploadProfilePicture(Crop.getOutput(data));
        }
    }

    /**
     * Uploads in three chained steps: putFile, then getDownloadUrl, then the backend POST. Each
     * step starts only after the previous one succeeds.
     */
    private void uploadProfilePicture(final Uri picture) {
        Session.progress(this, true);
        // A random UUID name under ProfilePictures/<user id>/ means a new upload does not
        // overwrite an earlier picture.
        final StorageReference pictureRef = mStorageRef.child("ProfilePictures").child(Session.children.getId() + "/" + UUID.randomUUID() + ".jpg");
        // One listener serves both the upload and the URL lookup, so either failure hides the
        // progress layout and shows the same alert.
        final OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Session.progress(CustomActivity.this, false);
                Session.alert(true, "Unable to upload the picture, please try again...");
            }
        };
        pictureRef.putFile(picture).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                pictureRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Session.children.setProfilePictureURL(uri.toString());
                        // Decodes the local cropped file instead of downloading it again. getPath
                        // works because the crop destination was built as a file URI.
                        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
                        // The fragment may be absent or have no view yet, so its image is only
                        // updated when both exist.
                        if (fragment != null && fragment.getView() != null) {
                            ((CircleImageView) fragment.getView().findViewById(R.id.profileImage1)).setImageBitmap(bitmap);
                        }
                        NavigationView navigationView = findViewById(R.id.nav_view);
                        // The drawer header is optional, so its image is set only when at least
                        // one header view is present.
                        if (navigationView.getHeaderCount() > 0) {
                            ((CircleImageView) navigationView.getHeaderView(0).findViewById(R.id.profileImage)).setImageBitmap(bitmap);
                        }
                        // Tells the backend the new URL. The server's text, or a fallback message
                        // on error or a null reply, is shown after the progress layout is hidden.
                        Ion.with(getApplicationContext())
                                .load("POST", Session.backend() + "/service/profile-picture")
                                .setBodyParameter("profilePictureURL", uri.toString())
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String result) {
                                        Session.progress(CustomActivity.this, false);
                                        Session.alert(true, e == null && result != null ? result : "Operation failed, try again...");
                                    }
                                });
                    }
                }).addOnFailureListener(failureListener);
            }
        }).addOnFailureListener(failureListener);
    }
}
