package model;

import android.graphics.Bitmap;

/**
 * One row of an album: a photo (type 1), a video (type 0) or a date header (type 5); type -1
 * from a camera list means "no more data".
 */
public class MediaItem {

    public int type;
    public boolean selected;
    public boolean locked;
    /** A header row whose date is today. */
    public boolean today;
    public Bitmap thumbnail;
    /** The bare file name, on the camera and on the phone alike. */
    public String name;
    /** The phone's file path, or the camera's A:\ path. */
    public String path;
    /** The camera's http URL of the file. */
    public String url;
    /** The camera's A:\ path sent with lock/unlock. */
    public String filePath;
    public String date;
    public String time;
    public String duration;
    public String resolution;
    /** The size as shown, e.g. "12.50 MB". */
    public String size;
    /** The size in MB. */
    public float sizeMb;
    public int position;
}
