/*
 * Runs the student sign-in screen: it validates a name and a room, stores the name on the
 * service's student, signs in, and then moves to ConnectedFragment through onBroadcastAction. The
 * room input takes one of three forms, depending on the StudentConfiguration room mode that
 * onResume reads: a free text field, a fixed disabled field, or a spinner. The screen also shows
 * the Wi-Fi SSID, the IP address and the student's device name. These are refreshed by a Wi-Fi
 * listener that onResume registers and onPause removes. The overflow Settings item opens
 * ConfigurationFragment, first requiring a password round trip with request code 2 when a password
 * is set.
 */
package com.zalmetix.school.student.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.StudentConfiguration;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.activity.SinglePaneActivity;
import com.zalmetix.library.common.adapter.OverflowAdapter;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.LabeledSpinner;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.fragment.dialog.EnterPasswordDialogFragment;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.BundleUtils;
import com.zalmetix.school.student.util.NetworkUtils;

public class SignInFragment extends ServiceContentFragment
	{
	/**
	 * Error labels shown under the name and room inputs when a sign-in attempt leaves them blank.
	 */
	private TextView			mNameCannotBeBlank, mRoomCannotBeBlank;
	
	public LabeledEditText		mName;
	
	/**
	 * Only one of mRoom and mRoomSpinner is visible at a time; onResume decides which, and the
	 * sign-in click reads whichever is visible.
	 */
	public LabeledEditText		mRoom;	
	public LabeledSpinner		mRoomSpinner;
	
	public Button				mSignInButton;
	
	// Define the shared preferences for students name
	public final static String	SHARED_PREF_NAME	= "sharedPrefName";
	
	/**
	 * Network details kept current by setWifiInformation; mMac shows only when SecretFragment's
	 * show-MAC preference is on.
	 */
	private TextView			mIp, mWifi, mMac;
	
	public final static int		NOTIFICATION_ID		= 1;
	
	
	@Override
	protected void populateActionBar(ActionBar actionBar)
		{
		super.populateActionBar(actionBar);
		actionBar.setTitle(getActivity().getResources().getString(R.string.signIn));
		
		// The Settings item either opens the configuration screen directly or routes through the
		// password prompt, whose answer arrives in onActivityResult.
		ActionBarIcon overflow = new ActionBarIcon(R.drawable.ic_menu_moreoverflow, null, null, new OverflowAdapter.OverflowItem()
			{
				
				@Override
				public void onClick()
					{
					try
						{
						// Check if the user has defined a password. If so,
						// prompt the user to enter the password before the access the settings menu.
						if (!StudentConfiguration.getInstance(NativeService.getInstance()).getPassword().equalsIgnoreCase(""))
							{
							startActivityForPassword();
							}
						// If the user has not defined password, the settings is accessible.
						else
							{
							Intent newIntent = new Intent(getActivity(), SinglePaneActivity.class);
							newIntent.setAction(ConfigurationFragment.class.getCanonicalName());
							startActivity(newIntent);
							// Finishing the activity removes the sign-in screen from the back
							// stack once settings open.
							getActivity().finish();
							}
						}
					catch (CoreMissingException e)
						{
						Log.e("SignInFragment", e.getMessage());
						}
					}
				
				
				@Override
				public String getLabel()
					{
					return getResources().getString(R.string.settings);
					}
				
				
				@SuppressWarnings("deprecation")
				@Override
				public Drawable getIcon()
					{
					return getResources().getDrawable(R.drawable.ic_menu_settings);
					}
			});
		actionBar.addActionBarItem(overflow);
		
		}
	
	
	@Override
	@SuppressWarnings("deprecation")
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
		{
		View toReturn = inflater.inflate(R.layout.fragment_signin, null);
		
		mRoom = (LabeledEditText) toReturn.findViewById(R.id.roomEditText);
		mRoomSpinner = (LabeledSpinner) toReturn.findViewById(R.id.roomSpinner);
		mName = (LabeledEditText) toReturn.findViewById(R.id.name);
		
		mRoomCannotBeBlank = (TextView) toReturn.findViewById(R.id.roomCannotBeBlank);
		mNameCannotBeBlank = (TextView) toReturn.findViewById(R.id.nameCannotBeBlank);
		
		mIp = (TextView) toReturn.findViewById(R.id.ip);
		mWifi = (TextView) toReturn.findViewById(R.id.wifi);
		mMac = (TextView) toReturn.findViewById(R.id.mac);
		
		if (savedInstanceState == null)
			{
			// Prefills the name only on a fresh start, so a recreated fragment keeps whatever the
			// view restored instead of being reset to the stored name.
			mName.setText(getStoredName());
			}
		
		mSignInButton = (Button) toReturn.findViewById(R.id.signInButton);
		mSignInButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{
					// If neither room view is visible, room stays empty and fails the blank check
					// below.
					String room = "", name = mName.getText().toString();
					
					if (mRoom.getVisibility() == View.VISIBLE)
						{
						room = mRoom.getText().toString();
						}
					else
						if (mRoomSpinner.getVisibility() == View.VISIBLE)
							{
							room = mRoomSpinner.getSelectedItem().toString();
							}
						
					// Both checks always run, so a missing room and a missing name are reported
					// together rather than one at a time.
					boolean invalid = false;
					
					if (room.equals(""))
						{
						mRoomCannotBeBlank.setVisibility(View.VISIBLE);
						invalid = true;
						}
					else
						{
						mRoomCannotBeBlank.setVisibility(View.GONE);
						}
					
					if (name.equals(""))
						{
						mNameCannotBeBlank.setVisibility(View.VISIBLE);
						invalid = true;
						}
					else
						{
						mNameCannotBeBlank.setVisibility(View.GONE);
						}
					
					if (!invalid)
						{	
						// The name is stored only after validation passes, so it becomes the
						// prefill for the next visit even if signIn then fails.
						setStoredName(getActivity(), name);
						signIn(name, room);
						}
					}
			});
		
		if (SecretFragment.getShowMacAddressPreference(getActivity()))
			{
			mMac.setVisibility(View.VISIBLE);
			}
		else
			{
			mMac.setVisibility(View.GONE);
			}
		
		return toReturn;
		}
	
	
	/**
	 * Returns an empty string if the student is not available
	 *
	 * @return the student's stored name
	 */
	public String getStoredName()
		{
		// A NullPointerException from a missing service or student is logged and turned into an
		// empty name, which leaves the name field blank.
		String name;
		try
			{
			name = NativeService.getInstance().getStudent().getName();
			}
		catch (NullPointerException e)
			{
			Log.e(e);
			name = "";
			}
		
		return name;
		}
	
	
	/**
	 * store the students entered name
	 *
	 * @param context
	 * @param name
	 *            the students entered name
	 */
	public static void setStoredName(Context context, String name)
		{
		try
			{
			// If the service or its student is missing, the name is logged and dropped rather than
			// stored.
			NativeService.getInstance().getStudent().setName(name);
			}
		catch (NullPointerException e)
			{
			Log.e(e);
			}
		
		}
	
	
	@Override
	public void onResume()
		{
		// a stored notification tap that super.onResume replays names the screen to end on
		boolean replayed = mPersistedBroadcast != null;
		super.onResume();
		
		if (isServiceConnected())
			{
			if (!isFinishing())
				{
				// With a session already open and no replayed broadcast, the screen skips the form
				// and goes straight to ConnectedFragment.
				if (NativeService.getSession() != null && !replayed)
					{
					onBroadcastAction(new Intent(), "", ConnectedFragment.class.getCanonicalName(), false);
					}
				else
					{
					// rooms stays empty for any room mode other than fixed or list, and also when
					// the configuration lookup throws; in that case the activity is finished but
					// the views below are still set up.
					String rooms = "";
					try
						{
						StudentConfiguration config = StudentConfiguration.getInstance(NativeService.getInstance());
						if (config.getRoomMode() == StudentConfiguration.kFixedRoom)
							{
							rooms = config.getRoom();
							}
						else
							if (config.getRoomMode() == StudentConfiguration.kRoomList)
								{
								rooms = config.getMultipleRoom();
								}
						}
					catch (Exception e)
						{
						e.printStackTrace();
						getActivity().finish();
						}
					
					// Worked cases: an empty string gives an editable field, "101" gives a
					// disabled field showing 101, and "101,102" gives a spinner offering 101 and
					// 102.
					if (rooms.equals(""))
						{
						mRoomSpinner.setVisibility(View.GONE);
						mRoom.setVisibility(View.VISIBLE);
						}
					else
						{
						if (rooms.contains(","))
							{
							mRoom.setVisibility(View.GONE);
							mRoomSpinner.setVisibility(View.VISIBLE);
							ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
								rooms.split(","));
							spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							mRoomSpinner.setAdapter(spinnerArrayAdapter);
							}
						else
							{
							mRoomSpinner.setVisibility(View.GONE);
							mRoom.setVisibility(View.VISIBLE);
							mRoom.setText(rooms);
							mRoom.setEnabled(false);
							}
						}
					
					
					setWifiInformation();
					NativeService nativeService = NativeService.getInstance();
					if (nativeService != null)
						{
						// Registered only on this path, paired with the removal in onPause, so
						// Wi-Fi changes refresh the labels while the form is showing.
						nativeService.addWifiConnectionListener(mWifiConnectionListener);
						}
					}
				}
			}
		}
	
	
	@Override
	public void onPause()
		{
		super.onPause();
		NativeService nativeService = NativeService.getInstance();
		if (nativeService != null)
			{
			nativeService.removeWifiConnectionListener(mWifiConnectionListener);
			}
		}
	
	
	private void setWifiInformation()
		{
		// Posted through mHandler because the Wi-Fi listener callbacks call this as well as
		// onResume.
		mHandler.post(new Runnable()
			{
				public void run()
					{
					mWifi.setText(getWifiSSID(getActivity()));
					mIp.setText(NetworkUtils.getIPAddress(true));
					mMac.setText(getMacAddress(getActivity()));
					}
			});
		}
	
	
	private void signIn(String name, String room)
		{
		// Without a running service there is nothing to sign in to, so the screen closes.
		if (NativeService.getInstance() == null)
			{
			getActivity().finish();
			}
		else
			{
			try
				{
				NativeService.getInstance().getStudent().signIn(name, room);
				// Navigation to ConnectedFragment happens only if signIn returns without a
				// CoreMissingException.
				onBroadcastAction(new Intent(), "", ConnectedFragment.class.getCanonicalName(), false);
				}
			catch (CoreMissingException e)
				{
				e.printStackTrace();	
				}
			}
		}
	
	
	public static String getMacAddress(Context context)
		{
		// Returns the device name held by the service's student; the context argument is not
		// consulted.
		return NativeService.getInstance().getStudent().getDeviceName();
		}
	
	
	public static String getWifiSSID(Context context)
		{
		String ssid = "";
		try
			{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// The framework may report the SSID wrapped in quotes; removing them turns "\"Lab\""
			// into Lab. Any failure along the way leaves the result as an empty string.
			ssid = wifiInfo.getSSID().replace("\"", "");
			}
		catch (Exception e)
			{
			}
		return ssid;
		}
	
	private NativeService.WifiConnectionListenable mWifiConnectionListener = new NativeService.WifiConnectionListenable()
		{
		
			@Override
			public void onWifiConnectedAction()
				{
					setWifiInformation();
				}
			
			@Override
			public void onWifiDisconnectedAction()
				{
					setWifiInformation();
				}
		};

	@Override
	public boolean onBack()
		{
		// Leaving sign-in stops the native service; the listener is given no work on destruction.
		NativeService.stopService(new NativeWrappingService.ServiceFinishedLifecycleListener()
			{
			@Override
			public void onDestroyed()
				{
				}
			});
		return super.onBack();
		}
	
	/**
	 * Prompt the user to enter a password if the user has defined a password to enter the settings menu.
	 */
	private void startActivityForPassword()
		{
		Intent newIntent = new Intent(getActivity(), DialogActivity.class);
		newIntent.setAction(EnterPasswordDialogFragment.class.getCanonicalName());
		// Request code 2 is started on the activity and must match the check in onActivityResult.
		getActivity().startActivityForResult(newIntent, 2);
		}
	
	/**
	 * Runs when the Activity returns from prompting the user to enter a password.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// 2 is the password prompt and only RESULT_OK is acted on, so a cancelled prompt does
		// nothing.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK)
			{
			try
				{
				String returnedPassword = BundleUtils.getStringFromIntent(data);
				StudentConfiguration config = StudentConfiguration.getInstance(NativeService.getInstance());
				// A wrong password shows a toast and reopens the prompt. This repeats until the
				// right password is entered or the prompt is cancelled.
				if (!returnedPassword.equals(config.getPassword()))
					{
					mHandler.post(new Runnable()
						{
							@Override
							public void run()
								{
									ToastUtils.showToast(getActivity(), R.string.passwordIncorrectPleaseTryAgain, 8000);
								}
						});
					
					startActivityForPassword();
					}
				else
					{
					Intent newIntent = new Intent(getActivity(), SinglePaneActivity.class);
					newIntent.setAction(ConfigurationFragment.class.getCanonicalName());
					startActivity(newIntent);
					getActivity().finish();
					}
				}
			catch (CoreMissingException e)
				{
				Log.e("SignInFragment", e.getMessage());
				}
			}
		}

	}
