/*
 * Lets the user switch notification display and notification sound on or off. In onCreate both
 * flags are read from PreferenceHelper, and onCreateView draws each button's image from them. Each
 * tap then flips one flag, redraws that button and writes the new value back to preferences at
 * once. Because of this, nothing is left to save when the dialog closes.
 */
package com.bririvan.android.imclient.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;

/**
 * 
 * DialogFragment to prompt a dialog corresponding to the Notification configuration
 */

public class NotificationConfigDialog extends DialogFragment {

    private ClickListener mListener;// This will handle all the click events on Dialog Frag
    /**
     * These flags are written only in onCreate and in onClick, so onCreate must run before the
     * view draws them.
     */
    private boolean isShowNotifications; // Our boolean value for managing an initial state for Notification Display
    private boolean isPlaySound;// Our boolean value for managing an initial state for Sound in Notification

    static NotificationConfigDialog newInstance() {
        return new NotificationConfigDialog();
    }

    public NotificationConfigDialog() {
        mListener = new ClickListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup needs getActivity(), which is why it runs here and not in the constructor;
        // onCreateView then uses these values for the button images.
        isShowNotifications = PreferenceHelper.getInstance(getActivity()).shouldDisplayNotification();
        isPlaySound = PreferenceHelper.getInstance(getActivity()).shouldPlayNotification();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_config, container, false);

        ImageView im;
        // Both buttons share mListener, which tells them apart by view id.
        im = (ImageView) view.findViewById(R.id.NotificationButton1);
        im.setBackgroundResource(Utility.boolToImageId(isShowNotifications));
        im.setOnClickListener(mListener);

        im = (ImageView) view.findViewById(R.id.NotificationButton2);
        im.setBackgroundResource(Utility.boolToImageId(isPlaySound));
        im.setOnClickListener(mListener);

        return view;
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The cast relies on both buttons being ImageViews, as onCreateView finds them.
            ImageView iv = (ImageView) v;
            switch (v.getId()) {

                case R.id.NotificationButton1: {
                    isShowNotifications = !isShowNotifications;
                    iv.setBackgroundResource(Utility.boolToImageId(isShowNotifications));
                    // Tapping twice writes the first value back, so each preference always matches
                    // the image the user sees.
                    PreferenceHelper.getInstance(getActivity()).setNotificationDisplay(isShowNotifications);
                    break;
                }

                case R.id.NotificationButton2: {
                    isPlaySound = !isPlaySound;
                    iv.setBackgroundResource(Utility.boolToImageId(isPlaySound));
                    PreferenceHelper.getInstance(getActivity()).setPlayDisplay(isPlaySound);
                    break;
                }
            }
        }
    }
}
