package fr.syverio.amicare_s;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the app-specific C2D_MESSAGE permission name as a string constant.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "fr.syverio.amicare_s.permission.C2D_MESSAGE";
  }
}
