/*
 * Holds the app's custom permission name as a compile-time constant.
 */
package de.melsavex.cdate;

public final class Manifest 
{

  public static final class permission 
  {
      public static final String C2D_MESSAGE="de.melsavex.cdate.permission.C2D_MESSAGE";
  }

}
