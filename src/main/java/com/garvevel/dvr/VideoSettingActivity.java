/*
 * Lets the user pick one value for a camera setting from a list and sends that pick to the device.
 * onCreate maps the incoming "mode" extra to a local mode from 1 to 6, loads the matching setting
 * from CCKit's setting manager, fills sizeList and finds the position of the current value, and
 * initViews hands both to a SizeAdapter. A tap goes to itemClickListener, which shows a loading
 * dialog and sends a command. responseListener receives the replies, routes them by request code,
 * dismisses the dialog, shows a toast and saves the setting on success. Mode 1 runs a three-step
 * chain: option 2015 is disabled, setting 2002 is written, then 2015 is enabled again. Leaving
 * through the toolbar button or back returns selectedIndex as "curSize", with the original mode
 * code as the result code.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import dialog.LoadingDialog;

import java.util.ArrayList;

import app.gallery.OnItemClickListener;
import app.gallery.SizeAdapter;

import app.model.SettingItem;
import app.model.VideoSize;

import http.HttpResponse;
import http.ResponseListener;

import app.dvr.CameraCommands;
import app.dvr.Logger;

public class VideoSettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tags step 1 of the mode 1 chain, and responseListener compares replies against this field.
     * It must differ from every other code handled there: 11, 2002, 2003, 2011, 8026, 8027 and
     * 8005.
     */
    public int requestCode = 10;
    /**
     * Tags the last step of the mode 1 chain; a reply carrying it always counts as success.
     */
    public final int settingCode = 11;

    public TextView titleView;
    public ImageButton leftButton = null;
    public ListView listView;

    /**
     * Rows shown by the adapter, kept in settings order but filtered in modes 1 and 2. List
     * positions index into this list, not into the setting's own list.
     */
    public ArrayList<VideoSize> sizeList = new ArrayList<>();
    public SizeAdapter adapter;

    /**
     * Position in sizeList of the device's current value, or -1 if nothing matched. Each routed
     * reply overwrites it with the adapter's selection, even when the reply reports failure.
     */
    public int selectedIndex = -1;
    /**
     * Stays 0 when the extra matches none of the six codes; then no setting is loaded, the list is
     * empty and no result is set on exit. Modes 3 to 6 follow the titles chosen in initViews.
     */
    public int mode = 0; // 1=Video Size; 2=Video Segmentation

    /**
     * Setting entry for the current mode; save() runs only after the device reports status 0.
     */
    public SettingItem settings;

    /**
     * A new dialog is created on every tap, so this holds only the latest one.
     */
    public LoadingDialog dialog;

    /**
     * Handles a tap on a list row. Each tap opens a fresh dialog before the command goes out, and
     * the reply branch for that command dismisses it.
     */
    public OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick( int position) {
            dialog = new LoadingDialog(VideoSettingActivity.this);
            dialog.setMessage(getString(R.string.processing));
            dialog.show();

            if(mode == 1) {
                // Step 1 of the chain ignores position; the reply handler reads the chosen value
                // from the adapter's selection instead.
                CameraCommands.disableOption(requestCode, 2015, responseListener);
            }
            else if(mode == 2){
                // Modes 2 to 6 send the tapped entry's id, using the setting id as the request
                // code so that onResponse can route the reply.
                CameraCommands.sendIntParamCommand(2003, 2003, sizeList.get(position).getId(),responseListener);
            }
            else if(mode == 3){ // 延迟关机
                CameraCommands.sendIntParamCommand(8026, 8026, sizeList.get(position).getId(),responseListener);
            }
            else if(mode == 4){ // 音量 
                CameraCommands.sendIntParamCommand(8027, 8027, sizeList.get(position).getId(),responseListener);
            }
            else if(mode == 5){ // 行车gSensor灵敏度
                CameraCommands.sendIntParamCommand(2011, 2011, sizeList.get(position).getId(),responseListener);
            }
            else if(mode == 6){ // 停车碰撞灵敏度
                CameraCommands.sendIntParamCommand(8005, 8005, sizeList.get(position).getId(),responseListener);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_rec_size);

        Bundle extras = getIntent().getExtras();
        // Maps extra codes to modes: 1002→1, 1003→2, 1007→3, 1008→4, 1005→5, 1010→6. The same
        // codes go back as result codes on exit. getInt returns 0 for a missing key.
        if(extras.getInt("mode") == 1002) {
            mode = 1;
        }
        else if(extras.getInt("mode") == 1003){
            mode = 2;
        }
        else if(extras.getInt("mode") == 1007){
            mode = 3;
        }
        else if(extras.getInt("mode") == 1008){
            mode = 4;
        }
        else if(extras.getInt("mode") == 1005){
            mode = 5;
        }
        else if(extras.getInt("mode") == 1010){
            mode = 6;
        }

        if(mode == 1){
            // Mode 1 lists setting 2002 without entries named "VGA". j counts only the kept
            // entries, so selectedIndex is a position in the filtered list. Example: names [A,
            // VGA, B] with the current value equal to B's id gives i=2, j=1, selectedIndex=1.
            settings = CCKit.getInstance().getSettingManager().getSettings(2002);
            ArrayList<VideoSize> tmpList = settings.getSizes();
            // A null list leaves sizeList empty and selectedIndex at -1.
            if (tmpList != null) {
                int j = -1;
                for (int i = 0; i< tmpList.size(); i++) {
                    VideoSize size = tmpList.get(i);
                    if (!size.getName().equals("VGA")) {
                        j++;
                        sizeList.add(size);
                        // Only the first entry matching the current id is taken; later duplicates
                        // are ignored.
                        if (selectedIndex == -1 ) {
                            if (size.getId() == settings.getCurrentValue()) {
                                selectedIndex = j;
                            }
                        }
                    }
                }
            }
        }
        else if(mode == 2) {
            // Mode 2 does the same filtering as mode 1 but drops "OFF". The constant-first equals
            // tolerates a null name.
            settings = CCKit.getInstance().getSettingManager().getSettings(2003);
            ArrayList<VideoSize> tmpList = settings.getSizes();
            if (tmpList != null) {
                int j = -1;
                for (int i = 0; i< tmpList.size(); i++) {
                    VideoSize size = tmpList.get(i);
                    if (! "OFF".equals(size.getName())) {
                        j++;
                        sizeList.add(size);
                        if (selectedIndex == -1) {
                            if (size.getId() == settings.getCurrentValue()) {
                                selectedIndex = j;
                            }
                        }
                    }
                }
            }
        }
        else if(mode ==3){ // 延时关机
            // Modes 3 to 6 keep every entry, so i is already the position in sizeList.
            settings = CCKit.getInstance().getSettingManager().getSettings(8026);
            ArrayList<VideoSize> tmpList = settings.getSizes();
            if (tmpList != null) {
                for (int i = 0; i < tmpList.size(); i++) {
                    VideoSize size = tmpList.get(i);
                    sizeList.add(size);
                    if (selectedIndex == -1) {
                        if (size.getId() == settings.getCurrentValue()) {
                            selectedIndex = i;
                        }
                    }
                }
            }
        }
        else if(mode==4){ // 音量
            settings = CCKit.getInstance().getSettingManager().getSettings(8027);
            ArrayList<VideoSize> tmpList = settings.getSizes();
            if (tmpList != null) {
                for (int i = 0; i < tmpList.size(); i++) {
                    VideoSize size = tmpList.get(i);
                    sizeList.add(size);
                    if (selectedIndex == -1) {
                        if (size.getId() == settings.getCurrentValue()) {
                            selectedIndex = i;
                        }
                    }
                }
            }

        }
        else if(mode==5){ // 行车gsensor
            settings = CCKit.getInstance().getSettingManager().getSettings(2011);
            ArrayList<VideoSize> tmpList = settings.getSizes();
            if (tmpList != null) {
                for (int i = 0; i < tmpList.size(); i++) {
                    VideoSize size = tmpList.get(i);
                    sizeList.add(size);
                    if (selectedIndex == -1) {
                        if (size.getId() == settings.getCurrentValue()) {
                            selectedIndex = i;
                        }
                    }
                }
            }
        }
        else if(mode==6){ // 停车碰撞灵敏度
            settings = CCKit.getInstance().getSettingManager().getSettings(8005);
            ArrayList<VideoSize> tmpList = settings.getSizes();
            if (tmpList != null) {
                for (int i = 0; i < tmpList.size(); i++) {
                    VideoSize size = tmpList.get(i);
                    sizeList.add(size);
                    if (selectedIndex == -1) {
                        if (size.getId() == settings.getCurrentValue()) {
                            selectedIndex = i;
                        }
                    }
                }
            }
        }
        // Must run after the lists are built, because the adapter receives sizeList and
        // selectedIndex when it is constructed.
        initViews();
    }

    /**
     * Sets the toolbar title for the mode, wires the back button and attaches the adapter to the
     * list.
     */
    private void initViews() {
        titleView = findViewById(R.id.toolbar_title);
        // Stays empty in mode 0.
        String title = "";
        if(mode == 1) {
            title = getString(R.string.video_resolution);
        }
        else if(mode == 2){
            title = getString(R.string.video_segmentation);
        }
        else if(mode==3){
            title = getString(R.string.delay_shutdown);
        }
        else if(mode==4){
            title = getString(R.string.volume_control);
        }
        else if(mode==5){
            title = getString(R.string.txt_driving_gsensor);
        }
        else if(mode==6){
            title = getString(R.string.txt_parking_collision);
        }
        titleView.setText(title);

        leftButton = findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);

        listView = findViewById(R.id.video_size_listview);

        // From here on the adapter keeps its own selection, which the reply handlers read back
        // through getSelectedIndex.
        adapter = new SizeAdapter(this, sizeList, selectedIndex, itemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Returns the same result as onBackPressed, then closes the screen.
        if (id == R.id.left_btn) {
            Intent intent = new Intent();
            // The caller reads the last confirmed selection from "curSize"; it is -1 if nothing
            // matched.
            intent.putExtra("curSize", selectedIndex );
            if(mode == 1) {
                setResult(1002, intent);
            }
            else if(mode==2){
                setResult(1003, intent);
            }
            else if(mode==3){
                setResult(1007, intent);
            }
            else if(mode==4){
                setResult(1008, intent);
            }
            else if(mode==5){
                setResult(1005, intent);
            }
            else if(mode==6){
                setResult(1010, intent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("curSize", selectedIndex );
        if(mode == 1) {
            setResult(1002, intent);
        }
        else if(mode==2){
            setResult(1003, intent);
        }
        else if(mode==3){
            setResult(1007, intent);
        }
        else if(mode==4){
            setResult(1008, intent);
        }
        else if(mode==5){
            setResult(1005, intent);
        }
        else if(mode==6){
            setResult(1010, intent);
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Shared by every command this screen sends, including the one in onDestroy; replies with an
     * unlisted code match no branch and are only logged.
     */
    public ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int requestCode, HttpResponse response) {
            response.getConnection().disconnect();
            // Success is decided only by the reply text containing "<Status>0</Status>"; any other
            // text counts as failure.
            String result = (String)response.get();
            Logger.info("result == " + result);
            // Reply to step 1 of the mode 1 chain. On failure the chain stops here and 2015 is not
            // enabled again.
            if(requestCode == VideoSettingActivity.this.requestCode) {
                if(result.contains("<Status>0</Status>")) {
                    // Step 2 of the chain: writes setting 2002 with the id of the adapter's
                    // selected entry.
                    CameraCommands.setIntParamOther(2002, 2002, sizeList.get(adapter.getSelectedIndex()).getId(), responseListener);
                } else {
                    if (!isFinishing() && dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
                selectedIndex = adapter.getSelectedIndex();
            } else if(requestCode == settingCode) {
                if (!isFinishing() && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                selectedIndex = adapter.getSelectedIndex();
            } else if(requestCode == 2002) {
                if(result.contains("<Status>0</Status>")) {
                    CameraCommands.enableOption(settingCode, 2015, responseListener);

                    settings.save();
                } else {
                    // 2015 goes back on all the same; its reply, tagged 2015, is not handled.
                    CameraCommands.enableOption(2015, 2015, responseListener);
                    // This path and the branches below dismiss without the isFinishing and null
                    // checks used elsewhere.
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
                selectedIndex = adapter.getSelectedIndex();
            } else if(requestCode == 2003) {
                if(result.contains("<Status>0</Status>")) {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    settings.save();
                } else {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
                selectedIndex = adapter.getSelectedIndex();
            }
            else if(requestCode==2011){
                if(result.contains("<Status>0</Status>")) {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    settings.save();
                } else {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
                selectedIndex = adapter.getSelectedIndex();
            }
            else if(requestCode==8027){
             if(result.contains("<Status>0</Status>")) {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    settings.save();
                } else {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
                selectedIndex = adapter.getSelectedIndex();
            }
            else if(requestCode==8026){
                if(result.contains("<Status>0</Status>")) {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    settings.save();
                } else {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
                selectedIndex = adapter.getSelectedIndex();
            }
            else if(requestCode==8005){
                if(result.contains("<Status>0</Status>")) {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    settings.save();
                } else {
                    dialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
                selectedIndex = adapter.getSelectedIndex();
            }

        }

        @Override
        public void onError(int requestCode, HttpResponse response) {
            // Logs the error; a pick still waiting closes its dialog and shows a toast. The
            // selection is not touched.
            Logger.error("onResponseListener Error:" + response.getException().getMessage());
            // Only a dialog that is still showing on a live screen gets dismissed, and only then
            // does the toast appear.
            if (!isFinishing() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStart(int requestCode) {
            Logger.info("onStart what:" +  requestCode);
        }

        @Override
        public void onFinish(int requestCode) {
            Logger.info("onFinish what:" +  requestCode);
        }
    };

    @Override
    public void onDestroy() {
        // Sends command 3021 through the shared listener; its reply matches no branch in
        // onResponse, so it is only logged.
        CameraCommands.sendSimpleCommand(3021,3021, responseListener);
        super.onDestroy();
    }
}
