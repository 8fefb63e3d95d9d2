/*
 * Lists music tracks with a name, a formatted duration and a formatted size. Taps on a whole row
 * go through ClickableRecyclerAdapter's ItemClickListener as the row's View. Taps on the use
 * button go to MusicUseListener as the row position, so the two listeners are set separately.
 */
package com.galsavan.superrecord.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.MusicModel;
import com.galsavan.superrecord.data.MediaUtils;
import com.galsavan.superrecord.util.TimeUtils;

import java.util.List;

public class MusicAdapter extends ClickableRecyclerAdapter {
    private List<MusicModel> musicList;
    private MusicUseListener listener;

    public MusicAdapter(Context context, List<MusicModel> musicList) {
        super(context);
        this.musicList = musicList;
    }

    /**
     * The clicked view is accepted but not passed on; with no listener set, the tap is ignored.
     */
    private void dispatchUseClick(int position, View v) {
        if (listener != null) {
            listener.onUseItemClick(position);
        }
    }

    public void setUseItemListener(MusicUseListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindItemData(RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof MusicViewHolder) {
            MusicViewHolder holder = (MusicViewHolder) vh;
            MusicModel model = musicList.get(position);
            holder.nameView.setText(model.getName());
            holder.durationView.setText(TimeUtils.formatDuration(model.getDuration()));
            holder.sizeView.setText(MediaUtils.formatFileSize(model.getSize()));
            // The listener is replaced on every bind and reports the position captured at that
            // bind until the row is bound again.
            holder.useView.setOnClickListener(v -> dispatchUseClick(position, v));
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as no rows.
        return musicList != null ? musicList.size() : 0;
    }

    @Override
    public int getItemViewResource() {
        return R.layout.item_music;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new MusicViewHolder(view);
    }

    public interface MusicUseListener {
        void onUseItemClick(int position);
    }

    /**
     * Looks up the four row views once per inflation, so binding only sets their contents.
     */
    class MusicViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView durationView;
        private final TextView sizeView;
        private final TextView useView;

        public MusicViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_music_name);
            durationView = itemView.findViewById(R.id.item_music_duration);
            sizeView = itemView.findViewById(R.id.item_music_size);
            useView = itemView.findViewById(R.id.item_use_music);
        }
    }
}
