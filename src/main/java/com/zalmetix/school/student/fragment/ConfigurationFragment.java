/*
 * Runs a settings screen over a working copy of the student configuration. The copy is read from
 * the native service and filled into the form, and from then on every edit is written back into
 * the copy through listeners. After each edit, checkIfDifferent compares the copy with the stored
 * configuration to enable Save and mark its label with an asterisk. Save persists the copy, stops
 * the native service and, once the service reports it is destroyed, hands off to the splash
 * activity and finishes this one. Three buttons open a dialog for the password, security key and
 * gateway key, whose results are written into the matching fields by onActivityResult.
 */
package com.zalmetix.school.student.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.StudentConfiguration;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.activity.SinglePaneActivity;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.library.view.LabeledCheckBox;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.activity.SplashActivity;
import com.zalmetix.school.student.fragment.dialog.ConfigurationDialogFragment;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.BundleUtils;
import com.zalmetix.school.student.util.SignedAppUtils;
import com.zalmetix.school.student.util.WebServiceUtils;

import java.io.File;

public class ConfigurationFragment extends ServiceContentFragment
{
    private LabeledCheckBox mAutoStartup;
    private LabeledCheckBox mUseGateway;
    private LabeledEditText mGatewayAddress;
    private LabeledEditText mGatewayKey;
    private LabeledEditText mPasswordEditText;
    private LabeledEditText mSingleRoomEditText;
    private LabeledEditText mMultipleRoomEditText;
    private LabeledEditText mPortEditText;
    private LabeledEditText mMulticastAddress;
    private LabeledEditText mSecurityKey;
    private RadioButton mSingleRoomRadio;
    private RadioButton mMultipleRoomRadio;
    private RadioButton mRoamingRadio;
    /**
     * View of the Save action bar item, taken in onCreateActionBarView; checkIfDifferent enables
     * it only while the working copy differs from the stored configuration.
     */
    private View mSaveButton;
    /**
     * Working copy edited by the form. Being static, it is shared by every instance of this
     * fragment and outlives each one; it is replaced only when the page is built without saved
     * state.
     */
    private static StudentConfiguration mCurrentConfig;
    /**
     * Save action bar item; its label gains a trailing "*" while there are unsaved changes.
     */
    private ActionBarIcon mSave;
    /**
     * Shown only while SignedAppUtils reports that an update button should appear; tapping it
     * opens the app download window.
     */
    private View mUpdateAvailable;

    /**
     * Adds the Save item to the action bar; its click handler writes the working copy and restarts
     * through the splash screen.
     */
    protected void populateActionBar(ActionBar actionBar)
    {
        super.populateActionBar(actionBar);

        actionBar.setTitle(getResources().getString(R.string.settings));
        mSave = new ActionBarIcon(com.zalmetix.school.student.R.drawable.ic_menu_save, R.string.save, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    mCurrentConfig.save();
                    ToastUtils.showToast(getActivity(), R.string.settingsHaveBeenUpdatedTheAppWillNowRestart, 8000);

                    // The hand-off waits for onDestroyed, so the splash activity is started only
                    // after the service has finished stopping.
                    NativeService.stopService(new NativeWrappingService.ServiceFinishedLifecycleListener()
                    {
                        @Override
                        public void onDestroyed()
                        {
                            // Passes the splash activity's class name to the superclass's
                            // onBroadcastAction with an empty intent, then closes the hosting
                            // activity.
                            onBroadcastAction(new Intent(), SplashActivity.class.getCanonicalName(), "", true);
                            getActivity().finish();
                        }
                    });

                }
                catch (CoreMissingException e)
                {
                    // On a missing core nothing is saved, no restart happens and the user sees no
                    // message beyond the stack trace.
                    e.printStackTrace();
                }
            }
        });
        actionBar.addActionBarItem(mSave);
    }

    /**
     * mSave exists only after populateActionBar, so this must run after it, and before
     * getContentView builds the page without saved state, since that disables mSaveButton.
     */
    protected void onCreateActionBarView(ActionBar actionBar)
    {
        super.onCreateActionBarView(actionBar);
        mSaveButton = mSave.getView();
    }

    protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View toReturn = inflater.inflate(R.layout.fragment_configuration, null);
        // Seven taps on the version within five seconds open the hidden settings screen
        toReturn.findViewById(R.id.version).setOnClickListener(new View.OnClickListener()
        {
            // Taps counted in the current window; the countdown thread, while it is not null,
            // marks that a five-second window is open.
            private int count = 0;
            Thread mCountDownThread;

            public void onClick(View v)
            {
                if (mCountDownThread == null)
                {
                    // Started by the first tap of a window; when it wakes it resets the count and
                    // clears itself, so the next tap opens a fresh window.
                    mCountDownThread = new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                sleep(5000);
                                count = 0;
                                mCountDownThread = null;
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    };
                    mCountDownThread.start();
                }

                count++;

                // Equality rather than a threshold: for taps 1,2,...,7 inside one window only the
                // seventh opens the screen, and an eighth tap in the same window does nothing.
                if (count == 7)
                {
                    Intent newIntent = new Intent(getActivity(), SinglePaneActivity.class);
                    newIntent.setAction(SecretFragment.class.getCanonicalName());
                    getActivity().startActivity(newIntent);
                }
            }
        });

        mSingleRoomRadio = (RadioButton) toReturn.findViewById(R.id.singleRoomRadio);
        mMultipleRoomRadio = (RadioButton) toReturn.findViewById(R.id.multipleRoomRadio);
        mRoamingRadio = (RadioButton) toReturn.findViewById(R.id.roamingRadio);
        mAutoStartup = (LabeledCheckBox) toReturn.findViewById(R.id.autoStart);
        mUseGateway = (LabeledCheckBox) toReturn.findViewById(R.id.useGatewayCheckbox);
        mGatewayAddress = (LabeledEditText) toReturn.findViewById(R.id.gatewayAddressEditText);
        mGatewayKey = (LabeledEditText) toReturn.findViewById(R.id.gatewayKeyEditText);
        mSingleRoomEditText = (LabeledEditText) toReturn.findViewById(R.id.singleRoomEditText);
        mMultipleRoomEditText = (LabeledEditText) toReturn.findViewById(R.id.multipleRoomEditText);
        mMulticastAddress = (LabeledEditText) toReturn.findViewById(R.id.multicastAddress);
        mPortEditText = (LabeledEditText) toReturn.findViewById(R.id.port);
        mPasswordEditText = (LabeledEditText) toReturn.findViewById(R.id.passwordEditText);
        mSecurityKey = (LabeledEditText) toReturn.findViewById(R.id.securityKey);
        Button changeButton = (Button) toReturn.findViewById(R.id.changeButton);
        Button setSecurityKeyButton = (Button) toReturn.findViewById(R.id.setSecurityKey);
        Button setGatewayKeyButton = (Button) toReturn.findViewById(R.id.setGatewayKey);
        mUpdateAvailable = toReturn.findViewById(R.id.updateAvailable);

        mUpdateAvailable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SplashActivity.showAppDownloadWindow(getActivity());
            }
        });

        // Masks the password and gateway key as they are shown; the security key field gets no
        // transformation.
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mGatewayKey.setTransformationMethod(new PasswordTransformationMethod());

        // Opens the configuration dialog inside DialogActivity with code 1, passed both as an
        // extra and as the request code. The result goes to the hosting activity, which must pass
        // it on to onActivityResult here.
        changeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent newIntent = new Intent(getActivity(), DialogActivity.class);
                newIntent.setAction(ConfigurationDialogFragment.class.getCanonicalName());
                newIntent.putExtra("REQUEST_CODE", 1);
                getActivity().startActivityForResult(newIntent, 1);
            }
        });

        // Same dialog with code 4; a returned string lands in the security key field.
        setSecurityKeyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent newIntent = new Intent(getActivity(), DialogActivity.class);
                newIntent.setAction(ConfigurationDialogFragment.class.getCanonicalName());
                newIntent.putExtra("REQUEST_CODE", 4);
                getActivity().startActivityForResult(newIntent, 4);
            }
        });

        // Same dialog with code 5; a returned string lands in the gateway key field.
        setGatewayKeyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent newIntent = new Intent(getActivity(), DialogActivity.class);
                newIntent.setAction(ConfigurationDialogFragment.class.getCanonicalName());
                newIntent.putExtra("REQUEST_CODE", 5);
                getActivity().startActivityForResult(newIntent, 5);
            }
        });

        // Only a fresh page reloads the configuration; a recreated page keeps the static working
        // copy and just re-evaluates the Save state.
        if (savedInstanceState == null)
        {
            try
            {
                mSaveButton.setEnabled(false);
                // Save starts disabled because a freshly loaded copy has no edits yet.
                mCurrentConfig = new StudentConfiguration(NativeService.getInstance(), true);
                fillPageFromConfig();
            }
            catch (CoreMissingException e)
            {

            }

            // The check only tests whether the kernel file is present; when it is absent a warning
            // is logged and shown, and the page is built as usual.
            if (!new File("/proc/net/igmp").exists())
            {
                Log.e("ConfigurationFragment", "File /proc/net/igmp is missing, multicast file distribution and show may not work to this device");

                Toast toast = Toast.makeText(getActivity(), R.string.multicastFileDistributionAndShowMayNotWorkToThisDevice, Toast.LENGTH_LONG);
                // Reaches into the toast's default view, which must be a LinearLayout whose first
                // child is the TextView, so the long message can wrap over several lines.
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                TextView textView = (TextView) linearLayout.getChildAt(0);
                textView.setSingleLine(false);
                toast.show();
            }
        }
        else
        {
            checkIfDifferent();
        }

        return toReturn;
    }

    public void onResume()
    {
        super.onResume();
        // Listeners are attached here, after fillPageFromConfig has run, so its setText and
        // setChecked calls do not reach the working copy. Without a connected service no edit is
        // recorded.
        if (isServiceConnected())
        {
            addOnTextChangedListeners();

            SignedAppUtils.addResponseListener(mResponseListener);
            refreshUpdateAvailable();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the listener added in onResume, so update notifications stop while the page
        // is paused.
        SignedAppUtils.removeResponseListener(mResponseListener);
    }

    /**
     * The callback posts to mHandler instead of touching the view directly, so the visibility
     * change runs on the handler's thread.
     */
    private WebServiceUtils.ResponseListener mResponseListener = new WebServiceUtils.ResponseListener()
    {
        @Override
        public void onUtilUpdateAvailable(String appId)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshUpdateAvailable();
                }
            });

        }
    };

    private void refreshUpdateAvailable()
    {
        if (SignedAppUtils.shouldShowUpdateButton(getActivity()))
        {
            mUpdateAvailable.setVisibility(View.VISIBLE);
        }
        else
        {
            mUpdateAvailable.setVisibility(View.GONE);
        }
    }

    private void addOnTextChangedListeners()
    {

        // Toggling the gateway also enables or disables its address and key fields, matching what
        // fillPageFromConfig sets up.
        mUseGateway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mCurrentConfig.setUseGateway(isChecked);
                mGatewayAddress.setEnabled(isChecked);
                mGatewayKey.setEnabled(isChecked);
                checkIfDifferent();
            }
        });

        mAutoStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mCurrentConfig.setAutoStart(isChecked);
                checkIfDifferent();
            }
        });

        mGatewayAddress.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mCurrentConfig.setGatewayAddress(mGatewayAddress.getText().toString());
                checkIfDifferent();
            }
        });

        mGatewayKey.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mCurrentConfig.setGatewayKey(mGatewayKey.getText().toString());
                checkIfDifferent();
            }
        });

        mSingleRoomEditText.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Deletes only the first comma, but changing the Editable fires this watcher
                // again. Pasting "1,2,3" therefore becomes "12,3" and then "123", and each pass
                // stores the current text as the room.
                if (s.toString().indexOf(",") != -1)
                {
                    s.delete(s.toString().indexOf(","), s.toString().indexOf(",") + 1);
                }
                mCurrentConfig.setRoom(mSingleRoomEditText.getText().toString());
                checkIfDifferent();
            }
        });
        mMultipleRoomEditText.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mCurrentConfig.setMultipleRoom(mMultipleRoomEditText.getText().toString());
                checkIfDifferent();
            }
        });
        mPortEditText.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // An empty field, or one that is no whole number, leaves the previous port in the
                // working copy, so it does not mark the page as changed.
                if (!mPortEditText.getText().toString().equals(""))
                {
                    try
                    {
                        mCurrentConfig.setDefaultPort(Integer.parseInt(mPortEditText.getText().toString()));
                        checkIfDifferent();
                    }
                    catch (NumberFormatException e)
                    {
                        // too long for an int, or not digits: as for an empty field
                    }
                }
            }
        });
        mMulticastAddress.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mCurrentConfig.setMulticastAddress(mMulticastAddress.getText().toString());
                checkIfDifferent();
            }
        });
        mPasswordEditText.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mCurrentConfig.setPassword(mPasswordEditText.getText().toString());
                checkIfDifferent();
            }
        });

        mSecurityKey.addTextChangedListener(new PartialTextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mCurrentConfig.setSecurityKey(mSecurityKey.getText().toString());
                checkIfDifferent();
            }
        });

        // Each radio gets its own listener. The listener reacts only when its radio becomes
        // checked, so the unchecking done in onCheckChanged triggers nothing.
        mSingleRoomRadio.setOnCheckedChangeListener(new RoomOnCheckChangedListener());
        mMultipleRoomRadio.setOnCheckedChangeListener(new RoomOnCheckChangedListener());
        mRoamingRadio.setOnCheckedChangeListener(new RoomOnCheckChangedListener());
    }

    /**
     * Compares the working copy with StudentConfiguration.getInstance for the running service
     * using equals. It does nothing while the fragment is detached, before the Save item exists,
     * or without a service instance. Example: changing the port from 5000 to 5001 makes them
     * differ, giving an enabled "Save*"; typing 5000 again makes them equal and restores a
     * disabled "Save".
     */
    private void checkIfDifferent()
    {
        // The core error is only logged, leaving the Save button as it was.
        if (getActivity() != null && mSave != null && NativeService.getInstance() != null)
        {
            try
            {
                if (!mCurrentConfig.equals(StudentConfiguration.getInstance(NativeService.getInstance())))
                {
                    mSaveButton.setEnabled(true);
                    mSave.setText(getResources().getString(R.string.save) + "*");
                }
                else
                {
                    mSaveButton.setEnabled(false);
                    mSave.setText(getResources().getString(R.string.save));
                }
            }
            catch (CoreMissingException e)
            {
                Log.e(e);
            }
        }
    }

    /**
     * Unchecks the other two radios, enables only the room field that belongs to the chosen mode,
     * and sets the room mode in the working copy. Any id other than the single-room and
     * multiple-room ids, including the roaming radio, selects manual room mode with both fields
     * disabled.
     */
    private void onCheckChanged(int checkid)
    {
        if (checkid == R.id.singleRoomRadio)
        {
            mMultipleRoomRadio.setChecked(false);
            mRoamingRadio.setChecked(false);
            mSingleRoomEditText.setEnabled(true);
            mMultipleRoomEditText.setEnabled(false);
            mSingleRoomEditText.requestFocus();
            mCurrentConfig.setRoomMode(StudentConfiguration.kFixedRoom);
        }
        else if (checkid == R.id.multipleRoomRadio)
        {
            mSingleRoomRadio.setChecked(false);
            mRoamingRadio.setChecked(false);
            mSingleRoomEditText.setEnabled(false);
            mMultipleRoomEditText.setEnabled(true);
            mMultipleRoomEditText.requestFocus();
            mCurrentConfig.setRoomMode(StudentConfiguration.kRoomList);
        }
        else
        {
            mSingleRoomRadio.setChecked(false);
            mMultipleRoomRadio.setChecked(false);
            mSingleRoomEditText.setEnabled(false);
            mMultipleRoomEditText.setEnabled(false);
            mCurrentConfig.setRoomMode(StudentConfiguration.kManualRoom);
        }
    }

    /**
     * Once layout is done, this syncs the field states and room mode with whichever radio is
     * checked, falling back to the roaming branch when neither of the other two is checked. It
     * does not call checkIfDifferent, so the Save state is left as it is.
     */
    @Override
    protected void onLayoutFinished(Bundle savedInstanceState)
    {
        super.onLayoutFinished(savedInstanceState);
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if (mSingleRoomRadio.isChecked())
                {
                    onCheckChanged(R.id.singleRoomRadio);
                }
                else if (mMultipleRoomRadio.isChecked())
                {
                    onCheckChanged(R.id.multipleRoomRadio);
                }
                else
                {
                    onCheckChanged(R.id.roamingRadio);
                }
            }
        });
    }

    /**
     * Defers the work to mHandler instead of running it inside the check-change callback, then
     * refreshes the Save state after the room mode has been applied.
     */
    private class RoomOnCheckChangedListener implements RadioButton.OnCheckedChangeListener
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        onCheckChanged(buttonView.getId());
                        checkIfDifferent();
                    }
                });
            }
        }
    }

    /**
     * Room modes other than fixed room and room list select the roaming radio. The port is shown
     * as its decimal string, and the gateway fields are enabled from the checkbox just set, not
     * from the config directly.
     */
    private void fillPageFromConfig()
    {
        if (mCurrentConfig.getRoomMode() == mCurrentConfig.kFixedRoom)
        {
            mSingleRoomRadio.setChecked(true);
        }
        else if (mCurrentConfig.getRoomMode() == mCurrentConfig.kRoomList)
        {
            mMultipleRoomRadio.setChecked(true);
        }
        else
        {
            mRoamingRadio.setChecked(true);
        }

        mSingleRoomEditText.setText(mCurrentConfig.getRoom());
        mMultipleRoomEditText.setText(mCurrentConfig.getMultipleRoom());
        mPortEditText.setText(String.valueOf(mCurrentConfig.getDefaultPort()));
        mMulticastAddress.setText(mCurrentConfig.getMulticastAddress());
        mPasswordEditText.setText(mCurrentConfig.getPassword());
        mAutoStartup.setChecked(mCurrentConfig.getAutoStart());
        mUseGateway.setChecked(mCurrentConfig.usesGateway());
        mGatewayAddress.setEnabled(mUseGateway.isChecked());
        mGatewayKey.setEnabled(mUseGateway.isChecked());
        mGatewayAddress.setText(mCurrentConfig.getGatewayAddress());
        mGatewayKey.setText(mCurrentConfig.getGatewayKey());
        mSecurityKey.setText(mCurrentConfig.getSecurityKey());

    }

    /**
     * Handles the three codes used by the dialog buttons, ignoring any result that is not
     * RESULT_OK. Each setText fires that field's watcher, when one is attached, which copies the
     * value into the working copy and refreshes Save.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                mPasswordEditText.setText(BundleUtils.getStringFromIntent(data));
            }
        }

        if (requestCode == 4)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                mSecurityKey.setText(BundleUtils.getStringFromIntent(data));
            }
        }

        if (requestCode == 5)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                mGatewayKey.setText(BundleUtils.getStringFromIntent(data));
            }
        }
    }

    /**
     * Back goes to the sign-in screen in a new SinglePaneActivity and closes this one. Returning
     * true reports the press as handled; unsaved edits are not written.
     */
    @Override
    public boolean onBack()
    {
        Intent activityToStart = new Intent(getActivity(), SinglePaneActivity.class);
        activityToStart.setAction(SignInFragment.class.getCanonicalName());
        startActivity(activityToStart);
        getActivity().finish();
        return true;
    }

    /**
     * Empty TextWatcher, so each field's watcher overrides only afterTextChanged.
     */
    private class PartialTextWatcher implements TextWatcher
    {
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        public void afterTextChanged(Editable s)
        {

        }
    }
}
