/*
 * Inflates dialog_password, sets the message and hint, and wires the two buttons; the final input
 * field is read when OK is clicked, not when the dialog is built. One listener set by setListener
 * gets the result.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

/**
 * Asks for a password: a message, a password field with a hint, Cancel and OK. OK hands the
 * typed text (trimmed) to onConfirm, Cancel calls onCancel; either closes the dialog.
 */
public class PasswordDialog extends Dialog {

    public interface PasswordDialogListener {
        void onConfirm(DialogInterface dialog, String password);

        void onCancel(DialogInterface dialog);
    }

    /**
     * While null, both buttons only close the dialog.
     */
    private PasswordDialogListener listener;

    public PasswordDialog(Context context, String message, String hint) {
        super(context);
        setContentView(R.layout.dialog_password);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        final EditText input = findViewById(R.id.edt_password);
        input.setHint(hint);
        findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only this button calls onCancel; closing with the back key does not.
                if (listener != null) listener.onCancel(PasswordDialog.this);
            }
        });
        findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Text is trimmed, so "  abc " gives "abc" and only spaces gives an empty string,
                // which the listener must handle.
                if (listener != null) listener.onConfirm(PasswordDialog.this, input.getText().toString().trim());
            }
        });
    }

    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }
}
