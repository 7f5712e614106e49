package com.x0.strai.frep;

/**
 * Stores a single int in the inherited ints array, slot 0, which getValue reads back.
 */
public class TypedIntValue extends RecentEntry
{	
	TypedIntValue() { }
	
	TypedIntValue( int v, String my, String l , long t )
	{
		timestamp = t;
		owner = my;
		label = l;
		
		ints[0] = v;
	}
	
	@Override
	public int getKindTwo() { return 2; }
	@Override
	public int getKindZero() { return 0; }
	@Override
	public int getKindOne() { return 1;	}
	
	public int getValue() { return ints[0]; }
	@Override
	public String toString( )
	{
		return super.toString() + " value:" + getValue();
	}
};
