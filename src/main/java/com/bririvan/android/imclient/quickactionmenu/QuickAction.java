/*
 * Builds one inflated quickaction layout per instance inside a focusable PopupWindow. Items are
 * appended to its tracks group in call order, and show drops the window below an anchor. Each
 * item's position and id are captured when it is added, so the listener may be set before or after
 * adding items.
 */
package com.bririvan.android.imclient.quickactionmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririvan.android.imclient.R;

/**
 * A popup menu anchored to the tapped view, one action_item row per {@link ActionItem}. A tap on
 * an item reports it to the listener and closes the menu.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction quickAction, int pos, int actionId);
	}

	private final LayoutInflater mInflater;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final ViewGroup mTrack;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context) {
		mInflater = LayoutInflater.from(context);
		mRootView = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is set so outside touches and back can dismiss the window; color 0 keeps it
		// transparent so only the layout shows.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// The child count before adding, so the first item reports 0 and the second 1; removing
		// views would break this numbering.
		final int pos = mTrack.getChildCount();
		final int actionId = action.getActionId();

		View item = mInflater.inflate(R.layout.action_item, mTrack, false);
		((ImageView) item.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.tv_title)).setText(action.getTitle());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one set after the items were added still
				// receives their taps.
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, actionId);
				}
				// The menu closes on every tap, with or without a listener.
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/** Shows the menu below the anchor; the down arrow is hidden, the up one points at it. */
	public void show(View anchor) {
		mRootView.findViewById(R.id.arrow_down).setVisibility(View.GONE);
		mWindow.showAsDropDown(anchor);
	}
}
