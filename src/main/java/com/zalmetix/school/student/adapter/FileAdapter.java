/*
 * Adapts a FileExplorer to a multi-select list. The row count and each row's file come from the
 * explorer, and each row is inflated in one of three layouts chosen by the inherited
 * mResultsViewType. A row's icon is the icon of the first installed activity that answers the
 * file's intent, with a bundled file icon as the fallback. When the explorer throws
 * CoreMissingException, the count drops to 0 and items become an empty string, which getView
 * treats as no file. Rows register their file token with the base class's multi-select effect, and
 * getItemAsToken maps an item back to that token.
 */
package com.zalmetix.school.student.adapter;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.FileExplorer;
import com.zalmetix.decatur.object.FileExplorerFile;
import com.zalmetix.library.common.adapter.MultiSelectAdvancedAdapter;
import com.zalmetix.school.student.R;

import java.util.List;

/**
 * Lists the files of a FileExplorer, putting an appropriate icon next to each file,
 * using the OS to decide that in some cases
 */
public class FileAdapter extends MultiSelectAdvancedAdapter {

    private FileExplorer mFileExplorer;
    private FragmentActivity mActivity;

    public FileAdapter(Handler handler, FragmentActivity activity, FileExplorer fileExporer) {
        super(handler, activity);
        this.mFileExplorer = fileExporer;
        this.mActivity = activity;
    }

    /**
     * Reports 0 rows when the core is missing, so the list shows empty instead of failing.
     */
    @Override
    public int getCount() {
        int count = 0;
        try {
            count = mFileExplorer.getCount();
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        return count;
    }

    /**
     * On CoreMissingException the empty string is returned as a placeholder, so callers must check
     * for FileExplorerFile before casting, as getView does.
     */
    @Override
    public Object getItem(int i) {
        Object toReturn = "";
        try {
            toReturn = mFileExplorer.getFileAt(i);
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        return toReturn;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Gets the icon of the first app that can open the file, or a generic file icon
     */
    public Drawable getDrawableForFileType(String path) {
        // Asks the package manager which activities resolve the intent built from the path. The
        // order of that list decides whose icon wins, and an empty list goes straight to the
        // fallback drawable.
        Intent intent = FileExplorerFile.getIntentFromPath(path);
        List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : list) {
            Drawable icon = resolveInfo.loadIcon(mActivity.getPackageManager());
            if (icon != null) {
                return icon;
            }
        }

        return mActivity.getResources().getDrawable(R.drawable.ic_filetransfer_file_large);
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call instead of reusing the passed view, so each row
        // starts from its layout defaults.
        LayoutInflater inflator = LayoutInflater.from(viewGroup.getContext());

        // view types: 2 = icons, 0 = details, otherwise thumbnails
        if (mResultsViewType == 2) {
            view = inflator.inflate(R.layout.listitem_file_icon, viewGroup, false);
        } else if (mResultsViewType == 0) {
            view = inflator.inflate(R.layout.listitem_file_detail, viewGroup, false);
        } else {
            view = inflator.inflate(R.layout.listitem_file_thumb, viewGroup, false);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.fileIcon);
        TextView mainLabel = (TextView) view.findViewById(R.id.filename);
        TextView fileSize = (TextView) view.findViewById(R.id.filesize);
        TextView fileModified = (TextView) view.findViewById(R.id.filemodified);

        Object item = getItem(i);
        // With the core gone since the count was taken there is no file, and the row keeps its
        // layout defaults.
        if (!(item instanceof FileExplorerFile)) {
            return view;
        }
        FileExplorerFile file = (FileExplorerFile) item;

        try {
            mainLabel.setText(file.getName());
            fileSize.setText(file.getSize());
            fileModified.setText(file.getModifiedDate(mActivity));

            Drawable dr = getDrawableForFileType(file.getPath());
            icon.setImageDrawable(dr);
        } catch (CoreMissingException e) {
            Log.e(e);
        }

        // Only view type 1 sizes the icon to the base class's thumbnail dimensions; the other
        // types keep the layout's own icon size.
        if (mResultsViewType == 1) {
            int width = getThumbnailWidth();
            int height = getThumbnailHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            icon.setLayoutParams(params);

        }


        // Lets the base class mark the row by the file's token, the same value getItemAsToken
        // returns for this item.
        this.performMultiSelectEffect(file.getToken(), view);

        return view;
    }

    @Override
    public Integer getItemAsToken(Object item) {
        return ((FileExplorerFile) item).getToken();
    }
}
