/*
 * Keeps the app's status-bar notifications in step with the native service's state: one ongoing
 * student notification plus chat, mail, survey and question-and-answer notifications. The icons
 * are static singletons built lazily by init on the first refresh that finds the service running.
 * refreshNotifications reads the current ControlSession, inbox, chat container and tutor to decide
 * which notifications to show, what subtitle each carries and which fragment name (with an
 * optional token bundle) each opens. When the service or its core is down, all five notifications
 * are cancelled instead.
 */
package com.zalmetix.school.student.util;

import android.content.Context;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.decatur.object.SurveyResults;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.fragment.ChatFragment;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.InboxFragment;
import com.zalmetix.school.student.fragment.QandAMainFragment;
import com.zalmetix.school.student.fragment.RegistrationFragment;
import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.fragment.SurveyFragment;
import com.zalmetix.school.student.fragment.SurveyResultsFragment;
import com.zalmetix.school.student.fragment.dialog.QandAQuestionFragment;
import com.zalmetix.school.student.service.NativeService;

public class NotificationManager {

	/**
	 * Created in init with the service instance as context, so they stay null until the first
	 * refresh that finds the core started.
	 */
	private static NotificationIcon mMessageIcon, mChatIcon, mSurveyResults, mQuestionAndAnswerMode;

	/**
	 * Public and lazily created, so other code can read it directly; it is null until
	 * getStudentIcon has run.
	 */
	public static NotificationIcon mStudentIcon;

	/**
	 * Set once init has run, even when building the icons threw; nothing here resets it, so init
	 * runs at most once.
	 */
	private static boolean mInit = false;



	/**
	 * Builds the ongoing student notification on the first call and returns that same instance
	 * afterwards, so the context argument only matters the first time.
	 */
	public static NotificationIcon getStudentIcon(Context context) {
		if (mStudentIcon == null) {
			mStudentIcon = new NotificationIcon(context, NotificationIcon.NOTIFICATION_STUDENT)
					.setTitle(R.string.longProductName)
					.setSmallIcon(R.drawable.ic_notification_icon)
					.setSubTitle(R.string.productName)
					.setOngoing(true)
			;
		}

		return mStudentIcon;
	}



	/**
	 * Uses NativeService.getInstance() rather than a caller context, so it depends on the service
	 * already existing; refreshNotifications calls it only after checking that.
	 */
	private static void init() {
		try {
			getStudentIcon(NativeService.getInstance());

			mChatIcon = new NotificationIcon(NativeService.getInstance(), NotificationIcon.NOTIFICATION_CHAT)
					.setSmallIcon(R.drawable.ic_notification_chat)
					.setTitle(R.string.productName)
					.setSubTitle(R.string.chattingWithTutor)
					.setOngoing(false)
					.setAction(ChatFragment.class.getCanonicalName());

			mMessageIcon = new NotificationIcon(NativeService.getInstance(), NotificationIcon.NOTIFICATION_MAIL)
					.setSmallIcon(R.drawable.ic_notification_mail)
					.setTitle(R.string.productName)
					.setSubTitle(R.string.youHaveUnreadMessages)
					.setOngoing(false)
					.setAction(InboxFragment.class.getCanonicalName());

			mSurveyResults = new NotificationIcon(NativeService.getInstance(), NotificationIcon.NOTIFICATION_SURVEY_RESULTS)
					.setSmallIcon(R.drawable.ic_notification_survey)
					.setTitle(R.string.productName)
					.setSubTitle(R.string.thereAreSurveyResults)
					.setOngoing(false);

			mQuestionAndAnswerMode = new NotificationIcon(NativeService.getInstance(), NotificationIcon.NOTIFICATION_QANDA)
					.setSmallIcon(R.drawable.ic_notification_qanda)
					.setTitle(R.string.productName)
					.setSubTitle(R.string.questionAndAnswerInProgress)
					.setOngoing(false)
					.setAction(QandAMainFragment.class.getCanonicalName());
		}
		catch (Exception e) {
			Log.e(e);
		}

		mInit = true;
	}



	/**
	 * Recomputes every notification from current state. In the session branch the order is survey,
	 * mail, Q&A, chat, then the student subtitle, and the student notification is shown last.
	 */
	public static void refreshNotifications(Context context) {
		if (context == null) {
			return;
		}

		try {
			// Before init has run the icon fields are null, so cancelling throws a
			// NullPointerException, which is caught and ends the call without any change.
			if (NativeService.getInstance() == null || !NativeService.isCoreStarted()) {
				mStudentIcon.cancelNotification(context);
				mChatIcon.cancelNotification(context);
				mMessageIcon.cancelNotification(context);
				mSurveyResults.cancelNotification(context);
				mQuestionAndAnswerMode.cancelNotification(context);

				return;
			}
		}
		catch (NullPointerException e) {
			return;
		}

		// Reached only when the service and its core are up, which init needs for its context.
		if (mInit == false) {
			init();
		}

		try {
			ControlSession session = NativeService.getSession();

			// Without a session only the student notification remains, and its text depends on
			// whether a room is set.
			if (session == null) {
				mChatIcon.cancelNotification(context);
				mMessageIcon.cancelNotification(context);
				mSurveyResults.cancelNotification(context);
				mQuestionAndAnswerMode.cancelNotification(context);

				// An empty room string means the student is not signed in, so the notification
				// opens sign-in.
				if (NativeService.getInstance().getStudent().getRoom().equals("")) {
					mStudentIcon.setSubTitle(R.string.readyToSignIntoRoom);
					mStudentIcon.setAction(SignInFragment.class.getCanonicalName());
				}
				else {
					Student student = NativeService.getInstance().getStudent();
					String signedIntoRoom = context.getResources().getString(R.string.signedIntoRoomSAsS);
					// The format string takes the room first and the name second; for room 12 the
					// room number fills the first placeholder and the student's name the second.
					signedIntoRoom = String.format(signedIntoRoom, student.getRoom(), student.getName());
					mStudentIcon.setSubTitle(signedIntoRoom);
					mStudentIcon.setAction(ConnectedFragment.class.getCanonicalName());
				}
			}
			else {
				SurveyResults surveyResult = session.getSurveyResults();
				if (surveyResult != null) { // prioritised to survey results
					mSurveyResults.setSubTitle(R.string.thereAreSurveyResults);
					// The results token travels as a bundle with the action, and a running survey
					// is only announced when there are no results.
					mSurveyResults.setAction(SurveyResultsFragment.class.getCanonicalName(), BundleUtils.getBundleFromInt(surveyResult.getToken()));
					mSurveyResults.showNotification();
				}
				else if (session.getSurvey() != null) {
					mSurveyResults.setSubTitle(R.string.surveyInProgress);
					mSurveyResults.setAction(SurveyFragment.class.getCanonicalName());
					mSurveyResults.showNotification();
				}
				else {
					mSurveyResults.cancelNotification(context);
				}

				// With no inbox the mail notification is left as it was; with 3 unread the
				// subtitle extra is "3", and with 0 it is cancelled.
				if (NativeService.getInstance().getInbox() != null) {
					int messageCount = NativeService.getInstance().getInbox().getCount();
					if (messageCount > 0) {
						mMessageIcon.setSubtitleExtra(String.valueOf(messageCount));
						mMessageIcon.showNotification();
					}
					else {
						mMessageIcon.cancelNotification(context);
					}
				}

				QandASession qandASession = NativeService.getSession().getQuestionAndAnswer();
				if (qandASession != null) {
					if (qandASession.isQuestionInProgress()) {
						// While a question is open the action names two fragments joined by "|":
						// the main fragment, then the question dialog.
						mQuestionAndAnswerMode.setAction(QandAMainFragment.class.getCanonicalName() + "|" + QandAQuestionFragment.class.getCanonicalName());
					}
					else {
						mQuestionAndAnswerMode.setAction(QandAMainFragment.class.getCanonicalName());
					}
					mQuestionAndAnswerMode.showNotification();
				}
				else {
					mQuestionAndAnswerMode.cancelNotification(context);
				}

				// The chat notification follows whether the container holds a chat for this
				// session's token, and that chat's token is passed in the bundle.
				Chat chat = ChatContainer.getChatForSession(session.getToken());
				if (chat != null) {
					mChatIcon.setAction(ChatFragment.class.getCanonicalName(), BundleUtils.getBundleFromInt(chat.getToken()));
					mChatIcon.showNotification();
				}
				else {
					mChatIcon.cancelNotification(context);
				}

				// A pending registration replaces the connected text and opens registration
				// instead.
				if (session.getRegister() != null) {
					mStudentIcon.setSubTitle(R.string.pleaseCompleteRegistration);
					mStudentIcon.setAction(RegistrationFragment.class.getCanonicalName());
				}
				else {
					String connectedTo = context.getResources().getString(R.string.connectedToS);
					String name = null;

					if (NativeService.getInstance().getTutor() != null) {
						name = NativeService.getInstance().getTutor().getName();
					}

					// Falls back to an empty name when there is no tutor or the tutor has no name,
					// so the format still gets its one argument.
					if (name == null) {
						name = "";
					}

					mStudentIcon.setSubTitle(String.format(connectedTo, name));
					mStudentIcon.setAction(ConnectedFragment.class.getCanonicalName());
				}
			}

			// Reached from both session branches, so the student notification is shown once its
			// subtitle and action have been set.
			mStudentIcon.showNotification();
		}
		catch (Exception e) {
			// Any failure is printed and swallowed, leaving the notifications as they were at the
			// point where it failed.
			e.printStackTrace();
		}
	}
}
