/*
 * Shows photos in a RecyclerView as date header rows (type 5) and photo rows (any other type),
 * reading each row's type from its MediaItem. onCreateViewHolder inflates the layout for that type
 * and builds a PhotoViewHolder for the same type. onBindViewHolder passes the item to bind, which
 * draws the thumbnail from the item's in-memory bitmap rather than from a file. Row taps report
 * the layout position to the listener the adapter held when the holder was created.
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

import app.dvr.Logger;
import model.MediaItem;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    public LayoutInflater inflater = null;
    public Fragment fragment;
    /**
     * Raw list; each element is cast to MediaItem, so any other element throws ClassCastException.
     */
    public ArrayList items;
    public OnItemClickListener listener;

    public PhotoAdapter(Fragment fragment, ArrayList items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        holder.bind((MediaItem) items.get(position));
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        // view type 5 is a date header row
        if (viewType == 5) {
            view = this.inflater.inflate(R.layout.item_remote_date_photo, parent, false);
        } else {
            view = this.inflater.inflate(R.layout.item_local_photo, parent, false);
        }
        PhotoViewHolder holder = new PhotoViewHolder(fragment, view, viewType);
        // Set once per holder here, so setListener must be called before rows are created for taps
        // to reach it.
        PhotoViewHolder.setListener(holder, this.listener);
        return holder;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returned as-is; onCreateViewHolder treats 5 as a header and every other value as a photo
        // row.
        return ((MediaItem) this.items.get(position)).type;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Fragment fragment;
        public TextView flagText;
        public OnItemClickListener listener;
        public TextView nameText;
        public ImageView selectImage;
        public ImageView thumbnail;
        public int viewType;

        public PhotoViewHolder(Fragment fragment, View itemView, int viewType) {
            super(itemView);
            this.fragment = fragment;
            this.viewType = viewType;
            // Header holders find only the date text and return early, leaving the thumbnail,
            // select and name views null and the row without a click handler.
            if (viewType == 5) {
                this.flagText = (TextView) itemView.findViewById(R.id.txt_flag);
                return;
            }
            this.thumbnail = (ImageView) itemView.findViewById(R.id.img);
            this.selectImage = (ImageView) itemView.findViewById(R.id.img_select);
            this.nameText = (TextView) itemView.findViewById(R.id.name_txt);
            itemView.setOnClickListener(this);
        }

        public static void setListener(PhotoViewHolder holder, OnItemClickListener listener) {
            holder.listener = listener;
        }

        public void bind(MediaItem item) {
            // Logs every bind with the item's date and time, the holder's view type and its layout
            // position.
            Logger.info("photo setData type:" + item.date + ", time:" + item.time + ", type:" + this.viewType + ", pos:" + getLayoutPosition());
            if (this.viewType == 5) {
                if (item.today) {
                    this.flagText.setText(this.fragment.getString(R.string.today));
                } else {
                    this.flagText.setText(item.date);
                }
            } else {
                // Without a time, the name is hidden, so a reused holder shows no earlier time.
                if (item.time != null) {
                    this.nameText.setVisibility(View.VISIBLE);
                    this.nameText.setText(item.time);
                } else {
                    this.nameText.setVisibility(View.GONE);
                }
                if (item.thumbnail != null) {
                    // The bitmap is wrapped with the fragment's resources so it scales for the
                    // screen density; with no bitmap the placeholder is drawn, which also clears a
                    // reused holder's earlier picture.
                    this.thumbnail.setImageDrawable(new BitmapDrawable(this.fragment.getResources(), item.thumbnail));
                } else {
                    this.thumbnail.setImageDrawable(this.fragment.getResources().getDrawable(R.mipmap.placeholder_photo));
                }
                // This is set on every bind because holders are reused.
                if (item.selected) {
                    this.selectImage.setVisibility(View.VISIBLE);
                } else {
                    this.selectImage.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
                // Headers never reach here, since they get no click handler.
                this.listener.onItemClick(getLayoutPosition());
            }
        }
    }
}
