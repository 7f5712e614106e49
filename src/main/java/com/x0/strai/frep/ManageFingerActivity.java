package com.x0.strai.frep;

import android.content.Intent;

/**
 * The manager screen (opened by FingerActivity.openManager): BaseFingerActivity with the limits of
 * this app. A locked app keeps at most LOCKED_FINGER_LIMIT items, exports nothing and imports
 * only password-protected archives.
 */
public class ManageFingerActivity extends BaseFingerActivity {

	static final int LOCKED_FINGER_LIMIT = 10;

	@Override
	protected boolean canAccess(boolean unlocked) {
		return unlocked;
	}

	@Override
	protected boolean canExport(boolean unlocked) {
		return unlocked;
	}

	@Override
	protected boolean canRecord(boolean unlocked) {
		return true;
	}

	@Override
	protected int getFingerLimit() {
		return LOCKED_FINGER_LIMIT;
	}

	@Override
	protected boolean isEncryptionAllowed() {
		return true;
	}

	@Override
	protected boolean hasExtendedFeatures() {
		return isUnlocked();
	}

	/**
	 * Opens the sequence editor for the item.
	 */
	@Override
	protected void showEditor(final FunctionInfo adopt, boolean forceDialog, boolean convert) {
		if (adopt == null) {
			return;
		}
		Intent intent = new Intent(this, EditSequenceActivity.class);
		intent.putExtra("editfinger", adopt.id);
		startActivity(intent);
	}
}
