/*
 * Builds a hidden diagnostic screen. It shows device build properties and toggles a stored
 * show-MAC-address flag. It reads or writes core configuration entries by section and name through
 * NativeService, opens a feedback dialog and toggles a debug overlay. Each executed read or write
 * becomes a CoreTransaction that is appended to a static history list and shown by
 * TransactionAdapter, and tapping a row copies its fields back into the editors. The history and
 * the overlay handle are static, so they outlive the fragment and are shared by every instance in
 * the process.
 */
package com.zalmetix.school.student.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.activity.SplashActivity;
import com.zalmetix.school.student.fragment.dialog.FeedbackDialogFragment;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.DebugOverlay;

import java.util.ArrayList;

public class SecretFragment extends BroadcastReceivingFragment {

	/**
	 * Adds a close icon that calls onBack, so the icon and the back key end the screen the same
	 * way.
	 */
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);
		actionBar.addActionBarItem(new ActionBarIcon(R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
			public void onClick(View v) {
				onBack();
			}
		}));
	}
	
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		View toReturn = inflater.inflate(R.layout.fragment_secret, null);
		// Assigns the global Log level each time this view is built; the field is static, so the
		// change stays in effect after leaving the screen.
		Log.LOG_LEVEL = 0;
		TextView deviceInfo = (TextView) toReturn.findViewById(R.id.deviceInfo);
		// Lists the Build constants one per line as "KEY value"; the text is only displayed,
		// nothing is stored.
		deviceInfo.setText("Board " + Build.BOARD + "\n" + "BOOTLOADER " + Build.BOOTLOADER + "\n" + 
		"BRAND " + Build.BRAND + "\n" + "CPU_ABI " + Build.CPU_ABI + "\n" + "CPU_ABI2 " + Build.CPU_ABI2 + "\n" +
		"DEVICE " + Build.DEVICE + "\n" + "DISPLAY " + Build.DISPLAY + "\n" + "FINGERPRINT " + Build.FINGERPRINT + "\n" +
		"HARDWARE " + Build.HARDWARE + "\n" + "HOST " + Build.HOST + "\n" + "ID " + Build.ID + "\n" +
		"MANUFACTURER " + Build.MANUFACTURER + "\n" + "MODEL " + Build.MODEL + "\n" +
		"PRODUCT " + Build.PRODUCT + "\n" + "RADIO " + Build.RADIO + "\n" + 
		"SERIAL " + Build.SERIAL + "\n" + "TAGS " + Build.TAGS + "\n" + "TIME " + Build.TIME + "\n" +
		"TYPE " + Build.TYPE + "\n" + "UNKNOWN " + Build.UNKNOWN + "\n" + "USER " + Build.USER);
		
		final EditText sectionEdit = (EditText) toReturn.findViewById(R.id.section);
		final EditText nameEdit = (EditText) toReturn.findViewById(R.id.name);
		final EditText valueEdit = (EditText) toReturn.findViewById(R.id.value);
		final CheckBox showMacAddressBox = (CheckBox) toReturn.findViewById(R.id.showMacAddress);
		
		// The box starts from the saved preference, which is false if never saved. The listener is
		// attached afterwards, so this initial setChecked does not write the preference back.
		if (getShowMacAddressPreference(getActivity())) {
			showMacAddressBox.setChecked(true);
		}
		else {
			showMacAddressBox.setChecked(false);
		}
		
		// Every toggle commits the new state to SharedPreferences immediately.
		showMacAddressBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setShowMacAddressPreference(getActivity(), isChecked);
			}
		});
		
		final Spinner setGet = (Spinner) toReturn.findViewById(R.id.spinner);
		// Position 0 is "set" and position 1 is "get"; the row click handler and the execute
		// button both rely on this order.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[] {"set","get"});
		setGet.setAdapter(arrayAdapter);
		setGet.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The value field is only used for writes, so it is disabled while "get" is
				// selected.
				if (position == 0) {
					valueEdit.setEnabled(true);
				}
				else {
					valueEdit.setEnabled(false);
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		final ListView listView = (ListView) toReturn.findViewById(R.id.listview);
		final TransactionAdapter adapter = new TransactionAdapter();
		listView.setAdapter(adapter);
		// Tapping a row reloads its section, name, value and mode so the entry can be edited or
		// rerun. The position indexes history directly because the adapter's count is
		// history.size().
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CoreTransaction tran = history.get(position);
				sectionEdit.setText(tran.section);
				valueEdit.setText(tran.value);
				nameEdit.setText(tran.name);
				if (tran.get) {
					setGet.setSelection(1);
				}
				else {
					setGet.setSelection(0);
				}
			}
		});
		
		Button execute = (Button) toReturn.findViewById(R.id.execute);
		execute.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String section = sectionEdit.getText().toString();
				String value = valueEdit.getText().toString();
				String name = nameEdit.getText().toString();
				// The mode comes from the selected text; for example, selecting "set" gives get =
				// false.
				CoreTransaction trans = new CoreTransaction(setGet.getSelectedItem().toString().equals("get") ? true : false, section, name, value);
				// Runs the transaction synchronously on the UI thread and fills trans.result, for
				// example "Done!" or the value read, which is then toasted.
				trans.execute();
				
				ToastUtils.showToast(getActivity(), trans.result, 8000);
				
				// The new row is appended at the end of the static history, and
				// notifyDataSetChanged redraws the list to include it.
				history.add(trans);
				adapter.notifyDataSetChanged();
			}
		});
		
		Button sendFeedback = (Button) toReturn.findViewById(R.id.sendFeedback);
		sendFeedback.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Starts DialogActivity with FeedbackDialogFragment's canonical name as the intent
				// action.
				Intent newIntent = new Intent(getActivity(), DialogActivity.class);
				newIntent.setAction(FeedbackDialogFragment.class.getCanonicalName());
				getActivity().startActivity(newIntent);
			}
		});
		
		Button debugOverlay = (Button) toReturn.findViewById(R.id.debugOverlay);
		debugOverlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A non-null field means the overlay is showing, so one button both hides it and
				// shows it. It is built on the application context and kept in a static field, so
				// its state survives this fragment being recreated.
				if (mDebugOverlay != null) {
					mDebugOverlay.hide();
					mDebugOverlay = null;
				}
				else {
					mDebugOverlay = new DebugOverlay(getActivity().getApplicationContext());
					mDebugOverlay.show();
				}
			}
		});
		
		return toReturn;
	}
	
	/**
	 * Finishes the host activity, then calls onBroadcastAction with an empty intent,
	 * SplashActivity's canonical name, an empty string and true. It returns true.
	 */
	public boolean onBack() {
		getActivity().finish();
		onBroadcastAction(new Intent(), SplashActivity.class.getCanonicalName(), "", true);
		return true;
	}
	
	/**
	 * Key under which the flag is stored in the "NETSUPPORT" preferences file; it is public so
	 * other code can read the same entry.
	 */
	public static final String SHARED_PREF_SHOW_MAC = "sharedPrefShowMacAddress";
	private static DebugOverlay mDebugOverlay;
	
	/**
	 * Static, so every instance shares it for the life of the process; entries are only ever
	 * added.
	 */
	private static ArrayList<CoreTransaction> history = new ArrayList<CoreTransaction>();
	
	/**
	 * Reads history directly. getItem returns null and getItemId returns 0, so callers must index
	 * history themselves, as the row click listener does.
	 */
	private class TransactionAdapter extends BaseAdapter {
		public int getCount() {
			return history.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a new row on every call rather than reusing convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout toReturn = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_secret, null);

			TextView getSet = (TextView) toReturn.findViewById(R.id.setGet);
			TextView section = (TextView) toReturn.findViewById(R.id.section);
			TextView name = (TextView) toReturn.findViewById(R.id.name);
			TextView value = (TextView) toReturn.findViewById(R.id.value);
			TextView result = (TextView) toReturn.findViewById(R.id.result);
			
			CoreTransaction trans = history.get(position);
			if (history.get(position).get) {
				getSet.setText("Get");
			}
			else {
				getSet.setText("Set");
			}
			section.setText(trans.section);
			name.setText(trans.name);
			value.setText(trans.value);
			result.setText(trans.result);
			return toReturn;
		}
	}
	
	/**
	 * One configuration read or write; result stays null until execute runs.
	 */
	private static class CoreTransaction {
		boolean get = false;
		String section;
		String name;
		String value;
		String result;
		
		public CoreTransaction(boolean get, String section, String name, String value) {
			this.get = get;
			this.section = section;
			this.name = name;
			this.value = value;
		}
		
		/**
		 * For writes, "true" or "false" in any case goes to setConfigBool, and a leading quote
		 * stores a string minus its first and last characters. Other text is tried as an int, or
		 * else stored as the raw string: "42" becomes setConfigInt 42, "\"42\"" becomes the string
		 * 42, and "4.2" becomes the string "4.2". Any exception becomes "Failed! " plus its
		 * message.
		 */
		public void execute() {
			try {
				if (!get) {
					if (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false")) {
						NativeService.getInstance().getCoreMod().setConfigBool(section, name, Boolean.parseBoolean(value));
					}
					else {
						// A value starting with a quote is stored as a string without its surrounding quotes
						if (value.indexOf("\"") == 0) {
							NativeService.getInstance().getCoreMod().setConfigString(section, name, value.substring(1,value.length()-1));
						}
						else {
							try {
								// parseInt rejects values outside the int range, so "3000000000"
								// is stored as a string.
								int val = Integer.parseInt(value);
								NativeService.getInstance().getCoreMod().setConfigInt(section, name, val);
							}
							catch(NumberFormatException e) {
								NativeService.getInstance().getCoreMod().setConfigString(section, name, value);
							}
						}
					}
					result = "Done!";
				}
				else {
					// Reads every entry as a string, passing "Failed!" as the default value.
					result = NativeService.getInstance().getCoreMod().getConfigString(section, name, "Failed!");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = "Failed! " + e.getLocalizedMessage();
			}
		}
	}
	
	/**
	 * Reads the flag from the private "NETSUPPORT" preferences through the application context; it
	 * defaults to false.
	 */
	public static boolean getShowMacAddressPreference(Context context) {
		return context.getApplicationContext().getSharedPreferences("NETSUPPORT", Context.MODE_PRIVATE).getBoolean(SHARED_PREF_SHOW_MAC, false);
	}
	
	public static void setShowMacAddressPreference(Context context, boolean showMacAddress) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("NETSUPPORT", Context.MODE_PRIVATE);
		// commit writes synchronously before returning.
		prefs.edit().putBoolean(SHARED_PREF_SHOW_MAC, showMacAddress).commit();
	}
}
