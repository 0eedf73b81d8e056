package com.solderia.shadowlm.configuration;

/**
 * FeatureService assigns Process when a feature has no interception type.
 */
public enum InterceptionType {
	/**
	 * If directory is intercepted, every attempt to access it directly or to access any file in it or in any subdirectory will
	 * be intercepted
	 */
	Directory,
	/**
	 * If file is intercepted, access to it will be intercepted
	 */
	File,
	/**
	 * If process is intercepted, access to it will be intercepted
	 */
	Process,
}
