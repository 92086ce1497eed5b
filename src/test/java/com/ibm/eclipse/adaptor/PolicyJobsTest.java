/*
 * Each test starts the framework in a child JVM through StartCommand.run, optionally naming a
 * class loader policy, and then searches the output that JVM printed. Every test requires the RAN
 * line, so the bundle must start under whatever policy is chosen; the other checks look for lines
 * printed by that policy or by the framework. Each assertion passes the whole output as its
 * message, so a failure shows what the child printed.
 */
package com.ibm.eclipse.adaptor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each job starts the framework in its own JVM, since the policy is read once per JVM.
 */
public class PolicyJobsTest {
	/**
	 * Matches the activator's printed line: Helper.describe names the class of the activator's
	 * loader, followed by the trimmed text of message.txt.
	 */
	static final String RAN = "activator ran, loaded by com.ibm.eclipse.adaptor.PolicyClassLoader: message from the bundle";
	/**
	 * A prefix; tests append a policy's simple class name to form the full property.
	 */
	static final String SAMPLES = "com.ibm.eclipse.adaptor.policy=com.ibm.classloader.policy.samples.";

	@Test
	public void defaultPolicyLoadsTheBundle() throws Exception {
		String output = StartCommand.run();
		assertTrue(output, output.contains(RAN));
		assertFalse(output, output.contains("could not find policy"));
	}

	@Test
	public void unknownPolicyFallsBackToTheFrameworkLookup() throws Exception {
		String output = StartCommand.run("com.ibm.eclipse.adaptor.policy=no.such.Policy");
		assertTrue(output, output.contains("PolicyClassLoader could not find policy no.such.Policy"));
		// defined by the framework, in the bundle jar's protection domain
		assertTrue(output, output.contains("code source: " + StartCommand.bundle().toURI().toURL()));
		assertTrue(output, output.contains(RAN));
	}

	@Test
	public void verbosePolicyLogsLoadsDefinesAndResources() throws Exception {
		String output = StartCommand.run(SAMPLES + "VerboseClassLoaderPolicy");
		String bundle = " for " + StartCommand.BUNDLE_ID;
		assertTrue(output, output.contains("load class: " + StartCommand.ACTIVATOR + bundle));
		// (?s) lets .* span lines, and [1-9][0-9]* demands a positive byte count, so a nonempty
		// define of Helper must be logged.
		assertTrue(output, output.matches("(?s).*DefineClass com.ibm.eclipse.adaptor.testbundle.Helper [1-9][0-9]* bytes.*"));
		assertTrue(output, output.contains("load resource: com/ibm/eclipse/adaptor/testbundle/message.txt" + bundle));
		assertTrue(output, output.contains(RAN));
	}

	@Test
	public void countingPolicyReportsEveryHundredLookups() throws Exception {
		// With 100 lookups the activator asks for Missing100 down to Missing1, so the count must
		// pass 100 but never reach 200 in the run.
		String output = StartCommand.run(SAMPLES + "CountingClassLoaderPolicy", "testbundle.lookups=100");
		assertTrue(output, output.contains("loaded 100 classes"));
		assertFalse(output, output.contains("loaded 200 classes"));
		assertTrue(output, output.contains(RAN));
	}

	@Test
	public void pluginActivationPolicyReportsEachLoaderOnce() throws Exception {
		String output = StartCommand.run(SAMPLES + "PluginActivationClassLoaderPolicy");
		assertTrue(output, output.contains("Plugin 1 activated: " + StartCommand.BUNDLE_ID));
		assertFalse(output, output.contains("Plugin 2 activated"));
		// without eclipse.startTime the trace is printed and the bundle still starts
		assertTrue(output, output.contains("NumberFormatException"));
		assertTrue(output, output.contains(RAN));
	}
}
