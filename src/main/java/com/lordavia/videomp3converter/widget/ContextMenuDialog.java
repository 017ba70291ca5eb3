/*
 * Shows a themed dialog of eight actions for one audio item, titled with the item's title; a tap
 * on any row runs its action and then dismisses the dialog. Edit, contact, share and details start
 * other activities with the item's path, content URI or the whole item. The three sound actions
 * write the item's content URI as the system default ringtone, notification or alarm sound. Delete
 * first asks through a MessageDialog and then removes both the file and its media-store row,
 * telling an optional MenuListener before and after. Setting a sound or confirming a delete
 * advances a counter kept in MyApp that paces interstitial ads.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.activity.AudioDetailsActivity;
import com.lordavia.videomp3converter.activity.AudioEditActivity;
import com.lordavia.videomp3converter.activity.ContactActivity;
import com.lordavia.videomp3converter.activity.EditHelpActivity;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.ad.AnalyticsTracker;
import com.lordavia.videomp3converter.ad.InterstitialAdManager;
import com.lordavia.videomp3converter.model.MediaItem;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;

/**
 * 音频项上下文菜单对话框
 */
public class ContextMenuDialog extends Dialog implements View.OnClickListener {

	/**
	 * 与菜单绑定的音频项信息
	 */
	private MediaItem audioInfo;

	/**
	 * Kept as an Activity, not just the dialog's context, because the contact screen and the
	 * interstitial ad are started from it.
	 */
	private Activity activity;

	/**
	 * 构造函数
	 *
	 * @param context   上下文对象
	 * @param audioInfo 与上下文菜单绑定的音频项
	 */
	public ContextMenuDialog(Activity context, MediaItem audioInfo) {
		this(context, audioInfo, R.style.default_dialog);
	}

	private ContextMenuDialog(Activity context, MediaItem audioInfo, int theme) {
		super(context, theme);
		this.activity = context;
		this.audioInfo = audioInfo;
		setCanceledOnTouchOutside(true);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_context_menu, null);
		addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((TextView) view.findViewById(R.id.tv_title)).setText(audioInfo.getTitle());
		// All eight rows share this dialog as their click listener and onClick tells them apart by
		// view id, so a new row needs both a listener here and a branch there.
		view.findViewById(R.id.tv_item1).setOnClickListener(this);
		view.findViewById(R.id.tv_item2).setOnClickListener(this);
		view.findViewById(R.id.tv_item3).setOnClickListener(this);
		view.findViewById(R.id.tv_item4).setOnClickListener(this);
		view.findViewById(R.id.tv_item5).setOnClickListener(this);
		view.findViewById(R.id.tv_item6).setOnClickListener(this);
		view.findViewById(R.id.tv_item7).setOnClickListener(this);
		view.findViewById(R.id.tv_item8).setOnClickListener(this);
		setContentView(view);
	}

	/**
	 * Whichever row was tapped, the dialog is dismissed after its action runs; for delete this
	 * closes the menu while the separate confirmation dialog stays up.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_item1) {// 编辑
			editAudio();
		} else if (v.getId() == R.id.tv_item2) {// 删除
            AnalyticsTracker.getInstance().sendEvent("点击", "铃声-删除", "");
            showDeleteConfirm();
		} else if (v.getId() == R.id.tv_item3) {// 设置为铃声
            setAsRingtone();
            AnalyticsTracker.getInstance().sendEvent("点击", "设置-铃声", "");
            // The counter advances here even when setAsRingtone returned early for lack of the
            // settings permission; the same holds for the notification and alarm branches.
            updateUsageCounter();
		} else if (v.getId() == R.id.tv_item4) {// 设置为通知声音
            AnalyticsTracker.getInstance().sendEvent("点击", "设置-通知", "");
            setAsNotification();
            updateUsageCounter();
		} else if (v.getId() == R.id.tv_item5) {// 设置为闹铃声音
            AnalyticsTracker.getInstance().sendEvent("点击", "设置-闹铃", "");
            setAsAlarm();
            updateUsageCounter();
		} else if (v.getId() == R.id.tv_item6) {// 分配联系人
            openContact();
		} else if (v.getId() == R.id.tv_item7) {// 分享
            AnalyticsTracker.getInstance().sendEvent("点击", "铃声-分享", "");
            shareAudio();
		} else if (v.getId() == R.id.tv_item8) {// 详情
            showDetails();
		}
		dismiss();
	}

	/**
	 * 显示确认删除对话框
	 */
	private void showDeleteConfirm() {
		String appName = getContext().getResources().getString(R.string.app_name_common);
		// Items whose album equals the app's common name get one wording, every other item gets a
		// message with the app name formatted into it; getAlbum() must not return null, or equals
		// throws.
		CharSequence message = audioInfo.getAlbum().equals(appName)
				? getContext().getResources().getText(R.string.confirm_delete_ringdroid)
				: getContext().getResources().getString(R.string.confirm_delete_non_ringtonemaker, appName);
		MessageDialog messageDialog = new MessageDialog(getContext());
		messageDialog.setMessage(message);
		messageDialog.setOkButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs only on confirmation; MessageDialog has already dismissed itself, and
				// cancelling runs nothing because the cancel listener is null.
				deleteAudio();
				updateUsageCounter();
			}
		});
		messageDialog.setCancelButton(R.string.cancel, null);
		messageDialog.show();
	}

	/**
	 * 删除音频文件，并从媒体库中删除对应记录
	 */
	private void deleteAudio() {
		// onDeleting and onDeleted bracket the whole removal, and onDeleted is still called when
		// the file delete failed.
		if (listener != null) {
			listener.onDeleting();
		}
		// The file path is taken from getPath(); getTitle() is what the title bar shows.
		File audioFile = new File(audioInfo.getPath());
		if (!audioFile.delete()) {
			// 删除不成功
			Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
		}
		// The media-store row is removed even after a failed file delete, so the item leaves the
		// library with only the failure toast shown.
		getContext().getContentResolver().delete(audioInfo.getUri(), null, null);
		if (listener != null) {
			listener.onDeleted();
		}
	}

	/**
	 * 编辑音频
	 */
	private void editAudio() {
		// The edit intent's data is the file path parsed as a URI, not the item's content URI.
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(audioInfo.getPath()));
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// The flag defaults to false, so until something stores true under KEY_IS_TIP_EDIT every
		// edit opens the help screen first, with EXTRA_ISHELP set to false and the same intent
		// data.
		boolean isTipEdit = sharedPreferences.getBoolean("KEY_IS_TIP_EDIT", false);
		if (isTipEdit) {// 如果不需要显示编辑帮助提示窗口
			intent.setClass(getContext(), AudioEditActivity.class);
		} else {// 需要显示帮助
			intent.putExtra("EXTRA_ISHELP", false);
			intent.setClass(getContext(), EditHelpActivity.class);
		}
		getContext().startActivity(intent);
	}

	/**
	 * 设置为铃声
	 */
	private void setAsRingtone() {
		// Writing the system default ringtone needs the user's grant to write system settings;
		// without it the system screen that grants it opens instead.
		if (!FileUtils.canWriteSettings(getContext())) return;
		RingtoneManager.setActualDefaultRingtoneUri(getContext(),
				RingtoneManager.TYPE_RINGTONE, audioInfo.getUri());
		Toast.makeText(getContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 设置为通知声音
	 */
	private void setAsNotification() {
		if (!FileUtils.canWriteSettings(getContext())) return;
		RingtoneManager.setActualDefaultRingtoneUri(getContext(),
				RingtoneManager.TYPE_NOTIFICATION, audioInfo.getUri());
		Toast.makeText(getContext(), R.string.default_notification_success_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 设置为闹铃声音
	 */
	private void setAsAlarm() {
		if (!FileUtils.canWriteSettings(getContext())) return;
		RingtoneManager.setActualDefaultRingtoneUri(getContext(),
				RingtoneManager.TYPE_ALARM, audioInfo.getUri());
		Toast.makeText(getContext(), R.string.default_alarm_success_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 分配给联系人
	 */
	private boolean openContact() {
		// The contact screen gets the audio's content URI as data and its title under the "title"
		// extra.
		Intent intent = new Intent(Intent.ACTION_EDIT, audioInfo.getUri());
		intent.putExtra("title", audioInfo.getTitle());
		intent.setClass(getContext(), ContactActivity.class);
		// Started from the Activity rather than getContext(); it returns true in every case, and
		// onClick ignores the result.
		activity.startActivity(intent);
		return true;
	}

	/**
	 * 分享音频
	 */
	private void shareAudio() {
		final Intent shareMusic = new Intent(Intent.ACTION_SEND);
		shareMusic.setType("audio/*");
		// The content URI is shared as EXTRA_STREAM under a wildcard audio type, and the item
		// title serves both as subject and as the chooser's title.
		shareMusic.putExtra(android.content.Intent.EXTRA_STREAM, audioInfo.getUri());
		shareMusic.putExtra(android.content.Intent.EXTRA_SUBJECT, audioInfo.getTitle());
		shareMusic.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(Intent.createChooser(shareMusic, audioInfo.getTitle()));
	}

	/**
	 * 显示详情
	 */
	private void showDetails() {
		Intent intent = new Intent();
		// The whole MediaItem travels as an extra, which requires it to be Parcelable or
		// Serializable.
		intent.putExtra("DETAILS", audioInfo);
		intent.setClass(getContext(), AudioDetailsActivity.class);
		getContext().startActivity(intent);
	}

	// 更新使用次数
	private void updateUsageCounter() {
		// Cycles between 1 and 2: at 2 it resets to 1 and an ad is shown when isFreeVersion() is
		// false, otherwise it just increases. Example: from 1, the first counted use makes it 2
		// and the second resets it to 1 with the ad check, so the check runs every second use.
		if (MyApp.usageCounter == 2) {
			MyApp.usageCounter = 1;
			// 显示广告
			if (!MyApp.isFreeVersion()) {
				InterstitialAdManager.getInstance().showAd(activity);
			}
		} else {
			MyApp.usageCounter++;
		}
	}

	/**
	 * onDeleting fires before the file is touched and onDeleted after the media-store row is
	 * removed, both only after the user confirms.
	 */
	public interface MenuListener {
		void onDeleting();

		void onDeleted();
	}

	/**
	 * Optional; with none set, deletion runs without callbacks.
	 */
	private MenuListener listener;

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}
}
