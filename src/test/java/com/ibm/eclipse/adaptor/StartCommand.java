/*
 * Builds the test bundle jar and launches the framework in a child JVM, returning everything it
 * printed once it exits. bundle() caches the jar in a static field, so every run in one test JVM
 * installs the same file through osgi.bundles. The varargs run gives each call a fresh
 * configuration area under target, while the three-argument run lets a caller pick the main class
 * and a configuration it reuses.
 */
package com.ibm.eclipse.adaptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Runs the README's start command in a child JVM, without the console, with the test bundle.
 */
public class StartCommand {
	public static final File TARGET = new File("target").getAbsoluteFile();
	/**
	 * The manifest's symbolic name and version joined by an underscore; tests find it both in
	 * output and in JXE file names.
	 */
	public static final String BUNDLE_ID = "com.ibm.eclipse.adaptor.testbundle_1.0.0";
	public static final String ACTIVATOR = "com.ibm.eclipse.adaptor.testbundle.Activator";
	static File bundle;

	/**
	 * The test bundle jar, made once per JVM from the testbundle package's classes and resource.
	 */
	public static synchronized File bundle() throws Exception {
		if (bundle != null)
			return bundle;
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.putValue("Manifest-Version", "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "com.ibm.eclipse.adaptor.testbundle");
		main.putValue("Bundle-Version", "1.0.0");
		main.putValue("Bundle-Activator", ACTIVATOR);
		main.putValue("Import-Package", "org.osgi.framework");
		File jar = new File(TARGET, "testbundle.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		String path = "com/ibm/eclipse/adaptor/testbundle/";
		// Every file directly in the compiled testbundle package directory goes into the jar under
		// the same package path, so the test classes must already be compiled there.
		File[] files = new File(TARGET, "test-classes/" + path).listFiles();
		for (int n = 0; n < files.length; n++) {
			out.putNextEntry(new JarEntry(path + files[n].getName()));
			Files.copy(files[n].toPath(), out);
		}
		out.close();
		return bundle = jar;
	}

	/**
	 * Starts the framework with the PolicyAdaptor, the test bundle and the given properties
	 * ("name=value"), through main, and returns what it printed once it stopped.
	 */
	public static String run(String main, File configuration, String... properties) throws Exception {
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(TARGET + "/classes" + File.pathSeparator + TARGET + "/test-classes" + File.pathSeparator + TARGET + "/lib/osgi-3.1.1.jar");
		command.add("-Djava.library.path=" + TARGET + "/lib");
		command.add("-Dosgi.adaptor=com.ibm.eclipse.adaptor.PolicyAdaptor");
		command.add("-Dosgi.configuration.area=" + configuration);
		command.add("-Declipse.ignoreApp=true");
		// The @start suffix has the framework start the bundle after installing it, which runs the
		// activator.
		command.add("-Dosgi.bundles=" + bundle() + "@start");
		// Each "name=value" becomes a -D option placed before the main class, for example
		// "testbundle.lookups=100" becomes -Dtestbundle.lookups=100.
		for (int n = 0; n < properties.length; n++)
			command.add("-D" + properties[n]);
		command.add(main);
		// Merging stderr into stdout puts stack traces, such as the NumberFormatException one test
		// expects, into the returned text. Reading to end of stream before waitFor keeps the child
		// from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	public static File newConfiguration() throws Exception {
		return Files.createTempDirectory(TARGET.toPath(), "configuration").toFile();
	}

	public static String run(String... properties) throws Exception {
		return run("org.eclipse.core.runtime.adaptor.EclipseStarter", newConfiguration(), properties);
	}
}
