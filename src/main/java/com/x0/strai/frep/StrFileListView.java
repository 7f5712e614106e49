/*
 * Shows a browsable list of the files and folders on device storage, with back, forward and up
 * buttons, a sort button and an optional action button. The list is refilled from currentDir by
 * reloadFiles after each move; navigateTo, goBack and goForward keep the two history stacks, and
 * openPath resets them. Extension filters pick which files are listed, and image rows can show
 * thumbnails that ThumbnailTask decodes in the background into a shared cache. When a preference
 * name is set, the current folder, sort mode and ellipsis mode are saved to SharedPreferences on
 * file or action clicks and restored by setPreferenceName. onFinishInflate must run before
 * anything that calls updateButtons, because that is where the buttons are looked up.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Stack;

public class StrFileListView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Absolute path of the primary external storage, read once when the class loads; root checks
	 * compare against this string.
	 */
	private static String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	Button backButton;
	Button upButton;
	Button forwardButton;
	Button setDirButton;
	Button sortButton;
	TextView titleView;
	TextView pathView;
	ListView listView;
	File currentDir;
	File rootDir;
	/**
	 * A readable storage folder outside externalRoot, found by setStartPath; while it is null the
	 * up button is disabled at the storage root.
	 */
	File secondaryStorageDir = null;
	/**
	 * History of folders left by navigation; forwardStack holds the folders left by goBack.
	 */
	Stack<File> backStack = null;
	Stack<File> forwardStack = null;
	FileAdapter adapter = null;
	CharSequence title;
	AdapterView.OnItemClickListener fileClickListener = null;
	OnClickListener setDirListener = null;
	boolean hideDotFiles = true;
	boolean thumbnailsEnabled = false;
	/**
	 * Index 0 to 5 into createComparator, cycled by the sort button; the ellipsis mode is kept
	 * within 0 to 2 by setEllipsizeMode.
	 */
	int sortMode = 0;
	int ellipsisMode = 0;
	/**
	 * Stays null until setSortMode runs; until then reloadFiles leaves files ahead of folders in
	 * listing order.
	 */
	Comparator<File> sortComparator = null;
	/**
	 * By default only files ending in .png (any case) are listed; a null or empty array lets every
	 * extension through.
	 */
	String[] allowExtensions = new String[] {
		".png"
	};
	String[] denyExtensions = null;
	String startPath;
	int defaultIconRes = android.R.drawable.ic_menu_crop;
	int thumbWidth = 72;
	int thumbHeight = 72;
	/**
	 * Created only by enableThumbnails; while null, getCachedBitmap returns null and cacheBitmap
	 * does nothing.
	 */
	BitmapLruCache<String, Bitmap> thumbCache = null;
	/**
	 * Top of the storage tree; at this path or at externalRoot the up button becomes a storage
	 * switch instead of moving to the parent.
	 */
	private String storageRoot = "/storage";
	SharedPreferences prefs = null;
	String prefName = null;

	public StrFileListView(Context context) {
		super(context);
		initFields();
	}
	public StrFileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFields();
	}

	public StrFileListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFields();
	}

	/**
	 * Builds the cache key from path and size, e.g. "/a/b.png", 72, 72 gives "/a/b.png:w:72:h:72",
	 * so one file at two sizes gets two cache entries.
	 */
	public static String thumbnailKey(final String path, final int width, final int height) {
		return new StringBuilder().append(path).append(":w:").append(width)
				.append(":h:").append(height).toString();

	}

	/**
	 * Every comparator puts folders before files and orders two items of the same kind by one
	 * field: 0 name A to Z, 1 name Z to A, 2 oldest first, 3 newest first, 4 smallest first, 5
	 * largest first. Any other mode falls back to mode 0, and a null argument compares as equal.
	 */
	private static Comparator<File> createComparator(final int mode) {
		switch (mode) {
		case 1: //desc
			return new Comparator<File>() {
				public int compareFiles(File lhs, File rhs) {
					if (lhs == null || rhs == null) {
						return 0;
					}
					if ((lhs.isDirectory() && rhs.isDirectory()) || (!lhs.isDirectory() && !rhs.isDirectory())) {
						return rhs.getName().compareTo(lhs.getName());
					} else if (lhs.isDirectory() && !rhs.isDirectory()) {
						return -1;
					}
					return 1;
				}

				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}
			};
		case 2: //asc
			return new Comparator<File>() {
				public int compareFiles(File lhs, File rhs) {
					if (lhs == null || rhs == null) {
						return 0;
					}
					if ((lhs.isDirectory() && rhs.isDirectory()) || (!lhs.isDirectory() && !rhs.isDirectory())) {
						return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
					} else if (lhs.isDirectory() && !rhs.isDirectory()) {
						return -1;
					}
					return 1;
				}

				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}
			};
		case 3: //desc
			return new Comparator<File>() {
				public int compareFiles(File lhs, File rhs) {
					if (lhs == null || rhs == null) {
						return 0;
					}
					if ((lhs.isDirectory() && rhs.isDirectory()) || (!lhs.isDirectory() && !rhs.isDirectory())) {
						return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
					} else if (lhs.isDirectory() && !rhs.isDirectory()) {
						return -1;
					}
					return 1;
				}

				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}
			};
		case 4: //asc
			return new Comparator<File>() {
				public int compareFiles(File lhs, File rhs) {
					if (lhs == null || rhs == null) {
						return 0;
					}
					if ((lhs.isDirectory() && rhs.isDirectory()) || (!lhs.isDirectory() && !rhs.isDirectory())) {
						return Long.valueOf(lhs.length()).compareTo(rhs.length());
					} else if (lhs.isDirectory() && !rhs.isDirectory()) {
						return -1;
					}
					return 1;
				}

				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}
			};
		case 5: //desc
			return new Comparator<File>() {
				public int compareFiles(File lhs, File rhs) {
					if (lhs == null || rhs == null) {
						return 0;
					}
					if ((lhs.isDirectory() && rhs.isDirectory()) || (!lhs.isDirectory() && !rhs.isDirectory())) {
						return Long.valueOf(rhs.length()).compareTo(lhs.length());
					} else if (lhs.isDirectory() && !rhs.isDirectory()) {
						return -1;
					}
					return 1;
				}

				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}
			};
		case 0: //asc
		default:
			return new Comparator<File>() {
				public int compareFiles(File lhs, File rhs) {
					if (lhs == null || rhs == null) {
						return 0;
					}
					if ((lhs.isDirectory() && rhs.isDirectory()) || (!lhs.isDirectory() && !rhs.isDirectory())) {
						return lhs.getName().compareTo(rhs.getName());
					} else if (lhs.isDirectory() && !rhs.isDirectory()) {
						return -1;
					}
					return 1;
				}

				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}
			};
		}

	}
	
	

	private static boolean isReadableDir(File dir) {
		return (dir != null && dir.exists() && dir.isDirectory() && dir.canRead());
	}
	
	/**
	 * Walks up from path while the parent is readable and is not "/", and returns the highest
	 * folder reached. For "/storage/emulated/0" this gives "/storage" if "/storage/emulated" and
	 * "/storage" can be read, but "/storage/emulated/0" itself if "/storage/emulated" cannot.
	 */
	private static String findTopReadableDir(String path) {
		if (path == null) {
			return null;
		}
		File current = new File(path);
		File parent = current.getParentFile();
		while (parent != null && !parent.getAbsolutePath().equals("/") && parent.canRead()) {
			current = parent;
			parent = current.getParentFile();
		}
		return current.getAbsolutePath();
	}

	/**
	 * Returns false for anything that is not a regular file and for names of one character. With
	 * both lists empty, any file passes. Otherwise the text from the last dot is the extension,
	 * compared ignoring case: it must be in the allow list, when one is set, and not in the deny
	 * list, when one is set. Names with no dot, or whose only dot is the first character such as
	 * ".nomedia", are rejected.
	 */
	private boolean matchesFilter(File f) {
		boolean result = false;
		if (f != null && f.isFile()) {
			String fileName = f.getName();
			if (fileName != null && fileName.length() > 1) {
				boolean isAllowExtension = (allowExtensions == null || allowExtensions.length <= 0);
				boolean isDenyExtension = (denyExtensions == null || denyExtensions.length <= 0);
				if (isAllowExtension && isDenyExtension) {
					return true;
				}
				int index = fileName.lastIndexOf(".");
				if (index > 0 && index < fileName.length()) {
					String ext = fileName.substring(index);
					if (!isAllowExtension) {
						int length = allowExtensions.length;
						for (int i=0; i<length; i++) {
							if (ext.equalsIgnoreCase(allowExtensions[i])) {
								isAllowExtension = true;
								break;
							}
						}
					}
					if (!isDenyExtension) {
						int length = denyExtensions.length;
						// From here isDenyExtension means "passes the deny list": it starts true
						// and turns false on a match.
						isDenyExtension = true;
						for (int i=0; i<length; i++) {
							if (ext.equalsIgnoreCase(denyExtensions[i])) {
								isDenyExtension = false;
								break;
							}
						}
					}
					if (isAllowExtension && isDenyExtension) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Shared by all three constructors. The adapter is created here, before onFinishInflate hands
	 * it to the list view, and the start path and root begin at external storage.
	 */
	private void initFields() {
		backStack = new Stack<File>();
		forwardStack = new Stack<File>();
		prefs = getContext().getSharedPreferences("strfilelist", Context.MODE_PRIVATE);
		adapter = new FileAdapter(getContext());
		startPath = externalRoot;
		currentDir = rootDir = new File(startPath);

		secondaryStorageDir = null;
		storageRoot = findTopReadableDir(externalRoot);
	}

	/**
	 * Enables back and forward only when their stacks are non-empty, sets the sort icon for
	 * sortMode, and turns the up button into a storage switch at either root. It reads each button
	 * directly, so it can run only after onFinishInflate has assigned them.
	 */
	private void updateButtons() {
		boolean atStorageRoot = false;
		if (backStack != null && backStack.size() > 0) {
			backButton.setEnabled(true);
		} else {
			backButton.setEnabled(false);
		}
		if (forwardStack != null && forwardStack.size() > 0) {
			forwardButton.setEnabled(true);
		} else {
			forwardButton.setEnabled(false);
		}
		switch (sortMode) {
		case 1:
			sortButton.setBackgroundResource(R.drawable.ic_menu_sortdesc_alpha);
			break;
		case 2:
			sortButton.setBackgroundResource(R.drawable.ic_menu_sortasc_time);
			break;
		case 3:
			sortButton.setBackgroundResource(R.drawable.ic_menu_sortdesc_time);
			break;
		case 4:
			sortButton.setBackgroundResource(R.drawable.ic_menu_sortasc_size);
			break;
		case 5:
			sortButton.setBackgroundResource(R.drawable.ic_menu_sortdesc_size);
			break;
		case 0:
		default: //a-z
			sortButton.setBackgroundResource(R.drawable.ic_menu_sortasc_alpha);
			break;
		}
		if (externalRoot.equals(currentDir.getAbsolutePath()) ||
				storageRoot.equals(currentDir.getAbsolutePath())) {
			atStorageRoot = true;
		}
		upButton.setText((atStorageRoot) ? R.string.s_change : R.string.s_up);
		
		
		// At a root with no secondary storage there is nowhere to switch to, so up is disabled.
		if (currentDir == null || (atStorageRoot && secondaryStorageDir == null)) {
			upButton.setEnabled(false);
		}
		else {
			upButton.setEnabled(true);
		}
		// The action button is shown only after setActionButton has supplied a listener; its text
		// is the title given there.
		if (setDirListener != null && setDirButton != null) {
			setDirButton.setText(title);
			setDirButton.setVisibility(View.VISIBLE);
		} else {
			setDirButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the adapter from currentDir. Folders starting with a dot are dropped while
	 * hideDotFiles is set, and everything else goes through matchesFilter. Files are added before
	 * folders, and the comparator then re-sorts them if one is set. If listFiles returns null, for
	 * example for an unreadable folder, the method returns early with an empty list and the
	 * buttons are not refreshed.
	 */
	private void reloadFiles() {
		if (currentDir == null) {
			currentDir = Environment.getExternalStorageDirectory();
		}
		adapter.clear();
		File[] allFiles = null;
		if (currentDir != null) {
			allFiles = currentDir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File f) {
					if (f == null) {
						return false;
					}
					if (hideDotFiles && f.isDirectory()) {
						// Folders are accepted only in this branch; matchesFilter rejects anything
						// that is not a regular file.
						return f.getName() == null || !(f.getName().startsWith("."));
					}
					return matchesFilter(f);
				}
			});
			pathView.setText(currentDir.getAbsolutePath() + File.separator);
			final int N;
			int i;
			if (allFiles == null) {
				return;
			}
			N = allFiles.length;
			for (i=0; i<N; i++) {
				if (allFiles[i].isFile()) {
					adapter.add(allFiles[i]);
				}
			}
			for (i=0; i<N; i++) {
				if (allFiles[i].isDirectory()) {
					adapter.add(allFiles[i]);
				}
			}
		}
		if (sortComparator != null) {
			adapter.sort(sortComparator);
		}
		updateButtons();
	}

	/**
	 * Appends only the regular files, in the current display order, to fileList and returns how
	 * many were added; folders are skipped and a null list gives 0.
	 */
	public int collectFiles(ArrayList<File> fileList) {
		if (fileList == null) {
			return 0;
		}
		int count = adapter.getCount();
		int collected = 0;
		for (int i=0; i<count; i++) {
			File f = adapter.getItem(i);
			if (f != null && f.isFile()) {
				fileList.add(f);
				collected++;
			}
		}
		return collected;
	}

	/**
	 * Wraps out-of-range values so that repeated increments cycle 0, 1, 2, 0; for example 3
	 * becomes 0 and -1 becomes 2. When update is false, only the field changes.
	 */
	public void setEllipsizeMode(int mode, boolean update) {
		if (mode < 0) {
			mode = 2;
		} else if (mode > 2) {
			mode = 0;
		}
		ellipsisMode = mode;
		if (update && adapter != null) {
			adapter.notifyDataSetChanged();
			updateButtons();
		}
	}

	public void setActionButton(CharSequence bapDirTitle, OnClickListener setDirListener) {
		this.title = bapDirTitle;
		this.setDirListener = setDirListener;
		updateButtons();
	}

	public void cacheBitmap(String key, Bitmap bitmap) {
		if (thumbCache == null) {
			return;
		}
		thumbCache.put(key, bitmap);
	}

	/**
	 * Sets the start directory if it is readable and optionally looks for a secondary storage directory.
	 * @param startPath the new start directory
	 * @param checkSecondaryStorage whether to look for a secondary storage directory
	 */
	public void setStartPath(String startPath, boolean checkSecondaryStorage) {
		// An unreadable path is ignored and the previous startPath is kept, but the secondary
		// storage search below still runs.
		File newPath = new File(startPath);
		if (isReadableDir(newPath)) {
			this.startPath = startPath;
		}
		
		// Reset first so that a call with checkSecondaryStorage false also drops any earlier
		// secondary storage.
		secondaryStorageDir = null;
		if (checkSecondaryStorage) {
			if (Build.VERSION.SDK_INT >= 19) {
				File[] externalDirs = getContext().getExternalFilesDirs(null);
				//Looking for a secondary storage.
				if (externalDirs != null) {
					for (File dir : externalDirs) {
						//it needs to be outside the primary storage so we can give "up" option on root dir.
						if (dir != null && isReadableDir(dir) && !dir.getAbsolutePath().startsWith(externalRoot)) {
							secondaryStorageDir = dir;
							//guess the top of storage directory and
							//let the user to see both internal and secondary storage
							storageRoot = findTopReadableDir(secondaryStorageDir.getAbsolutePath());
							break;
						}
					}
				}
			} else {
				// On older systems a single fixed folder is tried as secondary storage and used
				// directly as storageRoot.
				File candidate = new File("/mnt/sdcard2");
				if (isReadableDir(candidate)) {
					secondaryStorageDir = candidate;
					storageRoot = secondaryStorageDir.getAbsolutePath();
				}
			}
		}
	}

	/**
	 * Pops the most recent back entry. If it is still readable, the current folder is moved to the
	 * forward stack. If not, the entry is discarded, the buttons are refreshed and a toast is
	 * shown.
	 */
	public boolean goBack() {
		File dir = backStack.pop();
		if (isReadableDir(dir)) {
			forwardStack.push(currentDir);
			currentDir = dir;
			reloadFiles();
			return true;
		}
		updateButtons();
		Toast.makeText(getContext(), R.string.toast_failtoback, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Keeps the history linear. Moving to the folder on top of the back stack pops it, and moving
	 * to the one on top of the forward stack pops that. Moving anywhere else clears the forward
	 * history. In each case the folder being left is then pushed onto the back stack.
	 */
	public boolean navigateTo(File dir) {
		if (isReadableDir(dir)) {
			if (backStack.size() > 0 && backStack.peek().equals(dir)) {
				backStack.pop();
			} else if (forwardStack.size() > 0 && forwardStack.peek().equals(dir)) {
				forwardStack.pop();
			} else {
				forwardStack.clear();
			}
			backStack.push(currentDir);
			currentDir = dir;
			reloadFiles();
			return true;
		}
		Toast.makeText(getContext(), R.string.toast_invalidpath, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Jumps to sdDir as a new root, clearing both history stacks; returns false and changes
	 * nothing if it is not a readable folder.
	 */
	public boolean openPath(String sdDir) {
		File dir = new File(sdDir);
		if (isReadableDir(dir)) {
			pathView.setText(dir.getAbsolutePath() + File.separator);
			currentDir = dir;
			rootDir = dir;
			backStack.clear();
			forwardStack.clear();
			reloadFiles();
			return true;
		}
		return false;
	}

	public Bitmap getCachedBitmap(String key) {
		if (thumbCache == null) {
			return null;
		}
		return thumbCache.get(key);
	}


	/**
	 * Wraps the mode so the sort button cycles through 0 to 5, for example 6 becomes 0. Re-sorting
	 * here only reorders the loaded items and does not reread the folder.
	 */
	public void setSortMode(int mode, boolean update) {
		if (mode < 0) {
			mode = 5;
		} else if (mode > 5) {
			mode = 0;
		}
		sortComparator = createComparator(mode);
		sortMode = mode;
		if (update && adapter != null) {
			adapter.sort(sortComparator);
			updateButtons();
		}
	}

	public boolean goForward() {
		File dir = forwardStack.pop();
		if (isReadableDir(dir)) {
			backStack.push(currentDir);
			currentDir = dir;
			reloadFiles();
			return true;
		}
		updateButtons();
		Toast.makeText(getContext(), R.string.toast_failtoforward, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Thumbnail side is 48 density-independent pixels rounded to the nearest pixel, e.g. density
	 * 2.0 gives (int)(96.5) = 96. The cache is given one sixteenth of the maximum heap, but at
	 * least 512 KB, e.g. a 64 MB heap gives 4 MB.
	 */
	public void enableThumbnails() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		thumbnailsEnabled = true;
		thumbWidth = (int)(48 * metrics.density + 0.5f);
		thumbHeight = thumbWidth;
		long availableMem = Runtime.getRuntime().maxMemory()/16;
		if (availableMem < 512 * 1024) {
			availableMem = 512 * 1024;
		}
		int thumbCacheSize = (int) availableMem;
		thumbCache = new BitmapLruCache<String, Bitmap>(thumbCacheSize) {
			@Override
			protected int bitmapSize(final String path, final Bitmap bitmap) {
				// Each entry is measured as bytes per row times rows, the pixel memory of the
				// bitmap.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Thumbnails are switched off unless useThumbnail is true; a resId of 0 or less keeps the
	 * current icon.
	 */
	public void setDefaultIcon(int resId, boolean useThumbnail) {
		thumbnailsEnabled = false;
		if (resId > 0) {
			defaultIconRes = resId;
		}
		if (useThumbnail) {
			enableThumbnails();
		}
	}

	public File getCurrentPath() {
		return currentDir;
	}

	public int getScrollFirstItemPos() {
		int firstPos = listView.getFirstVisiblePosition();
		return firstPos;
	}

	/**
	 * Pixel offset of the first visible row's top edge below the list padding, negative when that
	 * row is partly scrolled off; it is 0 when the list has no rows.
	 */
	public int getScrollFirstTopPos() {
		int off = 0;
		View h = listView.getChildAt(0);
		if (h != null) {
			off = h.getTop() - listView.getPaddingTop();
		}
		return off;
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			goBack();
		} else if (v == forwardButton) {
			goForward();
		} else if (v == upButton) {
			// Up normally goes to the parent folder. At a storage root with secondary storage
			// present, it switches storage: from primary storage to the secondary folder, and from
			// storageRoot back to startPath.
			File target;
			String path = currentDir.getAbsolutePath();
			if (secondaryStorageDir != null && (externalRoot.equals(path) ||
					storageRoot.equals(path))) {
				if (path.equals(externalRoot)) {
					target = secondaryStorageDir;
				} else {
					target = new File(startPath);
				}
			} else {
				target = currentDir.getParentFile();
			}
			navigateTo(target);
		} else if (v == sortButton) {
			setSortMode(sortMode + 1, true);
		} else if (v == setDirButton) {
			// Saves the folder, sort mode and ellipsis mode under prefName, prefName + "srt" and
			// prefName + "ell" before calling the caller's listener, so setPreferenceName can
			// restore them.
			if (prefs != null && prefName != null && prefName.length() > 0) {
				prefs.edit()
				.putString(prefName, getCurrentPath().getAbsolutePath())
				.putInt(prefName + "srt", sortMode)
				.putInt(prefName + "ell", ellipsisMode).commit();
			}
			if (setDirListener != null) {
				setDirListener.onClick(v);
			}
		}
	}

	/**
	 * Finds the child views from the inflated layout and wires the listeners. The first
	 * updateButtons call happens here because the buttons are only assigned here.
	 */
	@Override
	protected void onFinishInflate() {
		backButton = (Button)findViewById(R.id.button_back);
		upButton = (Button)findViewById(R.id.button_up);
		forwardButton = (Button)findViewById(R.id.button_forward);
		setDirButton = (Button)findViewById(R.id.button_setdir);
		sortButton = (Button)findViewById(R.id.button_sort);
		titleView = (TextView)findViewById(R.id.tv_title);
		pathView = (TextView)findViewById(R.id.text_path);
		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		backButton.setOnClickListener(this);
		upButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		setDirButton.setOnClickListener(this);
		sortButton.setOnClickListener(this);
		sortButton.setOnLongClickListener(this);
		updateButtons();
		super.onFinishInflate();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Folders are opened inside the view. For a file, its parent folder and the display modes
		// are saved first, and then the click is passed on unchanged to the caller's listener.
		File file = adapter.getItem(position);
		if (file.isDirectory()) {
			navigateTo(file);
		} else {
			if (prefs != null && prefName != null && prefName.length() > 0) {
				prefs.edit().putString(prefName, file.getParent())
				.putInt(prefName + "srt", sortMode)
				.putInt(prefName + "ell", ellipsisMode).commit();
			}
			if (fileClickListener != null) {
				fileClickListener.onItemClick(parent, view, position, id);
			}
		}

	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the sort button cycles the ellipsis mode instead of the sort order.
		if (v == sortButton) {
			setEllipsizeMode(ellipsisMode + 1, true);
			return true;
		}
		return false;
	}

	public void setFileExtensionAllowFilter(String[] exts) {
		allowExtensions = exts;
	}

	public void setFileExtensionDenyFilter(String[] exts) {
		denyExtensions = exts;
	}

	public void setOnFileItemClickListener(AdapterView.OnItemClickListener onFileItemClickListener) {
		fileClickListener = onFileItemClickListener;
	}

	/**
	 * Must run after construction, since it reads prefs. It restores the sort and ellipsis modes,
	 * then opens the saved folder. If that fails it tries startPath, and then primary external
	 * storage.
	 */
	public void setPreferenceName(String prefName) {
		this.prefName = prefName;
		String lastPath = prefs.getString(this.prefName, null);
		setSortMode(prefs.getInt(this.prefName + "srt", 0), false);
		setEllipsizeMode(prefs.getInt(this.prefName + "ell", 0), false);
		if (!openPath(lastPath == null ? startPath: lastPath) && !openPath(startPath)) {
			openPath(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
	}

	public void setTitle(int resId) {
		if (titleView != null) {
			titleView.setText(resId);
		}
	}

	/**
	 * Loads one thumbnail off the UI thread. doInBackground decodes or reuses the bitmap, and
	 * onPostExecute places it on the row's image view if that view still shows the same file.
	 */
	public class ThumbnailTask extends AsyncTask {
		private ImageView imageView = null;
		private String cacheKey = null;
		private String filePath = null;
		private int reqWidth = 0;
		private int reqHeight = 0;
		public ThumbnailTask(String filePath, ImageView imageView, String key, int reqWidth, int reqHeight) {
			this.imageView = imageView;
			this.filePath = filePath;
			this.cacheKey = key;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}

		/**
		 * Picks the larger rounded-up ratio of image size to requested size, so both sides fit.
		 * For 1000x600 into 96x96: 1000/96 = 10 remainder 40 gives 11, 600/96 = 6 remainder 24
		 * gives 7, so 11 is used. Clearing inJustDecodeBounds makes the next decode produce
		 * pixels.
		 */
		private void computeSampleSize(BitmapFactory.Options options) {
			if (reqWidth != 0 && reqHeight != 0) {
				int candidate = options.outWidth / reqWidth;
				if ((options.outWidth % reqWidth) > 0) {
					candidate += 1;
				}
				int candidate2 = options.outHeight / reqHeight;
				if ((options.outHeight % reqHeight) > 0) {
					candidate2 += 1;
				}
				if (candidate > candidate2) {
					options.inSampleSize = candidate;
				} else {
					options.inSampleSize = candidate2;
				}
			} else {
				options.inSampleSize = 1;
			}
			options.inJustDecodeBounds = false;
		}

		protected Bitmap loadThumbnail(String ... dir) {
			Bitmap bitmap = null;
			// Locking on the outer view lets only one task decode at a time, so a second task for
			// the same key finds the first task's result in the cache instead of decoding again.
			synchronized (StrFileListView.this) {
				bitmap = getCachedBitmap(cacheKey);
				if (bitmap != null) { //a thread in the queue with same thumbnail
					return bitmap;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first decode reads only the image dimensions into options, which
				// computeSampleSize needs.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				computeSampleSize(options);
				bitmap = BitmapFactory.decodeFile(filePath, options);
				if (bitmap != null) {
					cacheBitmap(cacheKey, bitmap);
				}
				return bitmap;
			}
		}

		protected void showThumbnail(Bitmap bitmap) {
			if (imageView == null) {
				return;
			}
			// Rows are recycled, so the tag may now hold another file's key; in that case the
			// result is dropped so it cannot overwrite a newer row.
			Object key = imageView.getTag();
			if (cacheKey.equals(key)) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
				}
				imageView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadThumbnail((String[])params);
		}
		@Override
		protected void onPostExecute(Object result) {
			showThumbnail((Bitmap)result);
		}
	}

	private class FileAdapter extends ArrayAdapter<File> {
		private LayoutInflater inflater;

		public FileAdapter(Context context) {
			super(context, 0);
			inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Recognizes .png, .bmp, .jpg and .jpeg, ignoring case. Names shorter than four
		 * characters, or with no dot after the first character, do not count.
		 */
		private boolean isImageFile(final File file) {
			boolean result = false;
			if (file != null && file.isFile()) {
				String fileName = file.getName();
				if (fileName != null && fileName.length() >= 4) {
					int extIndex = fileName.lastIndexOf(".");
					if (extIndex > 0 && extIndex < fileName.length()) {
						fileName = fileName.substring(extIndex);
						if (fileName.equalsIgnoreCase(".png") || fileName.equalsIgnoreCase(".bmp")
								|| fileName.equalsIgnoreCase(".jpg") || fileName.equalsIgnoreCase(".jpeg")) {
							result = true;
						}
					}
				}
			}
			return result;
		}


		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			
			final File entry = getItem(pos);
			// Reuses convertView only when it is a row of the expected type; otherwise a fresh row
			// is inflated.
			StrFileListRow row = (convertView != null
					&& convertView instanceof StrFileListRow) ? (StrFileListRow)convertView : null;
			if (row == null) {
				row = (StrFileListRow)inflater.inflate(R.layout.filelistrow, parent, false);
			}
			if (row == null) {
				return null;
			}
			if (entry == null) {
				return null;
			}
			// Folders get a trailing separator. The second line is the modification time, with
			// files prefixed by whole kilobytes rounded down, e.g. 1536 bytes shows "1kb "
			// followed by the date.
			String entryName = entry.getName();
			entryName = new StringBuilder().append(entryName)
					.append((entry.isDirectory()) ? File.separator: "")
					.toString();
			String entryLength = SimpleDateFormat.getDateTimeInstance().format(new Date(entry.lastModified()));
			int iconResId = defaultIconRes;
			if (entry.isDirectory()) {
				iconResId = R.drawable.ic_folder;
			} else {
				entryLength = new StringBuilder().append((int)(entry.length()/1024)).append("kb ").append(entryLength).toString();
			}
			if (thumbnailsEnabled && isImageFile(entry)) {
				ImageView imageView = row.getIconImageView();
				if (imageView != null) {
					String cacheKey = thumbnailKey(entry.getAbsolutePath(), thumbWidth, thumbHeight);
					// The tag records which file this image view is for, so a late ThumbnailTask
					// can check it before setting the image.
					imageView.setTag(cacheKey);
					Bitmap cachedBitmap = getCachedBitmap(cacheKey);
					if (cachedBitmap != null) {
						row.setRowDrawable(new BitmapDrawable(getResources(), cachedBitmap), entryName, entryLength);
					} else { //show the default icon until the thumbnail is loaded.
						try {
							row.setRowResources(iconResId, entryName, entryLength);
							ThumbnailTask thumbTask = new ThumbnailTask(entry.getAbsolutePath(), imageView, cacheKey, thumbWidth, thumbHeight);
							thumbTask.execute(new String[] {cacheKey});
						} catch (Exception e) {
							row.setRowResources(android.R.drawable.ic_delete, entryName, entryLength);
						}
					}
				}
			} else {
				row.setRowResources(iconResId, entryName, entryLength);
			}
			TextUtils.TruncateAt at = null;
			// setEllipsizeMode keeps ellipsisMode within 0 to 2, so the default branch, which
			// returns without setting an ellipsis, is reached only if the field is assigned
			// directly.
			switch (ellipsisMode) {
			case 0:
				at = TextUtils.TruncateAt.END; break;
			case 1:
				at = TextUtils.TruncateAt.START; break;
			case 2:
				at = TextUtils.TruncateAt.MIDDLE; break;
			default:
				return row;
			}
			row.setEllipsize(at);
			return row;
		}
	}
}
