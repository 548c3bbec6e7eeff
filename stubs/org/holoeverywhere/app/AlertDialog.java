/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog (the library is not served by
 * any reachable registry): the platform's AlertDialog, with a Builder that has the calls the app
 * makes.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private boolean mCancelable = true;
        private int mPositiveText;
        private int mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(mContext.getText(message));
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            dialog.setTitle(mTitle);
            dialog.setMessage(mMessage);
            dialog.setCancelable(mCancelable);
            // Button text is looked up only here, and an id of 0 leaves the button out; the
            // platform's AlertDialog.Builder looks the id up when the button is set, so 0 there
            // fails as a missing resource.
            if (mPositiveText != 0) {
                dialog.setButton(BUTTON_POSITIVE, mContext.getText(mPositiveText), mPositiveListener);
            }
            if (mNegativeText != 0) {
                dialog.setButton(BUTTON_NEGATIVE, mContext.getText(mNegativeText), mNegativeListener);
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
