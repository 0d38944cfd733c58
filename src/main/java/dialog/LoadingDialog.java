/*
 * Inflates dialog_loading and keeps its message view so setMessage and its two aliases can change
 * the text while the dialog shows.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

/**
 * A small modal dialog with a spinner and a message.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.dialog_message);
        // A touch outside does not close it; the back key still cancels it since the Dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setText(String message) {
        setMessage(message);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }
}
