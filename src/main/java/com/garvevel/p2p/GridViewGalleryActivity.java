/*
 * Scans two folders named by intent extras and shows their files in one grid, snapshots first and
 * then recordings. Each onResume rebuilds the images and videos lists from disk and notifies the
 * adapter. The adapter reads both fields directly and treats them as one list joined end to end,
 * so a position below images.size() is a snapshot and the rest are recordings, offset by that
 * size. A tap uses the same split to choose the viewer, and passes it the whole list of that kind
 * plus the index within it.
 */
package com.garvevel.p2p;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The phone's album of one P2P camera: a grid of the snapshots under the "images_path" extra and
 * the recordings under "videos_path" (newest first, each folder with its sub-folders). A snapshot
 * opens PhotoViewerActivity, a recording LocalPlaybackActivity; the grid is read again on return.
 */
public class GridViewGalleryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Read once in onCreate. Either may be null when its extra is absent, and then listFiles
     * returns an empty list for it.
     */
    public String imagesPath;
    public String videosPath;
    /**
     * Replaced on every onResume rather than edited in place; GalleryAdapter reads these fields on
     * each call, so it sees the new lists after notifyDataSetChanged.
     */
    public ArrayList<String> images = new ArrayList<String>();
    public ArrayList<String> videos = new ArrayList<String>();
    public GalleryAdapter adapter;

    /** Whether some app on the phone takes a shared file. */
    public static boolean isShareAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("*/*");
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Gives the same answer as isShareAvailable.
     */
    public static boolean canShare(Context context) {
        return isShareAvailable(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gridview_gallery);
        imagesPath = getIntent().getStringExtra("images_path");
        videosPath = getIntent().getStringExtra("videos_path");
        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getStringExtra("snap"));
        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        // The empty view shows whenever getCount is 0, that is, when both folders are missing or
        // hold no files.
        grid.setEmptyView(findViewById(R.id.gallery_empty));
        // Until the first onResume both lists are the empty initial ArrayLists, so the grid starts
        // empty.
        adapter = new GalleryAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescanning here rather than in onCreate picks up files changed while another activity
        // was on top.
        images = listFiles(imagesPath);
        videos = listFiles(videosPath);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // With 3 snapshots and 2 recordings, position 4 is a recording, and the viewer gets index
        // 4 - 3 = 1 in "position".
        if (position < images.size()) {
            intent = new Intent(this, PhotoViewerActivity.class);
            intent.putExtra("filename", images.get(position));
            // The viewer gets the full snapshot list in the grid's newest-first order, with the
            // tapped index as "pos".
            intent.putStringArrayListExtra("files", images);
            intent.putExtra("pos", position);
        } else {
            intent = new Intent(this, LocalPlaybackActivity.class);
            intent.putStringArrayListExtra("videos", videos);
            intent.putExtra("position", position - images.size());
            intent.putExtra("size", videos.size());
        }
        startActivity(intent);
    }

    /** The files under folder and its sub-folders, newest first. */
    public static ArrayList<String> listFiles(String folder) {
        ArrayList<File> found = new ArrayList<File>();
        collect(folder == null ? null : new File(folder), found);
        // Comparing b to a sorts by descending lastModified: a file stamped 2000 ms comes before
        // one stamped 1000 ms. Collections.sort is stable, so ties keep their collection order.
        Collections.sort(found, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ArrayList<String> paths = new ArrayList<String>();
        for (File file : found) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Depth-first; only non-directories are added. File.listFiles returns null for a path that is
     * not a directory or cannot be read, and that is treated as empty.
     */
    private static void collect(File folder, ArrayList<File> found) {
        File[] files = folder == null ? null : folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                collect(file, found);
            } else {
                found.add(file);
            }
        }
    }

    public class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size() + videos.size();
        }

        @Override
        public Object getItem(int position) {
            return position < images.size() ? images.get(position) : videos.get(position - images.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is; every field below is set again, so no state from
            // its previous position stays.
            if (convertView == null) {
                convertView = LayoutInflater.from(GridViewGalleryActivity.this)
                        .inflate(R.layout.gallery_grid_item, parent, false);
            }
            String path = (String) getItem(position);
            boolean video = position >= images.size();
            // Thumbnails are decoded on each bind, on the UI thread, with no cache.
            Bitmap thumb;
            if (video) {
                // createVideoThumbnail returns null when it cannot read the file, which leads to
                // the placeholder below.
                thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of the width and height: a 1920x1080 photo
                // becomes 480x270, a sixteenth of the pixels.
                options.inSampleSize = 4;
                thumb = BitmapFactory.decodeFile(path, options);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.gallery_thumb);
            if (thumb != null) {
                image.setImageBitmap(thumb);
            } else {
                // Each kind gets its own placeholder when no thumbnail could be made.
                image.setImageResource(video ? R.drawable.ic_defaultvideo : R.mipmap.ic_no_image);
            }
            convertView.findViewById(R.id.gallery_play).setVisibility(video ? View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.gallery_name)).setText(new File(path).getName());
            return convertView;
        }
    }
}
