/*
 * Shows the personal settings menu and opens a child settings screen for the row the user taps.
 * The account arrives as a Gson JSON string in the "account" extra and is sent back out the same
 * way: to each child screen when it opens, and to the caller when this screen closes. For accounts
 * in the "referral-sources" group, the mappings row first shows a dialog for choosing a mapping
 * type, which is passed on as the "type" extra. A child that finishes with RESULT_OK and an
 * "account" extra replaces the held account, so later child launches and the final result carry
 * the updated copy.
 */
package com.dalrador.ordercare.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.settings.SettingsChangePasswordActivity;
import com.dalrador.ordercare.activities.settings.SettingsMyInfoActivity;
import com.dalrador.ordercare.activities.settings.SettingsMyMappingsActivity;
import com.dalrador.ordercare.activities.settings.SettingsNotificationsActivity;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.request.DrawableManager;
import com.google.gson.Gson;

public class PersonalSettingsActivity extends ActivityMonitoringActivity {
	private static final String TAG = "PersonalSettingsActivity";

	/**
	 * All four child screens start with this one request code, so onActivityResult handles every
	 * child's result the same way.
	 */
	private static final int REQUEST_DEFAULT = 0;

	/**
	 * These are sent as the integer "type" extra to the mappings screen: 0 for representatives, 1
	 * for locations and 2 for staff.
	 */
	private static final int MAPPING_REPRESENTATIVES = 0;
	private static final int MAPPING_LOCATIONS = 1;
	private static final int MAPPING_STAFF = 2;

	/**
	 * This is the current account state. It is filled from the launch intent, replaced by results
	 * from child screens, and serialized back out on every child launch and on exit.
	 */
	private Account mAccount;

	private RelativeLayout mChangePasswordLayout;
	private RelativeLayout mMyInfoLayout;
	private RelativeLayout mMyMappingsLayout;
	private RelativeLayout mNotificationSettingsLayout;

	private Gson gson;
	private DrawableManager mDrawableManager;

	// MAPPINGS ALERT DIALOG
	private AlertDialog mMappingsDialog;
	/**
	 * The rows and radios below belong to the dialog view inflated in onCreate, not to the
	 * activity layout.
	 */
	private LinearLayout mRepresentativesRow;
	private LinearLayout mLocationsRow;
	private LinearLayout mStaffRow;
	private RadioButton mRepresentativesRowRadio;
	private RadioButton mLocationsRowRadio;
	private RadioButton mStaffRowRadio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_settings);
		setTag(TAG);

		// INIT GSON
		gson = new Gson();

		// INIT DRAWABLE MANAGER
		mDrawableManager = new DrawableManager();

		// INIT TOOLBAR
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_personal_settings);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// INIT ACCOUNT
		mAccount = gson.fromJson(getIntent().getExtras().getString("account"), Account.class);

		// INIT LAYOUTS
		mChangePasswordLayout = (RelativeLayout) findViewById(R.id.personal_settings_change_password_row);
		mMyInfoLayout = (RelativeLayout) findViewById(R.id.personal_settings_my_info_row);
		mMyMappingsLayout = (RelativeLayout) findViewById(R.id.personal_settings_my_mappings_row);
		mNotificationSettingsLayout = (RelativeLayout) findViewById(R.id.personal_settings_notification_settings_row);

		// SET LISTENERS
		mChangePasswordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// LAUNCH CHANGE PASSWORD ACTIVITY
				Intent intent = new Intent(PersonalSettingsActivity.this, SettingsChangePasswordActivity.class);
				intent.putExtra("account",
						gson.toJson(mAccount));
				startActivityForResult(intent, REQUEST_DEFAULT);
			}
		});

		mMyInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// LAUNCH CHANGE MY INFO ACTIVITY
				Intent intent = new Intent(PersonalSettingsActivity.this, SettingsMyInfoActivity.class);
				intent.putExtra("account",
						gson.toJson(mAccount));
				startActivityForResult(intent, REQUEST_DEFAULT);
			}
		});

		mMyMappingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// LAUNCH MY MAPPINGS ACTIVITY
				if (mAccount.getGroupSlug().equals("referral-sources")) {
					// The dialog is built further down in onCreate, but a click can only arrive
					// after onCreate returns, so it is already set by then.
					mMappingsDialog.show();
				} else {
					Intent intent = new Intent(PersonalSettingsActivity.this, SettingsMyMappingsActivity.class);
					intent.putExtra("account",
							gson.toJson(mAccount));
					startActivityForResult(intent, REQUEST_DEFAULT);
				}
			}
		});

		mNotificationSettingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// LAUNCH NOTIFICATION SETTINGS ACTIVITY
				Intent intent = new Intent(PersonalSettingsActivity.this, SettingsNotificationsActivity.class);
				intent.putExtra("account",
						gson.toJson(mAccount));
				startActivityForResult(intent, REQUEST_DEFAULT);
			}
		});

		// INIT ALERT DIALOG VIEWS
		View v = getLayoutInflater().inflate(R.layout.mapping_types_view, null);

		mRepresentativesRow = (LinearLayout) v.findViewById(R.id.mapping_types_representatives);
		mLocationsRow = (LinearLayout) v.findViewById(R.id.mapping_types_locations);
		mStaffRow = (LinearLayout) v.findViewById(R.id.mapping_types_staff);

		mRepresentativesRowRadio = (RadioButton) v.findViewById(R.id.mapping_types_representatives_radio);
		mLocationsRowRadio = (RadioButton) v.findViewById(R.id.mapping_types_locations_radio);
		mStaffRowRadio = (RadioButton) v.findViewById(R.id.mapping_types_staff_radio);

		// Representatives is the default choice. The dialog is created once and reused, so the
		// last choice stays selected the next time it is shown.
		mRepresentativesRowRadio.setChecked(true);

		// SET LISTENERS
		mRepresentativesRow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On API 21 and later this moves the background's touch-feedback origin (its
				// hotspot) to the touch point. The lookup finds the row itself, because
				// findViewById also matches the view it is called on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					v.findViewById(R.id.mapping_types_representatives).getBackground()
							.setHotspot(event.getX(), event.getY());
				}
				// Returning false leaves the event unconsumed, so the row's click listener still
				// fires.
				return false;
			}
		});

		mLocationsRow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					v.findViewById(R.id.mapping_types_locations).getBackground()
							.setHotspot(event.getX(), event.getY());
				}
				return false;
			}
		});

		mStaffRow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					v.findViewById(R.id.mapping_types_staff).getBackground()
							.setHotspot(event.getX(), event.getY());
				}
				return false;
			}
		});

		// Each row click checks its own radio and clears the other two, so exactly one of the
		// three stays checked.
		mRepresentativesRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRepresentativesRowRadio.setChecked(true);
				mLocationsRowRadio.setChecked(false);
				mStaffRowRadio.setChecked(false);
			}
		});

		mLocationsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRepresentativesRowRadio.setChecked(false);
				mLocationsRowRadio.setChecked(true);
				mStaffRowRadio.setChecked(false);
			}
		});

		mStaffRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRepresentativesRowRadio.setChecked(false);
				mLocationsRowRadio.setChecked(false);
				mStaffRowRadio.setChecked(true);
			}
		});

		// Tapping a radio directly applies the same one-of-three rule as tapping its row.
		mRepresentativesRowRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRepresentativesRowRadio.setChecked(true);
				mLocationsRowRadio.setChecked(false);
				mStaffRowRadio.setChecked(false);
			}
		});

		mLocationsRowRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRepresentativesRowRadio.setChecked(false);
				mLocationsRowRadio.setChecked(true);
				mStaffRowRadio.setChecked(false);
			}
		});

		mStaffRowRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRepresentativesRowRadio.setChecked(false);
				mLocationsRowRadio.setChecked(false);
				mStaffRowRadio.setChecked(true);
			}
		});

		// INIT ALERT DIALOG
		mMappingsDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.personal_settings_mappings_alert_title)
				.setMessage(R.string.personal_settings_mappings_alert_message)
				.setView(v)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// The checked radio decides the "type" extra. For example, if the locations
					// radio is checked, the mappings screen gets type 1 along with the account
					// JSON.
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(PersonalSettingsActivity.this, SettingsMyMappingsActivity.class);
						intent.putExtra("account",
								gson.toJson(mAccount));
						if (mRepresentativesRowRadio.isChecked()) {
							intent.putExtra("type", MAPPING_REPRESENTATIVES);
						} else if (mLocationsRowRadio.isChecked()) {
							intent.putExtra("type", MAPPING_LOCATIONS);
						} else {
							// Because the handlers keep exactly one radio checked, reaching this
							// else means staff is the one selected.
							intent.putExtra("type", MAPPING_STAFF);
						}
						startActivityForResult(intent, REQUEST_DEFAULT);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();

		// The dialog's buttons exist only once it is shown, so their text colors are set in this
		// listener instead of at build time.
		mMappingsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				mMappingsDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setTextColor(getResources().getColor(R.color.colorPrimary));
				mMappingsDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setTextColor(getResources().getColor(R.color.secondary_black));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled or failed child result leaves the held account unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == REQUEST_DEFAULT) {
			// A child may return RESULT_OK without an account. In that case the previous copy is
			// kept.
			if (data.hasExtra("account")) {
				mAccount = gson.fromJson(data.getExtras().getString("account"), Account.class);
			}
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation goes through onBackPressed, so it also returns the account to the caller.
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// SET ACCOUNT RESULT
		Intent intent = new Intent();
		intent.putExtra("account", gson.toJson(mAccount));
		// The result is always RESULT_OK with the account JSON, whether or not any child changed
		// it.
		setResult(RESULT_OK, intent);
		finish();
	}
}
