/*
 * Receives display rotation changes through the IRotationWatcher binder interface and passes each
 * value to the enclosing object's target.
 */
package com.x0.strai.frep;

import android.view.IRotationWatcher;

class StrServ$2$1 extends IRotationWatcher.Stub {
    final StrServ$2 outer;

    StrServ$2$1(StrServ$2 outer) {
        super();
        this.outer = outer;
    }
	
	@Override
	public void onRotationChanged(int v) {
		outer.target.onRotationChanged(v);
	}
}
