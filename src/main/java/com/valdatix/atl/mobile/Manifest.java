package com.valdatix.atl.mobile;

/**
 * Contains strings used in the AndroidManifest.xml file
 */
public final class Manifest {
    
  /**
   * Nested class, so the constant reads as Manifest.permission.C2D_MESSAGE.
   */
  public static final class permission {
    
    /**
     * Permission necessary for C2DM registation and for receiving push notifications
     */
    public static final String C2D_MESSAGE = "com.valdatix.atl.mobile.permission.C2D_MESSAGE";
  }
}
