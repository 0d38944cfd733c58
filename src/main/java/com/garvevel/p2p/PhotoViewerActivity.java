/*
 * Shows a swipeable full-screen pager over a list of image paths passed in the intent, starting at
 * a given index, with bars that show the date and time parsed from the current file's name. The
 * list in files is the very object the PhotoPagerAdapter pages over, and position and filePath
 * track the selected page. onPageSelected keeps those two in step, and the delete handler reads
 * them. Tapping a photo toggles both bars with slide animations, and confirming a delete removes
 * the file and its list entry, then closes the screen. Static accessors give the inner classes and
 * listeners access to the activity's fields.
 */
package com.garvevel.p2p;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.view.photoview.PhotoView;
import com.garvevel.view.photoview.PhotoViewAttacher;
import com.garvevel.view.photoview.ViewPagerFixed;

import dialog.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.viewpager.widget.PagerAdapter;

import app.media.ShareHelper;

public class PhotoViewerActivity extends Activity {
    public Bitmap bitmap;
    /**
     * Image paths from the "files" extra; the adapter holds this same list, so a removal here also
     * changes the page count.
     */
    public List files;
    public RelativeLayout topBar;
    public RelativeLayout bottomBar;
    public PhotoPagerAdapter adapter;
    /**
     * Index of the page on screen; it starts from the "pos" extra and then follows onPageSelected.
     */
    public int position;
    /**
     * Set again to the list size after a delete.
     */
    public int fileCount;
    public LinearLayout imageLayout;
    public TextView dateText;
    public TextView timeText;
    public ViewPagerFixed viewPager;
    /**
     * Whether the top and bottom bars are showing; each photo tap flips it.
     */
    public Boolean barsVisible = true;
    /**
     * Path of the image on screen; both updateDateTime and the delete handler use it.
     */
    public String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.singleimageview);
        System.gc();

        // The intent must carry extras, because filename, files and pos are all read from them.
        Bundle extras = getIntent().getExtras();

        // The image shown first; its name drives the title until another page is selected.
        filePath = extras.getString("filename");
        Log.i("AAA", "mFileName:" + filePath);

        dateText = (TextView) findViewById(R.id.title_txt);
        timeText = (TextView) findViewById(R.id.title_txt_bottom);


        ImageButton backImageButton = (ImageButton) findViewById(R.id.bar_left_ibtn);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs before files is read, since it needs only filePath.
        updateDateTime();
        files = extras.getStringArrayList("files"); // image paths to page through
        position = extras.getInt("pos"); // get image position
        // Throws if the "files" extra is missing.
        fileCount = files.size(); // get number of images

        topBar = (RelativeLayout) findViewById(R.id.title_bar);

        viewPager = (ViewPagerFixed) findViewById(R.id.vPager);

        bitmap = BitmapFactory.decodeFile(filePath);
        bottomBar = (RelativeLayout) findViewById(R.id.singleImage_view_bottom);
        imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        ImageButton deleteBtn = (ImageButton) findViewById(R.id.singleImage_view_btn_del);


        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ConfirmDialog dialog = new ConfirmDialog(PhotoViewerActivity.this, null, getString(R.string.dlgAreYouSureToDeleteThisSnapshot), getString(R.string.cancel), getString(R.string.ok));
                dialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // The adapter was given this same list object, so removing the entry here
                        // also shrinks its page count before notifyDataSetChanged. The screen then
                        // closes. A file that is still there keeps its entry and the screen.
                        File file = new File(filePath);

                        // If the delete fails because the file is already gone, exists returns
                        // false and the entry is still removed.
                        if (!file.delete() && file.exists())
                            return;
                        int position = getPosition(PhotoViewerActivity.this);
                        // The int argument selects List.remove(int), so the entry is removed by
                        // index, not by value.
                        getFiles(PhotoViewerActivity.this).remove(position);

                        setFileCount(PhotoViewerActivity.this, getFiles(PhotoViewerActivity.this).size());
                        adapter.notifyDataSetChanged();
                        finish();
                        // Called right after finish, so these slide animations play as the screen
                        // closes.
                        overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
                    }
                });
                dialog.show();
            }
        });


        ImageButton shareBtn = (ImageButton) findViewById(R.id.singleImage_view_btn_share);

        // Hidden from the start; the handler below shares only the image on screen, and only after
        // canShare allows it.
        shareBtn.setVisibility(View.GONE);
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GridViewGalleryActivity.canShare(PhotoViewerActivity.this)) {
                    Toast.makeText(PhotoViewerActivity.this, getString(R.string.txt_no_share), Toast.LENGTH_SHORT).show();
                } else {
                    List<String> filePaths = new ArrayList<String>();
                    filePaths.add(filePath);
                    ShareHelper.shareImages(PhotoViewerActivity.this, "image", "share", "photo share", filePaths, "image/*");
                }

            }
        });

        // Receives the same list object, so the delete handler's removal shows up in getCount.
        adapter = new PhotoPagerAdapter(files, position);

        viewPager.setAdapter(adapter); // show image

        // Opens on the page from "pos", but filePath and the title come from the "filename" extra
        // until a page is selected, so the caller must pass matching values.
        viewPager.setCurrentItem(position);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int offsetPixels) {

            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
            // Records the selected page as the current position and reloads filePath and the title
            // from that list entry, so a later delete removes the file of this page.
            @Override
            public void onPageSelected(int position) {
                setPosition(PhotoViewerActivity.this, position);
                filePath = (String) getFiles(PhotoViewerActivity.this).get(getPosition(PhotoViewerActivity.this));
                updateDateTime();

                Log.i("March debug", "------ " + position + "--mFileName " + filePath);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds one PhotoView per page from the shared path list and removes it when the pager drops
     * that page.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        /**
         * This empty list is replaced by the constructor argument.
         */
        public List files = new ArrayList();
        public int startPosition;

        public PhotoPagerAdapter(List files, int position) {
            this.files = files;
            this.startPosition = position;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the PhotoView itself, which is what instantiateItem returns.
            return view == object;
        }

        @Override
        public int getCount() {

            // Read live from the shared list, so after a delete and notifyDataSetChanged the count
            // is one lower.
            return files.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            PhotoView photoView = new PhotoView(container.getContext());

            // The list entry is parsed as a URI and loaded by the view itself.
            photoView.setImageURI(Uri.parse((String) files.get(position)));


            // Every page gets the activity's single listener, so the bars toggle the same way on
            // any photo.
            photoView.setOnPhotoTapListener(getTapListener(PhotoViewerActivity.this));
            // Fills the pager in both directions.
            container.addView(photoView, ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);

            return photoView;

        }

    }


    /**
     * Toggles the bars: each bar starts its slide animation and then takes its new visibility, and
     * barsVisible is flipped to match.
     */
    public PhotoViewAttacher.OnPhotoTapListener tapListener = new PhotoViewAttacher.OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View view, float x, float y) {

            // barsVisible starts true, so the first tap hides the bars.
            if (!isBarsVisible(PhotoViewerActivity.this)) {
                // Animation generated (View transition) via following two methods , enter into appearace
                getBottomBar(PhotoViewerActivity.this).startAnimation(AnimationUtils.loadAnimation(PhotoViewerActivity.this, R.anim.bottombar_slide_show));
                getBottomBar(PhotoViewerActivity.this).setVisibility(View.VISIBLE);
                getTopBar(PhotoViewerActivity.this).startAnimation(AnimationUtils.loadAnimation(PhotoViewerActivity.this, R.anim.topbar_slide_show));
                getTopBar(PhotoViewerActivity.this).setVisibility(View.VISIBLE);

                setBarsVisible(PhotoViewerActivity.this, true);

            } else {
                // Animation generated (View transition) via following two methods , enter into disapperace
                getBottomBar(PhotoViewerActivity.this).startAnimation(AnimationUtils.loadAnimation(PhotoViewerActivity.this, R.anim.bottombar_slide_hide));
                getBottomBar(PhotoViewerActivity.this).setVisibility(View.GONE);
                getTopBar(PhotoViewerActivity.this).startAnimation(AnimationUtils.loadAnimation(PhotoViewerActivity.this, R.anim.topbar_slide_hide));
                getTopBar(PhotoViewerActivity.this).setVisibility(View.GONE);

                setBarsVisible(PhotoViewerActivity.this, false);
            }
        }
    };


    /**
     * Throws if the name lacks an underscore or its two parts are shorter than eight and four
     * characters. The hour is shown on a 12-hour clock: "14" becomes "2" with PM, and "09" becomes
     * "9" with AM, since parseInt drops the leading zero; "00" and "12" show as 12.
     */
    public final void updateDateTime() {
        // update date and time  info, parsed from the file name (yyyyMMdd_HHmm after a 4-char prefix)
        String[] parts = filePath.split("/");

        // The last path segment is the file name; a path with no slash gives the whole string.
        String name = parts[parts.length - 1];

        // Cuts the four-character prefix and the last four characters, a dot plus a three-letter
        // extension; a name shorter than eight characters throws.
        name = name.substring(4, name.length() - 4);
        Log.i("AAA", "name=" + name);

        // Only the first two pieces are read, so any text after a second underscore is ignored.
        String[] names = name.split("_");
        String year = names[0].substring(0, 4);
        String month = names[0].substring(4, 6);
        String day = names[0].substring(6, 8);
        String hour = names[1].substring(0, 2);
        // Minutes stay as two characters of text, so their leading zero is kept even though the
        // hour's is dropped.
        String minute = names[1].substring(2, 4);

        // An hour that is not digits throws NumberFormatException.
        int ihour = Integer.parseInt(hour);

        StringBuffer dateBuf = new StringBuffer();
        StringBuffer timeBuf = new StringBuffer();
        String suffix = "AM";

        // Hour 12 becomes 0 here and then 12 below, giving 12 PM; hour 00 gives 12 AM.
        if (ihour >= 12) {
            ihour = ihour - 12;
            suffix = "PM";
        }
        if (ihour == 0) {
            ihour = 12;
        }

        dateBuf.append(year).append("/").append(month).append("/").append(day);
        // There is no space before the suffix: hour 21, minute 05 reads 9:05PM.
        timeBuf.append(ihour).append(":").append(minute).append(suffix);

        // The null checks let this run even if the layout lacks either text view.
        if (dateText != null)
            dateText.setText(dateBuf.toString());
        if (timeText != null)
            timeText.setText(timeBuf.toString());
    }

    /**
     * Static accessors that take the activity as an argument; the listeners and the adapter above
     * reach files, the bars, position and the tap listener through them.
     */
    public static List getFiles(PhotoViewerActivity activity) {
        return activity.files;
    }

    public static RelativeLayout getTopBar(PhotoViewerActivity activity) {
        return activity.topBar;
    }

    public static RelativeLayout getBottomBar(PhotoViewerActivity activity) {
        return activity.bottomBar;
    }

    public static Boolean isBarsVisible(PhotoViewerActivity activity) {
        return activity.barsVisible;
    }

    public static PhotoViewAttacher.OnPhotoTapListener getTapListener(PhotoViewerActivity activity) {
        return activity.tapListener;
    }

    public static int getPosition(PhotoViewerActivity activity) {
        return activity.position;
    }

    public static void setBarsVisible(PhotoViewerActivity activity, Boolean barsVisible) {
        activity.barsVisible = barsVisible;
    }

    public static void setPosition(PhotoViewerActivity activity, int position) {
        activity.position = position;
    }

    /**
     * Only the delete handler calls this, passing the list size after the removal.
     */
    public static void setFileCount(PhotoViewerActivity activity, int fileCount) {
        activity.fileCount = fileCount;
    }
}
