// Stand-in for the chat-input widget's OnMenuClickListener (cn.jiguang.imui), see README.
package cn.jiguang.imui.chatinput.listener;

import cn.jiguang.imui.chatinput.model.FileItem;

import java.util.List;

public interface OnMenuClickListener {
    boolean onSendTextMessage(CharSequence input);

    void onSendFiles(List<FileItem> list);

    boolean switchToMicrophoneMode();

    boolean switchToGalleryMode();

    boolean switchToCameraMode();

    boolean switchToEmojiMode();
}
