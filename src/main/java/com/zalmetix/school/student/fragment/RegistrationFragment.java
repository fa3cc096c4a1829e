/*
 * Student registration form. The visible fields come from the session's Register: teacher, room
 * and lesson labels, four standard fields and two custom fields. The action bar's register icon
 * validates each visible field for emptiness, writes the answers into the Register, sets the
 * student's name and finishes the activity. onResume attaches mRegistrationListener so later
 * register updates re-apply the field layout and a close ends the screen; onPause detaches it.
 */
package com.zalmetix.school.student.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.Register;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.library.view.LabeledTextView;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;

public class RegistrationFragment extends SessionContentFragment {
	/**
	 * Only fields whose visibility is VISIBLE are validated and submitted.
	 */
	private LabeledEditText mForenameEditText;
	private LabeledEditText mSurnameEditText;
	private LabeledEditText mClassEditText;
	private LabeledEditText mStudentIDEditText;
	private LabeledEditText mCustomOneEditText;
	private LabeledEditText mCustomTwoEditText;

	private TextView mCustomOneTextView;
	private TextView mCustomTwoTextView;
	/**
	 * Shown only when the register supplies a teacher, room or lesson value.
	 */
	private LabeledTextView teacherTextView;
	private LabeledTextView roomTextView;
	private LabeledTextView lessonTextView;

	/**
	 * "Cannot be blank" messages, one per input field.
	 */
	private TextView mForenameValidation;
	private TextView mSurnameValidation;
	private TextView mClassValidation;
	private TextView mStudentIdValidation;

	private TextView mCustomOneValidation;
	private TextView mCustomTwoValidation;
	
	@Override
	protected void populateActionBar(ActionBar toPopulate) {
		super.populateActionBar(toPopulate);

		toPopulate.addActionBarItem(new ActionBarIcon(R.drawable.ic_menu_login, R.string.register, new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					public void run() {
						// Every check runs, so all blank visible fields show their messages at
						// once. For example, a blank forename with a filled surname shows only the
						// forename message, leaves success false and submits nothing.
						boolean success = true;
		
						// A hidden field always passes and its message is hidden. Only the exact
						// empty string fails, so text of a single space passes.
						if(mForenameEditText.getVisibility() == View.VISIBLE && mForenameEditText.getText().toString().equals("")) {
							success = false;
							mForenameValidation.setVisibility(View.VISIBLE);
						} else {
							mForenameValidation.setVisibility(View.GONE);
						}
						
						if(mSurnameEditText.getVisibility() == View.VISIBLE && mSurnameEditText.getText().toString().equals("")) {
							success = false;
							mSurnameValidation.setVisibility(View.VISIBLE);
						} else {
							mSurnameValidation.setVisibility(View.GONE);
						}
						
						if(mClassEditText.getVisibility() == View.VISIBLE && mClassEditText.getText().toString().equals("")) {
							success = false;
							mClassValidation.setVisibility(View.VISIBLE);
						} else {
							mClassValidation.setVisibility(View.GONE);
						}
						
						if(mStudentIDEditText.getVisibility() == View.VISIBLE && mStudentIDEditText.getText().toString().equals("")) {
							success = false;
							mStudentIdValidation.setVisibility(View.VISIBLE);
						} else {
							mStudentIdValidation.setVisibility(View.GONE);
						}
						
						if(mCustomOneEditText.getVisibility() == View.VISIBLE && mCustomOneEditText.getText().toString().equals("")) {
							success = false;
							mCustomOneValidation.setVisibility(View.VISIBLE);
						} else {
							mCustomOneValidation.setVisibility(View.GONE);
						}
						
						if(mCustomTwoEditText.getVisibility() == View.VISIBLE && mCustomTwoEditText.getText().toString().equals("")) {
							success = false;
							mCustomTwoValidation.setVisibility(View.VISIBLE);
						} else {
							mCustomTwoValidation.setVisibility(View.GONE);
						}
						
						if(success) {
							
							try {
								// Hidden fields are passed as null rather than as their text.
								if (getSession().getRegister() != null) {
									getSession().getRegister().setAnswers(
										(mForenameEditText.getVisibility() == View.VISIBLE) ? mForenameEditText.getText().toString() : null,
										(mSurnameEditText.getVisibility() == View.VISIBLE) ? mSurnameEditText.getText().toString() : null,
										(mClassEditText.getVisibility() == View.VISIBLE) ? mClassEditText.getText().toString() : null,
										(mStudentIDEditText.getVisibility() == View.VISIBLE) ? mStudentIDEditText.getText().toString() : null,
										(mCustomOneEditText.getVisibility() == View.VISIBLE) ? mCustomOneEditText.getText().toString() : null,
										(mCustomTwoEditText.getVisibility() == View.VISIBLE) ? mCustomTwoEditText.getText().toString() : null);
								}
							} catch (SessionMissingException e) {
								// The exception is only logged; the name is still set and the
								// activity still finishes.
								Log.e(e);
							}
							
							// Both fields visible gives "Ann Lee". Only one visible gives that
							// field's text. Neither visible leaves the name unchanged.
							if(mForenameEditText.getVisibility() == View.VISIBLE && mSurnameEditText.getVisibility() == View.VISIBLE) {
								NativeService.getInstance().getStudent().setName(mForenameEditText.getText() + " " + mSurnameEditText.getText());
							} else if (mForenameEditText.getVisibility() == View.VISIBLE){
								NativeService.getInstance().getStudent().setName(mForenameEditText.getText().toString());
							} else if( mSurnameEditText.getVisibility() == View.VISIBLE) {
								NativeService.getInstance().getStudent().setName(mSurnameEditText.getText().toString());
							}
							
							// Reached only when validation succeeds; otherwise the form stays open
							// with its messages.
							getActivity().finish();
						} 	
					}
				});	
			}
		}));
				
		toPopulate.setTitle(getResources().getString(R.string.studentRegistration));
	}
	
	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		View toReturn = inflater.inflate(R.layout.fragment_registration, null);

		teacherTextView = (LabeledTextView) toReturn.findViewById(R.id.teacherNameContainer);
		roomTextView = (LabeledTextView) toReturn.findViewById(R.id.roomContainer);
		lessonTextView = (LabeledTextView) toReturn.findViewById(R.id.lessonContainer);
		
		mForenameEditText = (LabeledEditText) toReturn.findViewById(R.id.forenameContainer);
		mSurnameEditText = (LabeledEditText) toReturn.findViewById(R.id.surnameContainer);
		mClassEditText = (LabeledEditText) toReturn.findViewById(R.id.classContainer);
		mStudentIDEditText = (LabeledEditText) toReturn.findViewById(R.id.studentidContainer);
		mCustomOneEditText = (LabeledEditText) toReturn.findViewById(R.id.customOneContainer);
		mCustomTwoEditText = (LabeledEditText) toReturn.findViewById(R.id.customTwoContainer);

		mForenameValidation = (TextView) toReturn.findViewById(R.id.forenameCannotBeBlank);
		mSurnameValidation = (TextView) toReturn.findViewById(R.id.surnameCannotBeBlank);
		mClassValidation = (TextView) toReturn.findViewById(R.id.classCannotBeBlank);
		mStudentIdValidation = (TextView) toReturn.findViewById(R.id.studentIdCannotBeBlank);
		
		mCustomOneValidation = (TextView) toReturn.findViewById(R.id.customOneCannotBeBlank);
		mCustomTwoValidation = (TextView) toReturn.findViewById(R.id.customTwoCannotBeBlank);
		
		// These are the labels of the custom LabeledEditTexts; setCustomFieldLabels writes the
		// register's custom text into them.
		mCustomOneTextView = mCustomOneEditText.getLabel();
		mCustomTwoTextView = mCustomTwoEditText.getLabel();

		// One LengthFilter(80) array is shared by the six inner EditTexts, so input beyond 80
		// characters is cut off.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(80);

		((EditText) toReturn.findViewById(R.id.forenameContainerId)).setFilters(filterArray);
		((EditText) toReturn.findViewById(R.id.surnameContainerId)).setFilters(filterArray);
		((EditText) toReturn.findViewById(R.id.classContainerId)).setFilters(filterArray);
		((EditText) toReturn.findViewById(R.id.studentIdId)).setFilters(filterArray);
		((EditText) toReturn.findViewById(R.id.customOneId)).setFilters(filterArray);
		((EditText) toReturn.findViewById(R.id.customTwoId)).setFilters(filterArray);

		// Fields are configured only when the service, its session and a register all exist;
		// otherwise the layout defaults remain.
		if (NativeService.getInstance() != null && NativeService.getSession() != null && NativeService.getSession().getRegister() != null) {
			// The name is prefilled only when there is no saved instance state.
			if(savedInstanceState == null) {
				updateName();
			}
			
			updateRegistration(NativeService.getSession().getRegister());
			setCustomFieldLabels(NativeService.getSession().getRegister());
		}
		
		return toReturn;
	}
    
    /**
     * The first three blocks set text for values that are present. The visibility lines after them
     * cover all three again, so a missing value leaves its label GONE. The four standard inputs
     * follow the register's use flags; the custom inputs are handled by setCustomFieldLabels.
     */
    public void updateRegistration(Register register) {
    	if (register.getTeacher() != null) {
			teacherTextView.setVisibility(View.VISIBLE);
			teacherTextView.setText(register.getTeacher());
		}

    	if (register.getRoom() != null) {
    		roomTextView.setVisibility(View.VISIBLE);
			roomTextView.setText(register.getRoom());
		}

		if (register.getLesson() != null) {
			lessonTextView.setVisibility(View.VISIBLE);
			lessonTextView.setText(register.getLesson());
		}
    	
    	teacherTextView.setVisibility((register.getTeacher() == null) ? View.GONE : View.VISIBLE);
		roomTextView.setVisibility((register.getRoom() == null) ? View.GONE : View.VISIBLE);
    	lessonTextView.setVisibility((register.getLesson() == null) ? View.GONE : View.VISIBLE);
		
		mForenameEditText.setVisibility((register.useForename()) ? View.VISIBLE : View.GONE);
		mSurnameEditText.setVisibility((register.useSurname()) ? View.VISIBLE : View.GONE);
		mClassEditText.setVisibility((register.useClass()) ? View.VISIBLE : View.GONE);
		mStudentIDEditText.setVisibility((register.useStudentId()) ? View.VISIBLE : View.GONE);
	}
    
    /**
     * Splits at the first space: "Mary Ann Smith" gives forename "Mary" and surname "Ann Smith". A
     * name with no space goes whole into the forename and leaves the surname untouched. The
     * student name must be non-null.
     */
    private void updateName() {
		String name = NativeService.getInstance().getStudent().getName();
		
		// find the first space
		if (name.indexOf(" ") == -1) {
			mForenameEditText.setText(name);
		} else {
			mForenameEditText.setText(name.substring(0, name.indexOf(" ")));
			mSurnameEditText.setText(name.substring(name.indexOf(" ") + 1));
		}
	}
    
    /**
     * A null custom value hides its field, which then skips validation and is submitted as null.
     */
    private void setCustomFieldLabels(Register register) {
    	if (register.getCustomOne() != null) {
    		mCustomOneEditText.setVisibility(View.VISIBLE);
    		mCustomOneTextView.setText(register.getCustomOne());
    	} else {
    		mCustomOneEditText.setVisibility(View.GONE);
    	}
    	
    	if (register.getCustomTwo() != null) {
    		mCustomTwoEditText.setVisibility(View.VISIBLE);
    		mCustomTwoTextView.setText(register.getCustomTwo());
    	} else {
    		mCustomTwoEditText.setVisibility(View.GONE);
    	}
    }

	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// The listener is attached only when the service and control are connected and a
			// register exists; otherwise the error is logged and the activity finishes.
			if(isServiceConnected() && isControlConnected() && getSession().getRegister() != null) {
				getSession().setRegisterListener(mRegistrationListener);
			}
			else {
				Log.e(getClass().getSimpleName(), "Control not connected");
				getActivity().finish();
			}
		} catch (SessionMissingException ex) {
			// The activity stays open after a missing session is logged.
			Log.e(ex);
		}
		
	}
    
	@Override
	public void onPause() {
		super.onPause();
		// Any failure while detaching is ignored so the pause completes.
		try {
			getSession().setRegisterListener(null);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * onUpdated re-applies the register to the whole form; onClose runs onBack and then finishes
	 * the activity.
	 */
	ControlSession.SurveyListenable mRegistrationListener = new ControlSession.SurveyListenable() {
		public void onUpdated(int tag) {
			try {
				updateRegistration(getSession().getRegister());
				setCustomFieldLabels(getSession().getRegister());
			} catch (SessionMissingException e) {
				Log.e(e);
			}
		}
		
		public void onClose() {
			RegistrationFragment.this.onBack();
			getActivity().finish();
		}
	};
}
