/*
 * A selection editor over a scaled bitmap: the user picks a rectangle, one point, two points or a
 * point set on an ImageRectView, mirrored in one or two StrEditPoint coordinate fields, and the
 * result is packed into an ImageStore.Entry by buildImageInfo. Both editors write into the shared
 * selectedRect, and syncPoints then clamps it and pushes it back to the view and the fields. The
 * int mode picks the behaviour: 1, 2 and 5 are point modes, and 3, 4 and 0 are rectangle modes.
 * The color-mask and auto-frame dialogs share one dialog field and a dialogDismissed flag, and run
 * their heavy work on worker threads that post UI refreshes through handler. onFinishInflate must
 * run before setMode or setImage, because those use the looked-up child views without null checks.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The panel registers itself as the listener for its buttons, the spinner, the rect view and both
 * point fields, so every user change is handled here and ends up in selectedRect.
 */
public class EditImageView extends RelativeLayout
implements View.OnClickListener, AdapterView.OnItemSelectedListener, ImageRectView.OnRectChangedListener, ImageRectView.OnColorChangedListener, StrEditPoint.OnPointChangedListener
{
	ImageRectView rectView;
	StrEditPoint topLeftPoint;
	StrEditPoint bottomRightPoint;
	Button cancelButton;
	Button applyButton;
	Button alphaButton;
    Spinner modeSpinner;
    Button autoFrameButton;
    ImageButton settingsButton;
    Button colorMaskButton;
    FrameLayout colorFrame;
	View.OnClickListener positiveListener;
	View.OnClickListener cancelListener;
	/**
	 * Coordinates are in scaled-image pixels. In point modes left/top hold the main point and
	 * right/bottom the second point; in rectangle modes this is the selection itself.
	 */
	Rect selectedRect;
	/**
	 * Snapshot of the selection taken on the first setImage or on every setSelectedRect;
	 * syncToView restores from it on reset.
	 */
	Rect originalRect;
	TextView titleView;
	ArrayList<Point> intermediates;
	/**
	 * 1, 2 and 5 are point modes (mode 1 uses only left/top); every other value is treated as a
	 * rectangle mode by the branches below.
	 */
	int mode = 0;
	private String[] modeNames;
	ImageStore.Entry imageInfo;
	int baseRotation;
	/**
	 * -1 means no id; setImage only stores values above 0, and the entry uses the id only when no
	 * imageName is set.
	 */
	long imageId;
	String imageName;
	ScaledBitmap image;
	/**
	 * Created on the constructing thread, so toasts and button refreshes posted from worker
	 * threads run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the "frepcalib" preferences in setMode; when false, choosing any spinner position
	 * other than 0 shows a calibration warning, but the mode still changes.
	 */
	private boolean calibrated = false;
	/**
	 * Last color reported by rectView; it fills the swatch and is the color used by the color-mask
	 * button.
	 */
	private int currentColor = 0;
	/**
	 * Color-matching tolerance; 16 is only the fallback when no value was saved under
	 * "editimagetolerance".
	 */
	private int tolerance = 16;

	public EditImageView(Context context)
	{
		super(context);
		init();
	}

	public EditImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public EditImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors; resets the selection and image state and reads the saved
	 * tolerance, keeping 16 when none is stored.
	 */
	private void init()
	{
		image = null;
		imageName = null;
		imageId = -1;
		baseRotation = 0;
		selectedRect = null;
		originalRect = null;
		intermediates = null;
		imageInfo = null;
		positiveListener = null;
		cancelListener = null;
		modeNames = getContext().getResources().getStringArray(R.array.array_list_pointmodes);
		tolerance = getContext().getSharedPreferences("frepmanager", 0).getInt("editimagetolerance", tolerance);
	}
	
	/**
	 * Reset helper: copies originalRect back into selectedRect and hands it straight to rectView,
	 * bypassing syncPoints. Point modes also resend the intermediates. selectedRect must be
	 * non-null whenever originalRect is, which holds because setImage and setSelectedRect create
	 * them together.
	 */
	private void syncToView()
	{
		if (originalRect != null) {
			selectedRect.set(originalRect);
		}
		if (rectView != null)
		{
			if (mode == 1 || mode == 2 || mode == 5) {
				rectView.setPointsSilently(selectedRect);
				rectView.setIntermediates(intermediates);
			} else {
				rectView.setRectSilently(selectedRect);
			}
		}
	}

	/**
	 * Builds an entry for point modes: a square of half-side margin centred on the point at
	 * left/top, clipped to the image. Example with density 2: margin 48, point (10,100) gives
	 * (-38,52,58,148), which is clipped to (0,52,58,148), width 58 and height 96. It returns null
	 * with no image or selection, or when the square misses the image.
	 */
	private ImageStore.Entry getMemoryImageForPoint()
	{
		Rect region;
		ImageStore.Entry info;

		if (selectedRect == null || image == null) {
			return null;
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Falls back to density 1.5 when no metrics are available; margin is 24 dp but never under
		// 24 pixels.
		float density = (metrics != null) ? metrics.density : 1.5f;
		int margin = (int)(24 * density);
		if (margin < 24) margin = 24;
		region = new Rect(
			selectedRect.left - margin,
			selectedRect.top - margin,
			selectedRect.left + margin,
			selectedRect.top + margin);
		region.sort();
		// Rect.intersect clips region in place to the image bounds; a false result means no
		// overlap at all.
		if (!region.intersect(0, 0, image.getScaledWidth(), image.getScaledHeight())) {
			return null;
		}
		// Starts from a copy of the entry passed in earlier, if any, so its other settings carry
		// over; id is then reset to 0.
		if (imageInfo != null) {
			info = new ImageStore.Entry(imageInfo, false);
		} else {
			info = new ImageStore.Entry();
		}
		info.id = 0;
		info.left = region.left;
		info.top = region.top;
		info.width = region.width();
		info.height = region.height();
		// A base file name wins over a base id, and rotation is recorded only when non-negative.
		if ((imageName != null)) {
			info.setBaseFile(imageName);
		} else if (imageId > 0) {
			info.setBaseId(imageId);
		}
		if (baseRotation >= 0) {
			info.setBaseRot(baseRotation);
		}
		if (info.left < 0 || info.top < 0) {
			return null;
		}
		if (image != null) {
			if (region.right > image.getScaledWidth() || region.bottom > image.getScaledHeight()) {
				return null;
			}
		}
		ImageStore.Scaler result;
		result = rectView.exportResult(region, true);
		info.setBuffer(result.data, result.scale);
		return info;
	}

	/**
	 * Keeps the selection inside the image. Point modes clamp each coordinate into 0..width-1 and
	 * 0..height-1 (on a 100-wide image, left 120 becomes 99), and mode 1 collapses right/bottom
	 * onto left/top. Rectangle modes sort the rect and clip it to 0..width and 0..height.
	 */
	private void clampRect()
	{
		if (image == null) return;
		if (mode == 1 || mode == 2 || mode == 5) {
			if (selectedRect.left < 0) {
				selectedRect.left = 0;
			} else if (selectedRect.left >= image.getScaledWidth()) {
				selectedRect.left = image.getScaledWidth() - 1;
			}
			if (selectedRect.top < 0) {
				selectedRect.top = 0;
			} else if (selectedRect.top >= image.getScaledHeight()) {
				selectedRect.top = image.getScaledHeight() - 1;
			}
			if (mode == 1) {
				selectedRect.right = selectedRect.left;
				selectedRect.bottom = selectedRect.top;
				return;
			}
			if (selectedRect.right < 0) {
				selectedRect.right = 0;
			} else if (selectedRect.right >= image.getScaledWidth()) {
				selectedRect.right = image.getScaledWidth() - 1;
			}
			if (selectedRect.bottom < 0) {
				selectedRect.bottom = 0;
			} else if (selectedRect.bottom >= image.getScaledHeight()) {
				selectedRect.bottom = image.getScaledHeight() - 1;
			}
			return;
		}
		selectedRect.sort();
		// When the rectangle lies wholly outside the image, intersect leaves it unchanged, so it
		// is not clipped in that case.
		if (!selectedRect.intersect(0, 0, image.getScaledWidth(), image.getScaledHeight())) {
			return;
		}
	}

	/**
	 * Point modes delegate to getMemoryImageForPoint, where the saved flag is not used. Rectangle
	 * modes return null for no image or an empty or out-of-range selection; otherwise they fill an
	 * entry from the sorted selection and the pixels exported by rectView.
	 */
	public ImageStore.Entry buildImageInfo(boolean saved)
	{
		ImageStore.Entry info;

		if (mode == 1 || mode == 2 || mode == 5) {
			return getMemoryImageForPoint();
		}
		if (selectedRect == null || image == null || selectedRect.isEmpty()) {
			return null;
		}
		if (imageInfo != null) {
			info = new ImageStore.Entry(imageInfo, false);
		} else {
			info = new ImageStore.Entry();
		}
		// Sorting first keeps width and height non-negative: (50,40,10,20) becomes (10,20,50,40),
		// width 40 and height 20.
		selectedRect.sort();
		info.id = 0;
		info.left = selectedRect.left;
		info.top = selectedRect.top;
		info.width = selectedRect.width();
		info.height = selectedRect.height();
		if ((imageName != null)) {
			info.setBaseFile(imageName);
		} else if (imageId > 0) {
			info.setBaseId(imageId);
		}
		if (baseRotation >= 0) {
			info.setBaseRot(baseRotation);
		}
		if (info.left < 0 || info.top < 0) {
			return null;
		}
		if (image != null) {
			// right and bottom are exclusive, so a selection ending exactly at the image width or
			// height is accepted.
			if (selectedRect.right > image.getScaledWidth() || selectedRect.bottom > image.getScaledHeight()) {
				return null;
			}
		}
		ImageStore.Scaler result = rectView.exportResult(selectedRect, saved);
		// An export with no data yields no result. Callers must handle null here, just as
		// they do for an empty selection.
		if (result == null || result.data == null) {
			return null;
		}
		info.setBuffer(result.data, result.scale);
		return info;
	}

	/**
	 * Last values written to the two coordinate fields; the initial (-1,-1) forces the first
	 * write. A field is rewritten only when its value really changed.
	 */
	Point lastTopLeft  = new Point(-1, -1);
	Point lastBottomRight  = new Point(-1, -1);
	/**
	 * Common step after any change from setImage, setSelectedRect, rectView or the fields: clamp,
	 * push the selection to rectView when an image is loaded, then refresh the fields. In point
	 * modes only the first field is refreshed, along with the intermediate count.
	 */
	protected void syncPoints()
	{
		clampRect();
    	if (mode == 1 || mode == 2 || mode == 5) {
    		if (image != null) {
    			rectView.setRealPoints(selectedRect);
    		}
    		if (lastTopLeft.x != selectedRect.left || lastTopLeft.y != selectedRect.top) {
    	    	topLeftPoint.setPointXY(selectedRect.left,  selectedRect.top);
    	    	lastTopLeft.set(selectedRect.left,  selectedRect.top);
    		}
        	// Shows how many intermediate points rectView holds, out of 8.
        	countText.setText(rectView.getIntermediatesCount() + "/8");
    	} else {
        	if (image != null) {
        		rectView.setRealRect(selectedRect);
        	}
        	if (lastTopLeft.x != selectedRect.left || lastTopLeft.y != selectedRect.top) {
	        	topLeftPoint.setPointXY(selectedRect.left,  selectedRect.top);
	        	lastTopLeft.set(selectedRect.left,  selectedRect.top);
        	}
        	if (lastBottomRight.x != selectedRect.right || lastBottomRight.y != selectedRect.bottom) {
	        	bottomRightPoint.setPointXY(selectedRect.right,  selectedRect.bottom);
	        	lastBottomRight.set(selectedRect.right,  selectedRect.bottom);
        	}
    	}
	}

	/**
	 * One progress dialog and one popup dialog are shared by both the color-mask and auto-frame
	 * paths; a new popup is refused while one is showing.
	 */
	ProgressDialog progressDialog = null;
	Dialog dialog = null;
	/**
	 * Set false when a popup opens. The first of done, apply, cancel or dismiss-by-cancel sets it
	 * true, so later callbacks for the same dialog do nothing.
	 */
	boolean dialogDismissed = true;

	/**
	 * The parameter tolerance shadows the field, so the accepted value is stored through
	 * EditImageView.this. Accepting from the keyboard and the Apply button follow the same path.
	 */
	public void showColorDialog(final int color, final int tolerance)
	{
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		
		final EditColorView colorView = (EditColorView)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editimage_maskcol, null);
		colorView.setColorAndTolerance(color, tolerance);
		colorView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				// Only Done and Go accept; returning false for other actions leaves them to
				// default handling.
				if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO) {
					return false;
				}
				if (dialogDismissed) {
					return true;
				}
				dialogDismissed = true;
				// Defaults of 0 and -1 mark unreadable input, so a color value of 0 or a negative
				// tolerance is rejected with a toast and nothing is masked.
				int newColor = colorView.readColor(0);
				int newTolerance = colorView.readTolerance(-1);
				dialog.dismiss();
				if (newColor == 0 || newTolerance < 0) {
					AndroidUtils.showToast(handler, getContext(), R.string.toast_invalidsettings, Toast.LENGTH_SHORT);
					dialog = null;
				} else {
					EditImageView.this.tolerance = newTolerance;
					// commit writes the preference synchronously, so the next init picks up this
					// tolerance.
					getContext().getSharedPreferences("frepmanager", 0).edit().putInt("editimagetolerance", EditImageView.this.tolerance).commit();
					maskColor(newColor, newTolerance);
				}
		    	dialog = null;
		    	return true;
			}
		});

		dialog = new AlertDialog.Builder(getContext())
			.setView(colorView)
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which)
				{
					if (dialogDismissed) {
						return;
					}
					dialogDismissed = true;
					dialog.dismiss();
					dialog = null;
				}
			})
			.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which)
				{
					if (dialogDismissed) {
						return;
					}
					dialogDismissed = true;
					int newColor = colorView.readColor(0);
					int newTolerance = colorView.readTolerance(-1);
					dialog.dismiss();
					if (newColor == 0 || newTolerance < 0) {
						AndroidUtils.showToast(handler, getContext(), R.string.toast_invalidsettings, Toast.LENGTH_SHORT);
						dialog = null;
					} else {
						EditImageView.this.tolerance = newTolerance;
						getContext().getSharedPreferences("frepmanager", 0).edit().putInt("editimagetolerance", EditImageView.this.tolerance).commit();
						maskColor(newColor, newTolerance);
						dialog = null;
					}
				}
			}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface)
			{
				dialogDismissed = true;
				dialog = null;
			}
		});
		// Cleared just before showing, so the listeners above act only once for this dialog.
		dialogDismissed = false;
		dialog.show();
	}

	/**
	 * Shows a non-cancelable indeterminate progress dialog and runs fillMatchingColor on a thread
	 * named "MaskColor". On success mask becomes 2, which turns reset into undo, and the button
	 * refresh is posted to handler; on failure a toast reports that no matching color was found.
	 */
	private void maskColor(final int color, final int tolerance)
	{
		progressDialog = ProgressDialog.show(getContext(), "", getResources().getText(R.string.s_dialog_progress), true, false, null);
		new Thread(null, new Runnable() {
			public void run()
			{
				final boolean result = rectView.fillMatchingColor(color, tolerance, true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				if (result) {
					mask = 2;
					postUpdate();
				} else {
					AndroidUtils.showToast(handler, getContext(), R.string.toast_nodesignatedcolor, Toast.LENGTH_SHORT);
				}
			}
		} , "MaskColor").start();
	}

	@Override
	public void onIntermediatesChanged(ImageRectView rectView)
	{
		syncPoints();
	}

	/**
	 * The swatch is repainted only when the reported color differs from the last one.
	 */
	@Override
	public void onColorChanged(ImageRectView rectView, int color)
	{
		boolean same = (color == currentColor);
		currentColor = color;
		if (!same) {
			updateColorView();
		}
	}
	
	/**
	 * Takes the rectangle from the view, then syncPoints may clamp it and push the clamped value
	 * back.
	 */
	@Override
	public void onRectChanged(ImageRectView rectView, Rect rect)
	{
		selectedRect.set(rect);
		syncPoints();
	}

	/**
	 * The source field is found by identity: the first field moves left/top and the second moves
	 * right/bottom.
	 */
	@Override
	public void onPointChanged(StrEditPoint point, Point pt)
	{
		if (point == topLeftPoint) {
			selectedRect.left = pt.x;
			selectedRect.top = pt.y;
		} else if (point == bottomRightPoint) {
			selectedRect.right = pt.x;
			selectedRect.bottom = pt.y;
		}
		syncPoints();
	}

	void setImageRect(ScaledBitmap img, Rect r)
	{
		if (rectView != null)
		{
			rectView.setSelectionMask(img, r);
		}
	}

	/**
	 * On the first image the selection is seeded by mode: point modes use the centre pixel, mode 3
	 * uses 1/8..7/8 of each side, and other modes use 3/8..5/8. For 800x600 the default is
	 * (300,225,500,375). Point fields are bounded to width-1, height-1, and rectangle fields to
	 * width, height.
	 */
	public void setImage(ScaledBitmap img, int rotation, long imageId, String imageName, int baseRotation)
	{
		image = img;
		
		if (image != null)
		{
			if (selectedRect == null)
			{
				selectedRect = new Rect();
		    	if (mode == 1 || mode == 2 || mode == 5) {
		    		selectedRect.set(image.getScaledWidth() / 2, image.getScaledHeight() / 2, image.getScaledWidth() / 2, image.getScaledHeight() / 2);
		    		topLeftPoint.setPointAndBounds(selectedRect.left,  selectedRect.top, image.getScaledWidth() - 1, image.getScaledHeight() - 1, 0, 0);
		    	} else if	(mode == 3) {
		    		selectedRect.set(image.getScaledWidth() * 1 / 8, image.getScaledHeight() * 1 / 8, image.getScaledWidth() * 7 / 8, image.getScaledHeight() * 7 / 8);
	        		topLeftPoint.setPointAndBounds(selectedRect.left,  selectedRect.top, image.getScaledWidth(), image.getScaledHeight(), 0, 0);
		        	bottomRightPoint.setPointAndBounds(selectedRect.right,  selectedRect.bottom, image.getScaledWidth(), image.getScaledHeight(), 0, 0);

		    	} else {
	        		selectedRect.set(image.getScaledWidth() * 3 / 8, image.getScaledHeight() * 3 / 8, image.getScaledWidth() * 5 / 8, image.getScaledHeight() * 5 / 8);
	        		topLeftPoint.setPointAndBounds(selectedRect.left,  selectedRect.top, image.getScaledWidth(), image.getScaledHeight(), 0, 0);
		        	bottomRightPoint.setPointAndBounds(selectedRect.right,  selectedRect.bottom, image.getScaledWidth(), image.getScaledHeight(), 0, 0);
		    	}
			}
			// originalRect is captured only once, so a later image does not move the reset target.
			if (originalRect == null) {
				originalRect = new Rect(selectedRect);
			}
		}
		if (rectView != null)
		{
			rectView.setImage(image, rotation, selectedRect);
		}
		// Id, name and rotation are overwritten only by valid values (above 0, non-empty,
		// non-negative), so passing -1, null or -1 keeps the earlier ones.
		if (imageId > 0) {
			this.imageId = imageId;
		}
		if (imageName != null && imageName.length() > 0) {
			this.imageName = imageName;
		}
		if (baseRotation >= 0) {
			this.baseRotation = baseRotation;
		}
		syncPoints();
	}

	public void setOnClickPositive(OnClickListener listener)
	{
		positiveListener = listener;
	}

	public void setOnClickCancel(OnClickListener listener)
	{
		cancelListener = listener;
	}
	
	public void setIntermediates(ArrayList<Point> points)
	{
		intermediates = points;
		if (rectView != null) {
			rectView.setRealIntermediates(intermediates);
		}
	}

	/**
	 * A null argument is ignored. Otherwise the selection and the reset snapshot both become
	 * copies of the argument, so a later reset returns to this rectangle.
	 */
	public	void setSelectedRect(Rect selectedRect)
	{
		if (selectedRect == null) {
			return;
		}
		if (this.selectedRect == null) {
			this.selectedRect = new Rect();
		}
		if (this.originalRect == null) {
			this.originalRect = new Rect();
		}
		this.selectedRect.set(selectedRect);
		this.originalRect.set(selectedRect);
		syncPoints();
		if (rectView != null) {
			rectView.updateCenterHandle();
		}
	}

	public	void setTitle(int resId)
	{
		if (titleView != null)
		{
			// A resource id of 0 clears the title text.
			if (resId == 0) {
				titleView.setText("");
			} else {
				titleView.setText(resId);
			}
		}
	}

	/**
	 * 0 means no pending mask, 1 an auto-frame result and 2 a color-mask result. In rotated mode
	 * it picks both the reset button label and what reset does.
	 */
	private int mask = 0;
	/**
	 * Auto-frame options are kept between dialogs, and the fixed-edge flags are reused by the
	 * auto-frame button without reopening the dialog.
	 */
	private boolean optBase = true;
	private boolean optOuter = true;
	private boolean optLowThreshold = true;
	private boolean fixTop = false;
	private boolean fixLeft = false;
	private boolean fixRight = false;
	private boolean fixBottom = false;

	/**
	 * Preloads the dialog view with the stored options; Apply saves the new options and fixed
	 * edges, then runs autoRect.
	 */
	public void showAutoRectDialog()
	{
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		
		final EditRectExtendView extendView = (EditRectExtendView)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editimage_autorect, null);
		extendView.setBase(optBase);
		extendView.setCheckBoxes(optOuter, optLowThreshold);
		extendView.setToggles(fixLeft, fixTop, fixRight, fixBottom);
		dialog = new AlertDialog.Builder(getContext())
			.setView(extendView)
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which)
				{
					if (dialogDismissed) {
						return;
					}
					dialogDismissed = true;
					dialog.dismiss();
					dialog = null;
				}
			})
			.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which)
				{
					if (dialogDismissed) {
						return;
					}
					dialogDismissed = true;
					// Options are read from the view before dismiss so the values are taken before
					// the dialog closes.
					optBase = extendView.isPointChecked();
					optOuter = extendView.isOuterChecked();
					optLowThreshold = extendView.isLowThresholdChecked();
					boolean top = extendView.isFixTopChecked();
					boolean left = extendView.isFixLeftChecked();
					boolean right = extendView.isFixRightChecked();
					boolean bottom = extendView.isFixBottomChecked();
					dialog.dismiss();
					autoRect(top, left, right, bottom);
					dialog = null;
				}
			}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface)
			{
				dialogDismissed = true;
				dialog = null;
			}
		});
		dialogDismissed = false;
		dialog.show();
	}

	/**
	 * Fixing all four edges is rejected with a toast before the flags are stored. When rectView
	 * already has match data the match runs on the calling thread; otherwise a progress dialog is
	 * shown and the match runs on an "AutoRect" worker thread. Success sets mask to 1 and
	 * refreshes the buttons.
	 */
	private void autoRect(boolean top, boolean left, boolean right, boolean bottom)
	{
		if (top && left && right && bottom) {
			AndroidUtils.showToast(handler, getContext(), R.string.toast_invalidsettings, Toast.LENGTH_SHORT);
			return;
		}
		fixTop = top;
		fixLeft = left;
		fixRight = right;
		fixBottom = bottom;
		if (rectView.hasMatchData()) {
			boolean ok = rectView.autoMatchRect(optBase, optLowThreshold, optOuter, fixLeft, fixTop, fixRight, fixBottom);
			if (ok) {
				mask = 1;
				postUpdate();
			} else {
				AndroidUtils.showToast(handler, getContext(), R.string.toast_invalidsettings, Toast.LENGTH_SHORT);
			}
			return;
		}
		progressDialog = ProgressDialog.show(getContext(), "", getResources().getText(R.string.s_dialog_progress), true, false, null);
		new Thread(null, new Runnable() {
			public void run()
			{
				final boolean result = rectView.autoMatchRect(optBase, optLowThreshold, optOuter, fixLeft, fixTop, fixRight, fixBottom);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				if (result) {
					mask = 1;
					postUpdate();
				} else {
					AndroidUtils.showToast(handler, getContext(), R.string.toast_invalidsettings, Toast.LENGTH_SHORT);
				}
			}
		} , "AutoRect").start();
	}

	/**
	 * updateButtons changes views, so worker threads reach it only through handler.
	 */
	private void postUpdate()
	{
		handler.post(new Runnable() {
			public void run()
			{
				updateButtons();
			}
		});
	}

	/**
	 * Shows one of three control groups: alpha tools in oval mode, the menu in rotated mode, and
	 * rectangle coordinates otherwise. The reset button reads undo in oval mode and after a color
	 * mask (mask 2), and reset in every other case.
	 */
	protected void updateButtons()
	{
    	if (rectView.isOvalMode()) {
			setRectLayout.setVisibility(View.GONE);
			menuLayout.setVisibility(View.GONE);
			setAlphaLayout.setVisibility(View.VISIBLE);
			alphaButton.setText(R.string.s_dialog_adjustdot);
			resetButton.setText(R.string.s_dialog_undo);
    		if (rectView.isFillOn()) {
    			paintEraseToggle.setImageResource(R.drawable.ic_alpha_paint);
    		} else {
    			paintEraseToggle.setImageResource(R.drawable.ic_alpha_erase);
    		}
    		// Fill modes 0 to 3 map to rect, oval, square and circle icons; any other value leaves
    		// the icon as it was.
    		int fillMode = rectView.getFillMode();
    		switch (fillMode) {
    		case 0:
    			rectCircleToggle.setImageResource(R.drawable.ic_alpha_rect);
    			break;
    			
    		case 1:
    			rectCircleToggle.setImageResource(R.drawable.ic_alpha_oval);
    			break;
    			
    		case 2:
    			rectCircleToggle.setImageResource(R.drawable.ic_alpha_square);
    			break;

    		case 3:
    			rectCircleToggle.setImageResource(R.drawable.ic_alpha_circle);
    			break;
    		}
    	} else {
            if (rectView.isRotatedMode()) {
            	setAlphaLayout.setVisibility(View.GONE);
            	setRectLayout.setVisibility(View.GONE);
            	menuLayout.setVisibility(View.VISIBLE);
            	alphaButton.setText(R.string.s_dialog_editrect);
            	if (mask == 1) {
            		resetButton.setText(R.string.s_dialog_reset);
            	} else if (mask == 2) {
            		resetButton.setText(R.string.s_dialog_undo);
            	} else {
                	resetButton.setText(R.string.s_dialog_reset);
            	}
        	} else {
        		menuLayout.setVisibility(View.GONE);
        		setAlphaLayout.setVisibility(View.GONE);
        		setRectLayout.setVisibility(View.VISIBLE);
    			alphaButton.setText(R.string.s_dialog_editalpha);
            	resetButton.setText(R.string.s_dialog_reset);
        	}
    	}
	}

	/**
	 * From Honeycomb on, an existing ColorDrawable background is recolored with setColor;
	 * otherwise, and on older versions, a new ColorDrawable replaces the background.
	 */
	protected void updateColorView()
	{
		if (colorView != null) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				Drawable drawable = colorView.getBackground();
				if (drawable != null && drawable instanceof ColorDrawable) {
					((ColorDrawable)drawable).setColor(currentColor);
				} else {
					colorView.setBackgroundDrawable(new ColorDrawable(currentColor));
				}
			} else {
				colorView.setBackgroundDrawable(new ColorDrawable(currentColor));
			}
		}
	}

	/**
	 * Rebuilds the spinner from the point-mode names, selects position 0, registers this as the
	 * listener and applies position 0, which puts the view in mode 1.
	 */
	public void updateModeSpinner()
	{
		if (modeSpinner == null) {
			return;
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, modeNames);
		adapter.setDropDownViewResource(R.layout.spinneritem);
		modeSpinner.setAdapter(adapter);
		modeSpinner.setSelection(0);
		modeSpinner.setOnItemSelectedListener(this);
		applyMode(0);
	}

	Button resetButton;
	LinearLayout setRectLayout;
	LinearLayout setAlphaLayout;
	LinearLayout pointModeLayout;
	LinearLayout menuLayout;
	ImageButton paintEraseToggle;
	ImageButton rectCircleToggle;
	LinearLayout plusMinusLayout;
	ImageButton minusButton;
	ImageButton plusButton;
	TextView countText;
	View colorView;

	/**
	 * Looks up all child views. Optional buttons are wired only if present, but rectView and both
	 * point fields are used directly, so the layout must contain them.
	 */
	@Override
    protected void onFinishInflate ()
    {
		titleView = (TextView)findViewById(R.id.tv_title);
		rectView = (ImageRectView)findViewById(R.id.irview_image);
		applyButton = (Button)findViewById(R.id.button_apply);
		cancelButton = (Button)findViewById(R.id.button_cancel);
		alphaButton = (Button)findViewById(R.id.button_alpha);
		resetButton = (Button)findViewById(R.id.button_reset);
		topLeftPoint = (StrEditPoint)findViewById(R.id.editPt_lefttop);
		bottomRightPoint = (StrEditPoint)findViewById(R.id.editPt_rightbottom);
		setRectLayout = (LinearLayout)findViewById(R.id.ll_setrect);
		setAlphaLayout = (LinearLayout)findViewById(R.id.ll_setalpha);
		pointModeLayout = (LinearLayout)findViewById(R.id.ll_pointmode);
		menuLayout = (LinearLayout)findViewById(R.id.ll_menu);
		paintEraseToggle = (ImageButton)findViewById(R.id.toggle_painterase);
		rectCircleToggle = (ImageButton)findViewById(R.id.toggle_rectcircle);
		
		modeSpinner = (Spinner)findViewById(R.id.spinner);
		autoFrameButton = (Button)findViewById(R.id.button_autoframe);
		settingsButton = (ImageButton)findViewById(R.id.ib_settings);
		colorMaskButton = (Button)findViewById(R.id.button_colormask);
		colorFrame = (FrameLayout)findViewById(R.id.fl_color);
		colorView = findViewById(R.id.v_color);
		plusMinusLayout = (LinearLayout)findViewById(R.id.ll_plusminus);
		minusButton = (ImageButton)findViewById(R.id.ibutton_minus);
		plusButton = (ImageButton)findViewById(R.id.ibutton_plus);
		countText = (TextView)findViewById(R.id.tv_plusminus);

		if (applyButton != null) applyButton.setOnClickListener(this);
		if (cancelButton != null) cancelButton.setOnClickListener(this);
		if (alphaButton != null) alphaButton.setOnClickListener(this);
		if (resetButton != null) resetButton.setOnClickListener(this);
		if (paintEraseToggle != null) paintEraseToggle.setOnClickListener(this);
		if (rectCircleToggle != null) rectCircleToggle.setOnClickListener(this);
		if (autoFrameButton != null) autoFrameButton.setOnClickListener(this);
		if (settingsButton != null) settingsButton.setOnClickListener(this);
		if (colorMaskButton != null) colorMaskButton.setOnClickListener(this);
		if (colorFrame != null) colorFrame.setOnClickListener(this);
		if (colorView != null) updateColorView();
		
		if (minusButton != null) minusButton.setOnClickListener(this);
		if (plusButton != null) plusButton.setOnClickListener(this);

		rectView.setOnRectChangedListener(this);
		rectView.setOnFuncColorChangedListener(this);
		topLeftPoint.setLabel(getResources().getText(R.string.s_from) + ":");
		bottomRightPoint.setLabel(getResources().getText(R.string.s_to) + ":");
		topLeftPoint.setOnPointChangedListener(this);
		bottomRightPoint.setOnPointChangedListener(this);

		super.onFinishInflate();
    }

	/**
	 * Both getters return new Points and need a selection, so they can only be used after setImage
	 * or setSelectedRect.
	 */
	public Point getPoint()
	{
		return new Point(selectedRect.left, selectedRect.top);
	}

	public Point getPoint2()
	{
		return new Point(selectedRect.right, selectedRect.bottom);
	}

	// maps the spinner position to the point flag
	public int getPointFlag()
	{
		// Without a spinner the flag defaults to 1.
		if (modeSpinner == null) {
			return 1;
		}
		// Maps spinner positions to flags: 0 to 1, 1 to 2, 2 to 3, 3 to 4, 4 to 8, and anything
		// else to 1.
		switch (modeSpinner.getSelectedItemPosition()) {
		case 1:
			return 2;

		case 2:
			return 3;

		case 3:
			// For position 3, when both points coincide (for example (5,5,5,5)), the flag falls
			// back to 1, as for a single point.
			if (selectedRect.left == selectedRect.right && selectedRect.top == selectedRect.bottom) {
				return 1;
			}
			return 4;

		case 4:
			return 8;

		default:
			break;
		}
		return 1;
	}

	public ArrayList<Point> getPointIntermediates()
	{
		if (rectView == null) return null;
		return rectView.getRealIntermediates();
	}

	/**
	 * Returns the live field rather than a copy, so changes by the caller alter the editor's
	 * selection.
	 */
	public Rect getSelectedRect() {
		return selectedRect;
	}
	
	/**
	 * Spinner position 3 selects mode 2, position 4 selects mode 5, and every other position
	 * selects mode 1. rectView is told only when the mode actually changes. Mode 5 hides the point
	 * field and shows the plus/minus controls.
	 */
	private void applyMode(int flag)
	{
		switch (flag) {
		case 3:
			if (mode != 2) {
				rectView.setMode(2);
				mode = 2;
			}
			break;
			
		case 4:
			if (mode != 5) {
				rectView.setMode(5);
				mode = 5;
			}
			break;
			
		default:
			if (mode != 1) {
				rectView.setMode(1);
				mode = 1;
			}
			break;
		}
		topLeftPoint.setVisibility((mode == 5) ? View.GONE : View.VISIBLE);
		plusMinusLayout.setVisibility((mode == 5) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Apply and cancel only forward to the external listeners. Settings, reset, plus, minus and
	 * unknown views return early; the remaining buttons change rectView state and fall through to
	 * updateButtons.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == applyButton) {
			if (positiveListener != null) {
				positiveListener.onClick(v);
			}
			return;
		} else if (v == cancelButton) {
			if (cancelListener != null) {
				cancelListener.onClick(v);
			}
			return;
		} else if (v == alphaButton) {
			rectView.cycleRectMode();
		} else if (v == paintEraseToggle) {
			rectView.toggleFill();
		} else if (v == rectCircleToggle) {
			rectView.cycleFillMode();
		} else if (v == autoFrameButton) {
			// Uses the stored fixed edges without showing the dialog.
			autoRect(fixTop, fixLeft, fixRight, fixBottom);
		} else if (v == settingsButton) {
			showAutoRectDialog();
			return;
		} else if (v == colorMaskButton) {
			maskColor(currentColor, tolerance);
		} else if (v == colorFrame) {
			showColorDialog(currentColor, tolerance);
		} else if (v == resetButton) {
            // Reset depends on the view state. Oval mode, and rotated mode after a color mask,
            // call applyMaskToBitmap. After an auto-frame, rotated mode clears the fixed edges and
            // guides, restores the snapshot and resets mask to 0. Otherwise it restores the
            // snapshot and rebuilds the bitmaps.
            if (rectView.isOvalMode()) {
            	rectView.applyMaskToBitmap(true, true);
            } else if (rectView.isRotatedMode()) {
            	if (mask == 1) {
            		fixTop = fixLeft = fixRight = fixBottom = false;
        			rectView.clearGuides();
        			syncToView();
        			mask = 0;
                	updateButtons();
            	} else if (mask == 2) {
            		rectView.applyMaskToBitmap(true, true);
            	} else {
            		fixTop = fixLeft = fixRight = fixBottom = false;
        			rectView.clearGuides();
        			syncToView();
        			rectView.rebuildBitmaps();
            	}
            } else {
    			syncToView();
    			rectView.rebuildBitmaps();
            }
			syncPoints();
        	return;
        } else if (v == plusButton) {
			// addIntermediate returning false means the maximum count was reached, which is
			// reported with a toast.
			if (!rectView.addIntermediate()) {
				AndroidUtils.showToast(handler, getContext(), R.string.toast_reachmaxintermediates, Toast.LENGTH_SHORT);
			}
			return;
        } else if (v == minusButton) {
			rectView.removeIntermediate();
			return;
        } else {
			return;
        }
		updateButtons();
		return;
	}

	/**
	 * Any position other than 0 warns when calibration is missing, but the mode is applied either
	 * way.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		int flag = ((Spinner)parent).getSelectedItemPosition();
		if (flag != 0) {
			if (!calibrated) {
				Toast.makeText(getContext(), R.string.toast_errortouch_requirecalibration, Toast.LENGTH_SHORT).show();
			}
		}
		applyMode(flag);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Point modes 1, 2 and 5 show the point-mode row, hide the alpha button and the second field,
	 * relabel the first field as the point, re-read calibration and reset the spinner. Modes 3 and
	 * 4 are rectangles without the alpha button. Every other value, including 0, is a rectangle
	 * with the alpha button and puts rectView in mode 0.
	 */
	public void setMode(int newMode)
	{
        switch (newMode) {
        case 1:
        case 2:
        case 5:
        	alphaButton.setVisibility(View.GONE);
			bottomRightPoint.setVisibility(View.GONE);
			topLeftPoint.setLabel(getResources().getText(R.string.s_point) + ":");
			pointModeLayout.setVisibility(View.VISIBLE);
			if (newMode == 2) {
				rectView.setMode(2);
			} else if (newMode == 5) {
				rectView.setMode(5);
			} else {
				rectView.setMode(1);
			}
			topLeftPoint.setVisibility((newMode == 5) ? View.GONE : View.VISIBLE);
			plusMinusLayout.setVisibility((newMode == 5) ? View.VISIBLE : View.GONE);
			calibrated = Calibration.isCalibrated(getContext().getSharedPreferences("frepcalib", 0));
			updateModeSpinner();
            break;

        case 3:
        case 4:
			pointModeLayout.setVisibility(View.GONE);
        	alphaButton.setVisibility(View.GONE);
			bottomRightPoint.setVisibility(View.VISIBLE);
        	topLeftPoint.setLabel(getResources().getText(R.string.s_from) + ":");
			rectView.setMode(newMode);
            break;

        default:
			pointModeLayout.setVisibility(View.GONE);
        	alphaButton.setVisibility(View.VISIBLE);
			bottomRightPoint.setVisibility(View.VISIBLE);
			topLeftPoint.setLabel(getResources().getText(R.string.s_from) + ":");
			rectView.setMode(0);
            break;
        }
        mode = newMode;
	}
}
