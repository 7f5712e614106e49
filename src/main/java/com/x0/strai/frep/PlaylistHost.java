package com.x0.strai.frep;

import java.util.ArrayList;

public interface PlaylistHost {
	ArrayList<FunctionInfo> getItems();
	void setActive(boolean activate);
}
