/*
 * Holds the app's custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.priralin.apps.milkaapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.priralin.apps.milkaapp.permission.C2D_MESSAGE";
  }
}
