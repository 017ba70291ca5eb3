/*
 * Lets the user pick a time range on an audio waveform with two draggable markers, play it back,
 * and then cut, delete, insert into, mix with, undo or redo, or export that range. Audio comes
 * either from a file path through loadFile or from a recording session through startRecording.
 * Each path produces an AudioRegion and a SamplePlayer, after which afterLoad resets the pixel
 * state and redraws. Loading, edits and export run on MyApp's executor and post their UI work back
 * through the Handler. Positions are kept in waveform pixels at the current zoom, and
 * updateDisplay eases the scroll, applies flings, tracks playback and lays out the markers; setup
 * must run before setInputSource because loading uses the activity and listener it stores.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.ad.InterstitialAdManager;
import com.lordavia.videomp3converter.activity.AudioActivity;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.audio.AudioFormats;
import com.lordavia.videomp3converter.audioedit.AudioRegion;
import com.lordavia.videomp3converter.audio.util.error.CodecException;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.xiaomi.videotomp3converter.R;
import com.ringdroid.MarkerView;
import com.ringdroid.SamplePlayer;
import com.ringdroid.SongMetadataReader;
import com.ringdroid.WaveformView;

import java.io.File;
import java.io.IOException;

/**
 * 裁剪/合并/插入音频
 */
public class AudioMakerView extends LinearLayout implements MarkerView.MarkerListener, WaveformView.WaveformListener {
    /**
     * Screen density taken in setup; it scales the marker offsets and margins from dp to pixels
     * and is passed to recomputeHeights.
     */
    private float density;
    /**
     * The edit menu popup currently shown; showEditMenu builds a new one on each call, and any
     * menu click dismisses it.
     */
    private PopupWindow editPopup = null;

    /**
     * Shows the loaded name and duration after a load or edit, or the exception text when loading
     * or recording fails.
     */
    private TextView infoText;
    /**
     * 错误提示内容
     */
    private String errorText;

    /**
     * Vertical placement used in updateDisplay: the start marker sits markerTopMargin below the
     * top, and the end marker sits markerBottomMargin above the bottom of the waveform.
     */
    private int markerTopMargin;
    private int markerBottomMargin;
    /**
     * Width in pixels of the whole audio at the current zoom; marker positions are clamped to
     * 0..maxPos and scroll goals to 0..maxPos minus half the view width. Zero until audio is
     * loaded.
     */
    private int maxPos;
    /**
     * Selection bounds in waveform pixels, not seconds; they are converted to seconds only when an
     * edit or export is started, and zoom callbacks refresh them from the waveform.
     */
    private int startPos;
    private int endPos;
    private int lastStartPos;
    private int lastEndPos;
    /**
     * True from a waveform or marker touch-down until its release; while set, updateDisplay skips
     * fling and easing, and setOffsetGoalNoUpdate ignores new goals.
     */
    private boolean isDragging;
    /**
     * X of the current touch-down, shared by waveform and marker drags; on a short tap it plus
     * offset gives the tapped pixel.
     */
    private float touchStartX;
    /**
     * Values captured at touch-down so each move is computed from the drag start instead of adding
     * up per-move deltas.
     */
    private int offsetAtDragStart;
    private int markerStartPosAtDrag;
    private int markerEndPosAtDrag;
    /**
     * Pixel of the audio shown at the waveform's left edge; updateDisplay moves it toward
     * offsetGoal a step at a time.
     */
    private int offset;
    private int offsetGoal;
    /**
     * Remaining fling speed; each updateDisplay moves offset by a thirtieth of it and brings it 80
     * closer to zero.
     */
    private int flingVelocity;
    private boolean isPlaying;
    /**
     * Measured width of the waveform, refreshed on each waveformDraw; half of it is used to centre
     * a position.
     */
    private int viewWidth;
    /**
     * Set by key-driven marker moves; while set, waveformDraw does not keep easing toward
     * offsetGoal. Cleared on key-up or marker focus.
     */
    private boolean isMarkerMoving;
    /**
     * Millisecond position where playback stops, chosen in startPlayback; updateDisplay stops
     * playback once the player reaches it.
     */
    private int playEndMs;
    /**
     * 可否加载
     */
    public boolean isLoading;
    /**
     * Millisecond position playback started from; the lower limit for rewind and for tap-to-seek
     * while playing.
     */
    private int playStartMs;
    /**
     * Time of the waveform touch-down; a release within 300 ms of it is handled as a tap.
     */
    private long touchDownTime;

    /**
     * Host activity stored by setup; used for display metrics, starting the audio picker, the
     * dialogs and finish.
     */
    private Activity activity;

    /**
     * Horizontal shifts so each marker's pointer lines up with its selection edge: 46 dp for the
     * start marker and 48 dp for the end marker.
     */
    private int startMarkerOffset;
    private int endMarkerOffset;
    /**
     * 编辑监听
     */
    private AudioMakerListener editListener;
    /**
     * 独立编辑
     */
    private boolean standaloneMode;

    /**
     * 下面播放控制按钮
     */
    private ImageButton playButton;
    /**
     * While playing these jump 5 s within the playback range; while stopped they focus the start
     * or end marker.
     */
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    /**
     * Show selection times as seconds with two decimals; the shared TextWatcher turns typed values
     * back into marker positions.
     */
    private TextView startText;
    private TextView endText;

    /**
     * 选择按钮
     */
    private View selectButton;
    /**
     * 撤销按钮
     */
    private ImageView undoButton;
    /**
     * 恢复按钮
     */
    private ImageView redoButton;
    /**
     * 录音按钮
     */
    private View recordButton;

    /**
     * Created in the constructor, so it posts to the thread that built the view; executor tasks
     * use it to run their UI updates there.
     */
    private Handler handler;

    /**
     * Modal dialog for edits run by runWithProgress; created once and reused, and dismissed by
     * reloadAfterEdit or by the error paths.
     */
    private ProgressDialog progressDialog;

    /**
     * Dialog for loading and saving; showLoadingDialog reuses it, saveSelection replaces it,
     * release dismisses and clears it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Created once in showSaveDialog and reused, so a directory passed to setSelectDirectoryResult
     * applies to the same dialog instance.
     */
    private SaveFileDialog saveDialog;

    /**
     * 显示波形图
     */
    private WaveformView waveformView;
    /**
     * 开始的标记view
     */
    private MarkerView startMarker;
    /**
     * 结束的标记view
     */
    private MarkerView endMarker;
    /**
     * 播放器
     */
    private SamplePlayer player;
    /**
     * 音频区
     */
    private AudioRegion soundFile;
    /**
     * 源路径
     */
    private String sourcePath;

    private File recordFile;
    /**
     * Latest recorded length in seconds, written in the recording progress callback and read by
     * the posted runnable that formats the dialog time.
     */
    private double recordSeconds;

    /**
     * Time of the last recording time update; updates closer together than 5 ms are dropped.
     */
    private long lastProgressUpdate;
    /**
     * 歌曲标题
     */
    private String title;
    /**
     * 表演者
     */
    private String artist;
    /**
     * 应用名称
     */
    private String appName;
    /**
     * Time stamp refreshed by the load progress listener at most every 100 ms.
     */
    private long lastLoadProgressTime;
    /**
     * 载入结束后finish
     */
    private boolean finishAfterLoad;

    /**
     * initViews inflates and wires the children before the Handler exists; the Handler is only
     * used by later callbacks.
     */
    public AudioMakerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        handler = new Handler();
    }

    public AudioMakerView(Context context) {
        this(context, null);
    }

    /**
     * Keeps the waveform zoom across a configuration change and, 500 ms later, refocuses the start
     * marker and recomputes heights and positions before redrawing.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.v("Ringdroid", "AudioMakerView onConfigurationChanged");

        // Read before the super call so the zoom level in use before the change is the one
        // restored.
        final int saveZoomLevel = waveformView.getZoomLevel();
        super.onConfigurationChanged(newConfig);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMarker.requestFocus();
                markerFocus(startMarker);

                waveformView.setZoomLevel(saveZoomLevel);
                waveformView.recomputeHeights(density);
                updateDisplay();
            }
        }, 500);
    }

    /**
     * Ends a load in progress by making the load listener return false, closes the loading dialog
     * and frees the player; the player field is set to null, so a second call skips the player
     * steps.
     */
    public void release() {
        isLoading = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (player != null) {
            // stop is only called from the playing or paused state; release is called in every
            // case.
            if (player.isPlaying() || player.isPaused()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    public void pauseIfPlaying() {
        if (isPlaying) {
            stopPlayback();
        }
    }

    /**
     * Must run before setInputSource: it stores the activity and listener that loading and
     * recording call, and computes density from the activity's default display.
     */
    public void setup(Activity activity, AudioMakerListener listener, boolean standaloneMode) {
        this.standaloneMode = standaloneMode;
        this.editListener = listener;
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // At density 2.0 these give 92, 96, 20 and 20 pixels.
        startMarkerOffset = (int) (46f * density);
        endMarkerOffset = (int) (48f * density);
        markerTopMargin = (int) (10f * density);
        markerBottomMargin = (int) (10f * density);

        // Standalone mode hides the select and record buttons and keeps undo and redo; otherwise
        // select and record are shown and undo and redo are hidden.
        if (standaloneMode) {
            selectButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
            redoButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The value "record" starts a recording session; any other value is treated as a file path. A
     * null value throws on equals.
     */
    public void setInputSource(String inputSource) {
        this.sourcePath = inputSource;

        if (!this.sourcePath.equals("record")) {
            loadFile();
        } else {
            startRecording();
        }
    }


    /**
     * 插入一段音频，在后台执行
     *
     * @param region   要插入的音频
     * @param start    开始时间
     * @param end      结束时间
     * @param position 插入位置
     */
    public void insertClip(final AudioRegion region, final double start, final double end, final int position) {
        // Shows the progress dialog and stops playback, then inserts on the executor; success
        // reloads through reloadAfterEdit, and a CodecException dismisses the dialog and shows a
        // toast on the UI thread.
        runWithProgress(new Runnable() {
            @Override
            public void run() {
                try {
                    soundFile.insert(region, start, end, position);
                    reloadAfterEdit();
                } catch (CodecException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), R.string.not_process_this_file, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * 显示混合选取的音频对话框
     *
     * @param region   混合的音频区域
     * @param startSec 混合区域的开始时间
     * @param endSec   混合区域的结束时间
     */
    public void showMixDialog(final AudioRegion region, final double startSec, final double endSec) {
        // The full audio length in seconds and the negated clip length go to the dialog; the
        // volume and offset it confirms are passed to mix, which runs in the background like
        // insertClip.
        double maxPosition = waveformView.pixelsToSeconds(waveformView.maxPos());
        new CompoundOffsetDialog(activity, maxPosition, -(endSec - startSec), new CompoundOffsetDialog.CompoundListener() {
            @Override
            public void onCompoundConfirmed(final float volume, final double offset) {
                runWithProgress(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            soundFile.mix(region, startSec, endSec, offset, volume);
                            reloadAfterEdit();
                        } catch (CodecException e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(getContext(), R.string.not_process_this_file, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }).show();
    }

    /**
     * Runs from the constructor, before setup; the click handlers it installs use the activity and
     * listener, so they only work once setup has stored them.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.makerview, this, true);

        waveformView = (WaveformView) findViewById(R.id.waveform);
        startMarker = (MarkerView) findViewById(R.id.startmarker);
        endMarker = (MarkerView) findViewById(R.id.endmarker);

        infoText = (TextView) findViewById(R.id.info);

        startText = (TextView) findViewById(R.id.starttext);
        // One watcher serves both fields; it checks which field has focus to know which marker to
        // move.
        startText.addTextChangedListener(timeTextWatcher);
        endText = (TextView) findViewById(R.id.endtext);
        endText.addTextChangedListener(timeTextWatcher);

        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        rewindButton = (ImageButton) findViewById(R.id.rew);
        rewindButton.setOnClickListener(rewindClickListener);
        forwardButton = (ImageButton) findViewById(R.id.ffwd);
        forwardButton.setOnClickListener(forwardClickListener);

        TextView markStartButton = (TextView) findViewById(R.id.mark_start);
        markStartButton.setOnClickListener(markStartClickListener);
        TextView markEndButton = (TextView) findViewById(R.id.mark_end);
        markEndButton.setOnClickListener(markEndClickListener);

        // Initial state before any audio: no length.
        maxPos = 0;
        lastStartPos = -1;
        lastEndPos = -1;


        // This view receives waveform touch, fling, zoom and draw callbacks, and both markers'
        // drag, key and focus callbacks.
        waveformView.setListener(this);

        startMarker.setListener(this);
        startMarker.setAlpha(1f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        // Tapping either marker opens the edit menu below it.
        startMarker.setOnClickListener(markerClickListener);


        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarker.setOnClickListener(markerClickListener);

        selectButton = findViewById(R.id.selectAudio);
        undoButton = (ImageView) findViewById(R.id.repeal);
        redoButton = (ImageView) findViewById(R.id.redo);
        recordButton = findViewById(R.id.record);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the audio list in select mode; the activity receives the chosen result
                // under request code 1.
                Intent intent = new Intent(activity, AudioActivity.class);
                intent.putExtra("EXTRA_IS_SELECT", true);
                activity.startActivityForResult(intent, 1);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });

        // Stays disabled until afterLoad finds undo history.
        undoButton.setEnabled(false);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With KEY_IS_TIP_REPEAL true the undo runs at once; otherwise a RepealTipDialog
                // is shown first and the undo only runs from its click listener. Both paths undo
                // in the background and reload the display.
                if (soundFile.hasUndo()) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                    boolean isTipRepeal = sharedPreferences.getBoolean("KEY_IS_TIP_REPEAL", false);
                    if (isTipRepeal) {
                        runWithProgress(new Runnable() {
                            @Override
                            public void run() {
                                soundFile.undo();
                                reloadAfterEdit();
                            }
                        });
                    } else {
                        new RepealTipDialog(getContext(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runWithProgress(new Runnable() {
                                    @Override
                                    public void run() {
                                        soundFile.undo();
                                        reloadAfterEdit();
                                    }
                                });

                            }
                        }).show();
                    }
                }
            }
        });
        redoButton.setEnabled(false);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as undo: run at once when KEY_IS_TIP_REPEAL is true, otherwise only
                // after the RepealTipDialog click, followed by a reload.
                if (soundFile.hasRedo()) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                    boolean isTipRepeal = sharedPreferences.getBoolean("KEY_IS_TIP_REPEAL", false);
                    if (isTipRepeal) {
                        runWithProgress(new Runnable() {
                            @Override
                            public void run() {
                                soundFile.redo();
                                reloadAfterEdit();
                            }
                        });
                    } else {
                        new RepealTipDialog(getContext(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runWithProgress(new Runnable() {
                                    @Override
                                    public void run() {
                                        soundFile.redo();
                                        reloadAfterEdit();
                                    }
                                });

                            }
                        }).show();
                    }
                }
            }
        });
    }

    /**
     * Show the recording dialog.
     */
    private void startRecording() {
        // Tells the host a recording is starting, stops playback and clears the title and artist
        // of any previous audio before the dialog is built.
        editListener.onPrepareRecord();
        if (isPlaying) {
            stopPlayback();
        }
        recordFile = null;
        title = null;
        artist = null;

        final RecordingDialog dialog = new RecordingDialog(getContext());
        lastProgressUpdate = System.currentTimeMillis();

        // Progress reports update the dialog's time display, and returning true lets recording
        // continue; onLoaded installs the finished recording as the current audio.
        final AudioRegion recordRegion = AudioRegion.createForRecording(new AudioRegion.AudioLoadListener() {
            @Override
            public boolean onProgress(double recordedSeconds) {
                long now = System.currentTimeMillis();
                // Throttle: the dialog time is only posted when more than 5 ms have passed since
                // the last post.
                if (now - lastProgressUpdate > 5) {
                    recordSeconds = recordedSeconds;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: 75.5 s gives min 1 and sec 15.5, and %05.2f gives "15.50",
                            // so the dialog shows "1:15.50"; 5.3 s gives "0:05.30".
                            int min = (int) (recordSeconds / 60);
                            float sec = (float) (recordSeconds - 60 * min);
                            String seconds = String.format("%05.2f", sec);
                            dialog.setTime(String.format("%d:%s", min, seconds));
                        }
                    });
                    lastProgressUpdate = now;
                }
                return true;
            }

            @Override
            public void onLoaded(AudioRegion region) {
                // Replaces any previous audio and player with the recording, then on the UI thread
                // rebuilds the display and closes the dialog.
                soundFile = region;
                if (player != null) {
                    player.release();
                }
                player = new SamplePlayer(soundFile);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        afterLoad();
                        dialog.dismiss();
                    }
                });
            }
        });

        // A tap on start/pause begins recording through runRecording when the region is
        // stopped, and resets the region otherwise.
        final RecordingDialog.RecordListener recordListener = new RecordingDialog.RecordListener() {
            @Override
            public void onStartPause() {
                if (recordRegion.isStopped()) {
                    runRecording(recordRegion, dialog);
                } else {
                    recordRegion.reset();
                }
            }

            @Override
            public void onConfirm() {
                // Confirm only stops the recording region; the result arrives through onLoaded.
                recordRegion.stop();
            }

            @Override
            public void onStop() {
                // Stop cancels the recording; in standalone mode the activity finishes, otherwise
                // the host learns whether any audio is loaded at all.
                recordRegion.cancel();
                if (standaloneMode) {
                    // Also read by the runRecording task after its startRecording call returns,
                    // which then finishes the activity.
                    finishAfterLoad = true;
                    activity.finish();
                } else {
                    editListener.onFinished(soundFile == null);
                }
            }
        };
        // Cleared before the dialog is shown so only a stop in this session requests a finish.
        finishAfterLoad = false;
        dialog.setListener(recordListener);
        dialog.show();
    }

    /**
     * Runs startRecording on the executor after enabling the dialog controls on the UI thread; the
     * isStopped and finishAfterLoad checks run once that call returns.
     */
    private void runRecording(final AudioRegion recordRegion, final RecordingDialog dialog) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.enableControls();
                        }
                    });

                    recordRegion.startRecording();

                    if (recordRegion == null) {
                        dialog.dismiss();
                        // There was an error during recording, dismiss the recording dialog
                        // and show alert window
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showErrorResource(new Exception(), R.string.record_error);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }

                    if (recordRegion.isStopped()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.resetControls();
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();

                    errorText = e.toString();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            infoText.setText(errorText);
                            dialog.dismiss();
                            showErrorResource(e, R.string.record_error);
                        }
                    });
                    return;
                }

                if (finishAfterLoad) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Stops playback, notifies the host, reads title and artist from the file's metadata and shows
     * the loading dialog before opening the file in the background.
     */
    private void loadFile() {
        // Stop playback
        if (isPlaying) {
            stopPlayback();
        }

        editListener.onPrepareLoad(this);

        SongMetadataReader metadata = new SongMetadataReader(activity, sourcePath);
        title = metadata.mTitle;
        artist = metadata.mArtist;

        lastLoadProgressTime = System.currentTimeMillis();
        isLoading = true;
        finishAfterLoad = false;
        showLoadingDialog();
        // Load the sound file in a background thread
        final AudioRegion.ProgressListener listener = new AudioRegion.ProgressListener() {
            @Override
            public boolean onProgress(double fractionComplete) {
                long now = System.currentTimeMillis();
                if (now - lastLoadProgressTime > 100) {
                    lastLoadProgressTime = now;
                }
                return isLoading;
            }
        };

        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // App name fetched up front for use in the extension error messages.
                    appName = getContext().getString(R.string.app_name_common);
                    File soundFile = new File(sourcePath);
                    // Try to load the file
                    AudioRegion region = AudioRegion.open(soundFile.getAbsolutePath(), listener);
                    // Unrecognized file: the message depends on the lower-cased extension.
                    // Example: "Song.XYZ" splits into ["song", "xyz"], giving the bad extension
                    // text plus " xyz"; "song" has one part and gives the no-extension text.
                    if (region == null) {
                        loadingDialog.dismiss();
                        String[] components = soundFile.getName().toLowerCase().split("\\.");
                        final String message;
                        if (components.length < 2) {
                            message = getResources().getString(R.string.no_extension_error, appName);
                        } else {
                            String errorInfo = getResources().getString(R.string.bad_extension_error, appName);
                            message = errorInfo + " " + components[components.length - 1];
                        }
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showError(new Exception(), message);
                            }
                        };
                        handler.post(runnable);
                        return;
                    } else {
                        // The qualified name is needed because the local File named soundFile
                        // shadows the field.
                        AudioMakerView.this.soundFile = region;
                        player = new SamplePlayer(AudioMakerView.this.soundFile);
                    }
                    // Shows the result only while loading is still wanted; otherwise the region
                    // stays unused, and the activity finishes only if finishAfterLoad was set.
                    if (isLoading) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                afterLoad();
                            }
                        };
                        handler.post(runnable);
                    } else {
                        if (finishAfterLoad) {
                            activity.finish();
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            infoText.setText(e.toString());
                            showErrorResource(e, R.string.read_error);
                        }
                    });
                }
            }

        });
    }

    /**
     * Runs on the UI thread after every load, recording and edit: syncs undo and redo with the
     * region's history, hands the region to the waveform, rereads maxPos, scrolls back to the
     * start and selects the first 15 s.
     */
    private void afterLoad() {
        if (soundFile.hasUndo()) {
            undoButton.setEnabled(true);
        } else {
            undoButton.setEnabled(false);
        }

        if (soundFile.hasRedo()) {
            redoButton.setEnabled(true);
        } else {
            redoButton.setEnabled(false);
        }

        waveformView.setSoundFile(soundFile);
        waveformView.recomputeHeights(density);
        maxPos = waveformView.maxPos();
        lastStartPos = -1;
        lastEndPos = -1;

        isDragging = false;

        offset = 0;
        offsetGoal = 0;
        flingVelocity = 0;
        resetSelection();

        // Example: for 10 s of audio the 15 s end exceeds maxPos, so it is cut to maxPos and the
        // selection covers the whole file.
        if (endPos > maxPos) {
            endPos = maxPos;
        }

        updateTimeFields();

        // The info line is the region name, the total duration as seconds with two decimals, and
        // the unit text.
        CharSequence duration = formatPixelTime(maxPos);
        CharSequence exp = soundFile.getName() + ", " + duration + " " + getResources().getString(R.string.unit_s);

        infoText.setText(exp);

        updateDisplay();
    }

    /**
     * Synchronized with stopPlayback and startPlayback, so playback state changes do not
     * interleave with a redraw step.
     */
    private synchronized void updateDisplay() {
        // While playing, the playhead is kept centred by aiming offsetGoal at the play position
        // minus half the view width. Playback stops once the position reaches playEndMs.
        if (isPlaying) {
            int positionMs = player.getCurrentPosition();
            int playbackPixel = waveformView.millisecsToPixels(positionMs);
            waveformView.setPlayback(playbackPixel);
            setOffsetGoalNoUpdate(playbackPixel - viewWidth / 2);
            if (positionMs >= playEndMs) {
                stopPlayback();
            }
        }

        int offsetDelta;

        if (!isDragging) {
            // Fling example: a velocity of 500 moves offset by 16 pixels (500 / 30 in integer
            // division) and drops to 420, then 340, and so on until it is within ±80 and becomes
            // 0.
            if (flingVelocity != 0) {
                offsetDelta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                offset += offsetDelta;

                // Keeps the view centre from passing the end of the audio and the left edge from
                // going below 0; reaching either limit stops the fling.
                if (offset + viewWidth / 2 > maxPos) {
                    offset = maxPos - viewWidth / 2;
                    flingVelocity = 0;
                }
                if (offset < 0) {
                    offset = 0;
                    flingVelocity = 0;
                }
                // The goal follows the fling so easing does not pull the view back afterwards.
                offsetGoal = offset;
            } else {
                // Easing moves a tenth of the remaining distance, but at least 1 pixel. Example:
                // from 0 toward 250 it steps 25, then 22, and so on, then 1 pixel at a time over
                // the last 10.
                offsetDelta = offsetGoal - offset;

                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }

                offset += offsetDelta;
            }
        }

        waveformView.setParameters(startPos, endPos, offset);
        waveformView.invalidate();

        // Accessibility descriptions carry each marker's time, for example the start marker label
        // plus "2.05".
        startMarker.setContentDescription(getResources().getText(R.string.start_marker) + " " + formatPixelTime(startPos));
        endMarker.setContentDescription(getResources().getText(R.string.end_marker) + " " + formatPixelTime(endPos));

        // Screen x of each marker: its pixel minus the scroll, shifted so the pointer meets the
        // edge. Example: startPos 300, offset 100 and a 92-pixel start offset give startX 108; the
        // end marker is placed by its right side.
        int startX = startPos - offset - startMarkerOffset;
        int endX = endPos - offset - endMarker.getWidth() + endMarkerOffset;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(startX, markerTopMargin, -startMarker.getWidth(), -startMarker.getHeight());
        startMarker.setLayoutParams(params);

        RelativeLayout.LayoutParams edParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The end marker's top margin puts its bottom markerBottomMargin above the waveform's
        // measured bottom.
        edParams.setMargins(endX, waveformView.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin,
                -startMarker.getWidth(), -startMarker.getHeight());
        endMarker.setLayoutParams(edParams);
    }

    private void updateTimeFields() {
        startText.setText(formatPixelTime(startPos));
        endText.setText(formatPixelTime(endPos));
    }

    /**
     * Ignored while dragging. Otherwise clamps the goal to 0..maxPos minus half the view width.
     * Example: maxPos 1000 and width 600 allow at most 700, so a request for 900 becomes 700; if
     * maxPos is below half the width the goal ends at 0.
     */
    private void setOffsetGoalNoUpdate(int offset) {
        if (isDragging) {
            return;
        }

        offsetGoal = offset;
        if (offsetGoal + viewWidth / 2 > maxPos) {
            offsetGoal = maxPos - viewWidth / 2;
        }
        if (offsetGoal < 0) {
            offsetGoal = 0;
        }
    }

    /**
     * Returns an empty string until the waveform is initialized with audio.
     */
    private String formatPixelTime(int px) {
        if ((waveformView != null) && waveformView.isInitialized()) {
            return formatSeconds(waveformView.pixelsToSeconds(px));
        } else {
            return "";
        }
    }

    /**
     * Turns a seconds value into "whole.hundredths" text, with the hundredths rounded to nearest.
     * wholeSeconds holds the whole-number part of time. For example, 12.345 gives 35 hundredths
     * and "12.35", and 2.05 gives 5 and "2.05".
     */
    private String formatSeconds(double time) {
        int wholeSeconds = (int) time;
        int hundredths = (int) (((time - wholeSeconds) * 100) + 0.5);

        // Rounding can reach 100 hundredths: 3.996 gives (int)(99.6 + 0.5) = 100, so it carries
        // into wholeSeconds and the result is "4.00". After a carry hundredths is always 0, so
        // multiplying it by 10 leaves it 0.
        if (hundredths >= 100) {
            wholeSeconds++;
            hundredths -= 100;
            if (hundredths < 10) {
                hundredths *= 10;
            }
        }

        return hundredths < 10 ? "" + wholeSeconds + ".0" + hundredths : "" + wholeSeconds + "." + hundredths;
    }

    /**
     * 加载时的对话框
     */
    private void showLoadingDialog() {
        // Created once; its cancel handler clears isLoading, which the load listener returns.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setMessage(getContext().getString(R.string.loading));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isLoading = false;
                }
            });
        }
        loadingDialog.show();
    }

    /**
     * 编辑时的对话框
     */
    private void showProgressDialog() {
        // Not cancelable, so the dialog stays until the edit's own completion or error path
        // dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getContext().getString(R.string.operating));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Does nothing when err is null. Otherwise logs and shows a non-cancelable alert whose OK
     * finishes the activity in standalone mode or tells the host whether any audio is loaded.
     */
    private void showError(Exception err, CharSequence message) {
        if (err != null) {
            Log.e("Ringdroid", "Error: " + message);
            Log.e("Ringdroid", "error", err);

            CharSequence title = getResources().getText(R.string.alert_title_failure);
            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (standaloneMode) {
                                activity.finish();
                            } else {
                                editListener.onFinished(soundFile == null);
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void showErrorResource(Exception err, int resourceId) {
        CharSequence message = getResources().getText(resourceId);
        showError(err, message);
    }

    /**
     * Selects the first 15 seconds; afterLoad cuts the end to maxPos for shorter audio.
     */
    private void resetSelection() {
        startPos = waveformView.secondsToPixels(0.0);
        endPos = waveformView.secondsToPixels(15.0);
    }

    /**
     * Pauses rather than stops, so startPlayback can later seek and start the same player;
     * setPlayback(-1) hides the playhead.
     */
    private synchronized void stopPlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        waveformView.setPlayback(-1);
        isPlaying = false;
        updatePlayButton();
    }

    /**
     * Works as a toggle: while playing it only stops. The stop point depends on where play starts:
     * before the selection it stops at the selection start, after it at the end of the audio,
     * inside it at the selection end. Example: start 50, selection 100..300 gives playEndMs at
     * pixel 100.
     */
    private synchronized void startPlayback(int startPosition) {
        if (isPlaying) {
            stopPlayback();
            return;
        }
        if (player != null) {
            try {
                playStartMs = waveformView.pixelsToMillisecs(startPosition);
                if (startPosition < startPos) {
                    playEndMs = waveformView.pixelsToMillisecs(startPos);
                } else if (startPosition > endPos) {
                    playEndMs = waveformView.pixelsToMillisecs(maxPos);
                } else {
                    playEndMs = waveformView.pixelsToMillisecs(endPos);
                }

                // Reaching the end of the audio also resets the play state and button.
                player.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion() {
                        stopPlayback();
                    }

                });
                // The flag is set before updateDisplay so the first redraw already tracks the
                // playhead.
                isPlaying = true;
                player.seekTo(playStartMs);
                player.start();
                updateDisplay();
                updatePlayButton();
            } catch (Exception e) {
                showErrorResource(e, R.string.play_error);
                return;
            }
        }
    }

    private void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.pause_min);
            playButton.setContentDescription(getResources().getText(R.string.stop));
        } else {
            playButton.setImageResource(R.drawable.play_min);
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
    }

    /**
     * Limits a pixel to 0..maxPos; used for marker positions and for the waveform drag offset.
     */
    private int clampPixel(int pixel) {
        if (pixel < 0) {
            pixel = 0;
        } else if (pixel > maxPos) {
            pixel = maxPos;
        }
        return pixel;
    }

    /**
     * Aims the scroll so the start marker is centred; the NoUpdate variants only set the goal, and
     * the redraw happens later.
     */
    private void scrollToStart() {
        setOffsetGoal(startPos - viewWidth / 2);
    }

    private void scrollToStartNoUpdate() {
        setOffsetGoalNoUpdate(startPos - viewWidth / 2);
    }

    private void scrollToEnd() {
        setOffsetGoal(endPos - viewWidth / 2);
    }

    private void scrollToEndNoUpdate() {
        setOffsetGoalNoUpdate(endPos - viewWidth / 2);
    }

    private void setOffsetGoal(int offsetGoal) {
        setOffsetGoalNoUpdate(offsetGoal);
        updateDisplay();
    }

    /**
     * Callbacks to the host; insert positions passed from the edit menu are 0 for the front and -1
     * for the end.
     */
    public interface AudioMakerListener {
        void onPrepareRecord();

        void onMixRequested(AudioRegion region, double startMarker, double endMarker);

        void onInsertRequested(AudioRegion region, double startMarker, double endMarker, int position);

        void onPrepareLoad(AudioMakerView audioMakerView);

        void onFinished(boolean hasNoFile);
    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            // Plays from the selection start, or stops if already playing.
            startPlayback(startPos);
        }
    };

    private View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (isPlaying) {
                // Jumps back 5 s, but not before where this playback started.
                int newPos = player.getCurrentPosition() - 5000;
                if (newPos < playStartMs) {
                    newPos = playStartMs;
                }
                player.seekTo(newPos);
            } else {
                startMarker.requestFocus();
                markerFocus(startMarker);
            }
        }
    };

    private View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (isPlaying) {
                // Jumps forward 5 s, but not past where this playback stops.
                int newPos = player.getCurrentPosition() + 5000;
                if (newPos > playEndMs) {
                    newPos = playEndMs;
                }
                player.seekTo(newPos);
            } else {
                endMarker.requestFocus();
                markerFocus(endMarker);
            }
        }
    };

    private View.OnClickListener markStartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (isPlaying) {
                // Only while playing: the start marker jumps to the current play position.
                startPos = waveformView.millisecsToPixels(player.getCurrentPosition());
                updateDisplay();
                updateTimeFields();
            }
        }
    };


    private View.OnClickListener markEndClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (isPlaying) {
                // Only while playing: the end marker jumps to the current play position and
                // playback stops.
                endPos = waveformView.millisecsToPixels(player.getCurrentPosition());
                updateDisplay();
                stopPlayback();

                updateTimeFields();
            }
        }
    };

    private TextWatcher timeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Only the focused field is parsed into a marker position, kept within the audio like a
        // dragged marker. Text that does not parse as a number, or text typed before any audio is
        // loaded, leaves the positions unchanged.
        @Override
        public void afterTextChanged(Editable s) {
            if (soundFile == null) {
                return;
            }
            if (startText.hasFocus()) {
                try {
                    String startTextStr = startText.getText().toString();
                    double startTime = Double.parseDouble(startTextStr);
                    startPos = clampPixel(waveformView.secondsToPixels(startTime));
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            if (endText.hasFocus()) {
                try {
                    String endTextStr = endText.getText().toString();
                    double endTime = Double.parseDouble(endTextStr);
                    endPos = clampPixel(waveformView.secondsToPixels(endTime));
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
        }
    };

    private View.OnClickListener markerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditMenu(v);
        }
    };

    private View.OnClickListener editMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The selection is converted to seconds up front. Cut and delete run in the background
            // with a reload afterwards; insert and mix are handed to the host with the current
            // region and range.
            final double startSecond = waveformView.pixelsToSeconds(startPos);
            final double endSecond = waveformView.pixelsToSeconds(endPos);

            if (v.getId() == R.id.cut) { // Cut
                runWithProgress(new Runnable() {
                    @Override
                    public void run() {
                        soundFile.cut(startSecond, endSecond);
                        reloadAfterEdit();
                    }
                });
            } else if (v.getId() == R.id.delete) { // Delete
                runWithProgress(new Runnable() {
                    @Override
                    public void run() {
                        soundFile.delete(startSecond, endSecond);
                        reloadAfterEdit();
                    }
                });
            } else if (v.getId() == R.id.add_front) { // Add
                // Position 0 asks for an insert at the front; -1 at the end.
                editListener.onInsertRequested(soundFile, startSecond, endSecond, 0);
            } else if (v.getId() == R.id.add_behind) { // Add
                editListener.onInsertRequested(soundFile, startSecond, endSecond, -1);
            } else if (v.getId() == R.id.compound) {
                editListener.onMixRequested(soundFile, startSecond, endSecond);
            }

            // Dismissed after any menu item click.
            editPopup.dismiss();
        }
    };

    /**
     * Shows the modal dialog and stops playback on the UI thread before queuing the task; the task
     * must end by posting reloadAfterEdit or by dismissing the dialog itself, or the dialog stays
     * up.
     */
    private void runWithProgress(Runnable runnable) {
        showProgressDialog();
        if (isPlaying) {
            stopPlayback();
        }
        MyApp.getExecutor().execute(runnable);
    }

    /**
     * 编辑后重新加载
     */
    private void reloadAfterEdit() {
        // Safe to call from a worker: it posts to the UI thread, rebuilds the player over the
        // edited region, closes the progress dialog and runs afterLoad, which also resets the
        // selection and scroll.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.release();
                }
                player = new SamplePlayer(soundFile);
                progressDialog.dismiss();
                afterLoad();
            }
        });
    }

    @Override
    public void waveformDraw() {
        // Called on each waveform draw; it refreshes the width and only requests another step
        // while something moves, so updateDisplay's invalidate keeps the animation going until
        // easing, playback and fling have all stopped.
        viewWidth = waveformView.getMeasuredWidth();
        if (offsetGoal != offset && !isMarkerMoving) {
            updateDisplay();
        } else if (isPlaying) {
            updateDisplay();
        } else if (flingVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void waveformTouchStart(float x) {
        // A new touch stops any fling in progress.
        isDragging = true;
        touchStartX = x;
        offsetAtDragStart = offset;
        flingVelocity = 0;
        touchDownTime = System.currentTimeMillis();
    }

    @Override
    public void waveformTouchMove(float x) {
        // The view moves opposite to the finger: dragging 50 pixels to the left raises the offset
        // by 50, within 0..maxPos.
        offset = clampPixel((int) (offsetAtDragStart + (touchStartX - x)));
        updateDisplay();
    }

    @Override
    public void waveformTouchEnd() {
        isDragging = false;
        // The goal is set to where the drag ended so no easing follows.
        offsetGoal = offset;
        long elapsed = System.currentTimeMillis() - touchDownTime;
        // A release within 300 ms counts as a tap on pixel touchStartX + offset: while playing it
        // seeks there if inside the play range and stops otherwise; while stopped it starts
        // playing from there.
        if (elapsed < 300) {
            if (isPlaying) {
                int seekMs = waveformView.pixelsToMillisecs((int) (touchStartX + offset));
                if (seekMs >= playStartMs && seekMs < playEndMs) {
                    player.seekTo(seekMs);
                } else {
                    stopPlayback();
                }
            } else {
                startPlayback((int) (touchStartX + offset));
            }
        }
    }

    @Override
    public void waveformFling(float velocity) {
        isDragging = false;
        offsetGoal = offset;
        // Negated so a leftward fling, with negative velocity, scrolls forward through the audio.
        flingVelocity = (int) (-velocity);
        updateDisplay();
    }

    @Override
    public void waveformZoomIn() {
        // The waveform rescales its own selection, length and scroll on zoom; they are copied back
        // so this view's pixel state matches the new scale.
        waveformView.zoomIn();
        startPos = waveformView.getStart();
        endPos = waveformView.getEnd();
        maxPos = waveformView.maxPos();
        offset = waveformView.getOffset();
        offsetGoal = offset;
        updateDisplay();
        updateTimeFields();
    }

    @Override
    public void waveformZoomOut() {
        // Same as zoom in: after the waveform rescales, its positions are copied back.
        waveformView.zoomOut();
        startPos = waveformView.getStart();
        endPos = waveformView.getEnd();
        maxPos = waveformView.maxPos();
        offset = waveformView.getOffset();
        offsetGoal = offset;
        updateDisplay();
        updateTimeFields();
    }

    @Override
    public void markerDraw() {

    }

    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        // Marker drags reuse isDragging and touchStartX but keep their own start snapshots.
        isDragging = true;
        touchStartX = x;
        markerStartPosAtDrag = startPos;
        markerEndPosAtDrag = endPos;
    }

    @Override
    public void markerTouchMove(MarkerView marker, float x) {
        // Dragging the start marker shifts the whole selection, and each end is clamped
        // separately, so at an edge the width shrinks. Example: 100..300 with maxPos 350 and a
        // drag of +100 gives 200..350. Dragging the end moves only the end, never before the
        // start.
        float delta = x - touchStartX;
        if (marker == startMarker) {
            startPos = clampPixel((int) (markerStartPosAtDrag + delta));
            endPos = clampPixel((int) (markerEndPosAtDrag + delta));
        } else {
            endPos = clampPixel((int) (markerEndPosAtDrag + delta));
            if (endPos < startPos) {
                endPos = startPos;
            }
        }
        updateTimeFields();
        updateDisplay();
    }

    @Override
    public void markerTouchEnd(MarkerView marker) {
        // On release the view eases to centre the marker that was dragged.
        isDragging = false;
        if (marker == startMarker) {
            scrollToStart();
        } else {
            scrollToEnd();
        }
    }

    /**
     * step is the step size in pixels. Moving the start drags the end by the
     * distance the start actually moved after clamping.
     */
    @Override
    public void markerLeft(MarkerView marker, int step) {
        isMarkerMoving = true;
        if (marker == startMarker) {
            int oldStart = startPos;
            startPos = clampPixel(startPos - step);
            endPos = clampPixel(endPos - (oldStart - startPos));
            scrollToStart();
        }
        if (marker == endMarker) {
            // With the end on the start, moving the end left moves both. Example: both at 200 with
            // step 10 gives 190 and 190.
            if (endPos == startPos) {
                startPos = clampPixel(startPos - step);
                endPos = startPos;
            } else {
                endPos = clampPixel(endPos - step);
            }
            scrollToEnd();
        }
        updateTimeFields();
        updateDisplay();
    }

    @Override
    public void markerRight(MarkerView marker, int step) {
        isMarkerMoving = true;
        if (marker == startMarker) {
            // Moving the start right keeps the width until the end hits maxPos. Example: 100..160,
            // maxPos 200, step 50 gives 150..200, so the width drops from 60 to 50.
            int width = endPos - startPos;
            startPos += step;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos = startPos + width;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToStart();
        }
        if (marker == endMarker) {
            // The end moves right by the step, up to maxPos.
            endPos += step;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToEnd();
        }
        updateTimeFields();
        updateDisplay();
    }

    @Override
    public void markerEnter(MarkerView marker) {

    }

    @Override
    public void markerKeyUp() {
        // Key-up ends the key move so waveformDraw resumes easing toward the goal.
        isMarkerMoving = false;
        updateDisplay();
    }

    @Override
    public void markerFocus(MarkerView marker) {
        // Sets the goal to centre the focused marker without drawing, then redraws 100 ms later.
        isMarkerMoving = false;

        if (marker == startMarker) {
            scrollToStartNoUpdate();
        } else {
            scrollToEndNoUpdate();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDisplay();
            }
        }, 100);
    }

    /**
     * Ignored until showSaveDialog has created the save dialog.
     */
    public void setSelectDirectoryResult(File file) {
        if (saveDialog != null) {
            saveDialog.setDirectory(file);
        }
    }

    /**
     * Stops playback and shows the save dialog, building it on first use from the source path; a
     * confirmed save exports the selection.
     */
    public void showSaveDialog() {
        if (isPlaying) {
            stopPlayback();
        }
        if (saveDialog == null) {
            saveDialog = new SaveFileDialog(activity, new File(sourcePath));
            saveDialog.setListener(new SaveFileDialog.SaveFileListener() {

                @Override
                public void onFileSaved(File file, AudioFormats.AudioFormat format, AudioFormats.Bitrate bitrate) {
                    saveSelection(file, format, bitrate);
                }

                @Override
                public void onCancelled() {
                }
            });
        }
        saveDialog.show();
    }

    /**
     * Converts the selection from pixels to seconds and then to frames for the export, which runs
     * on the executor behind a new non-cancelable loading dialog.
     */
    private void saveSelection(final File outFile, final AudioFormats.AudioFormat format, final AudioFormats.Bitrate bitrate) {
        double startSecond = waveformView.pixelsToSeconds(startPos);
        double endSecond = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startSecond);
        final int endFrame = waveformView.secondsToFrames(endSecond);
        // Duration in milliseconds for the media store entry, rounded. For example, a selection of
        // 2.0–9.3 s gives 7300.
        final long durationMs = (long) ((endSecond - startSecond) * 1000 + 0.5);

        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setMessage(getContext().getString(R.string.saveing));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    soundFile.exportRange(outFile, format, bitrate, startFrame, endFrame);

                    loadingDialog.dismiss();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showSavedResult(outFile, durationMs, format);
                        }
                    };
                    handler.post(runnable);
                } catch (final IOException e) {
                    LogUtil.error("saveAudio faild.", e);
                    loadingDialog.dismiss();
                    // A partly written output file is deleted when the export fails.
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            final CharSequence message = getResources().getText(R.string.write_error);
                            showError(e, message);
                        }
                    };
                    handler.post(runnable);
                }
            }
        });
    }

    /**
     * An output of 512 bytes or less is deleted and reported as too small. Otherwise it is added
     * to the media store and a success dialog is shown; dismissing it finishes the activity and
     * then checks whether to show an ad.
     */
    private void showSavedResult(File outFile, long durationMs, AudioFormats.AudioFormat format) {
        long outFileSize = outFile.length();
        if (outFileSize <= 512) {
            outFile.delete();

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(false)
                    .show();
        } else {
            Uri uri = FileUtils.addToMediaStore(outFile, durationMs, format);
            AudioSaveSucceedDialog dialog = new AudioSaveSucceedDialog(
                    getContext(),
                    1,
                    uri);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                    showAdIfNeeded();
                }
            });
            dialog.show();
        }
    }

    /**
     * 根据判断显示广告窗口
     */
    private void showAdIfNeeded() {
        // The interstitial is requested only when isFreeVersion returns false.
        if (!MyApp.isFreeVersion()) {
            InterstitialAdManager.getInstance().showAd(activity);
        }
    }


    /**
     * 显示编辑菜单：独立编辑时只有剪切和删除，否则为插入和混合
     */
    private void showEditMenu(View view) {
        // The clip view shows its markers before any audio is chosen: nothing to edit yet.
        if (soundFile == null) {
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When the region has not been saved, both menus are shortened by
        // popup_main_edit_temp_pitch_height.
        if (standaloneMode) {
            View standaloneMenu = layoutInflater.inflate(R.layout.popup_main_edit_menu, null);
            int menuHeight = getResources().getDimensionPixelSize(R.dimen.popup_main_edit_menu_height);
            if (!soundFile.isSaved()) {
                menuHeight = menuHeight - getResources().getDimensionPixelSize(R.dimen.popup_main_edit_temp_pitch_height);
            }
            editPopup = new PopupWindow(standaloneMenu, getResources().getDimensionPixelSize(R.dimen.popup_edit_menu_width), menuHeight);
            standaloneMenu.findViewById(R.id.cut).setOnClickListener(editMenuClickListener);
            standaloneMenu.findViewById(R.id.delete).setOnClickListener(editMenuClickListener);
        } else {
            View fullMenu = layoutInflater.inflate(R.layout.popup_edit_menu, null);
            int menuHeight = getResources().getDimensionPixelSize(R.dimen.popup_edit_menu_height);
            if (!soundFile.isSaved()) {
                menuHeight = menuHeight - getResources().getDimensionPixelSize(R.dimen.popup_main_edit_temp_pitch_height);
            }
            editPopup = new PopupWindow(fullMenu, getResources().getDimensionPixelSize(R.dimen.popup_edit_menu_width), menuHeight);
            fullMenu.findViewById(R.id.add_front).setOnClickListener(editMenuClickListener);
            fullMenu.findViewById(R.id.add_behind).setOnClickListener(editMenuClickListener);
            fullMenu.findViewById(R.id.compound).setOnClickListener(editMenuClickListener);
        }
        editPopup.setFocusable(true);
        editPopup.setOutsideTouchable(true);
        // Focusable and outside-touchable with a background drawable, so a touch outside the popup
        // dismisses it.
        editPopup.setBackgroundDrawable(new BitmapDrawable(null, (Bitmap) null));
        editPopup.showAsDropDown(view);
    }

}
