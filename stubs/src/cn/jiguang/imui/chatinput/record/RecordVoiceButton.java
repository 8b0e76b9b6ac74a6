// Stand-in for the chat-input widget's RecordVoiceButton (cn.jiguang.imui), see README.
package cn.jiguang.imui.chatinput.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import cn.jiguang.imui.chatinput.listener.RecordVoiceListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The microphone as a plain stand-in: a click starts a "recording" (the listener sets the
 * path), writes a small file at dir/name.m4a and finishes it with a duration of 1 second.
 */
public class RecordVoiceButton extends Button {
    private RecordVoiceListener listener;
    private String voiceDir;
    private String voiceName;

    public RecordVoiceButton(Context context) {
        this(context, null);
    }

    public RecordVoiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Hold to talk");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });
    }

    public void setRecordVoiceListener(RecordVoiceListener listener) {
        this.listener = listener;
    }

    public void setVoiceFilePath(String dir, String name) {
        this.voiceDir = dir;
        this.voiceName = name;
    }

    private void record() {
        if (listener == null) {
            return;
        }
        listener.onStartRecord();
        if (voiceDir == null || voiceName == null) {
            listener.onCancelRecord();
            return;
        }
        File dir = new File(voiceDir);
        dir.mkdirs();
        File file = new File(dir, voiceName + ".m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        } catch (IOException e) {
            listener.onCancelRecord();
            return;
        }
        listener.onFinishRecord(file, 1);
    }
}
