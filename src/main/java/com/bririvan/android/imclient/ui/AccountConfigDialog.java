/*
 * Configures sign-in for one chat service whose name arrives as a fragment argument, by letting
 * the user pick a device account of that service's account type from a spinner. onCreate resolves
 * the service's XmppClient, registers a receiver for login state broadcasts and starts an async
 * query for the account's stored "enabled" flag, whose cursor comes back to mHandler. Pressing
 * sign-in records the chosen account in PreferenceHelper and asks LoginLogoutService to log in.
 * The receiver then either dismisses the dialog on success or re-enables the controls on error.
 */
package com.bririvan.android.imclient.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvan.android.imclient.ConnectivityHelper;
import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.db.CustomQueryHandler;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.LoginLogoutService;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import java.util.Arrays;
import java.util.List;

public class AccountConfigDialog extends DialogFragment {

    public static final String EXTRA_REQUEST_FOR = "request_for";
    /**
     * Message codes for mHandler's switch; GET_STATUS makes it disable editing when the stored
     * flag is 1.
     */
    public static final int SET_STATUS = 202;
    public static final int GET_STATUS = 201;
    public static boolean isConfiguredAccountsMultiple = false;

    /**
     * Login-mode values passed to PreferenceHelper.setLoginMode, as in disconnectAccount.
     */
    public static final int CLIENT_LOGIN_MODE = 0;
    public static final int ACCOUNT_MANAGER_TOKEN_MODE = 1;
    /**
     * Further mHandler message codes: INITIATE_LOGIN signs in with the spinner's current account,
     * INITIATE_LOGOUT asks the service to log out.
     */
    public static final int INITIATE_LOGIN = 1001;
    public static final int INITIATE_LOGOUT = 1002;
    private IntentFilter filter;

    private String mAccountName;
    private static final String LOG_TAG = "AccountConfigDialog";
    private static final String BUNDLE_NAME_FOR_FRAGMENT = "AccountName";
    /**
     * Last "enabled" value read from the account table; it stays 0 until a query returns rows, and
     * updateStatus writes it back.
     */
    private int status = 0;

    /**
     * Static, so the last "State" extra seen is shared by every instance of the dialog.
     */
    static String myClientState;
    private XmppClient mClient = null;

    private EditText mUsername = null;
    private EditText mPassword = null;
    private ProgressBar mProgressBar = null;
    private Button mSignIn = null;
    private CustomQueryHandler mQHandler = null;
    private ImageView fb_tip;

    private TextView mUserNameLabel;
    private TextView mPasswordLabel;
    private TextView mChooseAccountLabel;
    private Spinner mSpinner;

    private LoginRequestStatusReceiver mReceiver;

    private String mUserId;

    /**
     * Receives both query results and the INITIATE_* codes; cursor handling runs first so a status
     * read in the same message is already set when the switch runs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof Cursor) {
                Cursor c = (Cursor) msg.obj;
                if (c != null && c.getCount() > 0) {
                    // With several matching rows, status ends up holding the last row's value;
                    // column 0 is "enabled", the only column the onCreate query projects.
                    while (c.moveToNext()) {
                        Log.v(LOG_TAG, "Column count : " +c.getColumnCount() +"; Setting status in handler..");
                        status = c.getInt(0);
                    }
                }
                c.close();
            }
            Log.d(LOG_TAG, "current status of account : " + status + "*********** Message.what : " + msg.what);
            switch (msg.what) {
            case GET_STATUS:
                // 1 means the account is enabled (logged in)
                if (status == 1) {
                    disableEditing();
                }
                break;


            case INITIATE_LOGIN:
                Log.v(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ AccoutConfig  initiating login ~~~~~~~~~~~~~~");
                Account acc = (Account) mSpinner.getSelectedItem();
                if (acc != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    Log.v(LOG_TAG,
                            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ AccoutConfig  initiating login for  ~~~~~~~~~~~~~~ : " + acc.name);
                    // Records the selected account's name as the identity for this service before
                    // the service reads it during login.
                    PreferenceHelper.getInstance(getActivity()).setJid(acc.name,mAccountName);

                    sendIntentToLoginLogoutService(LoginLogoutService.ACTION_LOGIN);
                }
                break;

            case INITIATE_LOGOUT:
                Log.v(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ AccoutConfig  initiating logout ~~~~~~~~~~~~~~");
                mProgressBar.setVisibility(View.VISIBLE);
                sendIntentToLoginLogoutService(LoginLogoutService.ACTION_LOGOUT);
                break;
            default:
                Log.v(LOG_TAG, "   In Default case for Account Config Dialog.");
            }
        }
    };

    /**
     * The account name goes into the arguments bundle so it survives fragment re-creation;
     * onCreate reads it back with getArguments(), so the dialog must be built through this method.
     */
    static AccountConfigDialog newInstance(String accountName)
    {
        AccountConfigDialog acc = new AccountConfigDialog();

        // Supply the account name as an argument.
        Bundle args = new Bundle();
        args.putString(BUNDLE_NAME_FOR_FRAGMENT, accountName);
        acc.setArguments(args);

        return acc;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public AccountConfigDialog() {
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountName = getArguments().getString(BUNDLE_NAME_FOR_FRAGMENT);
        Log.v(LOG_TAG, "********************************************** AccountConfigDialog : mAccountName : " + mAccountName);
        // The client id is the service's position in the supported list plus one: the second entry
        // gives 2, and a name not in the list gives indexOf -1, hence 0.
        mClient = XmppClientFactory.getClientInstance(getActivity(),
                IMClientEngine.getSupportedClients().indexOf(mAccountName) + 1);
        mReceiver = new LoginRequestStatusReceiver();
        filter = new IntentFilter();
        filter.addAction(XmppClient.ACTION_LOGGED_IN);
        filter.addAction(XmppClient.ACTION_LOGGED_OUT);
        filter.addAction(XmppClient.ACTION_ERROR_IN_LOGIN);
        filter.addAction(XmppClient.ACTION_CLIENT_STATE);
        // This registration is undone in onDismiss.
        getActivity().registerReceiver(mReceiver, filter);
        mQHandler = new CustomQueryHandler(getActivity().getContentResolver());

        Log.d(LOG_TAG, "Quering for account status..");
        // Asks only for the "enabled" column of the row whose account_name matches, so mHandler
        // can read it with getInt(0).
        mQHandler.startQuery(IMConstants.QUERY_TOKEN.ACCOUNT_CONFIG_DIALOG, mHandler,
        		IMConstants.ACCOUNT_TABLE.CONTENT_URI,
        		new String[] {"enabled"}, "account_name = ?",
                new String[] {mAccountName}, null);
    }

    private void sendIntentToLoginLogoutService(String action) {
        // The intent carries the client type so the service knows which client to act on; the
        // action is LOGIN or LOGOUT.
        Intent intent = new Intent(getActivity().getApplicationContext(), LoginLogoutService.class);
        intent.setAction(action);
        intent.putExtra(LoginLogoutService.EXTRA_CLIENT_TYPE, mClient.getType());
        Log.v(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!  mClient.getType()" + mClient.getType());
        getActivity().startService(intent);
    }

   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the dialog: a "<name> Configuration" title, the protocol icon when one exists (-1
        // means none), and a tip image shown only for Facebook.
        View v = inflater.inflate(R.layout.account_configuration, container, false);
        View accountName = v.findViewById(R.id.AccountName);
        ((TextView) accountName).setText(mAccountName + " Configuration");
        View icon = v.findViewById(R.id.ProtocolIcon);
        int resId = Utility.getLargeProtocolIcons(mAccountName);
        if (resId != -1)
            icon.setBackgroundResource(resId);
        fb_tip = (ImageView) v.findViewById(R.id.facebook_tip);
        if (mAccountName.equalsIgnoreCase("facebook"))
        	fb_tip.setVisibility(View.VISIBLE);
        else
        	fb_tip.setVisibility(View.GONE);
        mUsername = (EditText) v.findViewById(R.id.UserNameBox);
        // Prefills the username box with the identity stored for this service.
        String jid = PreferenceHelper.getInstance(getActivity()).getJid(mAccountName);
        if (jid != "")
            mUsername.setText(jid);
        mPassword = (EditText) v.findViewById(R.id.PasswordBox);
        mSignIn = (Button) v.findViewById(R.id.sign_in);
        // Sign-in stays disabled until the spinner moves off its placeholder entry.
        mSignIn.setEnabled(false);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account acc = (Account) mSpinner.getSelectedItem();
                if (acc != null) {

                    // With no network the user only gets a toast, and nothing is stored or sent.
                    if (ConnectivityHelper.getNetworkState() != ConnectivityHelper.DISCONNECTED) {

                        mProgressBar.setVisibility(View.VISIBLE);
                        mSignIn.setEnabled(false);
                        // Button and spinner stay locked until the receiver reports an error; on
                        // success the dialog is dismissed instead.
                        mSpinner.setClickable(false);
                        Log.v(LOG_TAG,
                                "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ AccoutConfig  initiating login for  ~~~~~~~~~~~~~~ : "
                                        + acc.name);
                        PreferenceHelper.getInstance(getActivity()).setJid(acc.name,mAccountName);
                        // The chosen account name is stored both as identity and as display name,
                        // and the service's presence is reset to available before login starts.
                        PreferenceHelper.getInstance(getActivity()).setDisplayId(acc.name,mAccountName);
                        // Any type other than these two stores no status.
                        if(mClient.getType() == XmppClient.GTALK){
                            PreferenceHelper.getInstance(getActivity()).setGtalkStatus(StatusMode.available.ordinal());
                        }else if(mClient.getType() == XmppClient.FACEBOOK){
                            PreferenceHelper.getInstance(getActivity()).setFacebookStatus(StatusMode.available.ordinal());
                        }

                        sendIntentToLoginLogoutService(LoginLogoutService.ACTION_LOGIN);
                    } else {

                        Toast.makeText(getActivity(), R.string.login_network_error, Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

        // The progress bar is only used from click and broadcast callbacks, so assigning it after
        // the listener is set is enough.
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress);

        mUserNameLabel = (TextView) v.findViewById(R.id.UserName);
        mPasswordLabel = (TextView) v.findViewById(R.id.Password);
        mChooseAccountLabel = (TextView) v.findViewById(R.id.account_selection);
        mSpinner = (Spinner) v.findViewById(R.id.accounts_spinner);
        mSpinner.setClickable(true);

            // Needs the username, password, labels, spinner and mSignIn already assigned, because
            // it changes their visibility and getAdapter disables mSignIn.
            setUIForAccountManagerTokenMode();

        // getAdapter queries AccountManager each time, so the list reflects the accounts present
        // now.
        mSpinner.setAdapter(getAdapter());

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The first entry is the " Select " placeholder
                if (pos == 0 || id == 0) {
                    mSignIn.setEnabled(false);
                } else {
                    mSignIn.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
    }

    /**
     * With two device accounts the result holds three entries: the placeholder at 0 and the real
     * accounts at 1 and 2. With none, only the placeholder remains, so sign-in can never be
     * enabled.
     */
    private ArrayAdapter<Account> getAdapter() {
        mSignIn.setEnabled(false);
        Account[] accounts = AccountManager.get(getActivity()).getAccountsByType(mClient.getAccountType());
        int numberOfAccount = accounts.length;
        // Index 0 holds a placeholder entry, the real accounts follow it
        Account[] accountsNew = new Account[numberOfAccount + 1];
        // The placeholder is a real Account object carrying the prompt text as its name and the
        // client's account type.
        Account defaultAccount = new Account(IMConstants.PLEASE_SELECT_ACCOUNT, mClient.getAccountType());
        accountsNew[0] = defaultAccount;
        for (int i = 0; i < numberOfAccount; i++) {
            accountsNew[i + 1] = accounts[i];
        }
        return new CustomArrayAdapter<Account>(getActivity().getApplicationContext(),
                R.layout.spinner_textview, Arrays.asList(accountsNew));
    }

    /**
     * Renders both the closed spinner and its drop-down from the same layout, showing each
     * Account's name; the layout's root must be a TextView and every item an Account, or the casts
     * fail.
     */
    private static class CustomArrayAdapter<T> extends ArrayAdapter<T> {
        private int mResource;
        private LayoutInflater mInflater;

        public CustomArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
            super(context, textViewResourceId, objects);
            mResource = textViewResourceId;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return createViewFromResource(position, convertView, parent, mResource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return createViewFromResource(position, convertView, parent, mResource);

        }

        private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
            View view;
            // Reuses the recycled row when the spinner supplies one and only inflates a new one
            // otherwise.
            if (convertView == null) {
                view = mInflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            TextView text = (TextView) view;
            final T item = getItem(position);
            Account account = (Account) item;
            text.setText(account.name);
            return view;
        }

    }

  

    /**
     * Shows the username and password fields and hides account selection, the reverse of
     * setUIForAccountManagerTokenMode.
     */
    private void setUIForClientLoginMode() {
        mUsername.setVisibility(View.VISIBLE);
        mUserNameLabel.setVisibility(View.VISIBLE);
        mPassword.setVisibility(View.VISIBLE);
        mPasswordLabel.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
        mChooseAccountLabel.setVisibility(View.GONE);
    }

    /**
     * Hides the username and password fields and shows the account spinner, refilling its adapter.
     */
    private void setUIForAccountManagerTokenMode() {
        mUsername.setVisibility(View.GONE);
        mUserNameLabel.setVisibility(View.GONE);
        mPassword.setVisibility(View.GONE);
        mPasswordLabel.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
            mSpinner.setAdapter(getAdapter());
        mChooseAccountLabel.setVisibility(View.VISIBLE);
    }

 

    
    /**
     * Restores focusable-in-touch-mode as well, because setFocusable(false) in disableEditing also
     * clears that flag.
     */
    public void enableEditing() {
        mUsername.setFocusable(true);
        mUsername.setEnabled(true);
        mUsername.setFocusableInTouchMode(true);
        mUsername.setTextColor(Color.BLACK);
        mPassword.setFocusable(true);
        mPassword.setEnabled(true);
        mPassword.setFocusableInTouchMode(true);
        mPassword.setTextColor(Color.BLACK);
        mSpinner.setEnabled(true);
    }

    
    /**
     * Called when the stored flag says the account is already enabled, so the fields are locked
     * and greyed.
     */
    public void disableEditing() {
        mUsername.setFocusable(false);
        mUsername.setEnabled(false);
        mUsername.setTextColor(Color.GRAY);
        mPassword.setFocusable(false);
        mPassword.setEnabled(false);
        mPassword.setTextColor(Color.GRAY);
        mSpinner.setEnabled(false);

    }

    /**
     * Only stores the token login mode in preferences; it sends nothing to the login service.
     */
    public void disconnectAccount() {
        PreferenceHelper.getInstance(getActivity()).setLoginMode(
                AccountConfigDialog.ACCOUNT_MANAGER_TOKEN_MODE);
    }

 
    /**
     * Writes a row for this service holding the typed username, the token stored for it and the
     * current status, as an async insert whose result also goes to mHandler.
     */
    public void updateStatus() {

        ContentValues values = new ContentValues();
        values.put("account_name", mAccountName);
        values.put("username", mUsername.getText().toString());
        values.put("password", PreferenceHelper.getInstance(getActivity()).getToken(mAccountName));
        values.put("enabled", status);
        mQHandler.startInsert(IMConstants.QUERY_TOKEN.ACCOUNT_CONFIG_DIALOG_UPDATE, mHandler, IMConstants.ACCOUNT_TABLE.CONTENT_URI, values);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Balances the registerReceiver calls so the receiver does not outlive the dialog.
        getActivity().unregisterReceiver(mReceiver);
    }

    private class LoginRequestStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int clientId = intent.getIntExtra("ClientId", XmppClient.FACEBOOK);
            Log.v(LOG_TAG,
                    "Intent Client Id : " + intent.getIntExtra("ClientId", XmppClient.FACEBOOK)
                            + " AccountName : " + mAccountName);
            // Only broadcasts for this dialog's client are handled: GTALK pairs with "Gtalk" and
            // FACEBOOK with "Facebook", compared case-insensitively. An intent without a "ClientId"
            // extra is treated as Facebook.
            if ((clientId == XmppClient.GTALK && mAccountName.equalsIgnoreCase("Gtalk"))
                    || (clientId == XmppClient.FACEBOOK && mAccountName.equalsIgnoreCase("Facebook"))) {
                // The decision below does not use this extra; it reads the client instance's own
                // state for the same clientId.
                myClientState = intent.getStringExtra("State");
                // Client state strings share the values of the broadcast action constants, so the
                // state is compared against ACTION_LOGGED_IN and ACTION_ERROR_IN_LOGIN.
                if (TextUtils.equals(XmppClient.ACTION_LOGGED_IN,
                        XmppClientFactory.getClientInstance(getActivity(), clientId).getState())) {
                    Log.v(LOG_TAG, "----------- State : Logged In ");
                    mSignIn.setEnabled(false);
                    // Success closes the dialog; onDismiss then unregisters this receiver.
                    AccountConfigDialog.this.dismiss();
                    mProgressBar.setVisibility(View.GONE);
                }
                else if (TextUtils.equals(XmppClient.ACTION_ERROR_IN_LOGIN,
                        XmppClientFactory.getClientInstance(getActivity(), clientId).getState())){
                    // On failure the user can retry: the button and spinner locked by the sign-in
                    // click are released and the progress bar is hidden.
                    Toast.makeText(context, R.string.login_error, Toast.LENGTH_LONG).show();
                    mSignIn.setEnabled(true);
                    mSpinner.setClickable(true);
                    mProgressBar.setVisibility(View.GONE);
                    Log.v(LOG_TAG, "----------- State : Error in Login ");

                }

            }
        }
    }

    /**
     * Writes a debug line under this dialog's log tag.
     */
    public void log(String msg) {
        Log.d(LOG_TAG, msg);
    }

    @Override
    public void onResume() {
        Log.v(LOG_TAG, "************* onResume() of Account Dialog Fragment. **************");
        super.onResume();
        // Registers with the same filter built in onCreate, covering login, logout, error and
        // client-state broadcasts.
        getActivity().registerReceiver(mReceiver, filter);
    }

}
