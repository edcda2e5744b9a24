/*
 * Shows the settings screen, which lists each supported chat account with its login state and
 * presence. Tapping a logged-in account opens a quick-action popup to set presence or sign out;
 * tapping any other account opens a per-account config dialog. AccountFragment builds the static
 * clientList when its activity is created, and AccountAdapter draws one row per client. The rows
 * are redrawn through update() when a login-state broadcast arrives (only between onResume and
 * onPause), when the window regains focus, or when any message reaches mHandler. The static fields
 * itemSelected, myClient, newFragment, status and loginProgressBar are shared by the fragment, the
 * adapter and their listeners, and AdvancedFragment opens notification, network and language
 * dialogs.
 */
package com.bririvan.android.imclient.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.IMClientService;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.quickactionmenu.ActionItem;
import com.bririvan.android.imclient.quickactionmenu.QuickAction;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import java.util.ArrayList;
import java.util.List;

public class Settings extends FragmentActivity {
	final private static String LOG_TAG = "Settings";

	/**
	 * Because this is true, log() and the info-click trace always write to the log.
	 */
	private static final boolean DBG = true;

	/**
	 * This is true from onResume until onPause, and the static isRunning() exposes it to other
	 * classes.
	 */
	private static boolean isRunning = false;

	/**
	 * These are the quick-action ids: both listeners map 1 to available, 2 to dnd, 3 to away and 4
	 * to disconnect(true).
	 */
	private static final int AVAILABLE = 1;
	private static final int BUSY = 2;
	private static final int AWAY = 3;
	private static final int SIGN_OUT = 4;

	private IntentFilter mFilter;
	private BroadcastReceiver mReceiver;

	/**
	 * These are static and reassigned by every getView call, so after a redraw they point at the
	 * views of the last row drawn.
	 */
	private static ImageView status = null;
	private static ProgressBar loginProgressBar = null;
	private AccountFragment mAccountList;
	/**
	 * This holds the client of the last tapped row; the row-click popup listener reads it later,
	 * when a menu item is picked.
	 */
	static XmppClient itemSelected = null;
	static DialogFragment newFragment = null;
	/**
	 * getView overwrites this for every row it draws; the status-icon listener resets it before
	 * use.
	 */
	static XmppClient myClient = null;
	/**
	 * This is rebuilt as a new list each time AccountFragment's activity is created.
	 */
	static List<XmppClient> clientList = null;
	/**
	 * The handler ignores the message's what and data: any message only triggers a redraw, on the
	 * thread whose looper the handler was bound to when the activity was built.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.v(LOG_TAG, "set list content of accounts");
			setListContent();
		}

	};

	static String myClientState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// The activity publishes itself in the service's static field here and clears it in
		// onDestroy.
		IMClientService.sSettingsActivity = this;

		ImageView infoIcon = (ImageView) findViewById(R.id.Info);
		infoIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DBG)
					Log.v(LOG_TAG,
							"**************** INFO CLICKED ***************");
				// A fresh title-less dialog is built on each click and shows the bundled Help.html
				// asset in a WebView.
				Dialog dialog = new Dialog(v.getContext());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.info_layout);
				WebView wv = (WebView) dialog.findViewById(R.id.help_view);
				wv.loadUrl("file:///android_asset/Help.html");
				dialog.show();
			}
		});

		// The fragment comes from the layout by id; setListContent and the receiver both
		// dereference it, so the settings layout must host AccountFragment under accountlist.
		mAccountList = (AccountFragment) getSupportFragmentManager()
				.findFragmentById(R.id.accountlist);

		ImageView buddyListIcon = (ImageView) findViewById(R.id.buddyListIcon);
		buddyListIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), BuddyList.class);
				// With CLEAR_TOP, an existing BuddyList in the task is brought forward and the
				// activities above it are finished, instead of stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.pull_in_from_right,
						R.anim.pull_out_to_left);

			}
		});

		// The filter lists five state actions, but the receiver is only created here; it is
		// registered in onResume.
		mFilter = new IntentFilter();
		mFilter.addAction(XmppClient.ACTION_LOGGED_IN);
		mFilter.addAction(XmppClient.ACTION_LOGGED_OUT);
		mFilter.addAction(XmppClient.ACTION_ERROR_IN_LOGIN);
		mFilter.addAction(XmppClient.ACTION_LOGGING_IN);
		mFilter.addAction(XmppClient.ACTION_CLIENT_STATE);
		mReceiver = new LoggedInStatusReceiver();

	}

	/**
	 * This redraws rows from the existing clients; it does not rebuild clientList.
	 */
	public void setListContent() {
		mAccountList.update();

	}

	public static class AccountFragment extends ListFragment {

		private final String LOG_TAG = "AccountFragment";
		private AccountAdapter mAdapter;

		static AccountFragment newInstance() {
			return new AccountFragment();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Each client id is its index plus one, so supported names [a, b, c] give ids 1, 2 and
			// 3. indexOf returns the first match, so a repeated name would reuse the earlier id.
			List<String> clients = IMClientEngine.getSupportedClients();
			clientList = new ArrayList<XmppClient>();
			for (String s : clients) {
				clientList.add(XmppClientFactory.getClientInstance(getActivity(),
						clients.indexOf(s) + 1));
			}
			mAdapter = new AccountAdapter(getActivity()
					.getApplicationContext(), clientList);
			setListAdapter(mAdapter);

			// The height is set once here; later update() calls only notify the adapter and do not
			// call this again.
			Utility.setListViewHeightBasedOnChildren(getListView());

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.white_box_layout, container,
					false);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// The client is kept in a static field because the popup listener below runs later,
			// after the user picks an action.
			itemSelected = (XmppClient) l.getItemAtPosition(position);
			String clientName = itemSelected.getAccountName();
			Log.v(LOG_TAG, "ACCOUNT CHOSEN : " + clientName);

			QuickAction mQuickAction = new QuickAction(getActivity());

			ActionItem available = new ActionItem(AVAILABLE, "Available",
					getResources().getDrawable(R.drawable.green1));
			ActionItem busy = new ActionItem(BUSY, "Busy", getResources()
					.getDrawable(R.drawable.red1));
			ActionItem away = new ActionItem(AWAY, "Away", getResources()
					.getDrawable(R.drawable.orange));
			ActionItem signOff = new ActionItem(SIGN_OUT, "Sign Out",
					getResources().getDrawable(R.drawable.grey));

			mQuickAction.addActionItem(available);
			mQuickAction.addActionItem(busy);
			mQuickAction.addActionItem(away);
			mQuickAction.addActionItem(signOff);
			mQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction quickAction,
								int pos, int actionId) {

							switch (actionId) {
							case AVAILABLE:
								Log.v(LOG_TAG,
										"********** AVAILABLE ***************");
								itemSelected
										.setStatusFromConfig(StatusMode.available);
								break;
							case BUSY:
								Log.v(LOG_TAG, "********** BUSY ***************");
								itemSelected.setStatusFromConfig(StatusMode.dnd);
								break;
							case AWAY:
								Log.v(LOG_TAG, "********** AWAY ***************");
								itemSelected
										.setStatusFromConfig(StatusMode.away);
								break;
							case SIGN_OUT:
								Log.v(LOG_TAG,
										"********** SIGN OFF ***************");

								itemSelected.disconnect(true);
								break;
							}

							// update the list---
							update();
						}

					});

			Log.v(LOG_TAG,
					" **************** (Row Clicked)State :  "
							+ itemSelected.getState());
			// The state decides what a tap does: logging in does nothing, logged in shows the
			// presence popup, and every other state (logged out, login error or anything else)
			// opens the config dialog.
			if (itemSelected.getState().equals(XmppClient.ACTION_LOGGING_IN)) {
				// do nothing
			} else if (itemSelected.getState().equals(
					XmppClient.ACTION_LOGGED_IN)) {
				mQuickAction.show(v);
			} else {
				// Any dialog already tagged "dialog" is removed in the same transaction, so only
				// one is shown. The back-stack entry lets Back pop the transaction and close the
				// dialog.
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				Fragment prev = getFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				newFragment = AccountConfigDialog.newInstance(clientName);
				newFragment.show(ft, "dialog");
				newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			}

		}

		/**
		 * Notifying the adapter makes getView run for the visible rows, re-reading each client's
		 * current state and status.
		 */
		public void update() {
			mAdapter.notifyDataSetChanged();

		}

		public class AccountAdapter extends BaseAdapter {
			/**
			 * This keeps the list reference it is given, which is the same list object as
			 * clientList.
			 */
			List<XmppClient> mClients = null;
			Context context;

			public AccountAdapter(Context c, List<XmppClient> clients) {

				mClients = clients;
				context = c;
			}

			@Override
			public int getCount() {

				return mClients.size();
			}

			@Override
			public Object getItem(int position) {

				return mClients.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Every row reports id 0, so the list cannot tell rows apart by id.
				return 0;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Each call inflates a new row and ignores convertView, so every redraw also
				// builds new views and a new QuickAction for each row.
				Log.v("AccountFragment",
						"!!!!!!!!! Setting Screen repainted !!!!!!!!!");

				final QuickAction mQuickAction = new QuickAction(context);

				myClient = mClients.get(position);
				final String clientName = myClient.getAccountName();

				LayoutInflater inflater = LayoutInflater.from(context);
				View itemLayout = inflater.inflate(
						R.layout.account_list_item_layout, parent, false);

				TextView accountName = (TextView) itemLayout
						.findViewById(R.id.AccountOption);
				accountName.setText(clientName);

				TextView userName = (TextView) itemLayout
						.findViewById(R.id.UserJid);
				String jid = PreferenceHelper.getInstance(context)
						.getDisplayId(myClient.getAccountName());

				userName.setText(jid);

				status = (ImageView) itemLayout.findViewById(R.id.StatusSymbol);
				loginProgressBar = (ProgressBar) itemLayout
						.findViewById(R.id.login_progress);
				// The progress bar starts hidden; only the logging-in branch shows it and hides
				// the status icon.
				loginProgressBar.setVisibility(View.GONE);

				Log.v(LOG_TAG, " ------------------ STATUS of myClient : "
						+ myClient.getStatus());

				// Any state other than the four tested, such as the client-state action, leaves
				// the icon with the layout's default background. The same applies, in the
				// logged-in branch, to a status outside the four modes.
				if (myClient.getState().equals(
						XmppClient.ACTION_LOGGED_IN)) {
					Log.v("AccountFragment",
							"CASE : LOGGED IN... FOR CLIENT : "
									+ myClient.getAccountName());

					if (myClient.getStatus() == StatusMode.available) {
						status.setBackgroundResource(R.drawable.green1);
					} else if (myClient.getStatus() == StatusMode.away) {
						status.setBackgroundResource(R.drawable.orange);
					} else if (myClient.getStatus() == StatusMode.dnd) {
						status.setBackgroundResource(R.drawable.red1);
					} else if (myClient.getStatus() == StatusMode.offline) {
						status.setBackgroundResource(R.drawable.grey);
					}

				} else if (myClient.getState().equals(
						XmppClient.ACTION_ERROR_IN_LOGIN)) {
					Log.v("AccountFragment",
							"CASE : ERROR IN LOGIN...FOR CLIENT : "
									+ myClient.getAccountName());
					status.setBackgroundResource(R.drawable.grey);

				} else if (myClient.getState().equals(
						XmppClient.ACTION_LOGGED_OUT)) {
					Log.v("AccountFragment",
							"CASE : LOGGED OUT...FOR CLIENT : "
									+ myClient.getAccountName());

					status.setBackgroundResource(R.drawable.grey);

				} else if (myClient.getState().equals(
						XmppClient.ACTION_LOGGING_IN)) {
					Log.v("AccountFragment",
							"CASE : LOGGING_IN...FOR CLIENT : "
									+ myClient.getAccountName());
					status.setVisibility(View.GONE);
					loginProgressBar.setVisibility(View.VISIBLE);
				}

				ActionItem available = new ActionItem(AVAILABLE, "Available",
						getResources().getDrawable(R.drawable.green1));
				ActionItem busy = new ActionItem(BUSY, "Busy", getResources()
						.getDrawable(R.drawable.red1));
				ActionItem away = new ActionItem(AWAY, "Away", getResources()
						.getDrawable(R.drawable.orange));
				ActionItem signOff = new ActionItem(SIGN_OUT, "Sign Out",
						getResources().getDrawable(R.drawable.grey));

				mQuickAction.addActionItem(available);
				mQuickAction.addActionItem(busy);
				mQuickAction.addActionItem(away);
				mQuickAction.addActionItem(signOff);
				mQuickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction quickAction,
									int pos, int actionId) {

								switch (actionId) {
								case AVAILABLE:
									Log.v(LOG_TAG,
											"********** AVAILABLE ***************");
									// The client is taken by position rather than from myClient,
									// because later rows have overwritten myClient by the time the
									// menu is used.
									mClients.get(position).setStatusFromConfig(StatusMode.available);
									break;
								case BUSY:
									Log.v(LOG_TAG,
											"********** BUSY ***************");
									mClients.get(position).setStatusFromConfig(StatusMode.dnd);
									break;
								case AWAY:
									Log.v(LOG_TAG,
											"********** AWAY ***************");
									mClients.get(position).setStatusFromConfig(StatusMode.away);
									break;
								case SIGN_OUT:
									Log.v(LOG_TAG,
											"********** SIGN OFF ***************");
									mClients.get(position).disconnect(true);
									break;
								}

								// update the list---
								update();
							}

						});
				
				
				// A logged-in client opens the popup and any other state opens the config dialog.
				// In the logging-in state the icon is set GONE, so it cannot be tapped then.
				status.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// getView overwrites the shared myClient for every row it draws, so this
						// resets it to this row's client before the menu opens. The menu actions
						// act on this row's client, even after a redraw.
						myClient = mClients.get(position);
						Log.v(LOG_TAG, " **************** (Status icon click) State :  "
								+ myClient.getState());

						if (myClient.getState().equals(
								XmppClient.ACTION_LOGGED_IN)) {
							mQuickAction.show(v);
						} else {
							FragmentTransaction ft = getFragmentManager()
									.beginTransaction();

							Fragment prev = getFragmentManager()
									.findFragmentByTag("dialog");
							if (prev != null) {
								ft.remove(prev);
							}
							ft.addToBackStack(null);
							newFragment = AccountConfigDialog
									.newInstance(clientName);
							newFragment.show(ft, "dialog");
							newFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
									0);
						}

						
					}
				});

				return itemLayout;
			}

		}

	}

	private class LoggedInStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The intent's action and extras are ignored; any of the filtered broadcasts redraws
			// every row.
			mAccountList.update();

		}
	}

	/**
	 * Messages go out at debug level and only when DBG is set.
	 */
	public void log(String str) {
		if (DBG)
			Log.d(LOG_TAG, str);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field stops the service from reaching this activity after it is destroyed.
		IMClientService.sSettingsActivity = null;
	}

	/**
	 * Each of the three boxes opens its own dialog under the shared "dialog" tag, removing
	 * whichever dialog is open first.
	 */
	public static class AdvancedFragment extends Fragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater
					.inflate(R.layout.advanced_settings, container, false);

			View notificationBox = v.findViewById(R.id.NotificationBox);
			notificationBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();

					Fragment prev = getFragmentManager().findFragmentByTag(
							"dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					DialogFragment newFragment = NotificationConfigDialog
							.newInstance();
					newFragment.show(ft, "dialog");
					newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				}
			});

			View networkBox = v.findViewById(R.id.NetworkBox);
			networkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();

					Fragment prev = getFragmentManager().findFragmentByTag(
							"dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					DialogFragment newFragment = NetworkConfigDialog
							.newInstance();
					newFragment.show(ft, "dialog");
					newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				}
			});

			View languageBox = v.findViewById(R.id.language_box);
			languageBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();

					Fragment prev = getFragmentManager().findFragmentByTag(
							"dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					DialogFragment newFragment = HostLanguageConfigDialog
							.newInstance();
					newFragment.show(ft, "dialog");
					newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				}
			});
			return v;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every activity result goes to the Facebook client, whatever the requestCode, and is
		// handed to the Facebook SDK's authorizeCallback when that client's object is a Facebook
		// instance.
		XmppClient client = XmppClientFactory.getClientInstance(this, XmppClient.FACEBOOK);
		Object object = client.getObject();
		if (null != object && object instanceof Facebook) {
			Facebook facebook = (Facebook) object;
			facebook.authorizeCallback(requestCode, resultCode, data);
		} else {
			Log.e(LOG_TAG,
					"@@@@@@@@@@@@@ Settings.java  onActivityResult object == null or is not instance of Facebook @@@@@@@@@@@");
		}
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume, so it is already true while the resume runs.
		isRunning = true;
		super.onResume();
		// The register call here must pair with the unregister in onPause: Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Log.v(LOG_TAG, "onWindowFocusChanged : gained focus");
			// Regaining focus, for example after a config dialog or another screen closes, redraws
			// the rows so their state is current.
			setListContent();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
		unregisterReceiver(mReceiver);
		// Setting the slide animation in onPause applies it to the transition that is taking this
		// screen away.
		overridePendingTransition(R.anim.pull_in_from_right,
				R.anim.pull_out_to_left);
	}

	/**
	 * This reports whether a Settings activity is currently between onResume and onPause.
	 */
	public static boolean isRunning() {
		return isRunning;
	}
}
