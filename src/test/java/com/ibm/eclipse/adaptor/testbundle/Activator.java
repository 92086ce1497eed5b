package com.ibm.eclipse.adaptor.testbundle;

import java.io.InputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The test bundle's activator: uses a second class and a resource, then looks up as many missing
 * classes as -Dtestbundle.lookups says.
 */
public class Activator implements BundleActivator {
	public void start(BundleContext context) throws Exception {
		InputStream in = getClass().getResourceAsStream("message.txt");
		String message = new String(in.readAllBytes()).trim();
		in.close();
		// Counts down from testbundle.lookups (default 0), asking for Missing100 … Missing1.
		// initialize is false, and each expected failure is ignored.
		for (int n = Integer.getInteger("testbundle.lookups", 0).intValue(); n > 0; n--) {
			try {
				Class.forName(getClass().getPackage().getName() + ".Missing" + n, false, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
			}
		}
		// Printed so tests can see which protection domain, and so which loader's define, the
		// activator came from.
		System.out.println("code source: " + getClass().getProtectionDomain().getCodeSource().getLocation());
		System.out.println("activator ran, " + new Helper().describe(getClass()) + ": " + message);
	}

	public void stop(BundleContext context) {
	}
}
