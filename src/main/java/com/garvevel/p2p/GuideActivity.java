/*
 * A first-run guide made of four pre-inflated pages in a ViewPager, with one dot indicator per
 * page. The adapter adds and removes those same View objects rather than creating new ones. The
 * page listener keeps the dot for the current page highlighted. On the last page, the get-started
 * button stores false under FirstStart in the UserGuide preferences and finishes with RESULT_OK. A
 * true "isGone" extra hides that button instead.
 */
package com.garvevel.p2p;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cc.hongqi.smartdvr.R;

import java.util.ArrayList;

public class GuideActivity extends Activity{
	public ViewPager pager;
	/**
	 * Raw list of page Views, in page order. The adapter and the indicators array are both indexed
	 * by the same positions.
	 */
	public ArrayList pageViews;
	/**
	 * Holds only the last dot created in the loop. All the dots are kept in indicators.
	 */
	public ImageView indicator;
	public ViewGroup root;
	public ViewGroup indicatorGroup;
	public ImageView[] indicators;
	
	/**
	 * Preference file and key where saveGuidedFlag records false once the guide is finished.
	 */
	public static String prefName = "UserGuide";
	public static String prefKey = "FirstStart";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Guide", "onCreate:");

		// Window features must be requested before any content is set, which happens later with
		// setContentView(root).
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList();
		pageViews.add(inflater.inflate(R.layout.view_guide_page_a, null));
		pageViews.add(inflater.inflate(R.layout.view_guide_page_b, null));
		pageViews.add(inflater.inflate(R.layout.view_guide_page_c, null));
		pageViews.add(inflater.inflate(R.layout.view_guide_page_d, null));
		indicators = new ImageView[pageViews.size()];

		root = (ViewGroup)inflater.inflate(R.layout.activity_guide, null);
		indicatorGroup = (ViewGroup) root.findViewById(R.id.viewGroup);
		pager = (ViewPager) root.findViewById(R.id.guidePages);

		for (int i = 0; i < pageViews.size(); i++) {
			indicator = new ImageView(getApplicationContext());
			indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The 150-pixel bottom padding lifts each dot above the bottom edge.
			indicator.setPadding(10, 0, 10, 150);
			indicators[i] = indicator;
			// The first dot starts highlighted to match page 0, which the pager shows first.
			if (i == 0) {
				indicator.setImageResource(R.drawable.point01);
			} else {
				indicator.setImageResource(R.drawable.point02);
			}
			indicatorGroup.addView(indicators[i]);
		}

		setContentView(root);
		pager.setAdapter(new GuidePagerAdapter());
		pager.setOnPageChangeListener(new PageChangeListener());
	}
	
	/**
	 * commit writes synchronously, so the flag is stored before the activity finishes.
	 */
	public final void saveGuidedFlag() {
		SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefKey, false);
		editor.commit();
	}
	
	// 指引页面数据适配器
	public class GuidePagerAdapter extends PagerAdapter {

		/**
		 * Uses the View-based adapter overloads. Removing the stored view keeps it in pageViews,
		 * so it can be added again later.
		 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(View contain, int position) {
			((ViewPager) contain).addView((View) pageViews.get(position));
			// Only the last page gets the listener. The button is looked up through the pager,
			// which searches every page currently attached.
			if (position == pageViews.size() - 1) {
				RelativeLayout getStartedButton = (RelativeLayout) contain.findViewById(R.id.button_get_started);
				getStartedButton.setOnClickListener(getStartedListener);

				Bundle bundle = getIntent().getExtras();
				boolean hideButton = false;
				if (bundle != null)
				{
					hideButton = bundle.getBoolean("isGone", false);
				}
				// INVISIBLE hides the button but keeps its space in the layout.
				if(hideButton)
				{
					getStartedButton.setVisibility(View.INVISIBLE);
				}
			}
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page View itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	// 点点图片的改变
	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Highlights the dot at position and dims every other dot. For example, position 2 leaves
		 * dot 2 as point01 and sets dots 0, 1 and 3 to point02.
		 */
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < indicators.length; i++) {
				indicators[position].setImageResource(R.drawable.point01);
				if (position != i) {
					indicators[i].setImageResource(R.drawable.point02);
				}
			}
		}
	}

	/**
	 * Runs only from the last page's button: it saves the flag, sets RESULT_OK and closes the
	 * guide.
	 */
	public View.OnClickListener getStartedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			saveGuidedFlag();
			Log.i("Guide", "setGuided:");
			setResult(RESULT_OK);
			finish();
		}
	};

}
