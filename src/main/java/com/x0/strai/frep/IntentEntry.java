/*
 * Records an Android Intent as a recent-history entry by copying its flags, hash, filter hash,
 * action, component names and URI form into the base class's value arrays. Those arrays are sized
 * by the counts this class reports: 3 ints, 0 doubles and 4 strings. A stored entry is matched to
 * a live intent by comparing filter hashes.
 */
package com.x0.strai.frep;

import android.content.ComponentName;
import android.content.Intent;

public class IntentEntry extends RecentEntry {
	IntentEntry(){
		super();
	}
	
	IntentEntry(Intent intent_new,String owner_new,String label_new,long timestamp) {
		// These fields are set after the implicit super() call, whose reset() would otherwise
		// overwrite them with -1 and empty strings.
		this.timestamp = timestamp;
		owner = owner_new;
		label = label_new;
		setFromIntent(intent_new);
	}
	
	@Override
	public int intCount() {
		return 3;
	}
	
	@Override
	public int doubleCount() {
		return 0;
	}
	
	@Override
	public int stringCount() {
		return 4;
	}
	
	public int getFilterHash() {
		return intValues[2];
	}
	
	public String getAction() {
		return stringValues[0];
	}

	public String getClassName() {
		return stringValues[1];
	}
	
	public String getPackageName() {
		return stringValues[2];
	}
	
	public String getUri() {
		return stringValues[3];
	}
	
	/**
	 * A null intent leaves the current values untouched, such as the zeros and nulls from reset().
	 */
	public void setFromIntent(Intent intent_new) {
		if (intent_new == null) {
			return;
		}
		
		intValues[0]=intent_new.getFlags();
		intValues[1]=intent_new.hashCode();
		intValues[2]=intent_new.filterHashCode();
		stringValues[0]=intent_new.getAction();
		// An implicit intent names no component, so class and package are stored as null.
		ComponentName cpn_now = intent_new.getComponent();
		stringValues[1]=(cpn_now != null) ? cpn_now.getClassName() : null;
		stringValues[2]=(cpn_now != null) ? cpn_now.getPackageName() : null;
		
		try {
			// If toUri fails, an empty string is stored, so this slot can hold null only before
			// any intent is set.
			stringValues[3]=intent_new.toUri(0);
		}
		catch (Exception e) {
			stringValues[3]="";
		}
	}
	
	public boolean matchesIntent(Intent intent_src) {
		if (intent_src == null) {return false;}
		
		// Only the filter hash is compared, so intents that differ just in extras or flags count
		// as a match.
		if (this.getFilterHash() == intent_src.filterHashCode()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return super.toString()
				+" pkg:"+getPackageName()
				+" cls:"+getClassName()
				+" act:"+getAction()
				+" all:"+getUri();
	}
}
