package com.ibm.classloader.policy;

import java.net.URL;

/**
 * The bundleClassLoader interface so that policy can do the actual finding and loading of a class
 */
public interface IClassLoaderPolicyOwner {
	public Class defineClass(String name,byte[] data, int offset, int len, IClassLoaderPolicy policy) throws ClassFormatError;

	/**
	 * The policy passes itself so the owner can tell which policy is asking.
	 */
	public Class findClass(String name, IClassLoaderPolicy policy);

	public URL findResource(String name, IClassLoaderPolicy policy);

	/**
	 * Stays the same for an owner; policies use it in file names and log lines.
	 */
	public Object getUniqueIdentifier();
}
