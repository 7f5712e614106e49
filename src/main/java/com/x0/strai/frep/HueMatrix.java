package com.x0.strai.frep;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/** Generates hue-rotation matrices for ColorFilters */
public class HueMatrix {
  /**
   * Clamps value to the range [-limit,+limit]
   * @param value 
   * @param limit
   */
  protected static float clampSymmetric(
          float value, float limit)
  {
      // e.g. clampSymmetric(200,180) is 180, and clampSymmetric(-250,180) is -180.
      return Math.min( limit, Math.max(-limit, value) );
  }
  
  /** Returns a color filter which performs a hue-rotation
   * @param degrees rotation in degrees
   * @return the filter */
  public static ColorFilter hueFilter( float degrees )
  {
    ColorMatrix comboMatrix = new ColorMatrix();
    applyHueRotation( comboMatrix, degrees );
    ColorFilter result = new ColorMatrixColorFilter( comboMatrix );
    return result;
  }
  
  /**
   * Applies a hue-rotation to the specified color matrix.
   *
   * @param matrix
   * @param degrees
   *          -- rotation in degrees, clamped to [-180,180]
   */
  public static void applyHueRotation(
          ColorMatrix matrix, float degrees
          )
  {
      degrees = clampSymmetric(degrees, 180);
      // e.g. 90 degrees gives pi/2, and 180 gives pi.
      float radians = (degrees / 180f) * (float) Math.PI;
      
      // A zero rotation leaves matrix untouched.
      if( radians == 0.0f )
      { return; } // nothing to do!
      
      float cosinus = (float) Math.cos(radians);
      float sinus = (float) Math.sin(radians);
      // hue-rotate
      float[] rotator = {
              .213f + cosinus * .787f + sinus * -.213f,
              .715f + cosinus * -.715f + sinus * -.715f,
              .072f + cosinus * -.072f + sinus * .928f, 0, 0,
              .213f + cosinus * -.213f + sinus * .143f,
              .715f + cosinus * .28500003f + sinus * .140f,
              .072f + cosinus * -.072f + sinus * -.283f, 0, 0,
              .213f + cosinus * -.213f + sinus * -.787f,
              .715f + cosinus * -.715f + sinus * .715f,
              .072f + cosinus * .928f + sinus * .072f, 0, 0, 0, 0, 0, 1, 0, 0,
              0, 0, 0, 1 };
      // 4x5 row-major: rows R, G, B, A, with the fifth column an offset. At cos 1, sin 0 the rows
      // reduce to identity, e.g. .213+.787 = 1 and .715-.715 = 0. The alpha row passes alpha
      // through.
      ColorMatrix rotateMat = new ColorMatrix(rotator);
      // postConcat applies the rotation after whatever the matrix already does.
      matrix.postConcat(rotateMat);
  } // end applyHueRotation()
} // end class HueMatrix
