package com.x0.strai.frep;

public interface Resettable
{
	void reset();
}
