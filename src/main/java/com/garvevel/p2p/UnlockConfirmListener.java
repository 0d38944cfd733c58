/*
 * On confirm, this sends unlock request 1848 with the event's time code, but only while the device
 * exists and is connected; cancel does nothing.
 */
package com.garvevel.p2p;

import android.content.DialogInterface;
import android.util.Log;

import dialog.ConfirmDialog;

import protocol.CommandFactory;

public class UnlockConfirmListener implements ConfirmDialog.ConfirmDialogListener {
    public final UnlockClickListener clickListener;
    public UnlockConfirmListener(UnlockClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onConfirm(DialogInterface dialog) {
        if (clickListener.activity.device != null && clickListener.activity.device.isConnected()) {
            Log.i("SmartDVR", "evt " + clickListener.item.fileName);
            // The name is stored first so the 1849 reply handler can find the rows to mark
            // unlocked.
            clickListener.activity.selectedEventName = clickListener.item.fileName;
            // 1848: unlock event request
            clickListener.activity.device.sendIOCtrl(0, 1848,
                    CommandFactory.create(0, (byte) 1,
                            clickListener.item.timeCode.toByteArray()));
        }
    }
}
