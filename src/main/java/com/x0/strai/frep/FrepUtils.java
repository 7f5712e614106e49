/*
 * Static logging and lookup helpers whose bodies are empty: log calls discard their text,
 * getLongFor always returns 0, reset does nothing.
 */
package com.x0.strai.frep;

public final class FrepUtils
{
  public final static void logWarning( String text ) {}
  
  public final static void logInfo( String text ) {}
  
  public final static void logWarningPair( String text , String pair ) { }
  
  public final static void logInfoPair( String text , String pair ) {}

public final static long getLongFor( long forSeperator , String name ) { return 0 ; }

  public final static void reset() { } 
};
