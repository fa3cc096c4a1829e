/*
 * Renames one file-explorer file in a dialog. getContentView builds the file from two ints in the
 * arguments and shows its current name. The action bar's rename item passes the typed name to the
 * file and closes, and cancel closes without renaming. Both click handlers use the fields that
 * getContentView assigns.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.FileExplorerFile;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.BundleUtils;

public class RenameFileDialogFragment extends BroadcastReceivingFragment
{
    private FileExplorerFile mFile;
    private EditText mFileNameEditText;

    @Override
    protected void populateActionBar(ActionBar actionBar)
    {
        super.populateActionBar(actionBar);

        // Cancel closes the dialog without touching the file.
        actionBar.addActionBarItemLeft(new ActionBarIcon(R.drawable.ic_menu_close_clear_cancel, R.string.cancel,  new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().finish();
            }
        }));

        actionBar.addActionBarItem(false, new ActionBarIcon(R.drawable.ic_menu_save, R.string.rename,  new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A failed rename is only logged, and the dialog closes either way.
                try
                {
                    mFile.renameFile(mFileNameEditText.getText().toString());
                }
                catch (CoreMissingException e)
                {
                    Log.e(e);
                }
                getActivity().finish();
            }
        }));
    }

    @Override
    protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View toReturn = inflater.inflate(R.layout.dialog_rename_file, null);

        // At least two ints are expected, and they are passed as given to FileExplorerFile.
        int[]tokens = BundleUtils.getIntArrayFromBundle(getArguments());

        mFile = new FileExplorerFile(NativeService.getInstance(), tokens[0], tokens[1]);

        TextView filenameTextView = (TextView)toReturn.findViewById(R.id.filename);
        try
        {
            // If the name can't be read, the error is logged and the label keeps its layout text.
            filenameTextView.setText(mFile.getName());
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
        }

        // The new-name field is not filled with the current name.
        mFileNameEditText = (EditText)toReturn.findViewById(R.id.newFileName);

        return toReturn;
    }
}
