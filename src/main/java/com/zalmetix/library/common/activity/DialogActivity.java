package com.zalmetix.library.common.activity;

/**
 * Shows one ContentFragment, named by the intent's action, as a dialog. It is started with
 * startActivityForResult; the fragment reads the launching intent through getIntent(), sets the
 * result on this activity and finishes it. The dialog look comes from the theme it is declared
 * with.
 */
public class DialogActivity extends AbstractPaneActivity {
}
