// Stand-in for the chat-input widget's ChatInputView (cn.jiguang.imui), see README.
package cn.jiguang.imui.chatinput;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.jiguang.imui.chatinput.listener.OnCameraCallbackListener;
import cn.jiguang.imui.chatinput.listener.OnMenuClickListener;
import cn.jiguang.imui.chatinput.model.FileItem;
import cn.jiguang.imui.chatinput.record.RecordVoiceButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field, a Send button and a voice button in a row. Gallery and camera are played by
 * {@link #sendFiles(List)} and {@link #takePicture(String)}.
 */
public class ChatInputView extends LinearLayout {
    private final EditText inputView;
    private final Button sendButton;
    private final RecordVoiceButton recordVoiceButton;
    private OnMenuClickListener menuClickListener;
    private OnCameraCallbackListener cameraCallbackListener;

    public ChatInputView(Context context) {
        this(context, null);
    }

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inputView = new EditText(context);
        inputView.setHint("Type a message");
        addView(inputView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        recordVoiceButton = new RecordVoiceButton(context);
        addView(recordVoiceButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null) {
                    menuClickListener.onSendTextMessage(inputView.getText().toString());
                }
            }
        });
        addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getInputView() {
        return inputView;
    }

    public RecordVoiceButton getRecordVoiceButton() {
        return recordVoiceButton;
    }

    public void setMenuClickListener(OnMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    public void setOnCameraCallbackListener(OnCameraCallbackListener listener) {
        this.cameraCallbackListener = listener;
    }

    /** The gallery's part: the user picked these files. */
    public void sendFiles(List<FileItem> files) {
        if (menuClickListener != null) {
            menuClickListener.onSendFiles(new ArrayList<FileItem>(files));
        }
    }

    /** The camera's part: a picture was taken and saved at photoPath. */
    public void takePicture(String photoPath) {
        if (cameraCallbackListener != null) {
            cameraCallbackListener.onTakePictureCompleted(photoPath);
        }
    }

    // No menu, photo, camera, emoji or voice panels are shown, so there is nothing to hide.
    public void hideDefaultMenuLayout() {
    }

    public void dismissMenuLayout() {
    }

    public void dismissPhotoLayout() {
    }

    public void dismissCameraLayout() {
    }

    public void dismissEmojiLayout() {
    }

    public void dismissRecordVoiceLayout() {
    }
}
