package com.zalmetix.library.common.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zalmetix.library.R;
import com.zalmetix.library.common.fragment.ContentFragment;
import com.zalmetix.library.common.util.ActivityUtils;

/**
 * Activity that shows one {@link ContentFragment}. The intent's action is the fragment's fully
 * qualified class name and the intent's extras become the fragment's arguments.
 *
 * <br><br>
 * Back, from the key or from {@link #goBack()}, is offered to the fragment's onBack() first.
 * Results of activities that the fragment started through getActivity().startActivityForResult
 * are handed on to the fragment.
 */
public abstract class AbstractPaneActivity extends CurrentVisibleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pane);

        // After a re-creation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            ContentFragment fragment = ActivityUtils.getFragmentFromAction(getBareAction(getIntent().getAction()));
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.paneContainer, fragment).commit();
        }
    }

    /**
     * Shows the ContentFragment named by action in a new pane of this kind, on top of this one,
     * with arguments as its arguments. Screens leave by finishing their activity, which brings
     * back the screen they were opened from. Only the part of the action before "|" names the
     * class; the part after it is for the new fragment, which replays the persisted broadcast.
     */
    public void setContentFragment(String action, Bundle arguments) {
        Intent newIntent = new Intent(this, getClass());
        newIntent.setAction(getBareAction(action));
        newIntent.putExtras(arguments);
        startActivity(newIntent);
    }

    /**
     * Leaves the current screen, unless the fragment handles the back itself.
     */
    public void goBack() {
        if (!getContentFragment().onBack()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes with upper bits set were encoded by a fragment's own startActivityForResult, and
        // the fragment manager has delivered them already.
        if ((requestCode >> 16) == 0) {
            getContentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The fragment shown in this pane.
     */
    protected ContentFragment getContentFragment() {
        return (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.paneContainer);
    }

    /**
     * "a.B|c" gives "a.B"; an action without "|" is returned as it is.
     */
    private static String getBareAction(String action) {
        return action.split("\\|")[0];
    }
}
