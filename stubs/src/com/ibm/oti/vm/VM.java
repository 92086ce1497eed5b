/*
 * Stand-in for IBM's J9 VM class com.ibm.oti.vm.VM, which can't be had here.
 */
package com.ibm.oti.vm;

import java.lang.management.ManagementFactory;

public class VM {
	/**
	 * The arguments the running JVM was started with.
	 */
	public static String[] getVMArgs() {
		return ManagementFactory.getRuntimeMXBean().getInputArguments().toArray(new String[0]);
	}
}
