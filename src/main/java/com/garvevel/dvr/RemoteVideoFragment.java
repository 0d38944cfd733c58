/*
 * Shows the remote camera's video list in a swipe list, where a tap plays a video (or toggles its
 * selection in edit mode) and the lock icon locks or unlocks it on the camera. The list passed to
 * the constructor is the same object the adapter draws from, and every click, playback result and
 * request callback finds its MediaItem by indexing into it. The launching and busy flags are
 * shared by the click handler, startPlayback, onActivityResult and requestCallback to hold back
 * repeat launches. onCreateView must run before refresh, refreshItem, removeItem or
 * updateEmptyView can reach the adapter or the empty layout.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import storage.StoragePaths;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.gallery.OnVideoActionListener;
import app.gallery.RemoteVideoAdapter;

import model.MediaItem;
import model.ParsedResponse;

import http.HttpResponse;
import http.ResponseListener;

import app.dvr.CameraCommands;
import app.dvr.Logger;
import app.dvr.ResponseParser;

/**
 * Android recreates fragments through the no-argument constructor, which leaves items null; the
 * lint annotation silences the warning about the constructor that takes the list.
 */
@SuppressLint("ValidFragment")
public class RemoteVideoFragment extends Fragment
{
    public SwipeRecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public RemoteVideoAdapter adapter;
    /**
     * Raw list whose elements are all cast to MediaItem; adapter rows, scroll checks, result
     * positions and request what codes all index into it.
     */
    public ArrayList items = null;
    public LoadingDialog loadingDialog;
    /**
     * Cached by onScrolled and read by onScrollStateChanged once scrolling settles.
     */
    public int lastVisibleItem = 0;
    public RelativeLayout emptyLayout;
    /**
     * True from a playback launch until onActivityResult, so a second tap cannot start another
     * player on top.
     */
    public boolean launching = false;
    /**
     * Set by a tap before playback, and cleared by startPlayback, a failed request or a choice in
     * the 1440p dialog.
     */
    public boolean busy = false;

    /**
     * items stays null here, so it must be assigned before the view is created or any callback
     * indexes it.
     */
    public RemoteVideoFragment()
    {
    }
    
    /**
     * Keeps the caller's list by reference, so changes the caller makes later appear after
     * refresh().
     */
    public RemoteVideoFragment(ArrayList items)
    {
        this.items = items;
    }
    
    
    /**
     * Clears busy first, then launches only when launching is false; launching is reset only in
     * onActivityResult, so a pending result blocks every later launch.
     */
    public final void startPlayback(MediaItem item, int pos)
    {
        busy = false;
        if (!launching)
        {
            launching = true;
            String path = item.url;
            // 播放时使用LO码流
            if (path.contains("HI.MOV"))
            {
                // Only the streamed URL switches to the LO file, for example "..._HI.MOV" becomes
                // "..._LO.MOV". fPath and item.url keep the HI name.
                path = path.replace("HI.MOV", "LO.MOV");
            }
            // onActivityResult reads pos, fPath and path back from the result intent, so the index
            // sent here is how the result finds its row again.
            Bundle bundle = new Bundle();
            bundle.putString("fPath", item.filePath);
            bundle.putString("path", path);
            // Date and time are joined with two spaces, for example "2020-01-02" and "10:11:12"
            // give "2020-01-02  10:11:12".
            bundle.putString("videoTime", item.date + "  " + item.time);
            bundle.putString("size", item.size);
            bundle.putBoolean("lock", item.locked);
            bundle.putInt("pos", pos);
            bundle.putInt("mode", 0);
            Logger.info("Remote Video path:" + item.path);
            Intent intent = new Intent(getActivity(), IjkPlaybackActivity.class);
            intent.putExtras(bundle);    // 传递参数
            // Starting from the fragment sends the result to this fragment's onActivityResult and
            // not only to the activity.
            startActivityForResult(intent, 0);
            
            // Called right after the start so the slide animation applies to this transition.
            getActivity().overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps items, the adapter and both flags across activity
        // recreation.
        setRetainInstance(true);
    }
    
    /**
     * 单项点击监听器
     */
    public OnVideoActionListener itemListener = new OnVideoActionListener()
    {
        @Override
        public void onItemClick(int position)
        {
            // In edit mode a tap only toggles selection; otherwise it starts playback.
            Logger.info("mOnItemClickListener onItemClick position:" + position);
            RemoteActivity activity = (RemoteActivity)getActivity();
            // Position comes straight from the adapter and must still be a valid index into items.
            MediaItem item = (MediaItem)items.get(position);
            //编辑模式切换选中状态
            if (activity.editMode)
            {
                // 单击选中/取消选中
                item.selected = !item.selected;
                // Only this row is redrawn, and the activity then re-checks whether every item is
                // selected.
                refreshItem(position);
                // 更新全选按钮状态
                activity.updateSelectAllState();
            }
            else
            {
                // busy set below is cleared at the top of startPlayback, so repeat launches from
                // this path are held back by launching.
                if (busy)
                {
                    return;
                }
                busy = true;
                
                startPlayback(item, position);
            }
        }
        
        @Override
        public void onLockClick(int position)
        {
            // Edit mode handles selection exactly as onItemClick does; outside it, a confirm
            // dialog is shown only while the activity is not finishing.
            Logger.info("mOnItemClickListener onLockClick position:" + position);
            RemoteActivity activity = (RemoteActivity)getActivity();
            MediaItem item = (MediaItem)items.get(position);
            // 编辑模式切换选中状态
            if (activity.editMode)
            {
                // 单击选中/取消选中
                item.selected = !item.selected;
                refreshItem(position);
                // 更新全选按钮状态
                activity.updateSelectAllState();
            }
            else if (!activity.isFinishing())
            {
                // Both branches send the same lockFile request; only the prompt, the toasts and
                // the locked value set on success differ.
                if (item.locked)
                {
                    // 弹窗确认取消锁
                    ConfirmDialog confirm = new ConfirmDialog(activity, null, getString(R.string.unlock_confirm), getString(R.string.cancel), getString(R.string.ok));
                    confirm.setListener(new ConfirmDialog.ConfirmDialogListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                        }
                        
                        // unlock
                        @Override
                        public void onConfirm(DialogInterface dialog)
                        {
                            // item.filePath is read when the user confirms, not when the dialog
                            // opened.
                            CameraCommands.lockFile(8011, item.filePath, 8011, new ResponseListener()
                            {
                                @Override
                                public void onStart(int what)
                                {
                                }
                                
                                @Override
                                public void onSucceed(int what, HttpResponse response)
                                {
                                    int responseCode = response.getHeader().getCode();
                                    String result = (String)response.get();
                                    Logger.info("onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getDuration()) + ", result:\n" + result);
                                    // The camera's response carries the file's new path, which
                                    // replaces filePath even when it parses to null.
                                    ParsedResponse res = ResponseParser.parse(result);
                                    item.filePath = res.getFilePath();
                                    item.locked = false;
                                    // With a null path, path and url keep their old values while
                                    // locked is still changed.
                                    if (item.filePath != null)
                                    {
                                        item.path = item.filePath;
                                        item.url = item.filePath.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                                    }
                                    Logger.info("onSucceed fPath:" + item.filePath);
                                    refreshItem(position);
                                    if (!activity.isFinishing())
                                    {
                                        Toast.makeText(activity, getString(R.string.unlock_suc), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                
                                // On failure the item is left unchanged and only a toast is shown.
                                @Override
                                public void onFail(int what, HttpResponse response)
                                {
                                    if (!activity.isFinishing())
                                    {
                                        Toast.makeText(activity, getString(R.string.unlock_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                
                                @Override
                                public void onFinish(int what)
                                {
                                }
                            });
                        }
                    });
                    confirm.show();
                }
                else
                {
                    // 弹窗确认加锁
                    ConfirmDialog confirm = new ConfirmDialog(activity, null, getString(R.string.lock_confirm), getString(R.string.cancel), getString(R.string.ok));
                    confirm.setListener(new ConfirmDialog.ConfirmDialogListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                        }
                        
                        // lock
                        @Override
                        public void onConfirm(DialogInterface dialog)
                        {
                            // Same request as the unlock branch; success sets locked to true
                            // instead.
                            CameraCommands.lockFile(8011, item.filePath, 8011, new ResponseListener()
                            {
                                @Override
                                public void onStart(int what)
                                {
                                }
                                
                                @Override
                                public void onSucceed(int what, HttpResponse response)
                                {
                                    int responseCode = response.getHeader().getCode();
                                    String result = (String)response.get();
                                    Logger.info("onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getDuration()) + ", result:\n" + result);
                                    ParsedResponse res = ResponseParser.parse(result);
                                    // filePath is overwritten from the response here too, even
                                    // when it parses to null.
                                    item.filePath = res.getFilePath();
                                    item.locked = true;
                                    if (item.filePath != null)
                                    {
                                        item.path = item.filePath;
                                        item.url = item.filePath.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                                    }
                                    Logger.info("onSucceed fPath:" + item.filePath);
                                    refreshItem(position);
                                    if (!activity.isFinishing())
                                    {
                                        Toast.makeText(activity, getString(R.string.lock_suc), Toast.LENGTH_SHORT).show();
                                    }
                                    
                                }
                                
                                @Override
                                public void onFail(int what, HttpResponse response)
                                {
                                    if (!activity.isFinishing())
                                    {
                                        Toast.makeText(activity, getString(R.string.lock_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                
                                @Override
                                public void onFinish(int what)
                                {
                                }
                            });
                        }
                    });
                    confirm.show();
                }
            }
        }
    };
    /**
     * 给予加载更多视频的依据
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // Recorded on every scroll step so the idle check sees the final position.
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            Logger.info("===Video onScrolled lastVisibleItem:" + lastVisibleItem + ", dx:" + dx + ", dy:" + dy);
        }
        
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            Logger.info("===Video onScrollStateChanged newState:" + newState);
            RemoteActivity activity = (RemoteActivity)getActivity();
            // refreshing is set just before requestVideoList, so later idle events send no second
            // request while it stays set.
            if (activity.refreshing)
            {
                return;
            }
            Logger.info("===Video onScrollStateChanged lastVisibleItem:" + lastVisibleItem + ", size:" + items.size());
            // Loads more only when scrolling stops at the end: with 20 items a last visible index
            // of 19 qualifies, and NO_POSITION (nothing laid out) also counts.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem == RecyclerView.NO_POSITION || lastVisibleItem == items.size() - 1))
            {
                // videoHasData picks between asking for the next page and reporting that all
                // videos are loaded.
                if (activity.videoHasData)
                {
                    activity.refreshing = true;
                    Logger.info("Video onScrollStateChanged load more");
                    Toast.makeText(getActivity(), getString(R.string.load_more), Toast.LENGTH_SHORT).show();
                    activity.requestVideoList();
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.load_complete), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("RemoteVideoFragment onActivityResult");
        // Reset whatever the result code, so backing out of the player also allows the next
        // launch.
        launching = false;
        if (resultCode == Activity.RESULT_OK)
        {
            // pos defaults to 0 when the extra is missing, which then updates the first row.
            int pos = data.getIntExtra("pos", 0);
            String fPath = data.getStringExtra("fPath");
            String path = data.getStringExtra("path");
            Logger.info("RemoteVideoFragment onActivityResult pos:" + pos);
            
            MediaItem item = (MediaItem)items.get(pos);
            // Lock state is inferred from the returned path: one containing "RO" is locked, and a
            // null path counts as unlocked.
            item.locked = (fPath != null && fPath.contains("RO"));
            item.filePath = fPath;
            item.path = fPath;
            item.url = path;
            refreshItem(pos);
        }
    }
    
    /**
     * Handles a request whose what code is the index of the tapped item in items.
     */
    public ResponseListener requestCallback = new ResponseListener()
    {
        /**
         * 结束请求。
         */
        @Override
        public void onFinish(int what)
        {
            // Skips dismissing the loading dialog once the activity is finishing.
            if (!getActivity().isFinishing())
            {
                // The loading dialog may never have been created, so both null and not-showing are
                // checked.
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
            }
        }
        
        /**
         * 成功回调。
         *
         * @param what     标记。
         * @param response 响应对象。
         */
        @Override
        public void onSucceed(int what, HttpResponse response)
        {
            // The response body is read as a String and checked only for the text "1440".
            int responseCode = response.getHeader().getCode();
            String result = (String)response.get();
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getDuration());
            Logger.info("Remote onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
            MediaItem item = null;
            // An out-of-range what leaves item null, so nothing below runs and busy keeps its
            // value.
            if (what < items.size())
            {
                item = (MediaItem)items.get(what);
            }
            
            // A "1440" response means the video is not played from the camera; the user is sent
            // toward a local copy instead.
            if (result != null && result.contains("1440") && item != null)
            {
                // The local copy is looked up by item name in the app's video folder.
                File video = new File(StoragePaths.videoDir, item.name);
                if (!video.exists())
                {
                    ConfirmDialog confirm = new ConfirmDialog(getActivity(), null, getString(R.string.video_too_big_not_support_1440p), getActivity().getString(R.string.cancel), getActivity().getString(R.string.ok));
                    // Copied to a final local so the dialog listener can reach it.
                    final MediaItem target = item;
                    confirm.setListener(new ConfirmDialog.ConfirmDialogListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Either choice clears busy so a later tap works again.
                            busy = false;
                        }
                        
                        @Override
                        public void onConfirm(DialogInterface dialog)
                        {
                            busy = false;
                            ((RemoteActivity)getActivity()).startSingleDownload(target);
                        }
                    });
                    confirm.show();
                }
                else
                {
                    // A local copy already exists, so only a notice is shown and busy is cleared
                    // right away.
                    ConfirmDialog tip = new ConfirmDialog(getActivity(), getString(R.string.video_already_download_1440p));
                    tip.show();
                    busy = false;
                }
            }
            else if (item != null)
            {
                // Any other response plays the item, and startPlayback clears busy.
                startPlayback(item, what);
            }
            
        }
        
        /**
         * 失败回调。
         *
         * @param what     标记。
         * @param response 响应对象。
         */
        @Override
        public void onFail(int what, HttpResponse response)
        {
            // Clears busy so the user can tap again after a failed request.
            busy = false;
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_remote, container, false);
        recyclerView = layout.findViewById(R.id.recyclerView);
        // Row changes never resize the list, so the fixed-size hint holds.
        recyclerView.setHasFixedSize(true);
        // 设置数据为空时的布局
        emptyLayout = layout.findViewById(R.id.layout_none);
        TextView tipTxt = layout.findViewById(R.id.txt_none);
        tipTxt.setText(getString(R.string.none_video));
        ImageView tipImg = layout.findViewById(R.id.img_none);
        // The empty layout and its text and image are set up once here; updateEmptyView only
        // toggles its visibility.
        tipImg.setImageResource(R.mipmap.ic_no_video);
        // 创建布局管理器
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // 设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        // 创建适配器
        adapter = new RemoteVideoAdapter(this, items);
        // 设置单项点击事件
        adapter.setListener(itemListener);
        // The adapter reads the same items list, so notify calls below are enough to redraw after
        // the list changes.
        recyclerView.setAdapter(adapter);
        // 设置滑动监听
        recyclerView.addOnScrollListener(scrollListener);
        
        return layout;
    }
    
    /**
     * 刷新列表
     */
    public void refresh()
    {
        // adapter exists only after onCreateView, so calls made before the view is built do
        // nothing.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
    
    public void refreshItem(int position)
    {
        if (adapter != null)
        {
            adapter.notifyItemChanged(position);
        }
    }
    
    /**
     * Only notifies the adapter; the caller must remove the element from items first, or the row
     * count and the list disagree.
     */
    public void removeItem(int position)
    {
        if (adapter != null)
        {
            adapter.notifyItemRemoved(position);
        }
    }
    
    /**
     * 更新空布局
     */
    public void updateEmptyView()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        // Needs onCreateView to have set emptyLayout and items to be non-null; an empty list shows
        // the placeholder and anything else hides it.
        if (items.size() == 0)
        {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyLayout.setVisibility(View.GONE);
        }
    }
    
}
