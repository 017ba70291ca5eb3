package com.lordavia.videomp3converter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.videomp3converter.adapter.base.ItemClickListener;
import com.lordavia.videomp3converter.image.BaseImageLoader;
import com.lordavia.videomp3converter.image.VideoIconCache;
import com.lordavia.videomp3converter.model.ClipSegment;
import com.lordavia.videomp3converter.util.TimeFormatter;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Video rows: thumbnail, file name, duration and size.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private Context context;
    private List<ClipSegment> data = new ArrayList<>();
    private ItemClickListener<ClipSegment> onItemClickListener;
    private BaseImageLoader imageLoader;

    public VideoAdapter(Context context) {
        this.context = context;
        imageLoader = VideoIconCache.getInstance().getImageLoader();
    }

    public void setOnItemClickListener(ItemClickListener<ClipSegment> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(List<ClipSegment> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ClipSegment video = data.get(position);
        imageLoader.loadImage(video.getPath(), holder.thumbView);
        holder.nameView.setText(new File(video.getPath()).getName());
        holder.durationView.setText(TimeFormatter.format(video.getDuration()));
        holder.sizeView.setText(Formatter.formatFileSize(context, video.getSizeBytes()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(data.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView durationView;
        TextView sizeView;

        ViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_video_thumb);
            nameView = (TextView) itemView.findViewById(R.id.tv_video_name);
            durationView = (TextView) itemView.findViewById(R.id.tv_video_duration);
            sizeView = (TextView) itemView.findViewById(R.id.tv_video_size);
        }
    }
}
