/*
 * Exposes one permission-name string as a constant in a nested static class.
 */
package com.brirenor.mall;

public final class Manifest {
  public final static class permission {
    public static final String C2D_MESSAGE = "com.brirenor.mall.permission.C2D_MESSAGE";
  }
}
