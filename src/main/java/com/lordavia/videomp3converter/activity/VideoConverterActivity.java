/*
 * Plays the chosen video, lets the user mark a cut range, pick an audio format and bitrate, and
 * converts that range to an audio file. A static Handler drives the player controls with two
 * messages: SHOW_PROGRESS refreshes position and button state and re-posts itself every 100 ms,
 * and FADE_OUT hides the controls after a delay unless the user is dragging the seek bar. The
 * output path comes from the video's name, the selected format's extension and a counter that
 * grows after each successful conversion; the rename dialog can replace it. Conversion runs on the
 * app executor, and its result is handled back on the main thread, where the file is added to the
 * media store and a success dialog is shown.
 */
package com.lordavia.videomp3converter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.audio.AudioFormats;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.ad.InterstitialAdManager;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.videomp3converter.util.TimeFormatter;
import com.lordavia.videomp3converter.widget.AudioSaveSucceedDialog;
import com.lordavia.videomp3converter.widget.RenameFileDialog;
import com.lordavia.videomp3converter.widget.LoadingDialog;
import com.lordavia.videomp3converter.widget.VideoRegionSelectorView;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 播放视频，可进行剪切、格式，比特率选择和转换
 */
public class VideoConverterActivity extends BaseActivity implements View.OnClickListener {

    //handler中消息类型
    private static final int SHOW_PROGRESS = 2;
    /**
     * The two message codes only need to differ, because the handler dispatches on msg.what and
     * removeMessages clears pending messages by these codes.
     */
    private static final int FADE_OUT = 1;
    private PlaybackHandler playbackHandler; //自定义Handler
    private String videoPath; //选择的原始视频路径
    /**
     * When null, the next updateOutputFile call builds a default name from the video; otherwise it
     * keeps this name and only swaps the extension.
     */
    private File outputFile; //输出文件
    private View bottomControlView;
    private SeekBar progressBar;
    private TextView startTimeText, endTimeText, fileNameText;
    private ImageView playButton;
    private VideoView videoView;
    private VideoRegionSelectorView regionSelector;
    private EditText cutStartEdit, cutEndEdit;
    private Spinner typeSpinner, bitrateSpinner;
    private RenameFileDialog saveDialog;
    private LoadingDialog savingDialog;
    /**
     * While true, a due FADE_OUT re-posts itself every 2000 ms instead of hiding the controls.
     */
    private boolean userSeeking = false; //是否用户正在进行拖拽，若是则一直显示控制界面
    /**
     * Set by the completion listener and cleared on prepare and on play; while true,
     * refreshPlaybackUi shows the full duration instead of the current position.
     */
    private boolean playbackFinished; //视频是否播放完毕
    private boolean activityDestroyed = false;

    /**
     * Stays 0 until the first successful conversion, so the first default name has no numeric
     * suffix.
     */
    int convertCount = 0; //转换的次数，用于生成一个不重复的文件名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_converter);
        getTitleBar().setTitle(R.string.video_to_audio);
        videoPath = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        // initViews must run first, because updateOutputFile reads typeSpinner and fileNameText,
        // which initViews looks up.
        initViews();
        initPlayer();
        // outputFile is still null here, so this builds the default output path from videoPath and
        // the first format.
        updateOutputFile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 1 carries a path extra that becomes the rename dialog's
        // directory; if that dialog was never created, the result is dropped.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            String path = data.getStringExtra("RESULT_SELECT_FILE_PATH");
            if (saveDialog != null) {
                saveDialog.setDirectory(new File(path));            //设置新的保存目录
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler checks this flag before touching views, so messages still queued after
        // destruction become no-ops. A conversion still running checks it too.
        activityDestroyed = true;
        // The progress dialog is dismissed so it is not left attached to the destroyed window.
        if (savingDialog != null) {
            savingDialog.dismiss();
        }
    }

    /**
     * 视图单击事件监听
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivPlay) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.play);
                // Removing both messages on pause stops the progress loop and keeps the controls
                // on screen.
                playbackHandler.removeMessages(SHOW_PROGRESS);
                playbackHandler.removeMessages(FADE_OUT);
            } else {
                startPlayback();
                // startPlayback may first rewind to the cut start; the refresh then updates the
                // seek bar, time text and button.
                refreshPlaybackUi();
                // refreshPlaybackUi just above still saw playbackFinished as true and showed the
                // full duration, so after a completed run the bar and time text are set back to
                // zero here.
                if (playbackFinished) {
                    progressBar.setProgress(0);
                    startTimeText.setText(TimeFormatter.format(0L));
                }
                playbackFinished = false;
                playButton.setImageResource(R.drawable.pause);          //将重放按钮设为暂停按钮
                playbackHandler.removeMessages(FADE_OUT);             //2秒后自动隐藏控制界面
                // Old messages are removed first so repeated taps do not stack extra timers; the
                // progress loop starts after 1000 ms and the controls hide after 2000 ms.
                playbackHandler.removeMessages(SHOW_PROGRESS);
                playbackHandler.sendEmptyMessageDelayed(FADE_OUT, 2000);
                playbackHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
            }
        } else if (v.getId() == R.id.labelCutStartTime) {                   //开始时间标签点击事件

        } else if (v.getId() == R.id.labelCutEndTime) {                   //结束时间标签点击事件

        } else if (v.getId() == R.id.butConvert) {                   //转换按钮点击事件
            startConversion();
        } else if (v.getId() == R.id.butSaveFileName) {

            // The dialog is built once, from the output file current at that time, and reused. A
            // confirmed name replaces outputFile, and updateOutputFile then applies the selected
            // format's extension to it.
            if (saveDialog == null) {
                saveDialog = new RenameFileDialog(this, outputFile);
                saveDialog.setListener(new RenameFileDialog.FileNameListener() {
                    @Override
                    public void onFileNamed(File file) {
                        outputFile = file;                          //获取设置的转换输出文件
                        updateOutputFile();                         //更新输出文件名称
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }

            saveDialog.show();

        }
    }

    /**
     * 显示转换的进度对话框
     */
    private void showSavingDialog() {
        // Built once and reused; it cannot be cancelled by the user, so only the conversion result
        // on the main thread dismisses it.
        if (savingDialog == null) {
            savingDialog = new LoadingDialog(this);
            savingDialog.setMessage(getString(R.string.saveing));
            savingDialog.setCanceledOnTouchOutside(false);
            savingDialog.setCancelable(false);
            savingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        savingDialog.show();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        findViewById(R.id.butSaveFileName).setOnClickListener(this);          //保存文件名按钮
        findViewById(R.id.butConvert).setOnClickListener(this);              //转换按钮
        findViewById(R.id.labelCutEndTime).setOnClickListener(this);          //截取结束时间标签
        findViewById(R.id.labelCutStartTime).setOnClickListener(this);       //截取开始时间标签
        regionSelector = (VideoRegionSelectorView) findViewById(R.id.vrsvCut);
        regionSelector.setPositionChangeListener(new VideoRegionSelectorView.PositionChangeListener() {
            @Override
            public void onStartChanged(VideoRegionSelectorView view, int startPosition) {
                // Moving the start handle seeks the preview there; positions are in milliseconds
                // and the field shows seconds, e.g. 2500 becomes "2.5".
                videoView.seekTo(startPosition);                                    //快进到指定位置
                cutStartEdit.setText(String.valueOf(startPosition / 1000f));        //设置起始时间
            }

            @Override
            public void onEndChanged(VideoRegionSelectorView view, int endPosition) {
                // Moving the end handle only updates the field and does not seek; playback is
                // stopped at this point by refreshPlaybackUi.
                cutEndEdit.setText(String.valueOf(endPosition / 1000f));
            }
        });
        cutEndEdit = (EditText) findViewById(R.id.etCutEndTime);
        cutStartEdit = (EditText) findViewById(R.id.etCutStartTime);
        // The adapter lists the enum values in declaration order, so the selected position maps
        // back through values()[position] below.
        ArrayAdapter<AudioFormats.AudioFormat> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AudioFormats.AudioFormat.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = (Spinner) findViewById(R.id.type);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setSelection(0);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AudioFormats.AudioFormat audioFormat = AudioFormats.AudioFormat.values()[position];
                if (audioFormat != AudioFormats.AudioFormat.MP3) {                    //非MP3无需进行比特率设置
                    bitrateSpinner.setEnabled(false);
                } else {
                    bitrateSpinner.setEnabled(true);
                }
                updateOutputFile();                                     //当格式变化时，获取当前文件名后缀也将变化
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<AudioFormats.Bitrate> bitrateAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AudioFormats.Bitrate.values());
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner = (Spinner) findViewById(R.id.bitrate);
        bitrateSpinner.setAdapter(bitrateAdapter);
        bitrateSpinner.setSelection(0);
        // fileNameText must be found here, before onCreate calls updateOutputFile, which writes
        // the path into it.
        fileNameText = (TextView) findViewById(R.id.tvFileName);
    }

    /**
     * 初始化视频播放器
     */
    private void initPlayer() {

        // The handler is created before any listener that posts to it can fire.
        playbackHandler = new PlaybackHandler(this);
        bottomControlView = findViewById(R.id.llBottomControlView);
        playButton = (ImageView) findViewById(R.id.ivPlay);
        progressBar = (SeekBar) findViewById(R.id.sbProgress);
        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        endTimeText = (TextView) findViewById(R.id.tvEndTime);
        videoView = (VideoView) findViewById(R.id.videoView);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // refreshPlaybackUi's own setProgress calls arrive with fromUser false, so only
                // drags by the user seek the video.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
            }
        });
        playButton.setOnClickListener(this);
        videoPath = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the video is prepared.
                mp.start();
                playbackFinished = false;
                endTimeText.setText(TimeFormatter.format(mp.getDuration()));
                // The bar's maximum is the duration in milliseconds, so progress values are
                // playback positions.
                progressBar.setMax(mp.getDuration());
                showControls(2000);
                int duration = mp.getDuration();        //获取视频总时长
                // The selector spans the whole video and its selection is reset; the fields show 0
                // and the duration in seconds, e.g. 65432 ms becomes "65.432".
                regionSelector.setMaxDuration(duration, 1000);
                cutStartEdit.setText(String.valueOf(0.0));
                cutEndEdit.setText(String.valueOf(duration / 1000f));
                regionSelector.resetSelection();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackFinished = true;
                // -1 keeps the controls visible, because showControls only schedules FADE_OUT for
                // a positive time while the video is playing.
                showControls(-1);
            }
        });
        //视频解析错误时显示“视频错误”对话框，并在“确定”按钮中关闭该活动
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                new AlertDialog.Builder(VideoConverterActivity.this)
                        .setMessage(R.string.video_error)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();                               //退除该活动
                            }
                        }).setCancelable(false).show();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each finger lift toggles the controls; returning true consumes every touch on
                // the video.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (bottomControlView.getVisibility() == View.VISIBLE) {
                        hideControls();
                    } else {
                        showControls(2000);
                    }
                }
                return true;
            }
        });
    }

    /**
     * 显示播放控制界面，需要指定控制界面的显示时间
     *
     * @param showTime 显示时间，单位：毫秒。-1-一直显示
     */
    private void showControls(int showTime) {
        bottomControlView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);

        refreshPlaybackUi();
        // Any pending hide is dropped so that the new time, if any, replaces it.
        playbackHandler.removeMessages(FADE_OUT);
        if (videoView.isPlaying()) {
            playbackHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
        // With -1 or 0, or while paused, no FADE_OUT is posted and the controls stay until the
        // next tap.
        if (showTime > 0 && videoView.isPlaying()) {
            playbackHandler.sendEmptyMessageDelayed(FADE_OUT, showTime);
        }
    }

    /**
     * 隐藏播放控制界面及播放按钮
     */
    private void hideControls() {
        bottomControlView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        // Hidden controls need no refresh, so the progress loop stops here.
        playbackHandler.removeMessages(SHOW_PROGRESS);
    }

    /** 静态自定义Handler，这样以便去除潜在内存泄漏问题 */
    private static class PlaybackHandler extends Handler {
        /**
         * The weak reference lets the activity be collected even while delayed messages are still
         * queued.
         */
        private WeakReference<VideoConverterActivity> activityRef;

        public PlaybackHandler(VideoConverterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoConverterActivity activity = activityRef.get();
            // Messages for a collected or destroyed activity are ignored and not re-posted, which
            // ends both loops.
            if (activity != null && !activity.activityDestroyed) {
                switch (msg.what) {
                    case FADE_OUT:
                        LogUtil.d("jdoe", "FADE_OUT");
                        if (activity.userSeeking) {             //若用户正在拖动进度，则2000毫秒后再次判断
                            sendEmptyMessageDelayed(FADE_OUT, 2000);
                        } else {
                            activity.hideControls();
                        }
                        break;
                    case SHOW_PROGRESS:
                        LogUtil.d("jdoe", "SHOW_PROGRESS");
                        activity.refreshPlaybackUi();
                        // The loop keeps refreshing every 100 ms until a pause or hide removes
                        // SHOW_PROGRESS.
                        sendEmptyMessageDelayed(SHOW_PROGRESS, 100);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 刷新视频播放界面，包括进度和按钮状态
     */
    private void refreshPlaybackUi() {
        int pos = videoView.getCurrentPosition();
        // The preview stops at the cut end; because this is checked on each 100 ms refresh, it can
        // run slightly past that end.
        if (pos >= regionSelector.getEndValuePosition()) {
            videoView.pause();
        }
        // After completion, the current position is not used and the bar is pinned to the full
        // duration.
        if (playbackFinished) {
            progressBar.setProgress(videoView.getDuration());
            startTimeText.setText(TimeFormatter.format(videoView.getDuration()));
        } else {
            progressBar.setProgress(pos);
            startTimeText.setText(TimeFormatter.format(pos));
        }
        if (videoView.isPlaying()) {
            playButton.setImageResource(R.drawable.pause);
        } else {
            playButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * 开始执行视频播放
     */
    private void startPlayback() {
        // Preview paused at the cut end plays the cut again from its start.
        if (videoView.getCurrentPosition() >= regionSelector.getEndValuePosition()) {
            videoView.seekTo(regionSelector.getStartValuePosition());
        }
        videoView.start();
    }


    /**
     * 开始执行转换操作
     */
    private void startConversion() {
        // An existing file is never overwritten; the user is told to choose another name.
        if (outputFile.exists()) {
            Toast.makeText(this, getString(R.string.file_exist_new_name, outputFile.getName()), Toast.LENGTH_SHORT).show();
        } else {
            showSavingDialog();
            // The format, bitrate and cut bounds are read on the main thread and captured as
            // finals before the background task starts. The bounds are in milliseconds, the same
            // units passed to seekTo.
            final AudioFormats.AudioFormat audioFormat = (AudioFormats.AudioFormat) typeSpinner.getSelectedItem();
            final AudioFormats.Bitrate bitrate = (AudioFormats.Bitrate) bitrateSpinner.getSelectedItem();
            final int startValue;
            final int endValue;
            startValue = regionSelector.getStartValuePosition();
            endValue = regionSelector.getEndValuePosition();

            LogUtil.d(" currentAudioType=" + audioFormat + ",currentBitRate:" + bitrate);
            MyApp.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The start time is kept only to log how long the conversion took.
                    final long time = System.currentTimeMillis();
                    String outputPath = outputFile.getAbsolutePath();
                    AudioFormats af = new AudioFormats();
                    try {
                        // On any exception, the partly written file is deleted and outputPath is
                        // set to null, which the main-thread step treats as failure.
                        af.convert(videoPath, outputPath, audioFormat, bitrate, startValue, endValue);
                    } catch (Exception e) {
                        //删除已经转换一半的文件
                        LogUtil.e("convert failed!");
                        File tempFile = new File(outputPath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        outputPath = null;
                    }
                    final String finalPath = outputPath;
                    MyApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed first, on both the success and the failure
                            // path.
                            savingDialog.dismiss();
                            // Success needs both a non-null path and a file that exists after
                            // conversion.
                            if (finalPath != null && new File(finalPath).exists()) {
                                LogUtil.d(finalPath + ": size=" + new File(finalPath).length() + ",time:" + (System.currentTimeMillis() - time));
                                // The count numbers the default name that the next conversion
                                // gets, e.g. "clip_1.mp3", built once this one is saved.
                                convertCount++;
                                // The clip length passed here is end minus start, e.g. 7000 - 2000
                                // = 5000 ms.
                                Uri uri = FileUtils.addToMediaStore(new File(finalPath), endValue - startValue, audioFormat);
                                // The file is saved; a screen closed meanwhile shows nothing more.
                                if (activityDestroyed) return;
                                // Clearing outputFile drops any name chosen in the rename dialog,
                                // so the next default name uses the new count.
                                outputFile = null;
                                updateOutputFile();
                                AudioSaveSucceedDialog succeedDialog = new AudioSaveSucceedDialog(VideoConverterActivity.this, 1, uri);
                                succeedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // An interstitial is shown after the success dialog closes
                                        // only when isFreeVersion() returns false.
                                        if (!MyApp.isFreeVersion()) {
                                            InterstitialAdManager.getInstance().showAd(VideoConverterActivity.this);
                                        }
                                    }
                                });
                                succeedDialog.show();
                            } else {
                                Toast.makeText(VideoConverterActivity.this, R.string.convert_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 更新转换后输出的文件路径
     */
    private void updateOutputFile() {
        AudioFormats.AudioFormat audioFormat = (AudioFormats.AudioFormat) typeSpinner.getSelectedItem();
        if (outputFile == null) {
            //具体输出的路径
            SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
            // The directory is the last one saved in preferences, or the default directory when
            // none is stored.
            String path = sp.getString(AppConstants.LAST_DIRECTORY_KEY, FileUtils.getDefaultDirectory(this).getAbsolutePath());
            String outPath;
            String fileName = new File(videoPath).getName();
            //当原始文件名中包含.时
            if(fileName.contains(".")){
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + audioFormat.getExtension();
            }else{
                fileName = fileName + audioFormat.getExtension();
            }

            outPath = path + File.separator + fileName;
            // After conversions, the count is inserted before the extension, e.g. with a count of
            // 2, "trip.mp3" becomes "trip_2.mp3".
            if (convertCount > 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + convertCount + audioFormat.getExtension();
                outPath = path + File.separator + fileName;
            }
            outputFile = new File(outPath);
        }else {              //当已经设置了转换文件名时，直接取输入的文件名，并根据即时选中的格式添加后缀名
            // The chosen name is kept, and everything from its last dot is replaced by the current
            // format's extension.
            String path = outputFile.getAbsolutePath();
            outputFile = new File(path.substring(0, path.lastIndexOf(".")) + audioFormat.getExtension());
        }
        fileNameText.setText(outputFile.getAbsolutePath());
    }
}
