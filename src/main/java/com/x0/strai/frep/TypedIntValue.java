package com.x0.strai.frep;

/**
 * Stores a single int in the inherited intValues array, slot 0, which getValue reads back.
 */
public class TypedIntValue extends RecentEntry
{	
	TypedIntValue() { }
	
	TypedIntValue( int v, String my, String l , long t )
	{
		timestamp = t;
		owner = my;
		label = l;
		
		intValues[0] = v;
	}
	
	@Override
	public int stringCount() { return 2; }
	@Override
	public int doubleCount() { return 0; }
	@Override
	public int intCount() { return 1;	}
	
	public int getValue() { return intValues[0]; }
	@Override
	public String toString( )
	{
		return super.toString() + " value:" + getValue();
	}
};
