package com.lordavia.videomp3converter.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.videomp3converter.model.MediaItem;
import com.lordavia.videomp3converter.util.TimeFormatter;
import com.lordavia.videomp3converter.widget.AudioSaveSucceedDialog;
import com.lordavia.videomp3converter.widget.ContextMenuDialog;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio rows: title, artist and duration. In select mode a tap returns the audio's path to the
 * caller of the activity as RESULT_SELECT_FILE_PATH and finishes it; otherwise a tap previews the
 * audio and the row's menu button opens the context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    private FragmentActivity activity;
    private boolean selectMode;
    private List<MediaItem> items = new ArrayList<>();
    private AudioSaveSucceedDialog previewDialog;
    private ContextMenuDialog menuDialog;

    public AudioListAdapter(FragmentActivity activity, boolean selectMode) {
        this.activity = activity;
        this.selectMode = selectMode;
    }

    public void setItems(List<MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Closes the preview (which releases its player) and the context menu.
     */
    public void release() {
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_audio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.artistView.setText(item.getArtist());
        holder.durationView.setText(TimeFormatter.format(item.getDuration()));
        holder.menuView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onItemClick(items.get(pos));
                }
            }
        });
        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    showMenu(items.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onItemClick(MediaItem item) {
        if (selectMode) {
            Intent data = new Intent();
            data.putExtra("RESULT_SELECT_FILE_PATH", item.getPath());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            // Mode 2: preview only, playback starts once the player is prepared.
            previewDialog = new AudioSaveSucceedDialog(activity, 2, item.getUri());
            previewDialog.show();
        }
    }

    private void showMenu(final MediaItem item) {
        menuDialog = new ContextMenuDialog(activity, item);
        menuDialog.setListener(new ContextMenuDialog.MenuListener() {
            @Override
            public void onDeleting() {
            }

            @Override
            public void onDeleted() {
                // The row goes as soon as the file and its media store entry are deleted.
                items.remove(item);
                notifyDataSetChanged();
            }
        });
        menuDialog.show();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        View menuView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_audio_title);
            artistView = (TextView) itemView.findViewById(R.id.tv_audio_artist);
            durationView = (TextView) itemView.findViewById(R.id.tv_audio_duration);
            menuView = itemView.findViewById(R.id.ib_audio_menu);
        }
    }
}
