package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

/**
 * A message with a progress bar. Once a dismiss listener is set it also shows a cancel button;
 * the listener hears only the user's cancel (that button, or back when cancelable), not dismiss().
 */
public class ProgressDialog extends Dialog {

    public interface DismissListener extends DialogInterface.OnDismissListener {
    }

    private final TextView messageView;
    private final ProgressBar progressBar;
    private final Button cancelButton;
    private DismissListener dismissListener;

    public ProgressDialog(Context context) {
        this(context, 0);
    }

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
        messageView = findViewById(R.id.dialog_message);
        progressBar = findViewById(R.id.dialog_progress);
        cancelButton = findViewById(R.id.dialog_negative);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
        cancelButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setProgress(String message, int percent) {
        messageView.setText(message);
        progressBar.setProgress(percent);
    }

    /**
     * Progress of file index of all: done and total in MB.
     */
    public void update(String hasCompleted, String total, int percent, int index, int all) {
        setProgress(getContext().getString(R.string.download_progress, index, all, hasCompleted, total), percent);
    }
}
