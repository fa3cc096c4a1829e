package com.zalmetix.library.common.activity;

/**
 * Pane activity whose fragment's side panel is shown and hidden from the action bar. In portrait
 * the ActionBar adds a toggle icon that calls {@link #togglePanel()}.
 */
public class DualPaneActivity extends AbstractPaneActivity {

    /**
     * Opens the shown fragment's panel when it is closed, and closes it when it is open.
     */
    public void togglePanel() {
        getContentFragment().toggleOverflowPanel();
    }
}
