package com.x0.strai.frep;

/**
 * Native Interface
 */
public class StrNative {
    /** Create FIFO **/
    public static native int createFifoJNI(String inputFIFO,String imageFIFO);
}
