/*
 * Shows a converted audio file with a small player and actions for it: preview, seek, set as
 * ringtone, notification, alarm or contact ringtone, share, and delete. The constructor resolves
 * the content URI to a file path. setupViews then builds the views, wires the player's state and
 * progress callbacks to the seek bar and time labels, and loads that path. Every click arrives in
 * one onClick that dispatches by view id. The player is created once during construction and
 * released in onStop, and delete removes both the file and its media store row before closing.
 */
package com.lordavia.videomp3converter.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.videomp3converter.activity.ContactActivity;
import com.lordavia.videomp3converter.audio.player.AudioPlayer;
import com.lordavia.videomp3converter.audio.player.impl.DefaultAudioPlayer;
import com.lordavia.videomp3converter.audio.player.state.PlayerState;
import com.lordavia.videomp3converter.ad.AnalyticsTracker;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.videomp3converter.util.TimeFormatter;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;

public class AudioSaveSucceedDialog extends Dialog implements View.OnClickListener {
    private TextView saveSucceedView;
    private TextView fileNameView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private AudioPlayer player;
    private AudioSaveListener listener;
    private String filePath;
    private TextView audioTimeView;
    private TextView currentTimeView;
    /**
     * Total length from the player, or -1 until the player is prepared or sends its first progress
     * tick; the time labels and the completion handler read it.
     */
    private int duration = -1;
    /**
     * Content URI of the audio, used for sharing, the contact and system sound settings, and the
     * media store row removed on delete; filePath, derived from it, drives playback and the file
     * delete.
     */
    private Uri audioUri;
    // 1: shown after saving, 2: preview only (no save message, starts playing when prepared)
    private int mode = 1;

    public interface AudioSaveListener {
    }

    public AudioSaveSucceedDialog(Context context, int mode, Uri audioUri) {
        this(context, mode, audioUri, null);
    }

    public AudioSaveSucceedDialog(Context context, int theme, int mode, Uri audioUri, AudioSaveListener listener) {
        super(context, theme);
        this.mode = mode;
        this.audioUri = audioUri;
        // Must run before setupViews, which loads this path into the player and shows it as the
        // file name; mode is set first for the same reason, since setupViews reads it.
        this.filePath = FileUtils.getPathFromUri(getContext(), this.audioUri, FileUtils.MediaType.Audio);
        this.listener = listener;
        setupViews();
    }

    public AudioSaveSucceedDialog(Context context, int mode, Uri audioUri, AudioSaveListener listener) {
        // Convenience form that applies the default dialog style.
        this(context, R.style.default_dialog, mode, audioUri, listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.setProgressListener(null);
        player.release();
    }

    private void setupViews() {
        setContentView(R.layout.dialog_audio_save_succeed_layout);
        saveSucceedView = (TextView) findViewById(R.id.tvSaveSucceed);
        fileNameView = (TextView) findViewById(R.id.tvFileName);
        audioTimeView = (TextView) findViewById(R.id.tvAudioTime);
        currentTimeView = (TextView) findViewById(R.id.tvCurrentTime);
        playButton = (ImageButton) findViewById(R.id.ibPlay);

        findViewById(R.id.butSetPhoneRinging).setOnClickListener(this);
        findViewById(R.id.butSetNotification).setOnClickListener(this);
        findViewById(R.id.butSetAlarm).setOnClickListener(this);
        findViewById(R.id.butSetContactRingtone).setOnClickListener(this);
        findViewById(R.id.butShare).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);

        progressBar = (SeekBar) findViewById(R.id.sbProgress);
        // The seek bar is read as thousandths of the track: 0 is the start and 1000 the end, the
        // scale the progress callback and the completion handler also use.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the thumb seeks, not each drag step. The product is taken as a
                // long so a long duration times 1000 cannot overflow int; duration 180000 with
                // progress 250 gives 180000 * 250 / 1000 = 45000.
                int pos = (int) ((long) player.getDuration() * seekBar.getProgress() / 1000L);
                player.seekTo(pos);
            }
        });
        playButton.setOnClickListener(this);

        // Listeners are attached before the load at the end of this method so that states and
        // ticks raised while loading reach them.
        player = new DefaultAudioPlayer();
        player.setStateListener(new AudioPlayer.PlayerStateListener() {
            @Override
            public void onStateChanged(PlayerState state) {
                // Keeps the play button icon in step with every state change, including ones the
                // button did not cause, such as completion.
                if(state.getState() == PlayerState.PLAYING) {
                    playButton.setImageResource(R.drawable.pause_black);
                } else {
                    playButton.setImageResource(R.drawable.play_black);
                }
                if(state.getState() == PlayerState.PREPARED) {
                    duration = player.getDuration();
                    // The right label counts down: it starts as minus the full length, and each
                    // progress tick then shows minus the time left.
                    audioTimeView.setText("-" + TimeFormatter.format(duration));
                    // Preview mode starts playing as soon as the file is prepared; mode 1 waits
                    // for the play button.
                    if(mode == 2) {
                        player.play();
                    }
                }
                if(state.getState() == PlayerState.COMPLETED) {
                    // Snaps the bar to 1000 and the labels to the full length, so the end is shown
                    // whatever the last progress tick reported.
                    progressBar.setProgress(1000);
                    currentTimeView.setText(TimeFormatter.format(duration));
                    audioTimeView.setText("-00:00");
                }
            }
        });
        player.setProgressListener(new AudioPlayer.PlayerProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                // The duration is cached once the player is prepared, else on the first progress
                // tick; the completion handler reads this cached value.
                if(duration == -1)
                    duration = player.getDuration();
                // The ratio is computed in float and scaled to thousandths: progress 45000 of
                // duration 180000 gives 0.25 * 1000 = 250.
                progressBar.setProgress((int) ((float) progress / duration * 1000.0f));
                currentTimeView.setText(TimeFormatter.format(progress));
                audioTimeView.setText("-" + TimeFormatter.format(duration - progress));
            }
        });
        player.load(filePath);
        // Both modes show the full path as the file name; only the success message's visibility
        // differs.
        if(mode == 2) {
            saveSucceedView.setVisibility(View.GONE);
            fileNameView.setText(filePath);
        } else {
            saveSucceedView.setVisibility(View.VISIBLE);
            fileNameView.setText(filePath);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ibPlay) {
            // The icon is set here at once, and the state listener sets it again when the player
            // reports its new state.
            if(player.isPlaying()) {
                player.pause();
                playButton.setImageResource(R.drawable.play_black);
            } else {
                player.play();
                playButton.setImageResource(R.drawable.pause_black);
            }
        }else if(v.getId() == R.id.butSetPhoneRinging) {
            // Sends a click analytics event before applying the ringtone.
            AnalyticsTracker.getInstance().sendEvent(
                    "\u70b9\u51fb",
                    "\u97f3\u9891\u8be6\u60c5-\u8bbe\u7f6e\u4e3a\u94c3\u58f0",
                    "");

            setPhoneRingtone();
        } else if(v.getId() == R.id.butSetNotification) {
            setNotificationSound();
        } else if(v.getId() == R.id.butSetAlarm) {
            setAlarmSound();
        } else if(v.getId() == R.id.butSetContactRingtone) {
            setContactRingtone();
        } else if(v.getId() == R.id.butShare) {
            shareAudio();
        } else if(v.getId() == R.id.btnDelete) {
            // The delete event is sent on the tap that opens the confirmation, before the user
            // answers it.
            confirmDelete();

            AnalyticsTracker.getInstance().sendEvent(
                    "\u70b9\u51fb",
                    "\u97f3\u9891\u8be6\u60c5-\u5220\u9664",
                    "");
        }
    }

    /**
     * dismiss() in both button handlers resolves to this audio dialog, since View.OnClickListener
     * has no such method. The confirm path deletes first, and Cancel also closes the audio dialog.
     */
    private void confirmDelete() {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setOkButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAudio();
                dismiss();
            }
        });
        dialog.setCancelButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dialog.show();
    }

    private void deleteAudio() {
        // The name is taken before the delete so the success toast can still show it.
        String fileName = new File(filePath).getName();
        // If the file delete fails, an error alert is shown instead of the success toast, and the
        // media store row stays.
        if(!new File(filePath).delete()) {
            // The alert is not cancelable, so its OK button is the way out; both of its handlers
            // call dismiss() on this audio dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getResources().getText(R.string.alert_title_failure))
                    .setMessage(getContext().getResources().getText(R.string.delete_failed))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dismiss();
                        }
                    }).setCancelable(false).show();
            return;
        }
        // The media store row is removed only after the file is gone; the dialog then closes and
        // the toast names the deleted file.
        getContext().getContentResolver().delete(audioUri, null, null);
        dismiss();
        Toast.makeText(getContext(), getContext().getResources().getString(R.string.delete_succeed, fileName), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts ContactActivity explicitly with ACTION_EDIT, the audio URI as data and the file name
     * in the "title" extra. Any exception from starting it is swallowed, and the method returns
     * true in every case.
     */
    private boolean setContactRingtone() {
        try {
            String title = new File(filePath).getName();
            Intent intent = new Intent(Intent.ACTION_EDIT, audioUri);
            intent.putExtra("title", title);
            intent.setClass(getContext(), ContactActivity.class);
            getContext().startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Offers the audio to any app that accepts an audio stream, through a chooser titled with the
     * file name, which is also passed as the subject.
     */
    private void shareAudio() {
        String title = new File(filePath).getName();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("audio/*");
        i.putExtra(Intent.EXTRA_STREAM, audioUri);
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(Intent.createChooser(i, title));
    }

    private void setPhoneRingtone() {
        // Writing the default ringtone needs the user's grant to write system settings; without
        // it the system screen that grants it opens instead.
        if (!FileUtils.canWriteSettings(getContext())) return;
        // Sets the system-wide default ringtone to this URI; the two methods below do the same for
        // the notification and alarm sound types.
        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, audioUri);
        Toast.makeText(getContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as setPhoneRingtone, for the default notification sound.
     */
    private void setNotificationSound() {
        if (!FileUtils.canWriteSettings(getContext())) return;
        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION, audioUri);
        Toast.makeText(getContext(), R.string.default_notification_success_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as setPhoneRingtone, for the default alarm sound.
     */
    private void setAlarmSound() {
        if (!FileUtils.canWriteSettings(getContext())) return;
        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM, audioUri);
        Toast.makeText(getContext(), R.string.default_alarm_success_message, Toast.LENGTH_SHORT).show();
    }
}
