/*
 * Builds a dialog from a layout with a title, a message and two optional buttons. Callers fill a
 * Builder with strings or string resource ids, then call create(), which inflates the layout,
 * copies the current texts into its views and wires each button through setButton. The dialog
 * holds no state of its own: every value is read from the builder at create() time, so later
 * changes to the builder leave dialogs already made as they are.
 */
package custom.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import quadato.bulbmesh20172017.R;

/**
 * A dialog with a title, a message and up to two buttons, made by its {@link Builder}.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Collects title, message and buttons. Screens keep one builder and set its texts again before
     * each create(), so a later call replaces the earlier value; a button once set stays set.
     */
    public static class Builder {

        /**
         * Inflates the layout and creates the dialog, and the int overloads look up their string
         * resource ids through it.
         */
        private Context mContext;

        private String mTitle;

        private String mMessage;

        // null text: the button was never set and is not shown
        private String mPositiveText;

        private String mNegativeText;

        private DialogInterface.OnClickListener mPositiveListener;

        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * The int is a string resource id. It is resolved at once through the builder's context,
         * so an unknown id throws here and not at create().
         */
        public Builder setTitle(int title) {
            return setTitle(mContext.getString(title));
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(mContext.getString(message));
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getString(text), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getString(text), listener);
        }

        /**
         * Builds a dialog from the current texts and buttons; show() is left to the caller.
         */
        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(mContext);
            // This has to come before the setContentView at the end, since a window refuses
            // feature requests once content is set. It removes the platform title bar, so only the
            // layout's own title shows.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout is inflated with no parent, so the layout_ attributes of its root are not
            // applied.
            View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
            ((TextView) layout.findViewById(R.id.dialog_title)).setText(mTitle);
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(mMessage);
            // Each button gets its own DialogInterface constant, and the caller's listener
            // receives that constant as which, which tells the two buttons apart.
            setButton(dialog, (TextView) layout.findViewById(R.id.dialog_positive), mPositiveText,
                    mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (TextView) layout.findViewById(R.id.dialog_negative), mNegativeText,
                    mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Shows the button with its text, or hides it when it was never set. A null listener
         * just closes the dialog.
         */
        private void setButton(final CustomDialog dialog, TextView button, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            // The handler keeps the dialog, listener and which as they were at this create(). A
            // listener that is set is called instead of dismiss, so the dialog stays open unless
            // that listener closes it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        dialog.dismiss();
                    } else {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
