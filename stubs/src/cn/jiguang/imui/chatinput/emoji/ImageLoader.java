// Stand-in for the chat-input widget's emoji ImageLoader (cn.jiguang.imui), see README.
package cn.jiguang.imui.chatinput.emoji;

import android.content.Context;

/** One loader per process; the app only asks for it to be set up. */
public class ImageLoader {
    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }
}
