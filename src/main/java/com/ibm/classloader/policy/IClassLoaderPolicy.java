package com.ibm.classloader.policy;

import java.net.URL;

/**
 * The bundle-specific findClass style operation for custom 
 * bundle classloaders.
 */
public interface IClassLoaderPolicy {
	/**
	 * Initialize the classloader policy before use. Do any lazy
	 * operations here that are O(N) in the cp
	 * @param cp classpath of this classloader
	 */
	public void init(IClassLoaderPolicyOwner owner, String[] cp);
	/**
	 * Returns null when the class is not found here.
	 */
	public Class findClass(String name);
	public URL findResource(String name);
	/**
	 * The bytes from offset for len are handed to the owner to define.
	 */
	public Class defineClass(String name,byte[] data, int offset, int len) throws ClassFormatError;
	public void close();
}
