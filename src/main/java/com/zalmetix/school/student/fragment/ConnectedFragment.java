/*
 * Drives the signed-in student's main screen while attached to a teacher's control session: action
 * bar items for name, rewards, room and tutor, network details, class title and objectives, and
 * buttons for messages, files, chat, help and sign-out. onResume binds the session through
 * onConnected, fills the labels and registers listeners on the student, the signed-app update
 * check and the Wi-Fi service. onPause removes those listeners plus the inbox and chat listeners
 * that onConnected added. Session, inbox, chat and student callbacks mostly post their view
 * changes through mHandler, and onDisconnect resets the screen to a disconnected state. Sign-out
 * goes through a confirmation dialog started for result with request code 3.
 */
package com.zalmetix.school.student.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.FileExplorer;
import com.zalmetix.decatur.object.MessageInbox;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.actionbar.ActionBarRewards;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.activity.SinglePaneActivity;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.library.view.LabeledTextView;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.activity.SplashActivity;
import com.zalmetix.school.student.fragment.dialog.ConfirmSignoutDialogFragment;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.BundleUtils;
import com.zalmetix.school.student.util.NetworkUtils;
import com.zalmetix.school.student.util.NotificationManager;
import com.zalmetix.school.student.util.SignedAppUtils;
import com.zalmetix.school.student.util.WebServiceUtils;

/**
 * Besides the three listener interfaces declared here, onConnected registers this fragment on the
 * session as its help-request listener and as a connection-state listener.
 */
public class ConnectedFragment extends SessionContentFragment implements MessageInbox.MessageInboxListenable, Chat.ChatListenable, Student.StudentListenable {

	public View mHelpButton;
	public View mFileTransferButton;

	protected LabeledTextView mClassTitle;
	protected LabeledTextView mClassObjectives;

	public View mMessageButton;
	public View mChatButton;
	public View mSignOutButton;
	protected ActionBarRewards mRewardsIcon;

	private TextView mIp;
	private TextView mWifi;
	private TextView mMac;

	private ActionBarIcon mName;
	private ActionBarIcon mRoom;
	private ActionBarIcon mTutor;

	protected TextView mStudentName;
	protected TextView mTutorName;
	protected TextView mRoomName;
	protected TextView mDisconnectDialogText;

	protected TextView mUnreadMessages;
	protected TextView mHelpText;
	protected View mClassTitleContainer;
	protected View mClassObjectivesContainer;
	private View mUpdateAvailable;

	/**
	 * Chat for the current session, or null when there is none; set only in onConnected, cleared
	 * in onDisconnected, and it decides whether a chat tap opens the chat or asks for one.
	 */
	private Chat mChat;

	/**
	 * Connect and disconnect both just re-read SSID, IP and MAC; registered in onResume and
	 * removed in onPause.
	 */
	private NativeService.WifiConnectionListenable mWifiConnectionListener = new NativeService.WifiConnectionListenable() {

		@Override
		public void onWifiConnectedAction() {
			setWifiInformation();
		}

		@Override
		public void onWifiDisconnectedAction() {
			setWifiInformation();
		}

	};

	/**
	 * The update notice is handed to mHandler because refreshUpdateAvailable changes a view's
	 * visibility directly.
	 */
	private WebServiceUtils.ResponseListener mResponseListener = new WebServiceUtils.ResponseListener() {

		@Override
		public void onUtilUpdateAvailable(String response) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					refreshUpdateAvailable();
				}

			});
		}

	};

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);
		// In the error state no icons are created, so mName, mRoom, mTutor and mRewardsIcon stay
		// null.
		if (!isError()) {
			mName = new ActionBarIcon(R.drawable.ic_icon_name, "-", null);
			mRoom = new ActionBarIcon(R.drawable.ic_icon_room, "-", null);
			mTutor = new ActionBarIcon(R.drawable.ic_icon_tutor, "-", null);
			mRewardsIcon = new ActionBarRewards(R.drawable.ic_menu_reward, "", null);
			actionBar.addActionBarItemLeft(mName);
			actionBar.addActionBarItemLeft(mRewardsIcon);
			actionBar.addActionBarItemCenter(mRoom);
			actionBar.addActionBarItem(mTutor);
			actionBar.showSeperators(false);
		}
	}

	@Override
	protected void onCreateActionBarView(ActionBar actionBar) {
		super.onCreateActionBarView(actionBar);
		// Depends on populateActionBar having created the icons; the label TextViews pulled out
		// here are what later updates write to, and a NullPointerException leaves them null after
		// logging.
		if (!isError()) {
			try {
				if (!isFinishing() && getActivity() != null) {
					mStudentName = (TextView) mName.getView(getActivity()).findViewById(R.id.label);
					mRoomName = (TextView) mRoom.getView(getActivity()).findViewById(R.id.label);
					mTutorName = (TextView) mTutor.getView(getActivity()).findViewById(R.id.label);
				} else {
					Log.e("ConnectedFragment", "Activity is finishing " + isFinishing() + " or activity is " + getActivity());
				}
			} catch (NullPointerException e) {
				Log.e(e);
			}
		}
	}

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		View toReturn = inflater.inflate(R.layout.fragment_connected, null);
		// In the error state the bare layout is returned, with no fields bound and no click
		// handlers set.
		if (!isError()) {
			mIp = (TextView) toReturn.findViewById(R.id.ip);
			mWifi = (TextView) toReturn.findViewById(R.id.wifi);
			mMac = (TextView) toReturn.findViewById(R.id.mac);

			mChatButton = toReturn.findViewById(R.id.chatButton);
			mHelpButton = toReturn.findViewById(R.id.helpButton);
			mSignOutButton = toReturn.findViewById(R.id.signOutButton);
			mMessageButton = toReturn.findViewById(R.id.readMessageButton);
			mFileTransferButton = toReturn.findViewById(R.id.fileTransferButton);
			mUnreadMessages = (TextView) toReturn.findViewById(R.id.unreadMessageTextView);
			// Looked up inside the help button, so it is that button's own caption, swapped by
			// onHelpRequestChange.
			mHelpText = (TextView) mHelpButton.findViewById(R.id.helpText);

			mDisconnectDialogText = (TextView) toReturn.findViewById(R.id.disconnectDialogTextView);

			mClassTitleContainer = toReturn.findViewById(R.id.classTitleContainer);
			mClassTitle = (LabeledTextView) toReturn.findViewById(R.id.classTitle);
			mClassObjectivesContainer = toReturn.findViewById(R.id.classObjectivesContainer);
			mClassObjectives = (LabeledTextView) toReturn.findViewById(R.id.classObjectives);

			mUpdateAvailable = toReturn.findViewById(R.id.updateAvailable);
			mUpdateAvailable.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SplashActivity.showAppDownloadWindow(getActivity());
				}
			});

			mSignOutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmSignout();
				}
			});

			// Only visibility depends on the preference; setWifiInformation still writes the MAC
			// text either way.
			if (SecretFragment.getShowMacAddressPreference(getActivity())) {
				mMac.setVisibility(View.VISIBLE);
			} else {
				mMac.setVisibility(View.GONE);
			}

			mMessageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The target fragment is chosen by passing its canonical class name as the
					// intent action of a SinglePaneActivity.
					Intent newIntent = new Intent(getActivity(), SinglePaneActivity.class);
					newIntent.setAction(InboxFragment.class.getCanonicalName());
					startActivity(newIntent);
				}

			});

			mFileTransferButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent newIntent = new Intent(getActivity(), SinglePaneActivity.class);
					newIntent.setAction(FileExplorerFragment.class.getCanonicalName());
					startActivity(newIntent);
				}

			});

			mChatButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a session the tap does nothing. Requesting a chat does not set mChat
					// here; the new chat is picked up only when onConnected next runs.
					if (NativeService.getSession() != null) {
						if (mChat != null) {
							Intent newIntent = new Intent(getActivity(), SinglePaneActivity.class);
							newIntent.setAction(ChatFragment.class.getCanonicalName());
							newIntent.putExtras(BundleUtils.getBundleFromInt(mChat.getToken()));
							startActivity(newIntent);
						}
						else {
							try {
								NativeService.getSession().requestStartChat();
							} catch (CoreMissingException e) {
								e.printStackTrace();
							}
						}
					}
				}

			});

			mHelpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles: a pending request is cancelled, otherwise one is sent; the caption
					// and colour change later through onHelpRequestChange.
					if (isControlConnected()) {
						try {
							if (getSession().isRequestingHelp()) {
								getSession().cancelHelpRequest();
							} else {
								getSession().sendHelpRequest();
							}
						} catch (SessionMissingException e) {
							Log.e(e);
						}
					}
				}

			});
		}
		return toReturn;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isError()) {
			NativeService.RoomAndNameCombo autoSignInCombo = NativeService.getFixedRoomCombo();
			// Same condition onBack uses: with a fixed room and auto-startup the student cannot
			// sign out, so the button is hidden.
			if (autoSignInCombo != null && NativeService.isAutoStartup()) {
				mSignOutButton.setVisibility(View.GONE);
			} else {
				mSignOutButton.setVisibility(View.VISIBLE);
			}
			try {
				onConnected(getSession());
			} catch (SessionMissingException e) {
				// A missing session is treated as a disconnect with a null session, which posts
				// the disconnected-state reset.
				onDisconnect(null);
			}
			String name;
			String room;
			try {
				name = getStudent().getName().toString();
				room = getStudent().getRoom();
				room = (room == null ? "" : room);
				name = (name == null ? "" : name);
			} catch (Exception e) {
				Log.v("SignedIntoRoomFragment", "Erorr getting room");
				getActivity().finish();
				return;
			}
			// An empty room ends the screen only when the session is known and not connected; if
			// the session is missing the exception is swallowed and the screen carries on.
			if (room.equals("")) {
				try {
					if (!getSession().isSessionConnected()) {
						Log.e(getClass().getSimpleName(), "Not connected & no room value. Exiting.");
						getActivity().finish();
						return;
					}
				} catch (SessionMissingException e) {

				}
			}
			mStudentName.setText(name);
			mRoomName.setText(room);
			// Placeholder; onTeacherUpdated, already posted from onConnected, sets the tutor label
			// when it runs.
			mTutorName.setText("-");
			
			getStudent().setOnStudentValueUpdatedListener(this);

			SignedAppUtils.addResponseListener(mResponseListener);
			refreshUpdateAvailable();
			setWifiInformation();

			NativeService nativeService = NativeService.getInstance();
			// The service may not be running, so the Wi-Fi listener is added only when an instance
			// exists.
			if (nativeService != null) {
				nativeService.addWifiConnectionListener(mWifiConnectionListener);
			}
		}
	}

	/**
	 * Posted because it is also called from the Wi-Fi callbacks.
	 */
	private void setWifiInformation() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mWifi.setText(SignInFragment.getWifiSSID(getActivity()));
				mIp.setText(NetworkUtils.getIPAddress(true));
				mMac.setText(SignInFragment.getMacAddress(getActivity()));
			}
		});
	}

	/**
	 * Sets visibility directly, so callers run it from onResume or post it through mHandler.
	 */
	private void refreshUpdateAvailable() {
		if (SignedAppUtils.shouldShowUpdateButton(getActivity())) {
			mUpdateAvailable.setVisibility(View.VISIBLE);
		} else {
			mUpdateAvailable.setVisibility(View.GONE);
		}

	}

	/**
	 * Mirrors the registrations from onResume and onConnected; student and inbox are null-checked
	 * since the session may already be gone. mChat is kept, and onConnected looks it up again on
	 * resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		SignedAppUtils.removeResponseListener(mResponseListener);
		if (getStudent() != null) {
			getStudent().setOnStudentValueUpdatedListener(null);
		}
		if (getInbox() != null) {
			getInbox().removeListener(ConnectedFragment.this);
		}
		if (mChat!=null){
			mChat.removeListener(this);
		}
		NativeService nativeService = NativeService.getInstance();
		if (nativeService != null) {
			nativeService.removeWifiConnectionListener(mWifiConnectionListener);
		}
	}

	@Override
	public boolean onBack() {
		// Back is always consumed; it offers sign-out except with a fixed room and auto-startup,
		// where it does nothing.
		if (NativeService.getFixedRoomCombo() == null || !NativeService.isAutoStartup()) {
			confirmSignout();
		}
		return true;
	}

	@Override
	protected boolean onBroadcastAction(Intent intent, String activity, String action, boolean restart) {
		boolean toReturn = super.onBroadcastAction(intent, activity, action, restart);
		// Rebinds to the current session when the broadcast names this class and no persisted
		// broadcast is held; super's result is passed through unchanged.
		if (mPersistedBroadcast == null && action.equals(getClass().getCanonicalName())) {
			if (NativeService.getSession() != null) {
				onConnected(NativeService.getSession());
			}
		}
		return toReturn;
	}

	/**
	 * Unlike most callbacks here it sets button states, the name and the chat background directly
	 * rather than through mHandler. With no service instance only the session is stored.
	 */
	public void onConnected(ControlSession session) {
		if (getActivity() != null) {
			NotificationManager.refreshNotifications(getActivity());
		}
		if (session != null) {
			setSession(session);
			if (NativeService.getInstance() != null) {
				setInbox(NativeService.getInstance().getInbox());
				// The token arguments are ignored; this just re-reads the inbox count.
				onMessageCountChanged(-1, -1);
				onHelpRequestChange(session.isRequestingHelp());
				mMessageButton.setEnabled(true);
				mChatButton.setEnabled(true);
				mHelpButton.setEnabled(true);
				mDisconnectDialogText.setVisibility(View.GONE);
				mStudentName.setText(getStudent().getName());
				onTeacherUpdated(getStudent().getTeacher());
				onRoomUpdated(getStudent().getRoom());
				onClassTitleUpdated(getStudent().getClassName());
				onObjectivesUpdated(getStudent().getObjectives());
				onRewardsUpdated(getStudent().getRewards());
				session.setHelpRequestListener(this);
				session.addConnectionStateListener(this);
				getInbox().addListener(this);
				try{
					// The chat button turns green only when a chat already exists for this
					// session's token; if the lookup throws, mChat keeps its previous value.
					mChat = ChatContainer.getChatForSession(session.getToken());
					if (mChat!=null){
						mChat.addListener(this);
						mChatButton.setBackgroundResource(R.drawable.selector_transparent_green);
					} else {
						mChatButton.setBackgroundResource(R.drawable.selector_transparent);
					}
				}catch (NullPointerException e){
					Log.e(e);
				}
			}
		}
	}

	/**
	 * The session argument is unused, so onResume can pass null.
	 */
	@Override
	public void onDisconnect(ControlSession session) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					NotificationManager.refreshNotifications(getActivity());
				}
				try {
					// An empty room ends the activity instead of resetting; a null room throws, is
					// logged, and the reset below goes ahead.
					if (getStudent() != null && getStudent().getRoom().equals("")) {
						Log.e(getClass().getSimpleName(), "Not connected & no room value. Exiting.");
						getActivity().finish();
						return;
					}
				} catch (Exception e) {
					Log.e(e);
				}
				onHelpRequestChange(false);
				onTeacherUpdated("");
				onClassTitleUpdated("");
				onObjectivesUpdated("");
				onRewardsUpdated(0);
				mMessageButton.setEnabled(false);
				mChatButton.setEnabled(false);
				mHelpButton.setEnabled(false);
				mDisconnectDialogText.setVisibility(View.VISIBLE);
				// Session and inbox are cleared before the count refresh so its posted check finds
				// no inbox and hides the badge.
				setSession(null);
				setInbox(null);
				onMessageCountChanged(-1, -1);
			}
		});
	}

	protected void confirmSignout() {
		Intent newIntent = new Intent(getActivity(), DialogActivity.class);
		newIntent.setAction(ConfirmSignoutDialogFragment.class.getCanonicalName());
		// Request code 3 is the one onActivityResult checks for.
		getActivity().startActivityForResult(newIntent, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed dialog signs out; a cancelled one leaves the screen as it was.
		if (requestCode == 3 & resultCode == Activity.RESULT_OK) {
			signOut();
		}
	}

	@Override
	public void onHelpRequestChange(final boolean requesting) {
		super.onHelpRequestChange(requesting);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Exceptions are swallowed, such as getResources failing when the fragment is no
				// longer attached.
				try {
					if (requesting) {
						mHelpText.setText(getResources().getString(R.string.cancelHelpRequest));
						mHelpButton.setBackgroundResource(R.drawable.selector_transparent_red);
					} else {
						mHelpText.setText(getResources().getString(R.string.requestHelp));
						mHelpButton.setBackgroundResource(R.drawable.selector_transparent);
					}
				} catch (Exception e) {
				}
			}

		});
	}

	protected void signOut() {
		if (NativeService.getInstance() != null) {
			FileExplorer fileExplorer = NativeService.getInstance().getFileExplorer();
			// Sign-out is refused while a file transfer runs, leaving the student connected with a
			// toast.
			boolean isFileTransferActive = fileExplorer.isFileTransferActive();
			if (isFileTransferActive) {
				ToastUtils.showToast(getActivity(), R.string.fileTransferProcessingPleaseWait, 8000);
				return;
			}
		}
		// Any pending help request is cancelled first, and failures are only logged so sign-out
		// continues.
		try {
			if (getSession() != null) {
				getSession().cancelHelpRequest();
			}
		} catch (Exception e) {
			Log.e("MainConnectedFragment", "Exception cancelling help request: " + e.getMessage());
		}
		if (NativeService.getInstance() != null) {
			try {
				getStudent().signOut();
			} catch (CoreMissingException e) {
				e.printStackTrace();
			}
		}
		// The activity finishes even when there is no service and the student was not signed out.
		getActivity().finish();
	}

	/**
	 * Shows the inbox's total count, for example 3 shows "3"; zero or no inbox hides the badge.
	 */
	@Override
	public void onMessageCountChanged(int inboxToken, int messageToken) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						if (getInbox() != null && getInbox().getCount() > 0) {
							mUnreadMessages.setText(String.valueOf(getInbox().getCount()));
							mUnreadMessages.setVisibility(View.VISIBLE);
						} else {
							mUnreadMessages.setVisibility(View.GONE);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Chat messages are not shown here; this screen only tracks whether a chat exists.
	 */
	@Override
	public void addChatElement(ChatElement toAdd) {
	}

	@Override
	public void onDisconnected(Chat chat) {
		// the ended chat is forgotten, so the next tap on Chat asks for a new one
		chat.removeListener(this);
		mChat = null;
		// Only the button colour is posted; mChat is cleared immediately on the calling thread.
		if (mHandler!=null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mChatButton.setBackgroundResource(R.drawable.selector_transparent);
					} catch (Exception e) {

					}
				}
			});
		}

	}

	@Override
	public void onObjectivesUpdated(final String objectives) {
		if (mHandler!=null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// An empty string hides the container, as onDisconnect does; a null value
						// throws and is ignored, leaving the previous state.
						if (!objectives.equals("")) {
							mClassObjectivesContainer.setVisibility(View.VISIBLE);
							mClassObjectives.setText(objectives);
						} else {
							mClassObjectivesContainer.setVisibility(View.GONE);
						}
					} catch (Exception e) {

					}
				}
			});
		}
	}

	@Override
	public void onClassTitleUpdated(final String className) {
		if (mHandler!=null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Same rules as objectives: empty hides the title container, and null is
						// silently ignored.
						if (!className.equals("")) {
							mClassTitleContainer.setVisibility(View.VISIBLE);
							mClassTitle.setText(className);
						} else {
							mClassTitleContainer.setVisibility(View.GONE);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public void onTeacherUpdated(final String teacher) {
		if (mHandler!=null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Null or empty falls back to the service tutor's name, so a disconnect
						// shows that name rather than clearing the label; if the service or tutor
						// is missing the label keeps its old text.
						if (teacher!=null && !teacher.equals("")) {
							mTutorName.setText(teacher);
						} else {
							mTutorName.setText(NativeService.getInstance().getTutor().getName());
						}
					} catch (NullPointerException ex) {

					}
				}
			});
		}
	}

	@Override
	public void onRoomUpdated(final String room) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty room is ignored and the previous room stays shown, so a disconnect
					// never clears it.
					if (!room.equals("")) {
						mRoomName.setText(room);
					}
				}catch (Exception ex){

				}
			}
		});
	}

	@Override
	public void onRewardsUpdated(final int rewards) {
		// Unlike the other update callbacks there is no null check on mHandler; onDisconnect
		// passes 0 to reset the count.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mRewardsIcon.setRewardCount(rewards);
			}
		});
	}
}
