/*
 * Shows the local video list as a two-column grid, in which type 5 items are section headers that
 * fill a whole row. It shares its list with the adapter the same way the photo fragment does:
 * change items, then call a notify method, which also shows or hides the empty-state layout. A tap
 * toggles selection in edit mode; otherwise it opens IjkPlaybackActivity with the video's path,
 * name, resolution, size, time and index. A return with request code 0 and result code 2 removes
 * the video at the returned index, plus a header left empty.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.cc.hongqi.smartdvr.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;

import app.gallery.MediaAdapter;
import app.gallery.OnItemClickListener;
import model.MediaItem;
import app.dvr.Logger;

@SuppressLint("ValidFragment")
public class LocalVideoFragment extends Fragment {

	public SwipeRecyclerView recyclerView = null;
	final public int mediaType = 0;
	public MediaAdapter adapter = null;
	/**
	 * Two columns; header rows take both.
	 */
	final public int spanCount = 2;
	public RelativeLayout emptyLayout = null;
	/**
	 * Set only by the list constructor; the adapter renders this same list.
	 */
	public ArrayList<MediaItem> items = null;

	public LocalVideoFragment() {
	}

	public LocalVideoFragment(ArrayList<MediaItem> list) {
		items = list;
	}

	/**
	 * emptyLayout is bound in onCreateView, so this must not run before the view exists.
	 */
	public void refreshItems() {
		if(adapter != null)
			adapter.notifyDataSetChanged();

		if(items.size() == 0)
			emptyLayout.setVisibility(View.VISIBLE);
		else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	public void notifyItemChanged(int pos) {
		if(adapter != null)
			adapter.notifyItemChanged(pos);
	}

	/**
	 * Call this after removing the item from items, because the empty check reads the new size.
	 */
	public void notifyItemRemoved(int pos) {
		if(adapter != null)
			adapter.notifyItemRemoved(pos);

		if(items.size() == 0)
			emptyLayout.setVisibility(View.VISIBLE);
		else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Here a deletion is signalled by the custom result code 2 and identified by index, not by
		// path. pos defaults to 0 when the extra is missing.
		if(requestCode == 0 && resultCode == 2) {
			Logger.info("there is one video file have been deleted, now refresh view!");
			int pos = data.getIntExtra("pos", 0);
			// pos must still point at the same entry, so items must not change while playback is
			// open.
			items.remove(pos);
			notifyItemRemoved(pos);

			// type 5 is a section header; drop it when no items are left under it
			if(items.size() - 1 == pos - 1 && items.get(pos - 1).type == 5) {
				// Reached when the removed video was last and the entry before it is a header. For
				// example, deleting pos = 1 from [h, v] leaves size 1, so header 0 is dropped.
				items.remove(pos - 1);
				notifyItemRemoved(pos - 1);
			}else if (items.get(pos - 1).type == 5 &&items.get(pos).type == 5){
				// Two headers meeting at pos - 1 and pos mean the earlier section became empty:
				// deleting pos 1 from [h, v, h, v] gives [h, h, v], and index 0 is dropped.
				items.remove(pos - 1);
				notifyItemRemoved(pos - 1);
			}
		}

		// Every result is logged, whether or not a row was removed.
		Logger.info("LocalVideoFragment onActivityResult requestcode == " + requestCode + "--resultcode =="+ resultCode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		@SuppressLint({"NewApi", "LocalSuppress"}) View view = inflater.inflate(R.layout.fragment_local, container, false);

		recyclerView = (SwipeRecyclerView)view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		emptyLayout = (RelativeLayout)view.findViewById(R.id.layout_none);

		TextView noVideo = (TextView)view.findViewById(R.id.txt_none);
		noVideo.setText(getString(R.string.none_video));
		ImageView noIcon = (ImageView)view.findViewById(R.id.img_none);
		noIcon.setImageResource(R.mipmap.ic_no_video);

		GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(),spanCount);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// section headers span the whole row
				return items.get(position).type == 5 ? spanCount : 1;
			}
		});
		recyclerView.setLayoutManager(mLayoutManager);
		adapter = new MediaAdapter(this,items);
		adapter.setListener(itemClickListener);
		recyclerView.setAdapter(adapter);

		return view;
	}

	public OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(int position) {
			// Edit mode only flips the item's selection and refreshes the select-all label.
			final LocalActivity activity = (LocalActivity)getActivity();
			if(activity.editMode) {
				MediaItem item = items.get(position);
				item.selected = !item.selected;
				notifyItemChanged(position);
				activity.updateSelectAllLabel();
			} else {
				MediaItem item = items.get(position);
				Logger.error("file resolution = " + item.resolution + "--file size = " + item.size);
				Bundle bundle = new Bundle();
				bundle.putString("path", item.path);
				bundle.putString("name", item.name);
				bundle.putString("resolution", item.resolution);
				bundle.putString("size",item.size);
				// videoTime joins date and time with two spaces between them.
				bundle.putString("videoTime",item.date+"  "+item.time);
				bundle.putInt("mode", 1);
				// The index is sent so that a result code 2 return can name the same row in the
				// pos extra.
				bundle.putInt("pos", position);

				Logger.info("Local Video path:" + item.path);
				Logger.info("Local Video=====:" + item.toString());
				Intent intent = new Intent(getActivity(),IjkPlaybackActivity.class);
				intent.putExtras(bundle);
				// Request code 0 matches the check in onActivityResult.
				startActivityForResult(intent,0);

			}
		}
	};
}
