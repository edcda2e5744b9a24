/*
 * Loads the saved network listen mode into a Wi-Fi flag and a 3G flag when the dialog is created,
 * and shows one image button that toggles the 3G flag. When the dialog is dismissed, the two flags
 * are turned back into a listen mode. That mode is stored through PreferenceHelper and broadcast
 * to the app. The Wi-Fi flag is never changed by the view; it only carries the loaded value
 * through to the dismiss step.
 */
package com.bririvan.android.imclient.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bririvan.android.imclient.ConnectivityHelper;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;

/**
 * 
 * DialogFragment to prompt a dialog corresponding to the Network Selection configuration
 */

public class NetworkConfigDialog extends DialogFragment {

    private static final String TAG = "NetworkConfigDialog";//for logging

    private ClickListener mListener; // This will handle all the click events on Dialog Frag
    private int mCurrentListenMode;  // Storing the COnstant Values that represent Network Type
    /**
     * These are boxed Booleans that start null, so onCreate must set them before onCreateView or
     * onDismiss unboxes them.
     */
    private Boolean isWiFiOn;		 // To keep track of WiFi State
    private Boolean is3GOn;			 // To keep track 3G State

    static NetworkConfigDialog newInstance() {
        return new NetworkConfigDialog();
    }

    public NetworkConfigDialog() {
        // One listener object serves any view it is attached to, and onClick tells the views apart
        // by id.
        mListener = new ClickListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any stored value other than the Wi-Fi, 3G or both modes leaves both flags false.
        mCurrentListenMode = PreferenceHelper.getInstance(getActivity()).getNetworkType();

        // For example, LISTEN_MODE_BOTH_3G_WIFI makes both flags true, and LISTEN_MODE_WIFI_ONLY
        // makes only isWiFiOn true.
        isWiFiOn = mCurrentListenMode == ConnectivityHelper.LISTEN_MODE_BOTH_3G_WIFI
                || mCurrentListenMode == ConnectivityHelper.LISTEN_MODE_WIFI_ONLY;
        is3GOn = mCurrentListenMode == ConnectivityHelper.LISTEN_MODE_BOTH_3G_WIFI
                || mCurrentListenMode == ConnectivityHelper.LISTEN_MODE_3G_ONLY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.network_config, container, false);

        ImageView networkImage;
        networkImage = (ImageView) view.findViewById(R.id.NetworkButton2);
        // The image shows the 3G flag as it was loaded in onCreate; this is the only button wired
        // to the listener.
        networkImage.setBackgroundResource(Utility.boolToImageId(is3GOn));
        networkImage.setOnClickListener(mListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.v(TAG, " Network Config Dialog Dismiss called ");
        super.onDismiss(dialog);

        int listenMode;

        // The branches rebuild the mode from the flags. For example, a stored WIFI_ONLY with 3G
        // toggled on becomes LISTEN_MODE_BOTH_3G_WIFI, and both flags false gives
        // LISTEN_MODE_NONE.
        if (isWiFiOn && is3GOn) {
            listenMode = ConnectivityHelper.LISTEN_MODE_BOTH_3G_WIFI;
            Log.v(TAG, "LISTEN MODE BOTH 3G AND WIFI");
        } else if (isWiFiOn) {
            listenMode = ConnectivityHelper.LISTEN_MODE_WIFI_ONLY;
            Log.v(TAG, "LISTEN MODE WIFI ONLY");
        } else if (is3GOn) {
            listenMode = ConnectivityHelper.LISTEN_MODE_3G_ONLY;
            Log.v(TAG, "LISTEN MODE 3G ONLY");
        } else {
            listenMode = ConnectivityHelper.LISTEN_MODE_NONE;
            Log.v(TAG, "LISTEN MODE NONE");
        }

        // The mode is written and broadcast on every dismiss, even when the user changed nothing;
        // receivers get it as EXTRA_LISTEN_MODE in an ACTION_LISTEN_MODE_CHANGED intent.
        PreferenceHelper.getInstance(getActivity()).setNetworkType(listenMode);

        Intent in = new Intent(ConnectivityHelper.ACTION_LISTEN_MODE_CHANGED);
        in.putExtra(ConnectivityHelper.EXTRA_LISTEN_MODE, listenMode);
        getActivity().getApplicationContext().sendBroadcast(in);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The cast relies on the listener being attached only to ImageViews, as onCreateView
            // does.
            ImageView iv = (ImageView) v;
            switch (v.getId()) {

                case R.id.NetworkButton2: {
                    // A tap changes only the field and the image; the choice is saved and
                    // broadcast later, in onDismiss.
                    is3GOn = !is3GOn;
                    iv.setBackgroundResource(Utility.boolToImageId(is3GOn));
                    break;
                }
            }

        }
    }

}
