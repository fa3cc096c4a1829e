package com.zalmetix.library.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;
import com.zalmetix.library.common.adapter.SelectableListAdapter;
import com.zalmetix.library.common.fragment.ContentFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ActivityUtils {
	private static final int BUFFER = 2048;

	/*
	 * Checks whether given configuration is a large screen or not
	 */
	public static boolean isLargeScreen(Configuration toCheckConfig) {
		// Screen size constants are ordered, so XLARGE also counts as large.
		return ((toCheckConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	/*
	 * Checks whether given context's configuration is a large screen or not
	 */
	public static boolean isLargeScreen(Context context){
		return isLargeScreen(context.getResources().getConfiguration());
	}
	
	/*
	 * Checks whether given configuration is in landscape or not
	 */
	public static boolean isLandscape(Configuration toCheckConfig) {
		return(toCheckConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	/*
	 * Checks whether given context's configuration is landscape or not
	 */
	public static boolean isLandscape(Context context){
		return isLandscape(context.getResources().getConfiguration());
	}
	
	/*
	 * Checks whether given context's configuration is a large screen and is in portrait or not
	 */
	public static boolean isLargePortrait(Context context){
		return ActivityUtils.isLargeScreen(context) && !ActivityUtils.isLandscape(context);
	}

	/*
	 * Convenience to retrieve a pixels value from dp
	 */
	public static int getPixelsFromDp(Context context, int dpValue) {
		// The result is truncated, not rounded. At density 1.5, 5 dp gives 7.5, which becomes 7
		// px.
		return (int) (context.getResources().getDisplayMetrics().density * dpValue);
	}
	
	/*
	 * Convenience to retrieve a dp value from pixels
	 */
	public static int getDpfromPixels(Context context, int pixels) {
		// Truncated as well. At density 1.5, 7 px gives 4.67, which becomes 4 dp.
		return (int) (pixels / context.getResources().getDisplayMetrics().density);
	}

	/*
	 * Returns the display screen size of given activity
	 */
	public static Point getScreenSize(FragmentActivity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return new Point(width, height);
	}

	/*
	 * Convenience method to hide keyboard, given "genereic" context as parameter
	 */
	public static void hideKeyboard(Activity activity) {
		// With no focused view a null token is passed, and hideSoftInputFromWindow ignores it.
		if (activity != null)
			hideKeyboard(activity, activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken());
	}

	/*
	 * Convenience method to hide keyboard, given "specific context"
	 */
	public static void hideKeyboard(Activity activity, IBinder binder) {
		Log.d("ActivityUtils", "Keyboard hidden");
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(binder, 0);
		} catch (NullPointerException e) {
		}

	}

	/*
	 * Toggles the soft keyboard, forcing it to show
	 */
	public static void showKeyboard(Activity activity) {
		InputMethodManager imm;
		try {
			imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}
	
	/*
	 * Creates a {@link ContentFragment} from the given action string
	 */
	public static ContentFragment getFragmentFromAction(String action) {
		
		try {
		    // action must be the fully qualified name of a ContentFragment subclass with a public
		    // no-arg constructor. Lookup or construction failures return null, but a class of
		    // another type throws ClassCastException.
		    return (ContentFragment) Class.forName(action).newInstance();
		} catch (InstantiationException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Use this method to run a piece of code when a layout has finished calculating width and height.
	 * The listener is called once, on a new background thread, after the first global layout pass.
	 * You can check for correct values in the OnLayoutFinishedListenable interface
	 */
	public static void onLayoutFinished(final View view, final OnLayoutFinishedListenable listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass, so the listener removes itself to run
				// only once.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				new Thread() {
					@Override
					public void run() {
						// Runs off the main thread, so any view changes must be posted back to it.
						listener.onLayoutFinished();
					}
				}.start();
			}
		});
	}

	/*
	 * To Use {@link ActivityUtils#onLayoutFinished(View, OnLayoutFinishedListenable) onLayoutFinished} with this 
	 */
	public interface OnLayoutFinishedListenable {
		public void onLayoutFinished();
	}
	
	
	public static void sendFeedbackEmail(Context context ,OnDoneListener listener,String nsmTraceFilePath, String storeDBFilepath, String supportEmail, String subject, String content, String provider) throws ActivityNotFoundException {
		ArrayList<File> files = new ArrayList<File>();
		try {
			File anrfiles = new File("/data/anr");
			// listFiles() yields null when the directory can't be read; the resulting exception is
			// swallowed and this step is skipped.
			for (File path : anrfiles.listFiles()) {
				files.add(path);
			}
		} catch (Exception e) {
		}

		try {
			ArrayList<Long> lastModifieds = new ArrayList<Long>();
			File tombfiles = new File("/data/tombstones");
			for (File tomb : tombfiles.listFiles()) {
				lastModifieds.add(tomb.lastModified());
			}
			Collections.sort(lastModifieds);
			// Keeps only the two newest timestamps. With tombstones at 10, 20 and 30, files
			// modified at 20 or later are added. Equal timestamps can add more than two files.
			// With no tombstones, get(0) throws and nothing is added.
			while (lastModifieds.size() > 2) {
				lastModifieds.remove(0);
			}
			for (File tomb : tombfiles.listFiles()) {
				if (tomb.lastModified() >= lastModifieds.get(0)) {
					files.add(tomb);
				}
			}
		} catch (Exception e) {
		}

		files.add(new File(nsmTraceFilePath));
		files.add(new File(storeDBFilepath));
		Log.stopLog();
		try {
			Log.startLog();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			File dir = new File(Log.LOG_DIRECTORY);
			if (dir.exists() && dir.isDirectory()) {

				// Only files whose names start with these prefixes are sent.
				for (File file : dir.listFiles()) {
					if (file.getName().startsWith("decatur") || file.getName().startsWith("druidhill")) {
						files.add(file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// In the app's own cache folder, which other apps can't read; the mail app gets the file
		// through the provider
		String outfile = context.getCacheDir() + "/logs.zip";
		zip(files, outfile);

		File toSend = new File(outfile);
		if (toSend.exists()) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { supportEmail });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, content);

			// provider must be a FileProvider authority whose paths cover the zip location;
			// otherwise getUriForFile throws IllegalArgumentException.
			emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, provider, toSend));
			context.startActivity(emailIntent);
		}
		// Called whether or not the zip was written, but not when startActivity throws.
		listener.onDone();
	}

	// Method to compress the logs into a zip file
	public static void zip(ArrayList<File> files, String zipFile) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			// Missing or unreadable files are logged and skipped, so one bad path doesn't stop the
			// archive.
			for (File file : files) {
				try {
					if (file.exists()) {
						String path = file.getAbsolutePath();

						Log.v("Compress", "Adding: " + path);
						FileInputStream fi = new FileInputStream(path);
						origin = new BufferedInputStream(fi, BUFFER);
						try {
							// Entries use the bare file name, so a second file with the same name
							// makes putNextEntry throw a duplicate-entry ZipException, and that
							// file is skipped.
							ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
							out.putNextEntry(entry);
							int count;

							while ((count = origin.read(data, 0, BUFFER)) != -1) {
								out.write(data, 0, count);

							}
						} finally {
							origin.close();
						}
					} else {
						Log.d("FeedbackDialogFragment", file.getAbsolutePath() + " doesn't exist");
					}
				} catch (Exception e2) {
					Log.d("FeedbackDialogFragment", "Error adding log file: " + file.getAbsolutePath() + ", " + e2.getLocalizedMessage());
				}
			}

			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface OnDoneListener{
		public void onDone();
	}

	public static LinearLayout getDropdownView(Context context, LayoutInflater inflater , int distanceFromRight, String title, SelectableListAdapter adapter, final View.OnClickListener[] listener){
		LinearLayout dropdown = (LinearLayout) inflater.inflate(R.layout.component_view_actionbar_dropdown, null);
		TextView dropdownTitle = (TextView) dropdown.findViewById(R.id.title);
		ListView dropdownListView = (ListView) dropdown.findViewById(R.id.dropdownListView);
		View dropdownRightSpacer = dropdown.findViewById(R.id.rightSpacer);
		dropdownListView.setAdapter(adapter);
		
		dropdownListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// listener must have an entry for every adapter position, indexed the same way.
				listener[position].onClick(view);
				
			}
		});
		
		dropdownTitle.setText(title);

		// Spacer width is distanceFromRight action bar widths. For example, 2 gives twice
		// actionbar_compat_width.
		dropdownRightSpacer.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_width) * distanceFromRight, 0));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		dropdown.setLayoutParams(params);
		// Starts hidden; the caller decides when to show it.
		dropdown.setVisibility(View.GONE);
		
		return dropdown;
	}
}
