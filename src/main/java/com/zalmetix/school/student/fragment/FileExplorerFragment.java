/*
 * Shows the file explorer's files in a multi-select grid or list and acts on the selection: view,
 * rename, delete, select all and deselect. The files come from the FileExplorer held by
 * NativeService, which getAdapter stores in mFileExplorer; the click handlers, the lifecycle
 * methods and the selection callbacks all read that field. From onResume to onPause a listener on
 * the explorer posts adapter refreshes to mHandler. Sorting goes through mSortAdapter, whose
 * selected row and state are saved in onSaveInstanceState and restored in getContentView. Deletion
 * takes two steps: the delete click stores the selected tokens and opens a confirmation dialog,
 * and onActivityResult deletes them.
 */
package com.zalmetix.school.student.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.FileExplorer;
import com.zalmetix.decatur.object.FileExplorerFile;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.common.fragment.ResultsFragmentAdvanced;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.adapter.FileAdapter;
import com.zalmetix.school.student.adapter.MultiStateSelectableListAdapter;
import com.zalmetix.school.student.fragment.dialog.ConfirmFileDeletionDialogFragment;
import com.zalmetix.school.student.fragment.dialog.RenameFileDialogFragment;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class FileExplorerFragment extends ResultsFragmentAdvanced {

  /**
   * Toolbar buttons looked up in getContentView; onSomethingSelected and onNothingSelected switch
   * their visibility as the selection changes.
   */
  View mSelectAll;
  View mDeselect;
  View mSpacer;
  View mDetailsViewHeader;
  /**
   * Request code for the delete confirmation dialog, checked in onActivityResult.
   */
  private static final int REQUEST_DELETE = 0;
  private FileExplorer mFileExplorer;
  private MultiStateSelectableListAdapter mSortAdapter;

  protected ActionBarIcon mSortIcon;
  protected Checkable mSortIconButton;

  TextView mStatusBarName;
  TextView mStatusBarSize;
  TextView mStatusBarModified;
  
  View mView;
  View mRename;
  View mDelete;

  /**
   * Static, so the tokens picked at the delete click are still here when onActivityResult runs
   * after the dialog; it is null whenever no deletion is pending.
   */
  private static List<Integer> mTokensToDelete;

  @Override
  protected void populateActionBar(final ActionBar actionBar)
  {
    super.populateActionBar(actionBar);

    //Back Button
    actionBar.addActionBarItemLeft(new ActionBarIcon(R.drawable.ic_menu_undo, R.string.back, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        getActivity().finish();
      }
    }));
    
    //Sort Button
    mSortIcon = new ActionBarIcon(R.drawable.ic_menu_sort, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Runs onIconClicked later on mHandler instead of inside the click callback.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            onIconClicked(mSortIcon);
          }
        });
      }
    });
    // Added to mCheckableIcons so the base class treats the sort icon as a checkable toggle;
    // hideOverflowPanel unchecks it.
    mCheckableIcons.add(mSortIcon);
    actionBar.addActionBarItem(mSortIcon);

    final String name = getResources().getString(R.string.name);
    final String size = getResources().getString(R.string.size);
    final String modified = getResources().getString(R.string.modified);

    final String ascending = " (" + getResources().getString(R.string.ascending) + ")";
    final String descending = " (" + getResources().getString(R.string.descending) + ")";

    // One row per sort field, in the same order as the dropdown listeners in getPanelView; each
    // row holds the bare label, then the label with the ascending suffix, then with the descending
    // suffix.
    String names[][] = new String[][]{{name, name + ascending, name + descending},
        {size, size + ascending, size + descending},
        {modified, modified + ascending, modified + descending}};

    mSortAdapter = new MultiStateSelectableListAdapter(names);

    //Refresh Button
    actionBar.addActionBarItem(new ActionBarIcon(R.drawable.ic_menu_refresh, new View.OnClickListener() {
      @Override public void onClick(final View v) {
        if(mFileExplorer != null)
          mFileExplorer.refresh();
      }
    }));

    actionBar.setTitle(getResources().getString(R.string.fileExplorer));
  }

  @Override
  protected void onCreateActionBarView(final ActionBar actionBar)
  {
    super.onCreateActionBarView(actionBar);
    // Relies on populateActionBar having already created mSortIcon.
    mSortIconButton = mSortIcon.getCheckable();
  }

  @Override
  protected View getPanelView(LayoutInflater inflater,
      Bundle savedInstanceState) {

    ViewGroup toReturn = (ViewGroup) super.getPanelView(inflater, savedInstanceState);

    // The three listeners must stay in the order of the rows of names, so that tapping a row sorts
    // by that row's field.
    View sortDropdownContainer = ActivityUtils.getDropdownView(getActivity(), inflater, 2,
        getResources().getString(R.string.sort), mSortAdapter,
        new View.OnClickListener[] {
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sortBy(FileExplorer.SortField.NAME);
        }
      },
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sortBy(FileExplorer.SortField.SIZE);
        }
      },
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sortBy(FileExplorer.SortField.MODIFIED);
        }
      },
      }
        );

    toReturn.addView(sortDropdownContainer);
    // Stores the dropdown on the sort icon as its tag, which links the icon to its panel.
    mSortIcon.setTag(sortDropdownContainer);

    //Hide the seekbar and thumbnail settings
    View horiztontalSeekbarContainer = toReturn.findViewById(R.id.horiztonalSeekbarContainer);
    View verticalSeekbarContainer = toReturn.findViewById(R.id.verticalSeekbarContainer);
    horiztontalSeekbarContainer.setVisibility(View.GONE);
    verticalSeekbarContainer.setVisibility(View.GONE);
    // This explorer uses neither the seekbars nor the thumbnail settings of the base panel.
    thumbContainer.setVisibility(View.GONE);
    
    return toReturn;
  }

  @Override
  protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
    View toReturn = super.getContentView(inflater, savedInstanceState);
    mStatusBarName = (TextView)toReturn.findViewById(R.id.statusBarName);
    mStatusBarSize = (TextView)toReturn.findViewById(R.id.statusBarSize);
    mStatusBarModified = (TextView)toReturn.findViewById(R.id.statusBarModified);

    mDetailsViewHeader = inflater.inflate(R.layout.include_fileexplorer_details_header, null);
    // The details header is added once here; the switchTo methods only show or hide it.
    addHeader(mDetailsViewHeader);

    mView = toReturn.findViewById(R.id.viewButton);
    mRename = toReturn.findViewById(R.id.renameButton);
    mDelete = toReturn.findViewById(R.id.deleteButton);
    mSelectAll = toReturn.findViewById(R.id.selectAllButton);
    mDeselect = toReturn.findViewById(R.id.deselectButton);

    mView.setOnClickListener(new View.OnClickListener() {	
      @Override
      public void onClick(View v) {
        // Opening needs exactly one file; with zero or several selected the click does nothing.
        if(mAdapter.getSelectedItems().size() == 1)
        {          
          int token = mAdapter.getSelectedItems().get(0);
          try {
            FileExplorerFile.open(getActivity(), mFileExplorer.getFile(token).getPath());
          } catch (CoreMissingException e) {
            Log.e(e);
          }  
        }
      }
    });

    mRename.setOnClickListener(new View.OnClickListener() {	
      @Override
      public void onClick(View v) {
        if(mAdapter.getSelectedItems().size() == 1)
        {          
          int token = mAdapter.getSelectedItems().get(0);
          // The bundle holds two ints in this order: the explorer's own token, then the selected
          // file's token.
          Bundle ids = BundleUtils.getBundleFromIntArray(new int[]{mFileExplorer.getToken(), token});
          // The action joins this fragment's and the rename dialog's canonical class names with a
          // "|", and the two-token bundle goes with the broadcast.
          BroadcastReceivingFragment.startOrderedBroadcast(NativeService.getInstance(), "", FileExplorerFragment.class.getCanonicalName() + "|" + RenameFileDialogFragment.class.getCanonicalName(), false, ids);
        }
      }
    });

    mDelete.setOnClickListener(new View.OnClickListener() {	
      @Override
      public void onClick(View v) {
        String tokens = "";
        // A fresh list on every click, so tokens from an earlier cancelled request never carry
        // over.
        mTokensToDelete = new ArrayList<Integer>();
        for(int token : mAdapter.getSelectedItems())
        {
          mTokensToDelete.add(token);
          tokens += token + ", ";
        }

        // The confirmation dialog opens only if at least one file is selected.
        if(mTokensToDelete.size() != 0)
        {
          Intent newIntent = new Intent(NativeService.getInstance(), DialogActivity.class);
          // The action is the confirmation fragment's canonical class name, so DialogActivity
          // receives a way to identify which dialog the request is for.
          newIntent.setAction(ConfirmFileDeletionDialogFragment.class.getCanonicalName());
          getActivity().startActivityForResult(newIntent, REQUEST_DELETE);
        }
      }
    });

    mDeselect.setOnClickListener(new View.OnClickListener() {	
      @Override
      public void onClick(View v) {
        if(mAdapter != null)
        {
          mAdapter.clearSelections();
          mAdapter.notifyDataSetChanged();
        }
      }
    });

    mSelectAll.setOnClickListener(new View.OnClickListener() {	
      @Override
      public void onClick(View v) {
        if(mAdapter != null)
        {
          mAdapter.selectAll();
          mAdapter.notifyDataSetChanged();
        }
      }
    });

    // Sort state: 1 is ascending, 2 is descending
    if(savedInstanceState != null)
    {
      mSortAdapter.setSelectedAndState(BundleUtils.getIntFromBundle(savedInstanceState), 
          (BundleUtils.getBooleanFromBundle(savedInstanceState) ? 1 : 2));
    }
    else
      mSortAdapter.setSelectedAndState(0, 1);

    return toReturn;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A process started anew since the delete click has no tokens to delete, whatever the answer.
    if(requestCode == REQUEST_DELETE && mTokensToDelete != null)
    {
      if(resultCode == Activity.RESULT_OK)
      {        
        // If one file fails with CoreMissingException, the error is logged and the loop goes on to
        // the other tokens.
        for(int token : mTokensToDelete)
        {
          try {
            FileExplorerFile file = mFileExplorer.getFile(token);
            file.delete();
          } catch (CoreMissingException e) {
            Log.e(e);
          }
        }

        if(mAdapter != null)
        {
          mAdapter.clearSelections();
          mAdapter.notifyDataSetChangedSafe();
        }
        // The list is cleared and set to null whether the user confirmed or cancelled, so a later
        // result with the same request code finds nothing to delete.
        mTokensToDelete.clear();
        mTokensToDelete = null;
      }
      else
      {
        mTokensToDelete.clear();
        mTokensToDelete = null;
      }
    }	  
  }

  @Override
  public void onResume() {
    super.onResume();
    // With no service or no student object there is nothing to show, so the activity is closed.
    if(NativeService.getInstance() == null || NativeService.getInstance().getStudent() == null)
    {
      Log.e("FileExplorerFragment", "No Student Object Set");
      getActivity().finish();
    }
    else
    {
      if(mFileExplorer != null)
        mFileExplorer.setFileExplorerListener(new FileExplorer.FileExplorerListener() {

          public void onUpdate()
          {
            // Explorer callbacks may arrive off the main thread, so the adapter refresh is posted
            // to mHandler.
            mHandler.post(new Runnable() {
              @Override
              public void run()
              {
                mAdapter.notifyDataSetChanged();
              }
            });
          }


          @Override
          public void onDeleted(final int token) {
            // The deleted item is removed from the adapter before the posted refresh, so the
            // refresh no longer shows it.
            if(mAdapter != null)
              mAdapter.removeItem(new int[]{token});
            onUpdate();
          }

          @Override
          public void onRenamed(final int token) {
            onUpdate();
          }

          @Override
          public void onAdded(final int token) {
            onUpdate();
          }

          @Override
          public void onChanged(final int token) {
            onUpdate();
          }

          @Override
          public void onNotification(final int notification, final int error,
              final int context, final int extra) {
            mHandler.post(new Runnable() {
              @Override
              public void run()
              {
                Log.logNotification("FileExplorer", notification, error, context, extra);
              }
            });
          }
        } );
    }    
  }

  @Override
  public void onPause() {
    super.onPause();
    if(mFileExplorer != null)
      mFileExplorer.setFileExplorerListener(null);
  }

  @Override
  public void onSomethingSelected() {
    mHandler.post(new Runnable() {
      @Override
      public void run()
      {
        // View and rename act on one file, so they are hidden when more than one file is selected.
        if(mAdapter.getSelectedItems().size() > 1)
        {
          mView.setVisibility(View.GONE);
          mRename.setVisibility(View.GONE);
        }
        else
        {        
          mView.setVisibility(View.VISIBLE);
          mRename.setVisibility(View.VISIBLE);
        }

        if(mAdapter.isMultiSelectActive())
        {
          String str = getResources().getString(R.string.dFilesSelected);
          str = String.format(str, mAdapter.getSelectedItems().size());
          mStatusBarName.setText(str);
          try {
            long size = 0;
            // Adds up the byte sizes of all selected files; for example files of 1000 and 2000
            // bytes give 3000, which getSizeStringFromSize turns into the display string.
            for(Integer token : mAdapter.getSelectedItems())
            {
              FileExplorerFile file = mFileExplorer.getFile(token);
              size += file.getSizeInBytes();
            }
            mStatusBarSize.setText(FileExplorerFile.getSizeStringFromSize(size));
          } catch (Exception e) {
            Log.e(e);
          }
          mStatusBarModified.setText("");
        }
        else if(mAdapter.getSelectedItems().size() > 0)
        {
          FileExplorerFile file = mFileExplorer.getFile(mAdapter.getSelectedItems().get(0));
          try {
            mStatusBarName.setText(file.getName());
            mStatusBarSize.setText(file.getSize());
            mStatusBarModified.setText(file.getModifiedDate(getActivity()));
          } catch (CoreMissingException e) {
            Log.e(e);
          }
        }
      }
    });

    // Unlike the posted status bar update, these visibility changes take effect right away.
    mDeselect.setVisibility(View.VISIBLE);

    // Select all is hidden once every item in the adapter is selected, since it would change
    // nothing.
    if(mAdapter.getSelectedItems().size() == mAdapter.getCount())
      mSelectAll.setVisibility(View.GONE);
    else
      mSelectAll.setVisibility(View.VISIBLE);

    super.onSomethingSelected();
  }

  @Override
  public void onNothingSelected() {
    mSelectAll.setVisibility(View.VISIBLE);
    mDeselect.setVisibility(View.GONE);

    super.onNothingSelected();
  }	

  private void sortBy(FileExplorer.SortField sortField) {
    try {
      mSortAdapter.setSelected(sortField.index());
      mSortAdapter.notifyDataSetChanged();
      // True, meaning ascending, is passed when the adapter reports state 1 for the row after
      // setSelected; any other state sorts descending.
      mFileExplorer.sortBy(sortField, mSortAdapter.getState(sortField.index()) == 1);
    } catch (CoreMissingException e) {
      Log.e(e);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saves the selected row and whether its state is 1. For example, size sorted descending saves
    // 1 and false, and getContentView then restores row 1 with state 2.
    BundleUtils.addIntToBundle(outState, mSortAdapter.getSelected());
    BundleUtils.addBooleanToBundle(outState, mSortAdapter.getState(mSortAdapter.getSelected()) == 1);
  }

  @Override
  public void hideOverflowPanel()
  {
    super.hideOverflowPanel();
    mSortIconButton.setChecked(false);
  }

  @Override
  public MultiSelectAdapter getAdapter()
  {
    // Fetched again on every call, so mFileExplorer follows the service's current explorer, or is
    // null when there is no service.
    mFileExplorer = NativeService.getInstance() != null ? NativeService.getInstance().getFileExplorer() : null;

    // Creates a FileAdapter only when none exists yet and an explorer is present; otherwise it
    // returns the current mAdapter, which may be null.
    return (mAdapter == null && NativeService.getInstance() != null && NativeService.getInstance().getFileExplorer() != null ? new FileAdapter(mHandler, getActivity(), mFileExplorer) : mAdapter);
  }

  @Override
  public void setDefaultViewType()
  {
    switchToIconView();
  }

  @Override
  protected void switchToIconView()
  {
    super.switchToIconView();
    mDetailsViewHeader.setVisibility(View.GONE);
    // Icon view fills the row with as many columns as fit, while list view in switchToListView
    // uses a single column under the details header.
    mGridView.setNumColumns(GridView.AUTO_FIT);
  }

  @Override
  protected void switchToThumbnailView()
  {
    super.switchToThumbnailView();
    mDetailsViewHeader.setVisibility(View.GONE);
  }

  @Override
  protected void switchToListView()
  {
    super.switchToListView();
    mDetailsViewHeader.setVisibility(View.VISIBLE);
    mGridView.setNumColumns(1);
  }
}
