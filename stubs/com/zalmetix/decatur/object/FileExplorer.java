// Stand-in for the absent native client core (com.zalmetix.decatur): the received-files explorer,
// a small in-process replacement over a real folder on disk.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The files in one folder, each with a token, kept in the chosen sort order. refresh() rereads the
 * folder and tells the listener which files were added, removed or changed.
 */
public class FileExplorer {

    /**
     * The sort dropdown lists the fields in this order, so index() is the row.
     */
    public enum SortField {
        NAME, SIZE, MODIFIED;

        public int index() {
            return ordinal();
        }
    }

    /**
     * Called on the thread that made the change. onChanged gets a file's token when that file
     * changed on disk, or the explorer's own token when the order of the list changed.
     */
    public interface FileExplorerListener {
        void onDeleted(int token);

        void onRenamed(int token);

        void onAdded(int token);

        void onChanged(int token);

        void onNotification(int notification, int error, int context, int extra);
    }

    private static final Map<Integer, FileExplorer> sExplorers = new HashMap<Integer, FileExplorer>();

    private final int mToken;
    private final File mFolder;
    private final List<FileExplorerFile> mFiles = new ArrayList<FileExplorerFile>();
    private SortField mSortField = SortField.NAME;
    private boolean mAscending = true;
    private volatile FileExplorerListener mListener;
    private volatile boolean mFileTransferActive = false;

    /**
     * Creates the folder if needed and reads it.
     */
    public FileExplorer(File folder) {
        mToken = Session.nextToken();
        mFolder = folder;
        mFolder.mkdirs();
        synchronized (sExplorers) {
            sExplorers.put(mToken, this);
        }
        refresh();
    }

    static FileExplorer getExplorer(int token) {
        synchronized (sExplorers) {
            return sExplorers.get(token);
        }
    }

    public int getToken() {
        return mToken;
    }

    public File getFolder() {
        return mFolder;
    }

    public synchronized int getCount() throws CoreMissingException {
        Session.checkCore();
        return mFiles.size();
    }

    public synchronized FileExplorerFile getFileAt(int index) throws CoreMissingException {
        Session.checkCore();
        return mFiles.get(index);
    }

    /**
     * Null when no file has this token (any more).
     */
    public synchronized FileExplorerFile getFile(int fileToken) {
        for (FileExplorerFile file : mFiles) {
            if (file.getToken() == fileToken)
                return file;
        }
        return null;
    }

    public void refresh() {
        List<Integer> added = new ArrayList<Integer>();
        List<Integer> removed = new ArrayList<Integer>();
        List<Integer> changed = new ArrayList<Integer>();

        synchronized (this) {
            Map<String, File> onDisk = new HashMap<String, File>();
            File[] files = mFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile())
                        onDisk.put(file.getAbsolutePath(), file);
                }
            }

            Iterator<FileExplorerFile> iterator = mFiles.iterator();
            while (iterator.hasNext()) {
                FileExplorerFile file = iterator.next();
                File found = onDisk.remove(file.mFile.getAbsolutePath());
                if (found == null) {
                    iterator.remove();
                    removed.add(file.getToken());
                } else if (found.length() != file.mLength || found.lastModified() != file.mModified) {
                    file.mLength = found.length();
                    file.mModified = found.lastModified();
                    changed.add(file.getToken());
                }
            }

            for (File found : onDisk.values()) {
                FileExplorerFile file = new FileExplorerFile(this, Session.nextToken(), found);
                mFiles.add(file);
                added.add(file.getToken());
            }

            sort();
        }

        FileExplorerListener listener = mListener;
        if (listener != null) {
            for (int token : removed)
                listener.onDeleted(token);
            for (int token : added)
                listener.onAdded(token);
            for (int token : changed)
                listener.onChanged(token);
        }
    }

    public void sortBy(SortField field, boolean ascending) throws CoreMissingException {
        Session.checkCore();
        synchronized (this) {
            mSortField = field;
            mAscending = ascending;
            sort();
        }

        FileExplorerListener listener = mListener;
        if (listener != null)
            listener.onChanged(mToken);
    }

    private void sort() {
        final SortField field = mSortField;
        final boolean ascending = mAscending;
        Collections.sort(mFiles, new Comparator<FileExplorerFile>() {
            @Override
            public int compare(FileExplorerFile a, FileExplorerFile b) {
                int result = 0;
                if (field == SortField.SIZE)
                    result = Long.compare(a.mFile.length(), b.mFile.length());
                else if (field == SortField.MODIFIED)
                    result = Long.compare(a.mFile.lastModified(), b.mFile.lastModified());

                // Equal sizes or dates fall back to the name
                if (result == 0)
                    result = String.CASE_INSENSITIVE_ORDER.compare(a.mFile.getName(), b.mFile.getName());

                return ascending ? result : -result;
            }
        });
    }

    void deleteFile(int fileToken) {
        synchronized (this) {
            FileExplorerFile file = getFile(fileToken);
            if (file == null)
                return;
            if (!file.mFile.delete()) {
                Log.e("FileExplorer", "Could not delete " + file.mFile.getAbsolutePath());
                return;
            }
            mFiles.remove(file);
        }

        FileExplorerListener listener = mListener;
        if (listener != null)
            listener.onDeleted(fileToken);
    }

    void renameFile(int fileToken, String newName) {
        synchronized (this) {
            FileExplorerFile file = getFile(fileToken);
            if (file == null)
                return;
            File target = new File(mFolder, newName);
            if (target.exists() || !file.mFile.renameTo(target)) {
                Log.e("FileExplorer", "Could not rename " + file.mFile.getAbsolutePath() + " to " + newName);
                return;
            }
            file.mFile = target;
            sort();
        }

        FileExplorerListener listener = mListener;
        if (listener != null)
            listener.onRenamed(fileToken);
    }

    /**
     * One listener at a time; null removes it.
     */
    public void setFileExplorerListener(FileExplorerListener listener) {
        mListener = listener;
    }

    public boolean isFileTransferActive() {
        return mFileTransferActive;
    }

    public void setFileTransferActive(boolean active) {
        mFileTransferActive = active;
    }
}
