/*
 * Configures BaseEditActivity for sequences: content and recording are always enabled, and the
 * column count depends on edit mode.
 */
package com.x0.strai.frep;

public class EditSequenceActivity extends BaseEditActivity {
  @Override protected int columnsForLayout() {
    return (isInEditMode() ? 9999 : 3);
  }

  @Override protected boolean hasContent() {
    return true;
  }

  @Override protected boolean isRecordable() {
    return true;
  }
}
