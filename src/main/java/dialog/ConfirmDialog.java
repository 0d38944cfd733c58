/*
 * Inflates dialog_confirm in the constructor, hides the title and the negative button when their
 * text is null, and sends both button clicks to one stored listener. Every listener interface and
 * set method writes that same field, so the last call wins. Each click dismisses first and then
 * calls its three callbacks in a fixed order.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

/**
 * A message with an optional title and one or two buttons. The left (negative) button calls
 * onCancel, onNegative and onLeftClick; the right (positive) one calls onConfirm, onPositive and
 * onRightClick. Either closes the dialog; the dismiss listener hears every close.
 */
public class ConfirmDialog extends Dialog {

    /**
     * All methods are empty defaults, so a listener overrides only the ones it needs; a listener
     * overriding both onCancel and onNegative gets both on one click.
     */
    public interface ConfirmDialogListener {
        default void onCancel(DialogInterface dialog) {
        }

        default void onConfirm(DialogInterface dialog) {
        }

        default void onNegative(DialogInterface dialog) {
        }

        default void onPositive(DialogInterface dialog) {
        }

        default void onLeftClick(DialogInterface dialog) {
        }

        default void onRightClick(DialogInterface dialog) {
        }
    }

    /**
     * Adds no members; any ConfirmDialogListener behaves the same.
     */
    public interface ButtonListener extends ConfirmDialogListener {
    }

    public interface Callback extends ConfirmDialogListener {
    }

    public interface DismissListener extends DialogInterface.OnDismissListener {
    }

    /**
     * While null, the buttons only close the dialog.
     */
    private ConfirmDialogListener listener;

    /**
     * A message with an OK button.
     */
    public ConfirmDialog(Context context, String message) {
        // No title and no negative button; the button text comes from the string resource.
        this(context, null, message, null, context.getString(R.string.ok));
    }

    public ConfirmDialog(Context context, String message, String buttonText) {
        this(context, null, message, null, buttonText);
    }

    public ConfirmDialog(Context context, String title, String message, String buttonText) {
        this(context, title, message, null, buttonText);
    }

    /**
     * A null negativeText leaves only the positive button.
     */
    public ConfirmDialog(Context context, String title, String message, String negativeText, String positiveText) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        TextView titleView = findViewById(R.id.dialog_title);
        titleView.setText(title);
        // Hiding a null title avoids an empty row above the message.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        Button negative = findViewById(R.id.dialog_negative);
        negative.setText(negativeText);
        negative.setVisibility(negativeText == null ? View.GONE : View.VISIBLE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callbacks run.
                dismiss();
                if (listener != null) {
                    listener.onCancel(ConfirmDialog.this);
                    listener.onNegative(ConfirmDialog.this);
                    listener.onLeftClick(ConfirmDialog.this);
                }
            }
        });
        Button positive = findViewById(R.id.dialog_positive);
        positive.setText(positiveText);
        // The positive button is never hidden, so a dialog always has at least one button.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirm(ConfirmDialog.this);
                    listener.onPositive(ConfirmDialog.this);
                    listener.onRightClick(ConfirmDialog.this);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; null stops callbacks.
     */
    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void setConfirmListener(ConfirmDialogListener listener) {
        setListener(listener);
    }

    public void setConfirmDialogListener(ConfirmDialogListener listener) {
        setListener(listener);
    }

    public void setOnConfirmListener(ConfirmDialogListener listener) {
        setListener(listener);
    }

    public void setButtonListener(ButtonListener listener) {
        setListener(listener);
    }

    public void setCallback(Callback callback) {
        setListener(callback);
    }

    /**
     * Dialog.setOnDismissListener fires on any close, button clicks included.
     */
    public void setDismissListener(DismissListener listener) {
        setOnDismissListener(listener);
    }
}
