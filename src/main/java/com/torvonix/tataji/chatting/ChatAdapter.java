/*
 * Shows a chat thread in a RecyclerView, one row per Messages entry. getItemViewType gives date
 * rows 0 and maps each message type to 1–8, where odd values use the left layout and even values
 * use the right one. onBindViewHolder fills text and Glide images and sets up a long-press menu
 * whose Delete calls back into ChatActivity. For audio rows it wires playback through
 * applyAudioPlay. The one static MediaPlayer and playingPath are shared by all rows, and each
 * audio row polls them every second to keep its seek bar and play/pause icon in step.
 */
package com.torvonix.tataji.chatting;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ohoussein.playpause.PlayPauseView;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.torvonix.tataji.ImageActivity;
import com.torvonix.tataji.R;
import com.torvonix.tataji.common.ImageInfo;
import com.torvonix.tataji.common.Session;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so one player serves every row and every adapter, and starting a clip in any row
     * replaces whatever was playing.
     */
    public static MediaPlayer mediaPlayer;
    Context context;
    List<Messages> messages;
    /**
     * String form of the Uri whose playback last started; each audio row compares its own path
     * with this to decide whether it owns the player.
     */
    String playingPath;
    /**
     * Scratch value written by getItemViewType on each call.
     */
    int type = 0;
    private ChatActivity chatActivity;
    /**
     * Layouts that the copy action hides after copying.
     */
    private List<LinearLayout> list;

    /**
     * chatActivity may be null; in that case the long-press menu never gets a Delete item.
     */
    public ChatAdapter(Context context, List<Messages> messages, ChatActivity chatActivity) {
        this.context = context;
        this.messages = messages;
        this.chatActivity = chatActivity;
        list = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chat_date_item, parent, false);
        } else {
            if (viewType % 2 == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chat_left_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chat_right_item, parent, false);
            }
        }
        return new CustomViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Messages currentMsg = messages.get(position);

        final CustomViewHolder viewHolder = (CustomViewHolder) holder;

        // Stored on the holder before the type check because the audio setup and the holder's
        // delete icon read path and messageId from the holder, not from the message.
        viewHolder.path = currentMsg.getFilePath();
        viewHolder.messageId = currentMsg.messageId;

        // Date holders only look up dateTime, so every other view is null here; returning early
        // avoids touching them.
        if (viewHolder.type == 0) {
            viewHolder.dateTime.setText(currentMsg.dateLabel);
            // This label works as a button that asks the activity for older messages. Other date
            // rows clear the listener because a recycled holder would otherwise keep it.
            if (currentMsg.dateLabel.equals("Load more messages")) {
                viewHolder.dateTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chatActivity.loadRecycleView();
                    }
                });
            } else {
                viewHolder.dateTime.setOnClickListener(null);
            }

            return;
        }

        viewHolder.likeLayout.setVisibility(View.GONE);
        viewHolder.message.setText(currentMsg.getTextMessage());
        viewHolder.dateTime.setText(currentMsg.dateLabel);
        // Must come after path is set so the audio row polls for this message's clip; holders of
        // other types ignore the call.
        viewHolder.initAudio();
        if (currentMsg.getFileUrl() != null) {
            // The local file is shown first; for image types Glide then loads the remote URL into
            // the same view.
            viewHolder.image.setImageURI(currentMsg.getFilePath());

            if (viewHolder.type == 3 || viewHolder.type == 4) {
                Glide.with(context)
                        .load(currentMsg.getFileUrl())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(viewHolder.image);

            }

            if (viewHolder.type == 5 || viewHolder.type == 6) {
                Glide.with(context)
                        .load(currentMsg.getFileUrl())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(viewHolder.videoThumbImage);
            }

            // The image viewer gets its data through the static Session.imageInfo, so that field
            // has to be filled before the activity starts.
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setImageURL(currentMsg.fileUrl);
                    imageInfo.setImagePath(currentMsg.filePath);
                    imageInfo.setCaption(currentMsg.caption);
                    imageInfo.setDateTime(currentMsg.date);

                    Session.imageInfo = imageInfo;
                    Intent intent = new Intent(context, ImageActivity.class);
                    context.startActivity(intent);
                }
            });

            viewHolder.videoThumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The video opens in whatever app handles the local file as video/mp4.
                    Intent intent = new Intent(Intent.ACTION_VIEW, currentMsg.filePath);
                    intent.setDataAndType(currentMsg.filePath, "video/mp4");
                    context.startActivity(intent);
                }
            });

        }

        if (!currentMsg.feed) {
            // A fresh menu is built on every bind so that its listener captures this row's message
            // and position.
            final PowerMenu powerMenu = new PowerMenu.Builder(context)
                    .build();
            powerMenu.setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT);
            powerMenu.setMenuRadius(10f);
            powerMenu.setMenuShadow(10f);
            powerMenu.setTextColor(context.getResources().getColor(R.color.black));
            powerMenu.setSelectedTextColor(Color.WHITE);
            powerMenu.setMenuColor(Color.WHITE);
            powerMenu.setSelectedEffect(true);
            powerMenu.setSelectedMenuColor(context.getResources().getColor(R.color.colorPrimary));

            powerMenu.setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                @Override
                public void onItemClick(int position, PowerMenuItem item) {
                    powerMenu.dismiss();
                    // Items are told apart by their title text, so these strings must match the
                    // titles added below.
                    if (item.getTitle().equals("Copy")) {
                        if (!TextUtils.isEmpty(currentMsg.getTextMessage())) {
                            // If copying fails, the error is swallowed and no toast appears; the
                            // toast shows only when the text was set.
                            try {
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(currentMsg.getTextMessage());
                                Toast.makeText(context, "Text Copied", Toast.LENGTH_SHORT).show();

                            } catch (Exception e) {
                            }

                        }
                    } else if (item.getTitle().equals("Delete")) {
                        // The branches are checked in order. With no file at all, only the id is
                        // passed. With only a remote URL, that URL is passed. With only a local path,
                        // the local path is passed; with both, both are passed.
                        if (currentMsg.getFileUrl() == null && currentMsg.getFilePath() == null) {
                            chatActivity.deleteMessage(currentMsg.messageId);
                        } else if (currentMsg.getFileUrl() != null && currentMsg.filePath == null) {
                            chatActivity.deleteMessage(currentMsg.messageId, currentMsg.getFileUrl());
                        } else if (currentMsg.getFilePath() != null && currentMsg.getFileUrl() == null) {
                            chatActivity.deleteMessage(currentMsg.messageId, currentMsg.getFilePath().getPath());
                        } else if (currentMsg.getFileUrl() != null && currentMsg.filePath != null) {
                            chatActivity.deleteMessage(currentMsg.messageId, currentMsg.getFileUrl(), currentMsg.filePath.getPath());
                        }
                    }

                }
            });

            // Copy is offered only for messages with neither a remote URL nor a local path, so
            // media rows never show it.
            if (currentMsg.getFileUrl() == null && currentMsg.getFilePath() == null) {
                powerMenu.addItem(new PowerMenuItem("Copy")); // add an item.
            }

            // Delete is offered only on right-side rows, which are the even types, in ChatActivity.
            if (getItemViewType(position) % 2 != 1 && chatActivity != null) {
                powerMenu.addItem(new PowerMenuItem("Delete")); // add an item.
            }


            // Returning false when the menu has no items leaves the long press unconsumed.
            viewHolder.messageBox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (powerMenu.getItemList().isEmpty()) {
                        return false;
                    }
                    // Left rows anchor the menu at the bubble's bottom-left and right rows at its
                    // bottom-right.
                    if (getItemViewType(position) % 2 == 1) {
                        powerMenu.showAsAnchorLeftBottom(viewHolder.messageBox);
                    } else {
                        powerMenu.showAsAnchorRightBottom(viewHolder.messageBox);
                    }
                    return true;
                }
            });

            if (currentMsg.getFileUrl() != null) {
                // Long-pressing the image or video thumbnail opens the same menu, anchored to the
                // message bubble rather than to the thumbnail.
                viewHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (powerMenu.getItemList().isEmpty()) {
                            return false;
                        }
                        if (getItemViewType(position) % 2 == 1) {
                            powerMenu.showAsAnchorLeftBottom(viewHolder.messageBox);
                        } else {
                            powerMenu.showAsAnchorRightBottom(viewHolder.messageBox);
                        }
                        return true;
                    }
                });

                viewHolder.videoThumbImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (powerMenu.getItemList().isEmpty()) {
                            return false;
                        }
                        if (getItemViewType(position) % 2 == 1) {
                            powerMenu.showAsAnchorLeftBottom(viewHolder.messageBox);
                        } else {
                            powerMenu.showAsAnchorRightBottom(viewHolder.messageBox);
                        }

                        return true;
                    }
                });
            }
        }

        // Even types are right-side rows, and they show the current Session child's profile
        // picture; left rows keep whatever their layout sets.
        if (viewHolder.type % 2 != 1) {
            Glide.with(context)
                    .load(Session.children.getProfilePictureURL())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(viewHolder.userIcon);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Date rows return 0 before the message type is read. Otherwise each Left/Right pair maps to
     * consecutive numbers, odd for left and even for right, and a result of 0 throws.
     */
    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).dateOnly) {
            return 0;
        }

        if (messages.get(position).getMessageType() != null)

            switch (messages.get(position).getMessageType()) {
                case LeftSimpleMessage:
                    type = 1;
                    break;
                case RightSimpleMessage:
                    type = 2;
                    break;
                case LeftSingleImage:
                    type = 3;
                    break;
                case RightSingleImage:
                    type = 4;
                    break;
                case LeftVideo:
                    type = 5;
                    break;
                case RightVideo:
                    type = 6;
                    break;
                case LeftAudio:
                    type = 7;
                    break;
                case RightAudio:
                    type = 8;
                    break;
            }

        if (type == 0) {
            throw new RuntimeException("Set Message Type ( Message Type is Null )");
        }

        return type;
    }


    /**
     * Links one audio row to the shared player. The seek bar moves the player only while this
     * row's clip is the one playing. A runnable reposts itself on the row's handler every second
     * to refresh the row. Tapping play/pause starts, switches or stops the shared player.
     */
    private void applyAudioPlay(Handler handler, SeekBar audioSeekbar, PlayPauseView playPauseView, Uri path) {
        audioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null && path.toString().equals(playingPath)) {
                    // The seek bar's max is set to the clip's duration in milliseconds, so its
                    // progress can be passed straight to seekTo.
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null && path.toString().equals(playingPath)) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A row without a path skips the refresh but still reschedules itself.
                if (path != null) {
                    // The owning row tracks the player: while it plays, the bar follows the
                    // current position and the icon shows pause; when it is paused or released,
                    // the icon goes back to play.
                    if (path.toString().equals(playingPath)) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                audioSeekbar.setProgress(mediaPlayer.getCurrentPosition());
                                if (playPauseView.isPlay()) {
                                    playPauseView.change(false);
                                }
                            } else {
                                playPauseView.change(true);
                            }
                        } else {
                            playPauseView.change(true);
                        }
                    } else {
                        // Rows that don't own the player are reset to the start with a play icon.
                        audioSeekbar.setProgress(0);
                        playPauseView.change(true);
                        playPauseView.change(true);
                    }
                }
                // Reposting itself makes this a loop that runs once a second until initAudio
                // clears the handler on the next bind.
                handler.postDelayed(this, 1000);
            }
        });

        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the clip that is playing stops it. Tapping another row's clip while
                // something plays releases the old player and starts this one. If nothing is
                // playing, a player left idle is released and a new player starts. A clip that
                // can't be opened gets no player.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (path.toString().equals(playingPath)) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        playPauseView.change(true);
                    } else {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = MediaPlayer.create(view.getContext(), path);
                        // MediaPlayer.create returns null when the clip can't be opened.
                        if (mediaPlayer == null) {
                            return;
                        }
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                                // playingPath is updated only once playback starts, so the
                                // refresh loop switches rows at that point.
                                playingPath = path.toString();
                                audioSeekbar.setMax(mediaPlayer.getDuration());
                                playPauseView.change(false);
                            }
                        });
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(view.getContext(), path);
                    if (mediaPlayer == null) {
                        return;
                    }
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                            playingPath = path.toString();
                            audioSeekbar.setMax(mediaPlayer.getDuration());
                            playPauseView.change(false);
                        }
                    });
                }

            }
        });


    }

    /**
     * Holds the views of one row. Date holders look up only dateTime and keep type 0. Message
     * holders look up every view, keep their type and unhide the one content section that matches
     * it.
     */
    private class CustomViewHolder extends RecyclerView.ViewHolder {

        public ImageView userIcon, image, videoThumbImage, deleteAction, copyAction, likeImage;
        public TextView message, dateTime, likeCount;
        public LinearLayout controlLayout, likeLayout;
        public RelativeLayout messageBox;

        public int type;
        /**
         * Set on every bind, and the holder's delete icon reads it so that it acts on the message
         * currently shown.
         */
        public String messageId;
        public Uri path;
        public PlayPauseView playPauseView;
        public SeekBar audioSeekbar;
        public Handler handler;


        public CustomViewHolder(View view, int type) {
            super(view);

            if (type == 0) {
                dateTime = view.findViewById(R.id.dateTime);
            } else {
                messageBox = view.findViewById(R.id.messageBox);
                message = view.findViewById(R.id.message);
                audioSeekbar = view.findViewById(R.id.audioSeekbar);
                playPauseView = view.findViewById(R.id.play_pause_view);
                dateTime = view.findViewById(R.id.time);
                userIcon = view.findViewById(R.id.userIcon);
                image = view.findViewById(R.id.thumbImage);
                videoThumbImage = view.findViewById(R.id.thumbVideoImage);
                controlLayout = view.findViewById(R.id.controls);
                this.type = type;
                copyAction = view.findViewById(R.id.copyAction);
                deleteAction = view.findViewById(R.id.deleteAction);
                likeLayout = view.findViewById(R.id.likeLayout);
                likeImage = view.findViewById(R.id.likeIcon);
                likeCount = view.findViewById(R.id.likeCount);

                // Types outside 1–8 leave every content section as the layout defines it.
                switch (type) {
                    case 1:
                    case 2:
                        view.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
                        break;
                    case 3:
                    case 4:
                        view.findViewById(R.id.imageLayout).setVisibility(View.VISIBLE);
                        break;
                    case 5:
                    case 6:
                        view.findViewById(R.id.videoLayout).setVisibility(View.VISIBLE);
                        break;
                    case 7:
                    case 8:
                        view.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);
                        break;
                }
                // Copies the bubble's visible text when it isn't empty, and then hides every
                // layout kept in the adapter's list.
                copyAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(message.getText().toString())) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(message.getText().toString());
                        }

                        for (LinearLayout item :
                                list) {
                            item.setVisibility(View.GONE);
                        }
                    }
                });
                // Passes only the message id, unlike the menu's Delete, which also passes the file
                // URL or path when there is one.
                deleteAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chatActivity.deleteMessage(CustomViewHolder.this.messageId);
                    }
                });

            }
        }

        /**
         * Only audio types (7 and 8) take part. The old handler's callbacks are removed first so
         * that a recycled row stops refreshing the clip it showed before. The new Handler is tied
         * to the binding thread's looper.
         */
        public void initAudio() {
            if (type == 7 || type == 8) {
                // a rebound row stops the refresh loop of the clip it showed before
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                handler = new Handler();
                applyAudioPlay(handler, audioSeekbar, playPauseView, path);
            }
        }
    }
}
