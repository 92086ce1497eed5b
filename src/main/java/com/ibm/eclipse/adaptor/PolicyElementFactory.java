/*
 * Makes the framework's bundle class loaders PolicyClassLoader instances, passing through the
 * delegate, protection domain, bundle classpath and bundle data, with the parent loader taken from
 * the bundle data's adaptor.
 */
package com.ibm.eclipse.adaptor;

import org.eclipse.core.runtime.adaptor.EclipseElementFactory;
import org.eclipse.osgi.framework.adaptor.BundleClassLoader;
import org.eclipse.osgi.framework.adaptor.BundleProtectionDomain;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.framework.adaptor.core.AbstractBundleData;

public class PolicyElementFactory extends EclipseElementFactory {

	public BundleClassLoader createClassLoader(
		ClassLoaderDelegate delegate,
		BundleProtectionDomain domain,
		String[] bundleclasspath,
		AbstractBundleData data) {
		return new PolicyClassLoader(
			delegate,
			domain,
			bundleclasspath,
			data.getAdaptor().getBundleClassLoaderParent(),
			data);
	}

}
