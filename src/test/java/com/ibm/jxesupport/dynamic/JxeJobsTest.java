/*
 * Runs the framework with the JXE class loader policy in a child JVM whose main is this class,
 * which points DynamicJxeCreator.JAR2JXE at stubs/bin/jar2jxe before handing its arguments to
 * EclipseStarter. Each test gets a fresh configuration area, and every start within that test
 * reuses it, so later starts see the files earlier ones left under org.eclipse.osgi/jxes. The tool
 * may still be writing images after the framework has stopped, so tests poll for them.
 */
package com.ibm.jxesupport.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.eclipse.adaptor.StartCommand;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Before;
import org.junit.Test;

/**
 * The JXE jobs, each start in its own JVM. The tool is the stand-in in stubs/bin, which main points
 * DynamicJxeCreator at instead of java.home/bin.
 */
public class JxeJobsTest {
	static final String POLICY = "com.ibm.eclipse.adaptor.policy=com.ibm.jxesupport.JxeClassLoaderPolicy";
	static final String DYNAMIC = "ibm.jxes.dynamic=true";
	static final String NO_DELAY = "ibm.jxes.delay=0";

	public static void main(String[] args) throws Exception {
		// Set before the framework starts so the creator runs this tool; the relative path
		// resolves against the working directory the child inherits.
		DynamicJxeCreator.JAR2JXE = new File("stubs/bin/jar2jxe").getAbsolutePath();
		EclipseStarter.main(args);
	}

	File configuration;

	@Before
	public void newConfiguration() throws Exception {
		configuration = StartCommand.newConfiguration();
	}

	String start(String... properties) throws Exception {
		// The policy goes first: start(DYNAMIC, NO_DELAY) passes POLICY, DYNAMIC and NO_DELAY.
		String[] all = new String[properties.length + 1];
		all[0] = POLICY;
		System.arraycopy(properties, 0, all, 1, properties.length);
		String output = StartCommand.run(JxeJobsTest.class.getName(), configuration, all);
		assertTrue(output, output.contains("activator ran"));
		return output;
	}

	File jxes(String suffix) {
		return new File(configuration, "org.eclipse.osgi/jxes/" + StartCommand.BUNDLE_ID + suffix);
	}

	/** Waits for the tool, which goes on after the framework has stopped. */
	static boolean appears(File file) throws InterruptedException {
		// Up to 100 checks 100 ms apart, about ten seconds, then one last check.
		for (int n = 0; n < 100 && !file.exists(); n++)
			Thread.sleep(100);
		return file.exists();
	}

	@Test
	public void firstStartCreatesTheJxeNextToTheLocalPlugin() throws Exception {
		// With ibm.jxes.local the image is expected beside the bundle jar in target, which
		// outlives the per-test configuration, so any leftover image is removed first.
		File jxe = new File(StartCommand.bundle().getParentFile(), StartCommand.BUNDLE_ID + ".jxe");
		jxe.delete();
		start(DYNAMIC, NO_DELAY, "ibm.jxes.local=true");
		assertTrue(appears(jxe));
		assertFalse(jxes(".jxe").exists());
	}

	@Test
	public void secondStartDefinesTheClassesFromTheJxe() throws Exception {
		File jxe = jxes(".jxe");
		start(DYNAMIC, NO_DELAY);
		assertTrue(appears(jxe));
		String output = start("ibm.jxes.debug=true");
		assertTrue(output, output.contains("Loaded 1 from jxe -> class " + StartCommand.ACTIVATOR));
		assertTrue(output, output.contains("Loaded 2 from jxe -> class com.ibm.eclipse.adaptor.testbundle.Helper"));
	}

	@Test
	public void tooManyJarsSkipAndRefreshDeletesTheSkipFile() throws Exception {
		File jxe = jxes(".jxe");
		File skip = jxes(".skipjxe");
		start(DYNAMIC, NO_DELAY, "ibm.jxes.maxJars=0");
		assertTrue(skip.exists());
		assertFalse(jxe.exists());
		start(DYNAMIC, NO_DELAY, "ibm.jxes.refresh=true");
		assertFalse(skip.exists());
		assertTrue(appears(jxe));
	}

	@Test
	public void staleJxeIsRemadeOnlyWhenChecked() throws Exception {
		File jxe = jxes(".jxe");
		start(DYNAMIC, NO_DELAY);
		assertTrue(appears(jxe));
		// An old timestamp; the next start without ibm.jxes.check leaves it unchanged, and only
		// the checked start rewrites the image.
		jxe.setLastModified(0);
		start(DYNAMIC, NO_DELAY);
		assertEquals(0, jxe.lastModified());
		String output = start(DYNAMIC, NO_DELAY, "ibm.jxes.check=true", "ibm.jxes.debug=true");
		assertFalse(output, output.contains("from jxe"));
		for (int n = 0; n < 100 && jxe.lastModified() == 0; n++)
			Thread.sleep(100);
		assertTrue(jxe.lastModified() > 0);
	}

	@Test
	public void jxeThatIsNotAnImageIsDeleted() throws Exception {
		File jxe = jxes(".jxe");
		jxe.getParentFile().mkdirs();
		Files.write(jxe.toPath(), "not an image".getBytes());
		start(DYNAMIC);
		assertFalse(jxe.exists());
	}
}
