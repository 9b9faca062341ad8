/*
 * Exposes the app's C2D_MESSAGE permission string as a constant.
 */
package com.meldatia;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.meldatia.permission.C2D_MESSAGE";
  }
}
