// Stand-in for the chat-input widget's FileItem (cn.jiguang.imui), see README.
package cn.jiguang.imui.chatinput.model;

/** A file picked in the gallery: its path and whether it is an image or a video. */
public class FileItem {
    public enum Type { Image, Video }

    private final String filePath;
    private final Type type;

    public FileItem(String filePath, Type type) {
        this.filePath = filePath;
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public Type getType() {
        return type;
    }
}
