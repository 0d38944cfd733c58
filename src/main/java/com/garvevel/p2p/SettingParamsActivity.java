/*
 * Shows one list of choices for a single device setting, picked by the "Mode" intent extra, and
 * stores the chosen index in the object returned by EditDeviceActivity.getDeviceSettings().
 * initViews takes the title, the string array and the starting row from that object. Tapping a row
 * only moves the check mark through currentLevel. On the left button or the back key,
 * applySelection copies currentLevel into the matching field of that same object, and
 * finishWithResult answers RESULT_OK if the value changed or RESULT_CANCELED if not. All the
 * SessionListener methods are empty.
 */
package com.garvevel.p2p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

import sdk.DeviceSession;
import sdk.SessionListener;

import java.util.Arrays;

import device.DeviceSettings;

public class SettingParamsActivity extends Activity implements SessionListener {

    public TextView titleText;
    /**
     * Value of the "Mode" extra; it chooses both the list shown and the field written back.
     */
    public int mode;
    public TextView loopText;
    /**
     * Row labels from the string array chosen for the mode.
     */
    public String[] items;
    public ListView listView;

    /**
     * Index of the checked row while the screen is open; for modes 8 and 12, applySelection adds
     * one before storing it.
     */
    public byte currentLevel;

    /**
     * Starts true and is cleared only when the chosen value equals the stored one.
     */
    public boolean changed = true;

    public ParamsAdapter adapter;


    /**
     * applySelection writes into this object; the result intent itself carries no data.
     */
    public DeviceSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = EditDeviceActivity.getDeviceSettings();

        // With no settings object, no layout or list is set up.
        if (settings != null)
            initViews();
    }

    public final void initViews() {
        setContentView(R.layout.activity_setting_params);
        titleText = findViewById(R.id.toolbar_title);
        final ImageButton leftBtn = findViewById(R.id.left_btn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }

        });
        listView = findViewById(R.id.lst_params);
        loopText = findViewById(R.id.tv_Loop);
        // getExtras must be non-null here.
        mode = getIntent().getExtras().getInt("Mode");
        Log.i("IOTCamera", "mMode  " + mode);

        Resources res = getResources();
        // Only modes 7, 8 and 9 set a title, a list and a starting row here.
        if (mode == 7) {
            titleText.setText(getText(R.string.txtRecordMode));
            items = res.getStringArray(R.array.recording_params);
            loopText.setVisibility(View.GONE);
            currentLevel = settings.segment;
        } else if (mode == 9) {
            titleText.setText(getText(R.string.txtAudioFrequency));
            items = res.getStringArray(R.array.audio_frequency);
            currentLevel = settings.audioFrequency;
        } else if (mode == 8) {
            titleText.setText(getText(R.string.txtAudioResolution));
            items = res.getStringArray(R.array.aduio_resolution);
            // the stored value is one higher than the list index
            currentLevel = settings.resolution;
            // For example, a stored 3 checks row 2; a stored 0 stays 0, so 0 and 1 both check the
            // first row.
            if (settings.resolution > 0)
                currentLevel -= 1;
        }
        Log.i("IOTCamera", "mList  " + Arrays.toString(items));
        Log.i("IOTCamera", "CurrenLevel  " + currentLevel);

        adapter = new ParamsAdapter(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onFrameInfo(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {
    }

    @Override
    public void onSnapshot(DeviceSession session, int avChannel, Bitmap frame, boolean isIFrame) {
    }

    @Override
    public void onChannelInfo(DeviceSession session, int state) {
    }

    @Override
    public void onSessionState(DeviceSession session, int channel, int status) {
    }

    @Override
    public void onControlData(DeviceSession session, int avChannel, int type, byte[] data) {
    }

    @Override
    public void onFrameData(DeviceSession session, int avChannel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {
    }

    /**
     * Lists items and shows the check icon on the row whose index equals currentLevel; tapping a
     * row moves that index and redraws the list.
     */
    public class ParamsAdapter extends BaseAdapter {

        public LayoutInflater mInflater;

        public ParamsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.length;
        }

        public Object getItem(int position) {
            return items[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (position > this.getCount()) {
                return null;
            }

            String item = (String) this.getItem(position);
            // New rows are inflated once and keep their views in a ViewHolder tag, which recycled
            // rows reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.params_item, null);
                holder = new ViewHolder();
                holder.rowLayout = convertView.findViewById(R.id.pnlRelativeLayout);

                holder.label = convertView.findViewById(R.id.tvText);
                holder.checkIcon = convertView.findViewById(R.id.sel);

                holder.checkIcon.setVisibility(View.INVISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                holder.label.setText(item);
                // Reset first, since a recycled row may still show the check it had when it drew
                // another position.
                holder.checkIcon.setVisibility(View.INVISIBLE);
                if (getCurrentLevel(SettingParamsActivity.this) == position)
                    holder.checkIcon.setVisibility(View.VISIBLE);
                // A new listener is set each time, so it captures the position being drawn now,
                // not the one the view first showed.
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        // Cast to byte to match the type of the stored settings values.
                        setCurrentLevel(SettingParamsActivity.this, (byte) position);

                        // Redraws every row so the check moves to the tapped one.
                        notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        public final class ViewHolder {

            public RelativeLayout rowLayout;
            public TextView label;
            public ImageButton checkIcon;
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finishWithResult sets the result and calls finish before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishWithResult() {
        // Must run first, since it is the step that can clear changed.
        applySelection();
        if (changed) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Writes currentLevel into the field chosen by mode only when it differs; an equal value
     * clears changed instead. A mode with no branch here leaves both settings and changed
     * untouched.
     */
    public final void applySelection() {
        if (mode == 7) {
            if (settings.segment != currentLevel)
                settings.segment = currentLevel;
            else
                changed = false;
        } else if (mode == 9) {
            if (settings.audioFrequency != currentLevel)
                settings.audioFrequency = currentLevel;
            else
                changed = false;
        } else if (mode == 8) {
            // list index back to the stored one-based value
            currentLevel += 1;
            // Row 2 becomes 3 here, undoing the subtraction in initViews.
            if (settings.resolution != currentLevel)
                settings.resolution = currentLevel;
            else
                changed = false;

        } else if (mode == 10) {
            if (settings.mode10Level != currentLevel)
                settings.mode10Level = currentLevel;
            else
                changed = false;
        } else if (mode == 11) {
            if (settings.mode11Level != currentLevel)
                settings.mode11Level = currentLevel;
            else
                changed = false;

        } else if (mode == 12) {
            // Mode 12 also adds one before comparing, as mode 8 does.
            currentLevel += 1;
            if (settings.mode12Level != currentLevel)
                settings.mode12Level = currentLevel;
            else
                changed = false;
        }
    }

    /**
     * Static accessors the adapter's rows use to read and set the checked index.
     */
    public static byte getCurrentLevel(SettingParamsActivity activity) {
        return activity.currentLevel;
    }

    public static void setCurrentLevel(SettingParamsActivity activity, byte currentLevel) {
        activity.currentLevel = currentLevel;
    }

    public static void callFinishWithResult(SettingParamsActivity activity) {
        activity.finishWithResult();
    }

    public static String[] getItems(SettingParamsActivity activity) {
        return activity.items;
    }
}
