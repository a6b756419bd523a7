package com.dalrador.ordercare.views;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.listeners.OrganizationSelectedListener;
import com.dalrador.ordercare.models.Account;

/**
 * List row that shows one organization's name and a selected mark, and reports a tap to a
 * listener. All three constructors run initView, which inflates the layout into this frame and
 * binds the views before setData can use them. setData stores the client that a click later
 * reports, so a tap does nothing until both setData and setOrganizationSelectedListener have been
 * called.
 */
public class OrganizationSelectView extends FrameLayout {
	/**
	 * Stays null until setData receives a non-null client; the click handler reads it at tap time.
	 */
	private Account.Profile.Client mClient;

	private TextView mDisplayNameTextView;
	private AppCompatImageView mSelectedIcon;

	private OrganizationSelectedListener mListener;

	public OrganizationSelectView(Context context) {
		super(context);

		initView();
	}

	public OrganizationSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public OrganizationSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.organization_select_view, this);
		mDisplayNameTextView = (TextView) findViewById(R.id.organization_select_view_display_name_text);
		mSelectedIcon = (AppCompatImageView) findViewById(R.id.organization_select_view_selected_icon);

		// Uses a selector drawable for the whole row; null means no theme is applied when the
		// drawable is loaded.
		setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.list_view_white_row_background_selector, null));

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both checks are needed: the listener may be set after inflation, and a row that
				// has never had data has no client to report.
				if (mListener != null && mClient != null) {
					mListener.onOrganizationSelected(mClient);
				}
			}
		});
	}

	public void setData(Account.Profile.Client client, boolean isSelected) {
		// A null client is ignored, so the row keeps its previous name, client and icon state
		// rather than clearing them.
		if (client != null) {
			mClient = client;

			mDisplayNameTextView.setText(mClient.name);

			// GONE rather than INVISIBLE, so the icon takes no space when the row is not selected.
			if (isSelected) {
				mSelectedIcon.setVisibility(VISIBLE);
			} else {
				mSelectedIcon.setVisibility(GONE);
			}
		}
	}

	public void setOrganizationSelectedListener(OrganizationSelectedListener listener) {
		mListener = listener;
	}
}
