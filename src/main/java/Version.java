/**
 * Provides version constants.
 *
 **/

public class Version {
	public static final String NAME = "BIXjoe";
	/**
	 * These are compile-time constants, so classes that use them keep the old values until they
	 * are recompiled.
	 */
	public static final String VERSION = "1.14.0";
	public static final String AUTHOR = "Alex Sample";
	public static final String LOCATION = "Anytown, Example Region";
	public static final String COPYRIGHT = "Copyright 2000-2002";
	public static final String TITLE = "An online assistant for Noise Level Zero";
};
