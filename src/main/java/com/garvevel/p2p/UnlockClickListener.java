/*
 * When the lock icon on a row is tapped, this asks the user to confirm unlocking that row's event.
 * It passes itself to UnlockConfirmListener, which reads the activity and event from its fields.
 */
package com.garvevel.p2p;

import android.view.View;

import com.cc.hongqi.smartdvr.R;

import dialog.ConfirmDialog;

public class UnlockClickListener implements View.OnClickListener {
    public final EventListActivity.EventItem item;
    public final EventListActivity activity;
    public UnlockClickListener(EventListActivity activity, EventListActivity.EventItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public void onClick(View v) {
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, null,
                activity.getString(R.string.txt_video_unlock),
                activity.getString(R.string.cancel),
                activity.getString(R.string.ok));
        confirmDialog.setListener(new UnlockConfirmListener(this));
        confirmDialog.show();
    }
}
