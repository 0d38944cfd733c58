/*
 * Shows the remote photo list in a three-column grid whose host must be a RemoteActivity, since
 * every activity access casts to that type. The list is passed to the constructor and only its
 * reference is kept, so changes made by the caller appear after one of the notify methods or
 * refreshEmptyState rebinds the adapter. A tap either toggles selection when the activity is in
 * edit mode, or opens the photo, asking to download it first when there is no local copy. When
 * scrolling stops on the last item, it asks the activity for the next page, using the activity's
 * refreshing and photoHasData flags to avoid repeated requests and to report the end.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.hongqi.smartdvr.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.dvr.Logger;
import app.gallery.OnItemClickListener;
import app.gallery.PhotoAdapter;

import storage.StoragePaths;

import dialog.ConfirmDialog;

import model.MediaItem;

/**
 * The list constructor must be used before the view is created; the no-argument constructor leaves
 * items null, and onCreateView and the scroll listener both read it.
 */
@SuppressLint("ValidFragment")
public class RemotePhotoFragment extends Fragment {
    private SwipeRecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private PhotoAdapter adapter;
    private GridLayoutManager layoutManager;

    private ArrayList<MediaItem> items = null;
    private boolean loading = false;
    /**
     * Last visible adapter position, refreshed on every scroll event; it starts at 0 before any
     * scroll.
     */
    private int lastVisibleItem = 0;

    public RemotePhotoFragment() {
    }

    public RemotePhotoFragment(ArrayList<MediaItem> array) {
        items = array;
    }

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(final int position) {
            Logger.info("mOnItemClickListener position:" + position);
            final MediaItem item = items.get(position);
            RemoteActivity activity = (RemoteActivity)getActivity();
            if (activity.editMode) {
                item.selected = !item.selected;
                notifyItemChanged(position);
                activity.updateSelectAllState();
            }
            else
            {
                // A local copy is looked up in StoragePaths.photoDir under the item's name;
                // whether it exists decides between offering a download and opening the viewer.
                File fileToDown = new File(StoragePaths.photoDir, item.name);
                if (!fileToDown.exists()) {
                    if (!activity.isFinishing()) {
                        ConfirmDialog dialog = new ConfirmDialog(getActivity(), null, getString(R.string.download_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
                        dialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                // The activity is fetched again when the user confirms, rather
                                // than captured from the tap.
                                RemoteActivity activity = (RemoteActivity)getActivity();
                                activity.startSingleDownload(item);
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // The viewer gets isLocal false, the list position, date, time and the local
                    // file path. It is started through the activity, so the result with request
                    // code 1 goes to the activity.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocal", false);
                    bundle.putInt("pos", position);
                    bundle.putString("date", item.date);
                    bundle.putString("time",item.time);
                    bundle.putString("path", fileToDown.getAbsolutePath());
                    Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivityForResult(intent, 1);
                }
            }
        }
    };

    /**
     * The notify helpers do nothing before onCreateView has built the adapter.
     */
    public void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void notifyItemChanged(int position) {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    public void notifyItemRemoved(int position) {
        if (adapter != null)
            adapter.notifyItemRemoved(position);
    }

    /**
     * Needs onCreateView to have run, because emptyLayout is used without a null check. An empty
     * list, for example size 0, shows the placeholder; any item hides it.
     */
    public void refreshEmptyState() {
        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (items.size() == 0)
            emptyLayout.setVisibility(View.VISIBLE);
        else
            emptyLayout.setVisibility(View.GONE);
    }

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // While the activity is already refreshing, idle events are ignored, so one scroll
            // can't start a second page request.
            Logger.info("===Photo onScrollStateChanged newState:" + newState);
            RemoteActivity activity = (RemoteActivity)getActivity();
            if (activity.refreshing)
                return;

            Logger.info("===Photo onScrollStateChanged lastVisibleItem:" + lastVisibleItem + ", size:" + items.size());

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Loads more when scrolling stops on the last item, for example position 29 of 30,
                // or when no position was found (NO_POSITION, -1). A new page is requested only
                // while photoHasData holds; otherwise a "load complete" toast shows.
                if (lastVisibleItem == RecyclerView.NO_POSITION || lastVisibleItem == (items.size() - 1)) {
                    if (activity.photoHasData) {
                        // The flag is set before the request goes out. This fragment only sets it
                        // and never clears it.
                        activity.refreshing = true;
                        Logger.info("Photo onScrollStateChanged load more");
                        Toast.makeText(getActivity(), getString(R.string.load_more), Toast.LENGTH_SHORT).show();
                        activity.requestPhotoList();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.load_complete), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Keeps the position for the next idle event; the scroll-state callback does not read
            // the layout itself.
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            Logger.info("===Photo onScrolled lastVisibleItem:" + lastVisibleItem + ", dx:" + dx + ", dy:" + dy);
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_photo, container, false);
        this.recyclerView = view.findViewById(R.id.recyclerView);

        this.recyclerView.setHasFixedSize(true);

        emptyLayout = (RelativeLayout)view.findViewById(R.id.layout_none);
        TextView textView = (TextView)view.findViewById(R.id.txt_none);
        textView.setText(getString(R.string.none_photo));
        ImageView imageView = (ImageView)view.findViewById(R.id.img_none);
        imageView.setImageResource(R.mipmap.ic_no_image);

        // Three columns; the span lookup returns 3 for type-5 items and 1 for all others.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        
        // Items of type 5 span the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
                MediaItem item = items.get(position);
                if (item.type == 5)
                    return 3;
                else
				    return 1;
			}
        });
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter gets this fragment and the same list reference that the span lookup and
        // click handler index.
        this.adapter = new PhotoAdapter(this, items);
        adapter.setListener(onItemClickListener);
        this.recyclerView.setAdapter(this.adapter);
        recyclerView.addOnScrollListener(onScrollListener);

        loading = false;
        return view;
    }

    /**
     * Results here are only logged; the viewer opened above is started through the activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("RemotePhotoFragment onActivityResult");
    }
}
