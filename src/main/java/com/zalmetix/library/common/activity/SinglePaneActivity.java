package com.zalmetix.library.common.activity;

/**
 * Full-screen host for one ContentFragment, named by the intent's action.
 */
public class SinglePaneActivity extends AbstractPaneActivity {
}
