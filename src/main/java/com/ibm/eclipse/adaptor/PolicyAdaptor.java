/*
 * Extends the Eclipse adaptor so that its element factory is a PolicyElementFactory, created on
 * first request and reused afterwards, which makes bundle class loaders policy-driven.
 */
package com.ibm.eclipse.adaptor;

import org.eclipse.core.runtime.adaptor.EclipseAdaptor;
import org.eclipse.osgi.framework.adaptor.core.AdaptorElementFactory;

public class PolicyAdaptor extends EclipseAdaptor {

	/**
	 * Constructor for PolicyAdaptor.
	 * @param args cmdline args
	 */
	public PolicyAdaptor(String[] args) {
		super(args);
	}

	public AdaptorElementFactory getElementFactory() {
		if (elementFactory == null)
			elementFactory = new PolicyElementFactory();
		return elementFactory;
	}
}
