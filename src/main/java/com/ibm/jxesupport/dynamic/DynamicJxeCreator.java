/*
 * Packs a classpath's jar files into a jxe file by launching jar2jxe or jxelink as a child
 * process, without waiting for it to finish. System properties, read once at class load, set the
 * tool, precompile and symbol flags, the start delay and the jar limit. createJxe builds the
 * argument list, then runCommand starts the process, either at once or via DelayedCommand.
 */
package com.ibm.jxesupport.dynamic;

import com.ibm.jxesupport.JxeClassLoaderPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipException;

public class DynamicJxeCreator {
  public static final boolean USE_JXELINK = "true".equals(System.getProperty("ibm.jxes.jxelink"));
  /**
   * The tool lives under the running JVM's java.home, and jxelink is chosen only when
   * ibm.jxes.jxelink is exactly "true".
   */
  protected static String JAR2JXE = USE_JXELINK? System.getProperty("java.home") + "/bin/jxelink": System.getProperty("java.home")+"/bin/jar2jxe";
  public static final String PRECOMPILE_OPTIONS = System.getProperty("ibm.jxes.precompileOptions");
  public static final boolean AOT = "true".equals(System.getProperty("ibm.jxes.aot"));
  public static final boolean KEEP_SYM = "true".equals(System.getProperty("ibm.jxes.keepsym"));
  public static int WAIT_SECONDS = 5;
  public static int MAX_JARS = 5;

  static {
    try {
      // A missing or non-numeric property makes parseInt throw NumberFormatException, so the
      // default of 5 stays.
      WAIT_SECONDS = Integer.parseInt(System.getProperty("ibm.jxes.delay"));
    } catch (NumberFormatException e) { /*ignored*/ }
    if(JxeClassLoaderPolicy.DEBUG_JXES) System.out.println("Jxe delay set to "+WAIT_SECONDS);

    try {
      MAX_JARS = Integer.parseInt(System.getProperty("ibm.jxes.maxJars"));
    } catch (NumberFormatException e) { /*ignored*/ }
    if(JxeClassLoaderPolicy.DEBUG_JXES) System.out.println("Maximum number of jars per jxe set to "+MAX_JARS);
  }

  public static void createJxe(File jxeFile,String[] classpath) throws ZipException, IOException {
    // The count includes non-jar entries, and both an empty and an oversized classpath are
    // rejected before any command is built.
    if(classpath.length==0 || classpath.length > MAX_JARS) {
      if(JxeClassLoaderPolicy.DEBUG_JXES) System.out.println("Skipping jxe with "+classpath.length+" jars: " + jxeFile);
      throw new IOException("make sure a skip file is created");
    }
    String jxeName = jxeFile.getAbsolutePath();
    ArrayList cmd = new ArrayList(7);
    cmd.add(JAR2JXE);
    if(AOT) {
      cmd.add("-precompile");
      if (PRECOMPILE_OPTIONS != null) {
        cmd.add("-precompileOptions");
        cmd.add(PRECOMPILE_OPTIONS);
      }
    }
    if(! KEEP_SYM) {
      cmd.add("-nog");
    }

    cmd.add("-o");
    cmd.add(jxeName);

    for(int n=0; n<classpath.length; n++) {
      // Only .jar entries reach the command: {"a.jar","bin"} passes the length check yet adds just
      // a.jar.
      if(classpath[n].endsWith(".jar")) {
        cmd.add(classpath[n]);
      }
    }
    try {
      if(JxeClassLoaderPolicy.DEBUG_JXES) System.out.println("Create jxe with "+classpath.length+" jars: " + jxeFile);
      // A zero or negative delay runs the tool on the caller's thread; either way createJxe
      // returns before the tool finishes.
      if(WAIT_SECONDS > 0) {
        new DelayedCommand(cmd).start();
      } else {
        runCommand(cmd, false);
      }
    } catch(Exception e) { if(JxeClassLoaderPolicy.DEBUG_JXES) e.printStackTrace(); }
  }

  static void runCommand(ArrayList cmd, boolean verbose) {
    try {
      String[] args = new String[cmd.size()];
      cmd.toArray(args);
      if(JxeClassLoaderPolicy.DEBUG_JXES) {
        System.out.print("run ");
        for (int i = 0; i < args.length; i++) {
          System.out.print(" " + args[i]);
        }
        System.out.println();
      }
      // Both output pipes are drained on their own threads so the child cannot stall on a full
      // pipe, and closing stdin gives it end of input; only verbose callers wait for exit.
      Process process = Runtime.getRuntime().exec(args);
      eatStream(process.getErrorStream(), verbose);
      eatStream(process.getInputStream(), verbose);
      process.getOutputStream().close();
      if(verbose) process.waitFor();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void eatStream(InputStream is, boolean verbose) {
    new StreamEater(is, verbose).start();
  }
}
