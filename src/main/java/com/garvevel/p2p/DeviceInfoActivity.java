/*
 * A screen that shows the connected camera's firmware version, vendor name, and total and free
 * storage. onCreate registers as a listener on the shared connection and calls requestDeviceInfo.
 * That method shows placeholder text and sends command 816. The 817 reply is decoded in
 * onCommandResponse, and the text views are updated through runOnUiThread.
 */
package com.garvevel.p2p;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import sdk.ByteUtils;
import sdk.DeviceSession;
import sdk.HeartbeatRequestFactory;
import sdk.SessionListener;

import camera.CameraConnection;

public class DeviceInfoActivity extends Activity implements SessionListener {
	public CameraConnection device;

	public TextView versionText;
	public TextView vendorText;
	public TextView storageTotalText;
	public TextView storageFreeText;

	/**
	 * Turns a NUL-terminated byte field into a String. It stops at the first zero byte or at the
	 * end of the array, and casts each byte straight to char. For example, {'A','B',0,'C'} gives
	 * "AB". A byte of 0x80 becomes the char U+FF80 because of sign extension.
	 */
	private static String bytesToCString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length && bytes[i] != 0; builder.append((char) bytes[i++]))
			continue;
		return builder.toString();
	}

	private String formatVersion(int version) {
		StringBuffer buffer = new StringBuffer();
		byte bytes[] = new byte[] { (byte) (version >>> 24), (byte) (version >>> 16),
				(byte) (version >>> 8), (byte) version };
		buffer.append(0xFF & bytes[0]);
		buffer.append('.');
		buffer.append(0xFF & bytes[1]);
		buffer.append('.');
		buffer.append(0xFF & bytes[2]);
		buffer.append('.');
		buffer.append(0xFF & bytes[3]);
		return buffer.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info);

		((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.txtDeviceInfo));

		ImageButton back = (ImageButton) findViewById(R.id.left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		device = CCKit.getInstance().getDevice();
		device.registerListener(this);
		versionText = (TextView) findViewById(R.id.txtDeviceVersion);
		vendorText = (TextView) findViewById(R.id.txtVenderName);
		storageTotalText = (TextView) findViewById(R.id.txtStorageTotalSize);
		storageFreeText = (TextView) findViewById(R.id.txtStorageFreeSize);
		requestDeviceInfo();
	}

	/**
	 * Unregisters before the superclass teardown, so no reply reaches this activity once it is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		device.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onCommandResponse(DeviceSession session, int channel,
			int command, final byte[] data) {
		// In the 817 payload, bytes 0–15 hold the model, bytes 16–31 the vendor, and ints start at
		// offsets 32 (version), 40 (total storage) and 44 (free storage). The copies alone need at
		// least 32 bytes.
		switch (command) {
		// 817: device info response
		case 817:
			byte[] model = new byte[16];
			byte[] vendor = new byte[16];

			System.arraycopy(data, 0, model, 0, 16);
			System.arraycopy(data, 16, vendor, 0, 16);

			bytesToCString(model);
			final String vendorName = bytesToCString(vendor);

			final int version = ByteUtils.bytesToIntAt(data, 32);
			final int storageFree = ByteUtils.bytesToIntAt(data, 44);
			final int storageTotal = ByteUtils.bytesToIntAt(data, 40);

			// The values are captured in final locals for the Runnable, and the view updates run
			// on the main thread as Android requires.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					versionText.setText(formatVersion(version));
					vendorText.setText(vendorName);

					storageFreeText.setText(String.valueOf(storageFree) + " MB");
					storageTotalText.setText(String.valueOf(storageTotal) + " MB");

				}
			});

			break;
		}
	}

	@Override
	public void onVideoData(DeviceSession session, int channel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {

	}

	@Override
	public void onStatusChanged(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames)
	{

	}

	@Override
	public void onConnectionStateChanged(DeviceSession session, int state) {

	}

	@Override
	public void onCommandTimeout(DeviceSession session, int channel, int state) {

	}

	@Override
	public void onSnapshot(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {

	}

	/**
	 * The placeholder text stays on screen until an 817 reply replaces it.
	 */
	public final void requestDeviceInfo()
	{
		versionText.setText(getText(R.string.tips_wifi_retrieving));
		vendorText.setText(getText(R.string.tips_wifi_retrieving));
		storageTotalText.setText(getText(R.string.tips_wifi_retrieving));
		storageFreeText.setText(getText(R.string.tips_wifi_retrieving));

		if (device != null) {
			// 816: device info request
			device.sendCommand(0, 816, HeartbeatRequestFactory.create());
		}
	}

}
