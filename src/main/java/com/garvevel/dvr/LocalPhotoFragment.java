/*
 * Shows the local photo list as a three-column grid, in which items of type 5 are section headers
 * that fill a whole row. The list comes in through the constructor and is the same object the
 * adapter renders. Callers change items first and then call refreshItems, notifyItemChanged or
 * notifyItemRemoved to update the grid and show or hide the empty-state layout. A tap toggles
 * selection while the hosting LocalActivity is in edit mode; otherwise it opens
 * ImageDetailActivity. A RESULT_OK return with a deleteItem path removes that photo and any header
 * left with nothing under it.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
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
public class LocalPhotoFragment extends Fragment {

	public SwipeRecyclerView recyclerView = null;
	final public int mediaType = 0;
	public MediaAdapter adapter = null;
	/**
	 * Column count of the grid; header rows take all of it.
	 */
	final public int spanCount = 3;
	public RelativeLayout emptyLayout = null;

	/**
	 * Set only by the list constructor and passed to MediaAdapter in onCreateView, so changes made
	 * here show in the grid after a notify call.
	 */
	public ArrayList<MediaItem> items = null;

	public LocalPhotoFragment() {
	}

	public LocalPhotoFragment(ArrayList<MediaItem> list) {
		items = list;
	}

	/**
	 * Redraws every row and shows the empty layout when no items remain. emptyLayout is bound in
	 * onCreateView, so this must run after the view is created.
	 */
	public void refreshItems() {
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (items.size() == 0)
			emptyLayout.setVisibility(View.VISIBLE);
		else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	public void notifyItemChanged(int pos) {
		if (adapter != null)
			adapter.notifyItemChanged(pos);
	}

	/**
	 * The caller must have removed the item from items already, because the empty check reads the
	 * list's new size.
	 */
	public void notifyItemRemoved(int pos) {
		if (adapter != null)
			adapter.notifyItemRemoved(pos);

		if (items.size() == 0)
			emptyLayout.setVisibility(View.VISIBLE);
		else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.info("LocalPhotoFragment onActivityResult");
		if(resultCode == Activity.RESULT_OK) {
			// The deleted photo is identified by its path, which is compared with each item's
			// path.
			String deleteItem = data.getStringExtra("deleteItem");
			for(int i = 0; i < items.size(); ++i) {
				String tmp = items.get(i).path;
				if(tmp != null && tmp.equals(deleteItem)) {
					items.remove(i);
					notifyItemRemoved(i);
					// type 5 is a section header; drop it when no items are left under it
					if(i - 1 == items.size() - 1) {
						// After removing index i, the test above is true when the removed photo
						// was the last entry. For example, deleting i = 1 from [header, photo]
						// leaves size 1, so index 0 is checked and dropped if it is a header.
						if(items.get(i - 1).type == 5) {
							items.remove(i - 1);
							notifyItemRemoved(i - 1);
						}
					} else {
						// Otherwise the entry now at i followed the removed photo. Two adjacent
						// headers mean the earlier section is empty: deleting i = 1 from [h, p, h,
						// p] gives [h, h, p], and index 0 is dropped.
						if(items.get(i - 1).type == 5 &&items.get(i).type == 5){
							items.remove(i - 1);
							notifyItemRemoved(i - 1);
						}
					}

					// Stop after the first match, because the indices have shifted.
					break;
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		@SuppressLint({"NewApi", "LocalSuppress"}) View view = inflater.inflate(R.layout.fragment_local, container, false);

		recyclerView = (SwipeRecyclerView) view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.layout_none);

		TextView noVideo = (TextView) view.findViewById(R.id.txt_none);
		noVideo.setText(getString(R.string.none_photo));
		ImageView noIcon = (ImageView) view.findViewById(R.id.img_none);
		noIcon.setImageResource(R.mipmap.ic_no_image);

		// The span lookup makes a type 5 header take all 3 columns, while every other item takes
		// 1.
		GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// section headers span the whole row
				return items.get(position).type == 5 ? spanCount:1;
			}
		});
		recyclerView.setLayoutManager(mLayoutManager);
		adapter = new MediaAdapter(this, items);
		adapter.setListener(itemClickListener);
		recyclerView.setAdapter(adapter);
		return view;
	}

	public OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(int position) {
			// position is an index into items, so headers have positions too.
			MediaItem item = items.get(position);
			final LocalActivity activity = (LocalActivity)getActivity();
			// In edit mode a tap only flips the selection flag and asks the activity to update its
			// select-all label.
			if(activity.editMode) {
				item.selected = !item.selected;
				notifyItemChanged(position);
				activity.updateSelectAllLabel();
			} else {
				// Only the index, as curPos, and isLocal true are sent; the item's path is not.
				Intent intent = new Intent(getActivity(), ImageDetailActivity.class);

				Bundle bundle = new Bundle();
				bundle.putBoolean("isLocal", true);
				bundle.putInt("curPos", position);
				intent.putExtras(bundle);
				// Request code 0. The result arrives in onActivityResult above, which checks only
				// resultCode.
				startActivityForResult(intent, 0);
			}
		}
	};
}
