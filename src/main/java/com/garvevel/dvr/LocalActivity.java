/*
 * Lists the videos and photos kept on device storage in two tabbed fragments and lets the user
 * select, share and delete them. startLoading reads both directories on one worker thread.
 * loadVideos and loadPhotos each build a sorted list and then, on the UI thread, refill the static
 * videoList or photoList with a copy from groupByDate, which puts a date title row (type 5) before
 * each date group. The fragments hold those same list objects and redraw after notify or refresh
 * calls. readVideoMetadata then fills in video size, duration and resolution on another thread.
 * Share and delete work only in edit mode, and both end it.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import app.dvr.Logger;
import app.dvr.PermissionUtil;
import app.media.ShareHelper;

import storage.StoragePaths;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import model.MediaItem;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so its contents outlive this activity; onCreate recycles and clears what a previous
     * visit left. The same object is handed to LocalVideoFragment, so it is cleared and refilled
     * in place and never replaced. It mixes content rows (type 0) with date title rows (type 5).
     */
    public static final ArrayList<MediaItem> videoList = new ArrayList<MediaItem>();
    /**
     * Photo counterpart of videoList, holding content rows of type 1 between type 5 titles. It is
     * not final, but this class only clears and refills it, so LocalPhotoFragment keeps seeing the
     * same object.
     */
    public static ArrayList<MediaItem> photoList = new ArrayList<MediaItem>();
    public int currentTab = 0; // 0:videos,1:photos;
    public Button videoButton;
    public Button photoButton;
    public Button editButton;
    public ImageButton backButton;
    public Button selectButton;
    public ImageButton shareButton;
    public ImageButton trashButton;
    public RelativeLayout bottomLayout;
    public LinearLayout checkLayout;
    /**
     * True while selection mode is on. Share and delete do nothing unless it is set.
     */
    public boolean editMode = false;
    /**
     * Tracks which label the select button shows: true means every content row of the current tab
     * is selected and the button offers to deselect all.
     */
    public boolean allSelected = false;

    public FragmentManager fragmentManager;
    public Fragment videoFragment;
    public Fragment photoFragment;

    public LoadingDialog loadingDialog;
    /**
     * Set when a storage permission result arrives, so the next onResume knows to start loading if
     * the permission is now held.
     */
    public boolean permissionRequested = false;

    /**
     * Brings the select button label in line with the current tab's selection. Only content rows
     * are checked (type 0 for videos, 1 for photos), so title rows never count. An empty list, or
     * one holding only titles, counts as all selected and shows deselect all.
     */
    public void updateSelectAllLabel() {
        boolean isAllSelect = true;
        if (currentTab == 0) {
            for (MediaItem item : videoList) {
                // type 0: video
                if (item.type == 0 && !item.selected) {
                    isAllSelect = false;
                    break;
                }
            }
            if (isAllSelect) { //change to "DESELECT ALL"
                allSelected = true;
                selectButton.setText(getString(R.string.deselect_all));
            } else { //change to "SELECT ALL"
                allSelected = false;
                selectButton.setText(getString(R.string.select_all));
            }
        } else {
            for (MediaItem item : photoList) {
                // type 1: photo
                if (item.type == 1 && !item.selected) {
                    isAllSelect = false;
                    break;
                }
            }
            if (isAllSelect) { //change to "DESELECT ALL"
                allSelected = true;
                selectButton.setText(getString(R.string.deselect_all));
            } else { //change to "SELECT ALL"
                allSelected = false;
                selectButton.setText(getString(R.string.select_all));
            }
        }
    }

    /**
     * Deletes the selected rows of the current tab after a confirmation dialog. If nothing is
     * selected, a single message dialog is shown and nothing changes. Outside edit mode the method
     * does nothing.
     */
    public void deleteSelected() {
        if (editMode && currentTab == 0) {
            boolean isItemSelected = false;
            for (MediaItem item : videoList) {
                if (item.selected) {
                    isItemSelected = true;
                    break;
                }
            }
            if (!isItemSelected) {
                ConfirmDialog dialog = new ConfirmDialog(LocalActivity.this, getString(R.string.want_del_video));
                dialog.show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(
                    LocalActivity.this,
                    null,
                    getString(R.string.del_video_confirm),
                    getString(R.string.cancel),
                    getString(R.string.ok));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    // Walks the grouped list by index while removing from it. After each removal i
                    // is moved back, so the loop's i++ lands on the first element not yet checked.
                    for (int i = 0; i < videoList.size(); i++) {
                        MediaItem item = videoList.get(i);
                        if (item.selected) {
                            // Each removal is reported to the fragment by its index. Then the
                            // thumbnail is recycled and the file is deleted from the video
                            // directory by name.
                            videoList.remove(i);
                            ((LocalVideoFragment) videoFragment).notifyItemRemoved(i);
                            // delete thumbnail bitmap
                            if (item.thumbnail != null && !item.thumbnail.isRecycled()) {
                                item.thumbnail.recycle();
                                item.thumbnail = null;
                                Logger.info("bitmap recycle");
                            }
                            // delete video file
                            File file = new File(StoragePaths.videoDir, item.name);
                            file.delete();

                            // type 5: date title
                            if (videoList.size() - 1 == i - 1 && videoList.get(i - 1).type == 5) {//if last is title and size is 1
                                videoList.remove(i - 1);
                                ((LocalVideoFragment) videoFragment).notifyItemRemoved(i - 1);
                                i = i - 2;
                            } else if (videoList.get(i - 1).type == 5 && videoList.get(i).type == 5) {
                                videoList.remove(i - 1);
                                ((LocalVideoFragment) videoFragment).notifyItemRemoved(i - 1);
                                i = i - 2;
                            } else {
                                // Only the row itself went, so stepping back one rechecks the
                                // element that slid into index i.
                                i = i - 1;
                            }
                        }
                    }
                    // editMode is true here, so this click turns edit mode off, clears the current
                    // tab's selections and restores the normal buttons.
                    editButton.performClick();

                    updateEmptyState();
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.show();
        } else if (editMode && currentTab == 1) {
            boolean isItemSelected = false;
            for (MediaItem item : photoList) {
                if (item.selected) {
                    isItemSelected = true;
                    break;
                }
            }
            if (!isItemSelected) {
                ConfirmDialog dialog =
                        new ConfirmDialog(LocalActivity.this, getString(R.string.want_del_photo));
                dialog.show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(LocalActivity.this, null,
                    getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    // Same removal walk as for videos; see the video branch for how i is adjusted
                    // and empty date titles are dropped.
                    for (int i = 0; i < photoList.size(); i++) {
                        MediaItem item = photoList.get(i);
                        if (item.selected) {
                            photoList.remove(i);
                            ((LocalPhotoFragment) photoFragment).notifyItemRemoved(i);
                            if (item.thumbnail != null && !item.thumbnail.isRecycled()) {
                                item.thumbnail.recycle();
                                item.thumbnail = null;
                                Logger.info("bitmap recycle");
                            }
                            // Photo files are deleted from the photo directory by name.
                            File file = new File(StoragePaths.photoDir, item.name);
                            file.delete();

                            if (photoList.size() - 1 == i - 1 && photoList.get(i - 1).type == 5) {
                                photoList.remove(i - 1);
                                ((LocalPhotoFragment) photoFragment).notifyItemRemoved(i - 1);
                                i = i - 2;
                            } else if (photoList.get(i - 1).type == 5 && photoList.get(i).type == 5) {
                                photoList.remove(i - 1);
                                ((LocalPhotoFragment) photoFragment).notifyItemRemoved(i - 1);
                                i = i - 2;
                            } else {
                                i = i - 1;
                            }
                        }
                    }

                    // Leaves edit mode, as in the video branch.
                    editButton.performClick();

                    updateEmptyState();
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.show();
        }
    }

    /**
     * Turns a millisecond count given as text into minutes and seconds, each padded to two digits.
     * Example: 125000 gives 2 minutes and 5 seconds, shown as 02:05. Minutes do not wrap into
     * hours, so 3725000 gives 62:05. Null or non-numeric text makes Long.valueOf throw, and the
     * empty string is returned.
     */
    public final String formatDuration(String extractMetadata) {
        try {
            long value = Long.valueOf(extractMetadata);
            long minute = value / 1000 / 60;
            long sec = value / 1000 % 60;
            return String
                    .format("%1$02d:%2$02d", minute, sec);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 在线程读取本地视频的一些数据，如大小等
     */
    public final void readVideoMetadata() {
        // Two decimal places for the size label.
        NumberFormat ddf = new DecimalFormat("0.00");
        Logger.info("readLocalVideo size:" + videoList.size());
        // Runs off the UI thread. Only video rows (type 0) whose file exists are filled in, and
        // each change is posted back by its position in the grouped list. A file that
        // setDataSource can't read is skipped.
        for (int position = 0; position < videoList.size(); position++) {
            final MediaItem item = videoList.get(position);
            Logger
                    .info("readLocalVideo flag:" + item.type);
            // Title rows (type 5) have no file and are skipped.
            if (item.type == 0) {
                File f = new File(item.path);
                if (f.exists()) {

                    // Bytes to megabytes: 52428800 bytes is 50.0, shown as 50.00 MB.
                    item.sizeMb = 1f * f.length() / 1024.0f / 1024.0f;
                    item.size = ddf.format(item.sizeMb) + " MB";
                    Uri uri = Uri.fromFile(f);

                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        // If the retriever can't open the file, it is released and the row keeps
                        // only the size set above. That change is not posted to the fragment.
                        mmr.setDataSource(LocalActivity.this, uri);
                    } catch (RuntimeException e) {
                        try {
                            mmr.release();
                        } catch (IOException releaseError) {
                            releaseError.printStackTrace();
                        }
                        continue;
                    }
                    String durationStr = mmr
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Logger.info("getDuration:" + durationStr);
                    // Duration comes back as milliseconds in text and is shown as MM:SS by
                    // formatDuration.
                    item.duration = formatDuration(durationStr);
                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // Width and height are joined with an x, for example 1920x1080.
                    item.resolution = width + "x" + height;
                    try {
                        mmr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The loop variable keeps changing, so the position is copied to a final local
                    // for the runnable. It indexes the grouped list, the same one the fragment
                    // shows.
                    final int pos = position;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LocalVideoFragment) videoFragment).notifyItemChanged(pos);
                        }
                    });
                }
            }

        }
    }

    /**
     * If photo and video are empty,hide edit button
     */
    public void updateEmptyState() {
        // Nothing in this class makes the edit button visible again once it is hidden.
        if (videoList.size() == 0
                && photoList.size() == 0) {
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the loading dialog, then reads videos and then photos on one worker thread. loadVideos
     * dismisses the dialog when its list is posted, so the dialog can close before the photos
     * appear.
     */
    public final void startLoading() {
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadVideos();
                loadPhotos();
            }
        }).start();
    }

    /**
     * Runs on a worker thread. Every entry in the photo directory becomes a photo row (type 1),
     * with no filter by extension. Names are sorted in reverse string order first, so rows come
     * out in descending name order. If the directory is missing or can't be read, file.list()
     * gives null and an empty list still replaces the shown photos.
     */
    public final void loadPhotos() {
        ArrayList<MediaItem> photoList = new ArrayList<MediaItem>();
        File file = new File(StoragePaths.photoDir);
        String photoName[] = file.list();
        if (photoName != null) {
            List<String> list = Arrays.asList(photoName);
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((String) o2).compareTo((String) o1);
                }
            });

            BitmapFactory.Options smallOptions = new BitmapFactory.Options();
            smallOptions.inPurgeable = true;

            smallOptions.inJustDecodeBounds = false;
            // Decodes the full bitmap (inJustDecodeBounds is false) at one eighth of the width and
            // height, which is 1/64 of the pixels.
            smallOptions.inSampleSize = 8;
            StringBuilder builder = new StringBuilder();
            for (String imageName : list) {
                MediaItem item = new MediaItem();
                item.name = imageName;
                item.path = file.getAbsolutePath()
                        + File.separator + imageName;
                item.type = 1;

                // get time from image name
                if (imageName.length() >= 23) {
                    item.time = imageName.substring(10, 12) + ":"
                            + imageName.substring(12, 14) + ":"
                            + imageName.substring(14, 16);
                    Logger.info("file.time ==" + item.time);
                } else {
                    Logger.error("本地图片时间获取错误！！！");
                }


                File imageFile = new File(item.path);
                if (imageFile.exists()) {
                    // get photo thumbnail
                    item.thumbnail = BitmapFactory.decodeFile(
                            item.path, smallOptions);
                    // The date is built from characters 0-3, 5-6 and 7-8, joined by slashes;
                    // character 4 is skipped. groupByDate relies on this field. Rows left without
                    // a date share a title whose date is null.
                    if (imageName.length() >= 9) {
                        // The builder is reused across names, so it is emptied first.
                        builder.delete(0, builder.length());
                        builder.append(imageName.substring(0, 4));// year
                        builder.append("/");
                        builder.append(imageName.substring(5, 7));// month
                        builder.append("/");
                        builder.append(imageName.substring(7, 9));// day
                        item.date = builder.toString();
                    } else {
                        Logger.error("************get photo date length error************");
                    }

                }
                // A row is added even when its file is gone; such a row has no thumbnail or date.
                photoList.add(item);
            }

        }

        final ArrayList<MediaItem> finalImageList = photoList;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The static list is touched only here on the UI thread. It is cleared and
                // refilled in place so the fragment's reference stays valid.
                LocalActivity.photoList.clear();
                LocalActivity.photoList.addAll(groupByDate(finalImageList));
                ((LocalPhotoFragment) photoFragment).refreshItems();
                updateEmptyState();
            }
        });
    }

    /**
     * Runs on a worker thread. Only names containing .MOV, .mov, .MP4 or .mp4 become video rows
     * (type 0). Any exception while scanning is printed, and the rows gathered so far are still
     * sorted and posted. Once the rows are posted, the loading dialog is closed and
     * readVideoMetadata starts on a new thread.
     */
    public final void loadVideos() {
        ArrayList<MediaItem> videoList = new ArrayList<MediaItem>();
        try {
            File file = new File(StoragePaths.videoDir);
            String videos[] = file.list();
            if (videos != null) {
                String path = null;
                StringBuilder builder = new StringBuilder();
                BitmapFactory.Options smallOptions = new BitmapFactory.Options();
                smallOptions.inPurgeable = true;

                smallOptions.inSampleSize = 8;
                for (String s : videos) {
                    if (s.contains(".MOV") || s.contains(".mov") || s.contains(".MP4") || s.contains(".mp4")) {
                        MediaItem item = new MediaItem();
                        item.name = s;
                        item.path = file.getAbsolutePath()
                                + File.separator + s;
                        item.type = 0;
                        Logger.info("readLocalVideos name:" + item.name);

                        // Names of at least 13 characters give the date from characters 0-3, 5-6
                        // and 7-8. They also give a time from two two-character parts, 10-11 and
                        // 12-13, joined by a colon. Unlike photo times there is no third part.
                        if (s.length() >= 13) {
                            builder.delete(0, builder.length());
                            builder.append(s.substring(0, 4));// year
                            builder.append("/");
                            builder.append(s.substring(5, 7));// month
                            builder.append("/");
                            builder.append(s.substring(7, 9));// day
                            item.date = builder.toString();

                            // get time
                            item.time = s.substring(10, 12) + ":"
                                    + s.substring(12, 14);
                        } else {
                            Logger.error("************get video date length error************");
                        }

                        // The thumbnail is read from a .JPG with the same base name beside the
                        // video. The first extension matched decides which text is replaced. If
                        // that image can't be decoded, decodeFile returns null and the row has no
                        // thumbnail.
                        if (s.contains(".MOV")) {
                            path = item.path.replace(".MOV", ".JPG");
                        } else if (item.name.contains(".mov")) {
                            path = item.path.replace(".mov", ".JPG");
                        } else if (item.name.contains(".mp4")) {
                            path = item.path.replace(".mp4", ".JPG");
                        } else if (item.name.contains(".MP4")) {
                            path = item.path.replace(".MP4", ".JPG");
                        }
                        // get thumbnail
                        item.thumbnail = BitmapFactory.decodeFile(path,
                                smallOptions);

                        videoList.add(item);

                    }

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rows are sorted after scanning, by name in descending order, because file.list() gives
        // no set order.
        Collections.sort(videoList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                MediaItem mediaItem1 = (MediaItem) o1;
                MediaItem mediaItem2 = (MediaItem) o2;
                return mediaItem2.name.compareTo(mediaItem1.name);
            }
        });
        final ArrayList<MediaItem> finalVideoList = videoList;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared and refilled in place so LocalVideoFragment keeps the same list object.
                LocalActivity.videoList.clear();
                LocalActivity.videoList.addAll(groupByDate(finalVideoList));
                ((LocalVideoFragment) videoFragment).refreshItems();
                // Closes the dialog shown by startLoading once the video rows are visible.
                loadingDialog.dismiss();
                // Metadata is read only after the grouped list is in place, so the positions it
                // posts match what the fragment shows. Any exception ends the whole pass and is
                // logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            readVideoMetadata();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("视频已损坏");
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Shares the selected files of the current tab through ShareHelper and then leaves edit mode.
     * Outside edit mode nothing happens, and with no selection only a message dialog is shown.
     * Only rows whose file still exists are passed on, by path.
     */
    public void shareSelected() {
        if (editMode && currentTab == 0) {
            boolean isItemSelected = false;
            for (MediaItem item : videoList) {
                if (item.selected) {
                    isItemSelected = true;
                    break;
                }
            }
            if (!isItemSelected) {
                ConfirmDialog dialog = new ConfirmDialog(LocalActivity.this, getString(R.string.want_share_video));
                dialog.show();
                return;
            }
            List<String> videoUris = new ArrayList<>();
            //1、get all files selected
            for (int i = 0; i < videoList.size(); i++) {
                MediaItem item = videoList.get(i);
                if (item.selected) {
                    File f = new File(item.path);
                    if (f.exists()) {
                        videoUris.add(item.path);
                    }
                }
            }
            //2、share多个视频
            if (videoUris.size() > 1) {
                // Several videos go through shareVideos and exactly one through shareFile. If none
                // of the selected files exist, nothing is shared, but edit mode is still left.
                ShareHelper.shareVideos(this, "video", "share", "video share", videoUris, "video/*");
            } else if (videoUris.size() == 1) {
                ShareHelper.shareFile(this, "video", "share", "video share", videoUris.get(0), "video/*");
            }

            // editMode is true, so this click ends edit mode and clears the selections. Sharing
            // removes no rows, and a selection existed, so updateEmptyState leaves the edit button
            // as it was.
            editButton.performClick();
            updateEmptyState();
        } else if (editMode && currentTab == 1) {
            boolean isItemSelected = false;
            for (MediaItem item : photoList) {
                if (item.selected) {
                    isItemSelected = true;
                    break;
                }
            }
            if (!isItemSelected) {
                ConfirmDialog dialog = new ConfirmDialog(LocalActivity.this, getString(R.string.want_share_photo));
                dialog.show();
                return;
            }

            // Unlike videos, photos always go through shareImages, whether one path, several or
            // none are collected.
            List<String> imageUris = new ArrayList<>();

            //1、get all files selected
            for (int i = 0; i < photoList.size(); i++) {
                MediaItem item = photoList.get(i);
                if (item.selected) {
                    File f = new File(item.path);
                    if (f.exists()) {
                        imageUris.add(item.path);
                    }
                }
            }
            //2、share多个文件
            ShareHelper.shareImages(this, "image", "share", "photo share", imageUris, "image/*");
            editButton.performClick();

            // update if empty
            updateEmptyState();
        }
    }

    /**
     * Inserts a date title item (type 5) before each run of items sharing the same date.
     */
    public ArrayList groupByDate(ArrayList<MediaItem> list) {
        ArrayList<MediaItem> newList = new ArrayList<MediaItem>();
        MediaItem mediaTitleItem = null;
        Logger.info("local original len:" + list.size());
        for (int i = 0; i < list.size(); i++) {
            MediaItem item = list.get(i);
            if (mediaTitleItem == null
                    || !TextUtils.equals(mediaTitleItem.date, item.date)) {
                mediaTitleItem = new MediaItem();
                mediaTitleItem.date = item.date;
                mediaTitleItem.type = 5;
                Logger.info("Local add date:"
                        + mediaTitleItem.date);
                newList.add(mediaTitleItem);
                newList.add(item);
            } else {
                newList.add(item);
            }

        }
        Logger.info("local new len:" + newList.size());
        return newList;
    }

    /**
     * Sets the selection of every content row in the current tab (type 0 or 1) and leaves title
     * rows alone. The fragment then redraws the whole list.
     */
    public final void setItemsSelected(boolean selected) {
        if (currentTab == 0) { //videos
            for (MediaItem item : videoList) {
                if (item.type == 0) {
                    item.selected = selected;
                }
            }
            ((LocalVideoFragment) videoFragment).refreshItems();
        } else {//photos
            for (MediaItem item : photoList) {
                if (item.type == 1) {
                    item.selected = selected;
                }
            }
            ((LocalPhotoFragment) photoFragment).refreshItems();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab button acts only when switching from the other tab. It swaps the pressed
        // backgrounds and text colours, then shows one fragment and hides the other; both
        // fragments stay added.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.video_btn:
                if (currentTab == 1) {
                    currentTab = 0;
                    videoButton.setBackgroundResource(R.drawable.bg_video_pressed);
                    videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                    photoButton.setBackgroundResource(R.drawable.bg_photo_normal);
                    photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));

                    fragmentManager.beginTransaction().hide(photoFragment)
                            .show(videoFragment).commit();
                }
                break;
            case R.id.photo_btn:
                if (currentTab == 0) {
                    currentTab = 1;
                    videoButton.setBackgroundResource(R.drawable.bg_video_normal);
                    videoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    photoButton.setBackgroundResource(R.drawable.bg_photo_pressed);
                    photoButton.setTextColor(getResources().getColor(R.color.color_txt_black));

                    fragmentManager.beginTransaction().show(photoFragment)
                            .hide(videoFragment).commit();
                }

                break;
            // Edit mode disables both tab buttons, so currentTab stays fixed until edit mode ends.
            // Share and delete both end it with performClick on this button.
            case R.id.edit_btn:
                editMode = !editMode;
                if (editMode) {// edit
                    checkLayout.setBackgroundResource(R.drawable.bg_layout_segment_unable);
                    editButton.setText(getString(R.string.cancel));
                    backButton.setVisibility(View.GONE);
                    if (currentTab == 0) {
                        photoButton.setTextColor(Color.parseColor("#66FFFFFF"));
                        videoButton.setTextColor(Color.parseColor("#77000000"));
                        // The select button appears only when the tab has rows. The size includes
                        // titles, but groupByDate never adds a title without a row after it.
                        if (videoList.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                        }
                    } else if (currentTab == 1) {
                        videoButton.setTextColor(Color.parseColor("#66FFFFFF"));
                        photoButton.setTextColor(Color.parseColor("#77000000"));
                        if (photoList.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                        }
                    }
                    bottomLayout.setVisibility(View.VISIBLE);
                    videoButton.setEnabled(false);
                    photoButton.setEnabled(false);
                } else { // cancel edit
                    checkLayout.setBackgroundResource(R.drawable.bg_layout_segment);
                    editButton.setText(getString(R.string.edit));
                    selectButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    videoButton.setEnabled(true);
                    photoButton.setEnabled(true);
                    // Leaving edit mode clears the selections of the current tab, the only tab
                    // that could have been edited, and resets the select-all toggle.
                    setItemsSelected(false);
                    allSelected = false;
                    if (currentTab == 0) {
                        videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                        photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    } else if (currentTab == 1) {
                        videoButton.setTextColor(getResources().getColor(android.R.color.white));
                        photoButton.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }
                break;
            case R.id.select_btn:
                // Flips between selecting and clearing every content row of the current tab; the
                // label then shows the opposite action.
                allSelected = !allSelected;
                if (allSelected) {
                    selectButton.setText(getString(R.string.deselect_all));
                    setItemsSelected(true);
                } else {
                    selectButton.setText(getString(R.string.select_all));
                    setItemsSelected(false);
                }
                break;
            case R.id.share_btn:
                shareSelected();
                break;
            case R.id.trash_btn:
                deleteSelected();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local);
        Logger.info("LocalActivity onCreate");

        //init buttons
        videoButton = (Button) findViewById(R.id.video_btn);
        videoButton.setOnClickListener(LocalActivity.this);
        photoButton = (Button) findViewById(R.id.photo_btn);
        photoButton.setOnClickListener(LocalActivity.this);
        selectButton = (Button) findViewById(R.id.select_btn);
        selectButton.setOnClickListener(LocalActivity.this);
        editButton = (Button) findViewById(R.id.edit_btn);
        editButton.setOnClickListener(LocalActivity.this);
        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(LocalActivity.this);

        //init bottom layout
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        //init check layout
        checkLayout = (LinearLayout) findViewById(R.id.layout_check);

        shareButton = (ImageButton) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(LocalActivity.this);
        trashButton = (ImageButton) findViewById(R.id.trash_btn);
        trashButton.setOnClickListener(LocalActivity.this);

        // release thumbnails left from a previous visit
        for (MediaItem item : videoList) {
            if (item != null) {
                if (item.thumbnail != null && !item.thumbnail.isRecycled()) {
                    item.thumbnail.recycle();
                }
            }
        }
        // Cleared after recycling, so the new fragments start empty until loading posts rows.
        videoList.clear();
        for (MediaItem item : photoList) {
            if (item != null) {
                if (item.thumbnail != null && !item.thumbnail.isRecycled()) {
                    item.thumbnail.recycle();
                }
            }
        }
        photoList.clear();
        // Each fragment receives the static list object itself, and loading later refills these
        // same lists.
        videoFragment = new LocalVideoFragment(videoList);
        photoFragment = new LocalPhotoFragment(photoList);

        fragmentManager = getFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Both fragments live in one container, with photos hidden to match the starting
        // currentTab of 0.
        transaction.add(R.id.container, videoFragment).add(R.id.container, photoFragment).hide(photoFragment).commit();

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        // Up to API 28, the write-storage permission is requested at runtime with request code 11
        // when missing, and loading waits for the result. On later versions loading starts at
        // once.
        if (Build.VERSION.SDK_INT <= 28) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
            } else {
                startLoading();
            }
        } else {
            startLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //读到SD权限时，刷新页面数据，不这样子，如果从来没申请过存储权限，进入到该页面也会因为没权限，而不刷新页面数据
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Arrives before the activity resumes after the permission dialog. The flag is set for any
        // result whose first permission is write-storage, whether granted or not. onResume then
        // checks whether the permission is actually held.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);

        if (permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            permissionRequested = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //读到SD权限时，刷新页面数据
        if (permissionRequested && PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Cleared first so later resumes don't reload again.
            permissionRequested = false;
            startLoading();
        }
        // A missing key reads as false, so no reload happens by default.
        SharedPreferences sp = getSharedPreferences("videoEidt", MODE_PRIVATE);
        boolean hasCut = sp.getBoolean("hasCut", false);
        // One-shot flag, cleared before reloading so the next resume does not reload again. Only
        // videos are reloaded, on a worker thread as in startLoading, and commit() writes
        // synchronously.
        if (hasCut) {//用户剪辑的话，再进入就刷新视频界面
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("hasCut", false).commit();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadVideos();
                }
            }).start();
        }
    }
}
