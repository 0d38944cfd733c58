/*
 * Lists remote videos in a RecyclerView as a timeline. Header rows (type 5) carry a date and an
 * axis segment; other rows show a video's thumbnail, time, name, size, lock state and selection
 * mark. Row types come from each MediaItem; onCreateViewHolder inflates the matching layout and
 * builds a holder for that type, and bind fills it. The holder tells a tap on the lock icon from a
 * tap elsewhere on the row and sends each to its own OnVideoActionListener method. Holders copy
 * that listener from the adapter when they are created.
 */
package app.gallery;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cc.hongqi.smartdvr.R;

import java.util.ArrayList;

import model.MediaItem;

public class RemoteVideoAdapter extends RecyclerView.Adapter<RemoteVideoAdapter.RemoteVideoViewHolder> {
    public LayoutInflater inflater = null;
    public Fragment fragment;
    /**
     * Raw list; elements are cast to MediaItem in onBindViewHolder and getItemViewType.
     */
    public ArrayList items;
    /**
     * Copied into each holder at creation, so it must be set before rows are first laid out to
     * reach them.
     */
    public OnVideoActionListener listener;

    public RemoteVideoAdapter(Fragment fragment, ArrayList items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RemoteVideoViewHolder holder, int position) {
        holder.bind((MediaItem) items.get(position));
    }

    @Override
    public RemoteVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        // view type 5 is a date header row
        if (viewType == 5) {
            view = this.inflater.inflate(R.layout.item_remote_date_video, parent, false);
        } else {
            view = this.inflater.inflate(R.layout.item_remote_video, parent, false);
        }
        RemoteVideoViewHolder holder = new RemoteVideoViewHolder(fragment, view, viewType);
        RemoteVideoViewHolder.setListener(holder, listener);
        return holder;
    }

    public void setListener(OnVideoActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 5 selects the dated header layout; any other value selects the video row layout.
        return ((MediaItem) items.get(position)).type;
    }

    public static class RemoteVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Fragment fragment;
        public TextView flagText;
        public OnVideoActionListener listener;
        public ImageView lockImage;
        public TextView nameText;
        public ImageView flagImage;
        public TextView sizeText;
        public View topAxis;
        public ImageView thumbnail;
        public TextView timeText;
        public int viewType;

        public RemoteVideoViewHolder(Fragment fragment, View itemView, int viewType) {
            super(itemView);
            this.fragment = fragment;
            this.viewType = viewType;
            // Header rows keep only the axis and date views and return before any click handler is
            // set, so taps on them report nothing.
            if (viewType == 5) {
                this.topAxis = itemView.findViewById(R.id.top_axis);
                this.flagText = (TextView) itemView.findViewById(R.id.txt_flag);
                return;
            }
            this.thumbnail = (ImageView) itemView.findViewById(R.id.img);
            this.flagImage = (ImageView) itemView.findViewById(R.id.img_flag);
            this.lockImage = (ImageView) itemView.findViewById(R.id.img_lock);
            // The lock icon gets its own handler, and as the clickable child it takes taps made on
            // it, so those taps do not also fire the row's handler.
            this.lockImage.setOnClickListener(this);
            this.timeText = (TextView) itemView.findViewById(R.id.txt_time);
            this.nameText = (TextView) itemView.findViewById(R.id.txt_name);
            this.sizeText = (TextView) itemView.findViewById(R.id.txt_size);
            itemView.setOnClickListener(this);
        }

        public static void setListener(RemoteVideoViewHolder holder, OnVideoActionListener listener) {
            holder.listener = listener;
        }

        public void bind(MediaItem item) {
            if (this.viewType == 5) {
                if (item.today) {
                    this.flagText.setText(this.fragment.getString(R.string.today));
                } else {
                    this.flagText.setText(item.date);
                }
                // the first header has no timeline segment above it
                if (getLayoutPosition() == 0) {
                    // INVISIBLE, unlike GONE, keeps the space the axis takes. VISIBLE shows it
                    // again on reused holders.
                    this.topAxis.setVisibility(View.INVISIBLE);
                } else {
                    this.topAxis.setVisibility(View.VISIBLE);
                }
            } else {
                if (item.thumbnail != null) {
                    // The bitmap is set as the view's background, not its image; the default icon
                    // replaces it when the item has none, so a reused holder keeps no earlier
                    // thumbnail.
                    this.thumbnail.setBackground(new BitmapDrawable(this.fragment.getResources(), item.thumbnail));
                } else {
                    this.thumbnail.setBackground(this.fragment.getResources().getDrawable(R.mipmap.ic_default_load_n));
                }
                // Lock and selection icons are set in both branches on each bind, so they always
                // reflect the current item.
                if (item.locked) {
                    this.lockImage.setImageResource(R.mipmap.event_lock);
                } else {
                    this.lockImage.setImageResource(R.mipmap.event_unlock);
                }
                if (item.selected) {
                    this.flagImage.setBackgroundResource(R.mipmap.event_circle_select);
                } else {
                    this.flagImage.setBackgroundResource(R.mipmap.event_circle);
                }
                // Time, name and size are written unconditionally; a null value leaves the field
                // empty.
                this.timeText.setText(item.time);
                this.nameText.setText(item.name);
                this.sizeText.setText(item.size);
            }
        }

        @Override
        public void onClick(View v) {
            // Taps on the lock icon go to onLockClick; any other tap on the row goes to
            // onItemClick. Nothing happens without a listener.
            if (v.getId() != R.id.img_lock) {
                if (this.listener != null) {
                    this.listener.onItemClick(getLayoutPosition());
                }
            } else if (this.listener != null) {
                this.listener.onLockClick(getLayoutPosition());
            }
        }
    }
}
