package com.x0.strai.frep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** CheckBoxPreference but with an icon */
public class IconCheckBoxPreference extends CheckBoxPreference {

  private Drawable iconDrawable;

  public IconCheckBoxPreference(Context context)
  {
    // Delegates with no attributes and default style 0.
    this(context, null, 0);
  }

  public IconCheckBoxPreference(Context context, AttributeSet attrs)
  {
    this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
  }

  public IconCheckBoxPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // The layout must hold a view with id icon, otherwise onBindView shows no icon.
    setLayoutResource(R.layout.checkboxprefwithicon);
  }
  
  /**
   * Set the icon shown beside the checkbox; null hides it.
   *
   * @param b - Drawable to be rendered to the left of the checkbox
   */
  public void setIconDrawable(Drawable b)
  {
     // If a non null drawable has already been set but the passed in drawable is null
     // or if a non null drawable other than the current one has been passed in then update
     // otherwise do nothing.
     if( (null==b && null!=iconDrawable) || (null!=b && iconDrawable!=b) )
     {
        // notifyChanged runs only when the drawable actually changes, so repeated calls with the
        // same one don't trigger a rebind.
        iconDrawable = b;
        notifyChanged();
     }
  }
  
  @Override
  protected void onBindView(View view)
  {
     super.onBindView(view);
     ImageView imageView = (ImageView) view.findViewById(R.id.icon);
     if (imageView != null)
     {
        if( null!=iconDrawable)
        { imageView.setImageDrawable(iconDrawable); }
        // GONE rather than INVISIBLE, so a missing icon takes no space.
        imageView.setVisibility((iconDrawable == null) ? View.GONE : View.VISIBLE);
     }
  }
}
