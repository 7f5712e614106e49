/*
 * A file-list row with optional icon, title and summary views. Its content lives in fields: an
 * icon drawable or resource id, and text or resource ids for title and summary. Each setter resets
 * all of these, stores the new content and calls refreshViews, which copies whatever is set into
 * the views and hides the empty parts. Because the views are only looked up in onFinishInflate,
 * setters called before inflation just store content, which onFinishInflate then applies.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Class containing elements for a row in a file list. */
public class StrFileListRow extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView summaryView;
    private Drawable iconDrawable = null;
    private CharSequence titleText = null;
    private CharSequence summaryText = null;
    /**
     * -1 marks an id as unset.
     */
    private int iconResId = -1;
    private int titleResId = -1;
    private int summaryResId = -1;

    public StrFileListRow(Context context) {
        this(context, null);
    }

    public StrFileListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A drawable is preferred over an icon id and text over a title or summary id. An icon id
     * counts only when above zero, but title and summary ids count at zero or above. A missing
     * title goes INVISIBLE and keeps its space, while a missing icon or summary goes GONE.
     */
    public void refreshViews() {
        if (iconView != null) {
            if (iconDrawable != null) {
                iconView.setImageDrawable(iconDrawable);
            }
            else if (iconResId > 0) {
                iconView.setImageResource(iconResId);
            }
            iconView.setVisibility((iconDrawable != null || iconResId > 0) ? VISIBLE : GONE);
        }
        if (titleView != null) {
            if (titleText != null) {
                titleView.setText(titleText);
            }
            else if (titleResId >= 0) {
                titleView.setText(titleResId);
            }
            titleView.setVisibility((titleText != null || titleResId >= 0) ? VISIBLE : INVISIBLE);
        }
        if (summaryView != null) {
            if (summaryText != null) {
                summaryView.setText(summaryText);
            }
            else if (summaryResId >= 0) {
                summaryView.setText(summaryResId);
            }
            summaryView.setVisibility((summaryText != null || summaryResId >= 0) ? VISIBLE : GONE);
        }
    }

    /**
     * The icon id is stored as given, so 0 or a negative id hides the icon.
     */
    public void setRowResources(int icon, CharSequence title, CharSequence summary) {
        iconResId = icon;
        titleResId = -1;
        summaryResId = -1;
        iconDrawable = null;
        titleText = title;
        summaryText = summary;
        refreshViews();
    }

    public void setRowDrawable(Drawable icon, CharSequence title, CharSequence summary) {
        iconResId = -1;
        titleResId = -1;
        summaryResId = -1;
        iconDrawable = icon;
        titleText = title;
        summaryText = summary;
        refreshViews();
    }

    /**
     * Resource ids as the icon/title/summary rows of the dialogs pass them: 0 leaves that part
     * unset.
     */
    public void setResources(int icon, int title, int summary) {
        // Zero is mapped to -1 because refreshViews treats a title or summary id of 0 as set.
        iconResId = icon > 0 ? icon : -1;
        titleResId = title > 0 ? title : -1;
        summaryResId = summary > 0 ? summary : -1;
        iconDrawable = null;
        titleText = null;
        summaryText = null;
        refreshViews();
    }

    /** As setResources, with a drawable as the icon. */
    public void setResources(Drawable icon, int title, int summary) {
        // Delegating with icon 0 clears every field first, so the drawable is stored afterwards
        // and the views are refreshed a second time.
        setResources(0, title, summary);
        iconDrawable = icon;
        refreshViews();
    }

    /** True for the short row layout (icontitlesummary_s), whose root is tagged "short". */
    public boolean isShortSize() {
        // Comparing from the literal means a null tag yields false.
        return "short".equals(getTag());
    }

    public ImageView getIconImageView() {
        return iconView;
    }

    @Override
    protected void onFinishInflate() {
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(android.R.id.title);
        summaryView = (TextView) findViewById(android.R.id.summary);
        // Applies content that setters stored before the views existed.
        refreshViews();
        super.onFinishInflate();
    }

    /**
     * Only the title is affected; the summary keeps its own ellipsize setting.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        if (titleView != null) {
            titleView.setEllipsize(ellipsize);
        }
    }
}
