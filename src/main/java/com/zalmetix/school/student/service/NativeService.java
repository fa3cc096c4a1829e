package com.zalmetix.school.student.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Tutor;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.decatur.object.DeviceStatus;
import com.zalmetix.decatur.object.FileExplorer;
import com.zalmetix.decatur.object.MessageInbox;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.decatur.object.StudentConfiguration;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.school.student.fragment.ChatFragment;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.QandAMainFragment;
import com.zalmetix.school.student.fragment.RegistrationFragment;
import com.zalmetix.school.student.fragment.SurveyFragment;
import com.zalmetix.school.student.fragment.SurveyResultsFragment;
import com.zalmetix.school.student.fragment.dialog.QandAPeerReviewFragment;
import com.zalmetix.school.student.fragment.dialog.QandAQuestionFragment;
import com.zalmetix.school.student.fragment.dialog.SelectAGroupDialogFragment;
import com.zalmetix.school.student.receiver.ChargeStateReceiver;
import com.zalmetix.school.student.util.BlankOverlay;
import com.zalmetix.school.student.util.BundleUtils;
import com.zalmetix.school.student.util.LockOverlay;
import com.zalmetix.school.student.util.NotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the core while the app is up. Every core event becomes the screen that shows it, sent as an
 * in-app ordered broadcast naming that screen, the same way NotificationManager names them.
 */
public class NativeService extends NativeWrappingService implements BasicSurfaceViewActivity.BasicSurfaceViewInterface, Core.CoreListenable {

	public static String LOG_DIRECTORY;
	public static String STORE_DIRECTORY;

	/**
	 * Set at the start of start() and cleared at the end of stop(), so the core callbacks made
	 * while starting can already reach the service, and callers see null once it has gone.
	 */
	private static NativeService sInstance = null;

	private Core mCore;
	private LockOverlay mLockOverlay;
	private BlankOverlay mBlankOverlay;
	private ChargeStateReceiver mChargeStateReceiver;
	private List<WifiConnectionListenable> mWifiConnectionListeners = new ArrayList<WifiConnectionListenable>();

	public interface WifiConnectionListenable {
		void onWifiConnectedAction();

		void onWifiDisconnectedAction();
	}

	/**
	 * The room and name used to sign in by itself in fixed-room mode.
	 */
	public static class RoomAndNameCombo {
		private String mRoom;
		private String mName;

		public RoomAndNameCombo(String room, String name) {
			mRoom = room;
			mName = name;
		}

		public String getRoom() {
			return mRoom;
		}

		public String getName() {
			return mName;
		}
	}

	public static NativeService getInstance() {
		return sInstance;
	}

	@Override
	public void start() {
		sInstance = this;

		LOG_DIRECTORY = new File(getFilesDir(), "logs").getAbsolutePath();
		STORE_DIRECTORY = new File(getFilesDir(), "store").getAbsolutePath();
		File receivedDirectory = new File(getFilesDir(), "received");
		new File(LOG_DIRECTORY).mkdirs();
		new File(STORE_DIRECTORY).mkdirs();
		receivedDirectory.mkdirs();

		mCore = new Core(this, LOG_DIRECTORY, STORE_DIRECTORY, receivedDirectory.getAbsolutePath());
		mCore.start(this);

		// The core receives multicast file distribution and the shown screen over Wi-Fi.
		aquireWifiLock();
		aquireMulticastLock();

		// Power connected/disconnected is only delivered to receivers registered at run time.
		mChargeStateReceiver = new ChargeStateReceiver();
		IntentFilter chargeFilter = new IntentFilter();
		chargeFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		chargeFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(mChargeStateReceiver, chargeFilter);
		ChargeStateReceiver.registerBatteryStatus(isCharging());

		registerReceiver(mWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		NotificationManager.refreshNotifications(this);

		// A fixed room with auto start signs in under the stored name without the sign-in screen.
		RoomAndNameCombo combo = getFixedRoomCombo();
		if (combo != null && isAutoStartup() && combo.getName() != null && !combo.getName().equals("")) {
			try {
				mCore.getStudent().signIn(combo.getName(), combo.getRoom());
			} catch (CoreMissingException e) {
				Log.e(e);
			}
			NotificationManager.refreshNotifications(this);
		}
	}

	@Override
	public void stop() {
		mCore.stop();

		unregisterReceiver(mChargeStateReceiver);
		unregisterReceiver(mWifiReceiver);

		// NativeWrappingService releases the Wi-Fi and multicast locks after stop().
		hideOverlays();

		// The core is stopped, so this takes every notification away.
		NotificationManager.refreshNotifications(this);
		sInstance = null;
	}

	/**
	 * Reads the sticky battery broadcast; false when there is none.
	 */
	private boolean isCharging() {
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			boolean wifiConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;

			for (WifiConnectionListenable listener : mWifiConnectionListeners) {
				if (wifiConnected) {
					listener.onWifiConnectedAction();
				} else {
					listener.onWifiDisconnectedAction();
				}
			}
		}
	};

	public void addWifiConnectionListener(WifiConnectionListenable listener) {
		mWifiConnectionListeners.add(listener);
	}

	public void removeWifiConnectionListener(WifiConnectionListenable listener) {
		mWifiConnectionListeners.remove(listener);
	}

	public static ControlSession getSession() {
		NativeService service = getInstance();
		if (service == null) {
			return null;
		}
		return service.mCore.getSession();
	}

	public static boolean isCoreStarted() {
		NativeService service = getInstance();
		return service != null && service.mCore.isStarted();
	}

	/**
	 * Mirrors the "auto start" setting; false without the service or the core.
	 */
	public static boolean isAutoStartup() {
		if (getInstance() == null) {
			return false;
		}
		try {
			return StudentConfiguration.getInstance(getInstance()).getAutoStart();
		} catch (CoreMissingException e) {
			Log.e(e);
			return false;
		}
	}

	/**
	 * The fixed room and the stored name in fixed-room mode, null in any other mode.
	 */
	public static RoomAndNameCombo getFixedRoomCombo() {
		NativeService service = getInstance();
		if (service == null) {
			return null;
		}
		try {
			StudentConfiguration config = StudentConfiguration.getInstance(service);
			if (config.getRoomMode() == StudentConfiguration.kFixedRoom) {
				return new RoomAndNameCombo(config.getRoom(), service.getStudent().getName());
			}
		} catch (CoreMissingException e) {
			Log.e(e);
		}
		return null;
	}

	public Student getStudent() {
		return mCore.getStudent();
	}

	public MessageInbox getInbox() {
		return mCore.getInbox();
	}

	public FileExplorer getFileExplorer() {
		return mCore.getFileExplorer();
	}

	public DeviceStatus getDevice() {
		return mCore.getDevice();
	}

	public Tutor getTutor() {
		return mCore.getTutor();
	}

	@Override
	public CoreInterfaceable getCoreMod() {
		return mCore;
	}

	/**
	 * Names a screen through the in-app ordered broadcast. A resumed fragment shows it; otherwise
	 * it is kept and the app brought forward to show it.
	 */
	private void showScreen(String action, Bundle extras) {
		BroadcastReceivingFragment.startOrderedBroadcast(this, "", action, false, extras);
	}

	private void hideOverlays() {
		if (mLockOverlay != null) {
			mLockOverlay.hide();
			mLockOverlay = null;
		}
		if (mBlankOverlay != null) {
			mBlankOverlay.hide();
			mBlankOverlay = null;
		}
	}

	// Core.CoreListenable

	@Override
	public void onSessionConnected(ControlSession session) {
		showScreen(ConnectedFragment.class.getCanonicalName(), new Bundle());
	}

	@Override
	public void onChatStarted(Chat chat) {
		showScreen(ChatFragment.class.getCanonicalName(), BundleUtils.getBundleFromInt(chat.getToken()));
	}

	@Override
	public void onSurvey(ControlSession session) {
		showScreen(SurveyFragment.class.getCanonicalName(), new Bundle());
	}

	@Override
	public void onSurveyResults(ControlSession session) {
		showScreen(SurveyResultsFragment.class.getCanonicalName(), BundleUtils.getBundleFromInt(session.getSurveyResults().getToken()));
	}

	@Override
	public void onRegister(ControlSession session) {
		showScreen(RegistrationFragment.class.getCanonicalName(), new Bundle());
	}

	@Override
	public void onQandAStarted(ControlSession session) {
		showScreen(QandAMainFragment.class.getCanonicalName(), new Bundle());
	}

	@Override
	public void onQuestion(ControlSession session) {
		showScreen(QandAMainFragment.class.getCanonicalName() + "|" + QandAQuestionFragment.class.getCanonicalName(), new Bundle());
	}

	@Override
	public void onPeerReview(ControlSession session, int studentToken) {
		// The Q&A main screen opens the dialog named after "|". When the question dialog is in
		// front instead, it opens the peer review itself whatever comes before the "|".
		showScreen(QandAMainFragment.class.getCanonicalName() + "|" + QandAPeerReviewFragment.class.getCanonicalName(),
				BundleUtils.getBundleFromInt(studentToken));
	}

	@Override
	public void onGroupRequest(ControlSession session) {
		// Opened over the Q&A main screen during Q&A, otherwise over the connected screen.
		String screen = ConnectedFragment.class.getCanonicalName();
		if (session.getQuestionAndAnswer() != null) {
			screen = QandAMainFragment.class.getCanonicalName();
		}
		showScreen(screen + "|" + SelectAGroupDialogFragment.class.getCanonicalName(), new Bundle());
	}

	@Override
	public void onLock(final boolean showText) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideOverlays();
				mLockOverlay = new LockOverlay(NativeService.this, showText);
				mLockOverlay.show();
			}
		});
	}

	@Override
	public void onBlank() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideOverlays();
				mBlankOverlay = new BlankOverlay(NativeService.this, false);
				mBlankOverlay.show();
			}
		});
	}

	@Override
	public void onUnlock() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideOverlays();
			}
		});
	}

	@Override
	public void onShow(final ControlSession session) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BasicSurfaceViewActivity.mInterface = NativeService.this;
				Intent showIntent = new Intent(NativeService.this, BasicSurfaceViewActivity.class);
				showIntent.putExtras(BundleUtils.getBundleFromSession(session.getToken()));
				showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(showIntent);
			}
		});
	}

	@Override
	public void onShowStopped(ControlSession session) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (BasicSurfaceViewActivity.mInstance != null) {
					BasicSurfaceViewActivity.mInstance.finish();
				}
			}
		});
	}

	/**
	 * The core follows every event above with this call, so notifications are refreshed here once.
	 */
	@Override
	public void onStateChanged() {
		NotificationManager.refreshNotifications(this);
	}

	// BasicSurfaceViewActivity.BasicSurfaceViewInterface

	@Override
	public void setCoreView(CoreView view) {
	}

	@Override
	public void onError() {
		if (BasicSurfaceViewActivity.mInstance != null) {
			BasicSurfaceViewActivity.mInstance.finish();
		}
	}

	@Override
	public void onFinished() {
	}

	@Override
	public void onPause(int token) {
	}

	@Override
	public void onResume() {
	}
}
