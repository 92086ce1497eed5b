package com.ibm.eclipse.adaptor.testbundle;

/**
 * The test bundle's second class, loaded by its activator.
 */
public class Helper {
	public String describe(Class c) {
		// Names the class of the loader, not the loader instance, so the output is stable across
		// runs.
		return "loaded by " + c.getClassLoader().getClass().getName();
	}
}
