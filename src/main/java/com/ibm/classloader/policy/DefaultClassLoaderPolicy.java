/*
 * Implements the policy by handing each request straight back to the owner along with itself, so
 * the owner does the actual finding and defining. Lookup failures become null, while defineClass
 * lets errors reach the caller.
 */
package com.ibm.classloader.policy;

import java.net.URL;

/**
 * Default implementation of IClassLoaderPolicy.
 * 
 * This defers to the owner to do the work
*/
public class DefaultClassLoaderPolicy implements IClassLoaderPolicy {
	protected IClassLoaderPolicyOwner owner;
	protected Object ownerID;
	
	public void init(
		IClassLoaderPolicyOwner owner,
		String[] cp) {
			this.owner = owner;
			ownerID = owner.getUniqueIdentifier();
		}

		/**
		 * Any Throwable becomes null, including the NullPointerException thrown when init has not
		 * run and owner is still null.
		 */
		public Class findClass(String name) {
			try {
				return owner.findClass(name,this);
			} catch (Throwable e) {
				return null;
			}
		}

		public URL findResource(String name) {
			try {
				return owner.findResource(name,this);
			} catch (Throwable e) {
				return null;
			}
		}

		public Class defineClass(
			String name,
			byte[] data,
			int offset,
			int len)
			throws ClassFormatError {
				return owner.defineClass(name, data, offset, len, this);
		}

		public void close() {
		}
}
