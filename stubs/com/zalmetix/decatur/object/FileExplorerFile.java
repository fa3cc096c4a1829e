// Stand-in for the absent native client core (com.zalmetix.decatur): one file of the received-files
// explorer, a real file on disk.
package com.zalmetix.decatur.object;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * A handle on one file of a FileExplorer, named by the explorer's token and its own. Reads go to
 * the disk; rename and delete go through the explorer, which tells its listener.
 */
public class FileExplorerFile {

    private final FileExplorer mExplorer;
    private final int mToken;
    /**
     * Kept up to date by the explorer for its own entries.
     */
    File mFile;
    long mLength;
    long mModified;

    FileExplorerFile(FileExplorer explorer, int token, File file) {
        mExplorer = explorer;
        mToken = token;
        mFile = file;
        mLength = file.length();
        mModified = file.lastModified();
    }

    /**
     * Rebuilds a handle from the two tokens, e.g. after they were passed in a bundle.
     */
    public FileExplorerFile(Context context, int explorerToken, int fileToken) {
        mExplorer = FileExplorer.getExplorer(explorerToken);
        mToken = fileToken;
        FileExplorerFile entry = mExplorer.getFile(fileToken);
        mFile = entry != null ? entry.mFile : null;
    }

    /**
     * The file as the explorer knows it now, so a rebuilt handle sees renames.
     */
    private File getDiskFile() throws CoreMissingException {
        Session.checkCore();

        FileExplorerFile entry = mExplorer.getFile(mToken);
        File file = entry != null ? entry.mFile : mFile;
        if (file == null)
            throw new CoreMissingException("No file with token " + mToken);
        return file;
    }

    public int getToken() {
        return mToken;
    }

    public String getPath() throws CoreMissingException {
        return getDiskFile().getAbsolutePath();
    }

    public String getName() throws CoreMissingException {
        return getDiskFile().getName();
    }

    public long getSizeInBytes() throws CoreMissingException {
        return getDiskFile().length();
    }

    public String getSize() throws CoreMissingException {
        return getSizeStringFromSize(getSizeInBytes());
    }

    /**
     * Date and time of the last change, in the user's formats.
     */
    public String getModifiedDate(Context context) throws CoreMissingException {
        Date date = new Date(getDiskFile().lastModified());
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public void delete() throws CoreMissingException {
        getDiskFile();
        mExplorer.deleteFile(mToken);
    }

    /**
     * newName is the whole new file name, in the same folder. An existing name is refused.
     */
    public void renameFile(String newName) throws CoreMissingException {
        getDiskFile();
        mExplorer.renameFile(mToken, newName);
    }

    /**
     * For example 512 B, 12.5 KB, 3.0 MB.
     */
    public static String getSizeStringFromSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f);
        if (bytes < 1024 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f));
        return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024f * 1024f * 1024f));
    }

    /**
     * A VIEW intent for the file, typed from its extension (any type when it has none known).
     */
    public static Intent getIntentFromPath(String path) {
        File file = new File(path);
        String name = file.getName();
        String type = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        if (type == null)
            type = "*/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }

    /**
     * Opens the file in whatever app views its type.
     */
    public static void open(Context context, String path) {
        try {
            context.startActivity(getIntentFromPath(path));
        } catch (ActivityNotFoundException e) {
            Log.e(e);
        }
    }
}
