package com.zalmetix.library.common.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalmetix.library.R;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.common.activity.AbstractPaneActivity;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.view.SlidingDrawer;

/**
 * Base class to be extended to be used as the main content of an Activity.
 * 
 * <br><br>
 * This class implements the following methods:
 * <ul>
 * <li>{@link #onCreate(Bundle)}
 * <li>{@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
 * 
 * <li>{@link #getActionBarView()}
 * <li>{@link #getCustomActivity()}
 * <li>{@link #getCustomResources()}
 * </ul>
 * 
 * <br>
 * The following methods should be implemented to control the specific to an implementation of the fragment:
 * <ul>
 * <li>{@link #getContentView(LayoutInflater, Bundle)}
 * <li>{@link #getBackgroundResID()}
 * <li>{@link #populateActionBar(ActionBar)}
 * <li>{@link #onCreateActionBarView(ActionBar)}
 * <li>{@link #shouldShowActionbar()}
 * <li>{@link #onBack()}
 * <li>{@link #getPanelView(LayoutInflater, Bundle)}
 * <li>{@link #getPanelHandle(LayoutInflater, Bundle)}
 * </ul>
 * 
 *
 */
public abstract class ContentFragment extends LoggingFragment {
	
	private FrameLayout mActionBarContainer;
	
	private ActionBar mActionBar;
	
	private SlidingDrawer mOverFlowPanel;
	
	protected View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Hides the keyboard before leaving so it is not left open over the previous pane.
			hideKeyboard();
			((AbstractPaneActivity)getCustomActivity()).goBack();
		}
	};
	
	protected void hideKeyboard() {
		ActivityUtils.hideKeyboard(getCustomActivity());
	}

	protected void goBack() {
		hideKeyboard();
		((AbstractPaneActivity)getCustomActivity()).goBack();
	}
	
	/**
	 * Overrides must call super; onCreateView throws when this flag is not set.
	 */
	protected void populateActionBar(ActionBar rActionBar) {
		populateCalled = true;
	}
	
	/**
	 * Overrides must call super; onCreateView throws when this flag is not set.
	 */
	protected void onCreateActionBarView(ActionBar rActionBar) {
		onCreateActionCalled = true;
	}
	
	protected View getPanelView(LayoutInflater inflater, Bundle savedInstanceState) {
		return null;
	}
	
	protected View getPanelHandle(LayoutInflater inflater, Bundle savedInstanceState) {
		return null;
	}
	
	/**
	 * These flags are never reset, so the super-call checks only take effect on the first
	 * onCreateView of an instance.
	 */
	private boolean populateCalled = false;
	private boolean onCreateActionCalled = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_content, null);
		rootView.findViewById(R.id.fragmentContentParent).setBackgroundResource(getBackgroundResID());
		
		mOverFlowPanel = (SlidingDrawer)rootView.findViewById(R.id.overflowPanel);
		
		mActionBarContainer = (FrameLayout)rootView.findViewById(R.id.actionBar);
		
		FrameLayout content = (FrameLayout)rootView.findViewById(R.id.pane);
		
		FrameLayout panel = (FrameLayout)rootView.findViewById(R.id.panelContent);
		FrameLayout panelHandle = (FrameLayout)rootView.findViewById(R.id.panelHandle);
		
		mActionBar = new ActionBar(getCustomActivity());
		
		// populateActionBar runs before the action bar view is created from it.
		populateActionBar(mActionBar);

		if (populateCalled == false) {
			throw new RuntimeException("Super not called - populateActionBar()");
		}
		
		// A finishing activity gets the partly built view back, so later subclass hooks are
		// skipped. A null activity does not stop the build.
		if (getActivity() != null && getActivity().isFinishing()) {
            return rootView;
        }
		
		View actionBarView = mActionBar.onCreateView(inflater, null, savedInstanceState);
		
		if (getActivity() != null && getActivity().isFinishing()) {
            return rootView;
        }
		
		onCreateActionBarView(mActionBar);
		
		if (onCreateActionCalled == false) {
			throw new RuntimeException("Super not called - onCreateActionBarView()");
		}
		
		if (getActivity() != null && getActivity().isFinishing()) {
            return rootView;
        }
		
		View contentView = getContentView(inflater, savedInstanceState);
		
		if (getActivity() != null && getActivity().isFinishing()) {
            return rootView;
        }
		
		// The action bar view is still created when it is hidden.
		if (shouldShowActionbar() == false) {
			mActionBarContainer.setVisibility(View.GONE);
		}
		else {
			mActionBarContainer.addView(actionBarView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		}
		content.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		View panelContent = getPanelView(inflater, savedInstanceState); 
		// Without a panel view, the whole sliding drawer is hidden, and getPanelHandle is asked
		// for only when a panel exists.
		if (panelContent != null) {
			panel.addView(panelContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			
			View panelHandleContent = getPanelHandle(inflater, savedInstanceState);
			if (panelHandleContent != null) {
				panelHandle.addView(panelHandleContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		else {
			mOverFlowPanel.setVisibility(View.GONE);
		}
		
		if (getActivity() != null && getActivity().isFinishing()) {
            return rootView;
        }
		
		// A touch on the open drawer closes it and is consumed. When the drawer is closed, touches
		// pass through.
		mOverFlowPanel.setOnTouchListener(new View.OnTouchListener() {
			
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Close the panel when touched while it is open and consume the touch
                if (mOverFlowPanel.isOpened()) {
                    hideOverflowPanel();
                    return true;
                }
                return false;
            }
        });
		
		panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideOverflowPanel();
				}
			});
		return rootView;
	}

	protected int getBackgroundResID() {
		return R.color.ContentBackgroundColor;
	}


	protected boolean shouldShowActionbar() {
		return true;
	}

	public void showOverflowPanel() {
		// Does nothing before onCreateView has created the drawer.
		if (mOverFlowPanel != null) {
			mOverFlowPanel.animateOpen();
		}
	}

	public void toggleOverflowPanel() {
		if (mOverFlowPanel != null) {
			if (!mOverFlowPanel.isOpened()) {
				showOverflowPanel();
			}
			else {
				hideOverflowPanel();
			}
		}
	}

	public void hideOverflowPanel() {
		if (mOverFlowPanel != null) {
			mOverFlowPanel.animateClose();
		}
	}

	public boolean isOverflowPanelOpen() {
		return mOverFlowPanel.isOpened();
	}
	
	protected abstract View getContentView(LayoutInflater inflater, Bundle savedInstanceState);

	/**
	 * This method is used when the actual {@link ContentFragment} reacts to the back button being pressed.
	 * If this method returns true, the {@link ContentFragment} has handled the back and it does not do anything else.
	 * Returning false makes the generic framework do the default.
	 * @return True if the back was handled (consumed), or false if not.
	 */
	public boolean onBack() {
		return false;
	}
	
	public FragmentActivity getCustomActivity() {
		return getActivity();
	}
	
	public Resources getCustomResources() {
		return getResources();
	}
	
	public View getActionBarView() {
		return mActionBarContainer;
	}
	
	public ActionBar getActionBar() {
		return this.mActionBar;
	}
}
