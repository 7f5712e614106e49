package com.x0.strai.frep;

import java.util.HashSet;

/**
 * Builds a hash code by combining appended values.
 */
public class HashBuilder
{

    // per-thread set, not used by the appends
    static private ThreadLocal inProgress =
		new ThreadLocal() {
		@Override
		protected Object initialValue() {
			return new HashSet();
		}
    };

    // Member variables
    private int hash = 0;
    /**
     * Every append computes hash * 37 + value, with int overflow wrapping. A new builder after
     * appendInt(5) holds 17 * 37 + 5 = 634.
     */
    private final int multiplier = 37;

    // Constructor
    public HashBuilder()
    {
		hash = 17;
    }

  // Getter
	public int getHash()
	{
		return hash;
	}

	// Appends
	public HashBuilder appendByte(byte byteValue)
	{
		hash = hash * multiplier + byteValue;
		return this;
	}

	public HashBuilder appendChar(char charValue)
	{
		hash = hash * multiplier + charValue;
		return this;
	}

	public HashBuilder appendDouble(double doubleValue)
	{
		// Uses the raw bit pattern, so 0.0 and -0.0 hash differently while all NaN values hash
		// alike.
		return appendLong(Double.doubleToLongBits(doubleValue));
	}

	public HashBuilder appendFloat(float floatValue)
	{
		// As with doubles, 0.0f and -0.0f differ and all NaN values hash alike.
		hash = hash * multiplier + Float.floatToIntBits(floatValue);
		return this;
	}

	public HashBuilder appendInt(int intValue)
	{
		hash = hash * multiplier + intValue;
		return this;
	}

	public HashBuilder appendLong(long longValue)
	{
		// Folds the high 32 bits into the low ones with a signed shift, so 1L << 32 contributes 1.
		hash = hash * multiplier + ((int) (longValue ^ (longValue >> 32)));
		return this;
	}

	public HashBuilder appendObject(Object objectValue)
	{
		// A null only multiplies, so it still shifts the weight of later values. Arrays are hashed
		// element by element, so arrays with equal contents give equal hashes, and nested Object
		// arrays recurse.
		if (objectValue == null) {
			hash = hash * multiplier;
		} else if (objectValue instanceof long[]) {
				appendLongArray((long[]) objectValue);
		} else if (objectValue instanceof int[]) {
				appendIntArray((int[]) objectValue);
		} else if (objectValue instanceof short[]) {
				appendShortArray((short[]) objectValue);
		} else if (objectValue instanceof char[]) {
				appendCharArray((char[]) objectValue);
		} else if (objectValue instanceof byte[]) {
				appendByteArray((byte[]) objectValue);
		} else if (objectValue instanceof double[]) {
				appendDoubleArray((double[]) objectValue);
		} else if (objectValue instanceof float[]) {
				appendFloatArray((float[]) objectValue);
		} else if (objectValue instanceof boolean[]) {
				appendBooleanArray((boolean[]) objectValue);
		} else if (objectValue instanceof Object[]) {
				appendObjectArray((Object[]) objectValue);
		} else {
			hash = hash * multiplier + objectValue.hashCode();
		}

		return this;
	}

	public HashBuilder appendShort(short shortValue)
	{
		hash = hash * multiplier + shortValue;
		return this;
	}

	public HashBuilder appendBoolean(boolean booleanValue)
	{
		// true adds 0 and false adds 1.
		hash = hash * multiplier + (booleanValue ? 0 : 1);
		return this;
	}

	// Array Appends
	public HashBuilder appendByteArray(byte[] byteArray)
	{
		// A null array multiplies once while an empty array leaves the hash unchanged, so the two
		// hash differently.
		if (byteArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < byteArray.length; i++) {
				appendByte(byteArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendCharArray(char[] charArray)
	{
		if (charArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < charArray.length; i++) {
				appendChar(charArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendDoubleArray(double[] doubleArray)
	{
		if (doubleArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < doubleArray.length; i++) {
				appendDouble(doubleArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendFloatArray(float[] floatArray)
	{
		if (floatArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < floatArray.length; i++) {
				appendFloat(floatArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendIntArray(int[] intArray)
	{
		if (intArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < intArray.length; i++) {
				appendInt(intArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendLongArray(long[] longArray)
	{
		if (longArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < longArray.length; i++) {
				appendLong(longArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendObjectArray(Object[] objectArray)
	{
		if (objectArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < objectArray.length; i++) {
				appendObject(objectArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendShortArray(short[] shortArray)
	{
		if (shortArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < shortArray.length; i++) {
				appendShort(shortArray[i]);
			}
		}
		return this;
	}

	public HashBuilder appendBooleanArray(boolean[] booleanArray)
	{
		if (booleanArray == null) {
			hash = hash * multiplier;
		} else {
			for (int i = 0; i < booleanArray.length; i++) {
				appendBoolean(booleanArray[i]);
			}
		}
		return this;
	}
}
