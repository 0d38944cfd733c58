/*
 * Binds local media into a RecyclerView. getItemViewType reads each MediaItem's type, and
 * onCreateViewHolder inflates the matching layout and builds a MediaViewHolder that looks up only
 * that layout's views. onBindViewHolder hands the item to the holder's bind, which loads
 * thumbnails from the item's file path through Glide, tied to the fragment. Row taps report the
 * layout position to the listener the adapter held when the holder was created, so setListener
 * must be called before rows are first created.
 */
package app.gallery;

import android.app.Fragment;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cc.hongqi.smartdvr.R;

import java.io.File;
import java.util.ArrayList;

import model.MediaItem;

/**
 * Grid adapter for local media: each MediaItem's type picks a date header (5), video (0) or
 * photo (1) row. The list is held by reference, so caller edits show after a notify call.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
    /**
     * Created lazily from the first parent's context in onCreateViewHolder and reused for every
     * later row.
     */
    public LayoutInflater inflater = null;
    public Fragment fragment;
    /**
     * Raw list whose elements are cast to MediaItem on bind and on view-type lookup; any other
     * element throws ClassCastException.
     */
    public ArrayList items;
    /**
     * Copied into each holder only when the holder is created.
     */
    public OnItemClickListener listener;

    public MediaAdapter(Fragment fragment, ArrayList items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        holder.bind((MediaItem) items.get(position));
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        // view type 5 is a date header row, 1 a local photo, anything else a local video
        if (viewType == 5) {
            view = this.inflater.inflate(R.layout.item_remote_date_photo, parent, false);
        } else if (viewType == 1) {
            view = this.inflater.inflate(R.layout.item_local_photo, parent, false);
        } else {
            view = this.inflater.inflate(R.layout.item_local_video, parent, false);
        }
        // The view type is passed on so the holder looks up, and later binds, only the views of
        // the layout just inflated.
        MediaViewHolder holder = new MediaViewHolder(fragment, view, viewType);
        // Holders keep this reference, so a listener set later reaches only holders created after
        // it.
        MediaViewHolder.setListener(holder, this.listener);
        return holder;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is asked for.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type field is both the view type RecyclerView passes to onCreateViewHolder
        // and the key holders branch on, so a holder is reused only for items of the same type.
        return ((MediaItem) this.items.get(position)).type;
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView durationText;
        public Fragment fragment;
        public TextView flagText;
        public OnItemClickListener listener;
        public TextView nameText;
        public RelativeLayout durationLayout;
        public ImageView selectImage;
        public TextView sizeText;
        public ImageView thumbnail;
        public int viewType;
        public TextView resolutionText;

        public MediaViewHolder(Fragment fragment, View itemView, int viewType) {
            super(itemView);
            this.fragment = fragment;
            this.viewType = viewType;
            // Header rows bind only the date text and get no click listener, so tapping them
            // reports nothing.
            if (viewType == 5) {
                this.flagText = (TextView) itemView.findViewById(R.id.txt_flag);
            } else if (viewType == 0) {
                this.thumbnail = (ImageView) itemView.findViewById(R.id.img);
                this.selectImage = (ImageView) itemView.findViewById(R.id.img_select);
                this.durationLayout = (RelativeLayout) itemView.findViewById(R.id.duration_layout);
                this.nameText = (TextView) itemView.findViewById(R.id.name_txt);
                this.resolutionText = (TextView) itemView.findViewById(R.id.resolution_txt);
                this.durationText = (TextView) itemView.findViewById(R.id.duration_txt);
                this.sizeText = (TextView) itemView.findViewById(R.id.size_txt);
                // The holder itself handles taps on the whole row.
                itemView.setOnClickListener(this);
            } else if (viewType == 1) {
                this.thumbnail = (ImageView) itemView.findViewById(R.id.img);
                this.selectImage = (ImageView) itemView.findViewById(R.id.img_select);
                this.nameText = (TextView) itemView.findViewById(R.id.name_txt);
                itemView.setOnClickListener(this);
            }
        }

        public static void setListener(MediaViewHolder holder, OnItemClickListener listener) {
            holder.listener = listener;
        }

        /**
         * Branches on the view type fixed at creation, not on the item's type; the two match
         * because RecyclerView reuses a holder only for items of the same view type.
         */
        public void bind(MediaItem item) {
            if (this.viewType == 5) {
                // Today's header shows the localized today string instead of the item's date text.
                if (item.today) {
                    this.flagText.setText(this.fragment.getString(R.string.today));
                } else {
                    this.flagText.setText(item.date);
                }
            } else if (this.viewType == 0) {
                File localFile = new File(item.path);
                // Glide loads the file, center-crops it into the thumbnail, caches the transformed
                // image on disk, skips the fade-in and shows the placeholder while loading; the
                // request follows the fragment's lifecycle.
                Glide.with(this.fragment).load(Uri.fromFile(localFile)).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate().placeholder(R.mipmap.placeholder_photo).into(this.thumbnail);
                this.nameText.setText(item.time);
                // Resolution and size are written on every bind that has them, as holders are reused.
                if (item.resolution != null) {
                    // Substrings are checked in order and the first match wins: 2560x1440 gives
                    // 1440P, 1920x1080 gives 1080P, 1280x720 gives 720P, 640x480 gives 480P, and a
                    // string matching none keeps the 1080P default. Because 720 is checked before
                    // 480, 720x480 gives 720P.
                    String resolution = "1080P";
                    if (item.resolution.contains("1440")) {
                        resolution = "1440P";
                    } else if (item.resolution.contains("1080")) {
                        resolution = "1080P";
                    } else if (item.resolution.contains("720")) {
                        resolution = "720P";
                    } else if (item.resolution.contains("486")) {
                        resolution = "486P";
                    } else if (item.resolution.contains("480")) {
                        resolution = "480P";
                    }
                    this.resolutionText.setText(resolution);
                }
                if (item.size != null) {
                    this.sizeText.setText(item.size);
                }
                // The block shows for an item with a duration and is removed for an item without
                // one.
                if (item.duration != null) {
                    this.durationText.setText(item.duration);
                    this.durationLayout.setVisibility(View.VISIBLE);
                } else {
                    this.durationLayout.setVisibility(View.GONE);
                }
                // The select mark follows item.selected on every bind, so a reused holder drops an
                // earlier mark.
                if (item.selected) {
                    this.selectImage.setVisibility(View.VISIBLE);
                } else {
                    this.selectImage.setVisibility(View.GONE);
                }
            } else {
                // With no time, the name is hidden, so a reused holder shows no earlier time.
                if (item.time != null) {
                    this.nameText.setVisibility(View.VISIBLE);
                    this.nameText.setText(item.time);
                } else {
                    this.nameText.setVisibility(View.GONE);
                }
                File localFile = new File(item.path);
                // Same Glide request as for video rows: center-crop, disk cache of the result, no
                // fade-in, placeholder while loading.
                Glide.with(this.fragment).load(Uri.fromFile(localFile)).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate().placeholder(R.mipmap.placeholder_photo).into(this.thumbnail);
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
                // getLayoutPosition is the row's place in the current layout, which can differ
                // from its adapter position while updates are pending.
                this.listener.onItemClick(getLayoutPosition());
            }
        }
    }
}
