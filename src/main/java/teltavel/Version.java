/*
 * Holds the library's version string and a release tag built from it.
 */
package teltavel;

/**
 * Version number.
 */
public class Version {
	public static final String UID = "0.1.0";
	public static final String RELEASE = UID + "_20090310";
}
