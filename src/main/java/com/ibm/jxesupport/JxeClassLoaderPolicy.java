/*
 * A policy that loads classes from a prebuilt .jxe image per owner when the jxesupport native
 * library is present, and otherwise passes lookups to the owner. System properties, read once into
 * static flags, set its behavior. init finds the directory for the owner's files and calls
 * findJxe, which uses an existing image, regenerates one with DynamicJxeCreator, or gives up;
 * loadJxeFromFile then passes the image to JxeUtil.romImageLoad. findClass reads class bytes with
 * JxeUtil.getRomClass and defines them through the owner, and a null jxeInfo or one without a Jxe
 * means the owner handles lookups.
 */
package com.ibm.jxesupport;

import com.ibm.classloader.policy.IClassLoaderPolicy;
import com.ibm.classloader.policy.IClassLoaderPolicyOwner;
import com.ibm.jxesupport.dynamic.DynamicJxeCreator;
import com.ibm.oti.vm.Jxe;
import com.ibm.oti.vm.JxeException;
import com.ibm.oti.vm.JxeUtil;
import com.ibm.oti.vm.VM;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.adaptor.LocationManager;

public class JxeClassLoaderPolicy implements IClassLoaderPolicy {
    IClassLoaderPolicyOwner owner;
    Object ownerID;
    /**
     * Each flag is true only when its property is exactly "true"; the debug flag also turns on
     * verbose output.
     */
    public static final boolean DEBUG_JXES = "true".equals(System.getProperty("ibm.jxes.debug"));
    public static final String OS = System.getProperty("osgi.os");
    public static final boolean VERBOSE = DEBUG_JXES || "true".equals(System.getProperty("ibm.jxes.verbose"));    
    public static final boolean DYNAMIC_JXES = "true".equals(System.getProperty("ibm.jxes.dynamic"));
    public static final boolean LOCAL_JXES  = "true".equals(System.getProperty("ibm.jxes.local"));
    /**
     * Set by osgi.clean or ibm.jxes.refresh; existing .jxe and .skipjxe files are then deleted in
     * findJxeDir and not loaded in findJxe.
     */
    public static final boolean REFRESH_JXES = 
            "true".equals(System.getProperty("osgi.clean")) ||
            "true".equals(System.getProperty("ibm.jxes.refresh"));
    /**
     * Set by osgi.checkConfiguration or ibm.jxes.check; turns on the timestamp comparison in
     * jxeHasExpired.
     */
    private static final boolean CHECK_JXE_TIMESTAMP = "true"
            .equals(System.getProperty("osgi.checkConfiguration"))
            || "true".equals(System.getProperty("ibm.jxes.check"));
    /**
     * Running totals across all instances, updated only for verbose output.
     */
    static long totalMappedSize=0;
    static int totalMappedNumber=0;
    protected static int jxeNumClassesLoadedFromJXE=0;
    protected static int nClassesLoaded=0; 
    protected static long start;
    /**
     * Holds the image file, the pointer from nativeMmap (0 while unmapped) and the Jxe built from
     * that pointer.
     */
    protected static class JxeInfo{
        Jxe jxe;
        File file;
        long pointer;
    };
    protected JxeInfo jxeInfo;
    protected String[] classpath; 
    protected File jxeDir;
    
    /**
     * With local images the directory is the plug-in install directory; otherwise it is
     * org.eclipse.osgi/jxes/ under the configuration location, created if needed. If listFiles
     * returns null because the directory is missing or unreadable, the loop throws, and init's
     * catch leaves the policy without an image.
     */
    public static File findJxeDir(File pluginInstallDirectory, String pluginID){
        File result = null;
        if (LOCAL_JXES){
            result = pluginInstallDirectory;
        }else{
            String base = LocationManager.getConfigurationLocation().getURL().getFile();
            result = new File(base, "org.eclipse.osgi/jxes/");
            result.mkdirs();
            result.mkdir();
        }
        if (REFRESH_JXES){
            File[] files = result.listFiles();
            for (int i=0;i<files.length;i++){
               File file = files[i];
               String name = file.getName();
               if (name.endsWith(".jxe")||name.endsWith(".skipjxe"))
                   file.delete();
            }
        }
        return result;
    }
    /**
     * Leaves jxeInfo null whenever the owner's image must not or cannot be used this run, so
     * findClass delegates to the owner.
     */
    public void findJxe() {
        if (DEBUG_JXES)
            System.out.println("Find JXEs for "+this.ownerID);
            
        try{
//          Check for a skipjxe file for this jxe
            File skip = new File(jxeDir,ownerID+".skipjxe");
                if (skip.exists()&&DEBUG_JXES){
                    System.out.println("Skip jxe "+this.ownerID);
                }
            // skip plug-ins whose classpath contains directories
            if (classpathHasDirs()){
                if (VERBOSE)
                    System.out.println("Plugin classpath has directories. Skipping jxe for plug-in "+this.ownerID);
                return; 
            }
            jxeInfo = new JxeInfo();
            jxeInfo.file=new File(jxeDir,ownerID+".jxe");
            // A new image is written only when dynamic creation is on, and jxeInfo is cleared
            // either way, so a regenerated file is first loaded by a later init.
            if (REFRESH_JXES || !jxeInfo.file.exists() || jxeHasExpired(jxeInfo.file)){
                if (DYNAMIC_JXES){//make a new jxe
                    if (DEBUG_JXES)
                        System.out.println("Create JXE from "+jxeInfo.file);
                    DynamicJxeCreator.createJxe(jxeInfo.file,classpath);
                }
                jxeInfo = null;
            }
            if (jxeInfo!=null){//we know about a JXE
                if (DEBUG_JXES)
                    System.out.println("open JXE for "+this.ownerID);
                try{
                    loadJxeFromFile();
                }catch (JxeException e){//Edition problem
                    // Unmaps before deleting so the mapping is not left pointing at a removed
                    // file, and clears jxeInfo so that findClass falls back to the owner.
                    if (jxeInfo.pointer!=0)
                        nativeMunmap(jxeInfo.file.getAbsolutePath(), jxeInfo.pointer);
                    // Without dynamic creation, the incompatible file stays on disk.
                    if (DYNAMIC_JXES){
                        if (DEBUG_JXES)
                            System.out.println("Incompatible JXE verion, deleting JXE "+jxeInfo.file);
                        jxeInfo.file.delete();
                    }
                    jxeInfo = null;
                }
            }
        }catch(Exception e){
            // Other failures leave an empty .skipjxe marker named after the owner. If
            // loadJxeFromFile threw an IOException, jxeInfo stays set but holds no Jxe, so
            // findClass still delegates.
            try{
                File skip = new File(jxeDir,ownerID+".skipjxe");
                if (!skip.exists()){
                    skip.createNewFile();
                }
                if (DEBUG_JXES)
                    System.out.println("Create skip file for jxe "+jxeInfo.file);
            }catch(Exception e2){}
           if (DEBUG_JXES)
               e.printStackTrace();
        }
    }    
    
 
    /**
     * Any existing directory among the entries counts; missing entries are ignored, and an empty
     * classpath gives false.
     */
    private boolean classpathHasDirs() {
        for (int n = 0; n < classpath.length; n++) {
            File entry = new File(classpath[n]);
            if (entry.exists() && entry.isDirectory())
                return true;

        }
        return false;
    }
    /**
     * Only jar entries are compared: a jar modified at 2000 ms against an image at 1500 ms makes
     * the image expired. A missing jar has lastModified 0 and so never counts. Without the check
     * flag, or after an exception, the image is kept.
     */
    private boolean jxeHasExpired(File jxe) {
        if (CHECK_JXE_TIMESTAMP) {
            try {
                long jxeLastModified = jxe.lastModified();
                for (int n = 0; n < classpath.length; n++) {                 
                    if (classpath[n].endsWith(".jar")
                            && new File(classpath[n]).lastModified() > jxeLastModified){
                        if (DEBUG_JXES)
                            System.out.println("Regenerate "+jxe);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) { // just in case
                if (DEBUG_JXES)
                    e.printStackTrace();
            }
        }
        return false;
    }

    protected void loadJxeFromFile() throws JxeException, IOException{
        if (jxeInfo.file.exists()== false) {
            throw new IllegalArgumentException("File does not exist: " + jxeInfo.file);
        }
        // The pointer is stored before anything else can fail, so findJxe's JxeException handler
        // can release it with nativeMunmap.
        jxeInfo.pointer = nativeMmap(jxeInfo.file.getAbsolutePath());
        // Zero from nativeMmap counts as failure and is reported as an IOException, which findJxe
        // catches.
        if (0 == jxeInfo.pointer) {
            throw new IOException(jxeInfo.file + ": mmap returns 0");
        }
        jxeInfo.jxe = Jxe.fromPointer(jxeInfo.pointer);
        if (VERBOSE && jxeInfo.jxe != null) {
            totalMappedNumber++;
            totalMappedSize += jxeInfo.file.length();
            long now = System.currentTimeMillis();
            // Elapsed time is measured from start, which is the eclipse.startTime property or the
            // time this class was initialized.
            System.out.println("" + totalMappedNumber+" @"+(now-start)+"ms  Load JXE size=" + jxeInfo.file.length()
                    + "\ttotal=" + totalMappedSize + "\t" + jxeInfo.file);
        }
        // The image is loaded with the class loader that loaded this policy class, and
        // nativeVirtualUnlock gets the file length as its size.
        JxeUtil.romImageLoad(jxeInfo.jxe, getClass().getClassLoader());
        nativeVirtualUnlock(jxeInfo.pointer, jxeInfo.file.length());
    }

    /**
     * Set only when System.loadLibrary succeeds; while it is false, init skips all image work, so
     * the native methods below are not called.
     */
    protected static boolean nativesLoaded;
    static {
        try {
            try {
                System.loadLibrary("jxesupport");
                nativesLoaded=true;
                if (VERBOSE)
                    System.out.println("J9 JXE support is now enabled.");
            } catch (UnsatisfiedLinkError e) {
                if (VERBOSE || DEBUG_JXES){
                    System.out.println("J9 JXE support is disabled.");
                    System.out.println("Reason: shared library for JXE support not found in " + System.getProperty("java.home"));
                }
            }
            
            try{
                start = Long.parseLong(System.getProperty("eclipse.startTime"));
            }catch(Exception e){
                // Falls back to the current time when the property is absent or not a number.
                start = System.currentTimeMillis();
            }
            if (VERBOSE){
                if (DEBUG_JXES)
                {
                    System.out.println("VM Startup args: ");
                    String[] vmArgs = VM.getVMArgs();
                    for (int n=0;n<vmArgs.length;n++){
                        System.out.print("     ");
                        System.out.println(vmArgs[n]);
                    }
                    System.out.println();
                }
                if (REFRESH_JXES)
                    System.out.println("Refreshing JXEs...");
                System.out.println("");
            }

       
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Missing shared libaries for JXE support");
            e.printStackTrace();
        }
    }
    
    /**
     * Prints guidance to standard error; on a J9SE VM it reports the text after "build " in
     * java.fullversion, cut at the first underscore.
     */
    protected void printVmInfo(){
        String javaVersion = System.getProperty("java.version");
        String javaHome    = System.getProperty("java.home");
        String javaFullVersion = System.getProperty("java.fullversion");
        String vmName  = System.getProperty("java.vm.name");
        if( !vmName.equals("IBM J9SE VM") ) {
            System.err.println("Please use the IBM J9SE VM, not \"" + vmName + "\"");
        }
        else {
            // find the current build
            String build = javaFullVersion.substring( javaFullVersion.indexOf("build ") + 6 );
            if( build.indexOf('_') != -1 ) {
               build = build.substring(0,build.indexOf('_'));
            }
            System.err.println("The JRE you are using is from " + build);
            System.err.println("Please use a build that is made after 20040722");
        }
        System.err.println("Make sure to pass the VM argument -Xj9");
    }
    
    public void init(IClassLoaderPolicyOwner owner, String cp[]) {
        try{
            this.owner = owner;
            // owner is set before the native check, so lookups can still delegate when there is no
            // image support.
            this.ownerID = owner.getUniqueIdentifier();
            if (!nativesLoaded)
                return;
            this.classpath=cp;
            // The image directory comes from the parent of the last classpath entry; an empty
            // classpath throws here and is caught, leaving no image.
            File baseDir = new File(classpath[classpath.length-1]).getParentFile();
            jxeDir=findJxeDir(baseDir,ownerID.toString());
            findJxe();
        }catch(Exception anythingCanGoWrong){
            if (DEBUG_JXES)
                anythingCanGoWrong.printStackTrace();
        }
    }

    public Class findClass(String name) {
        try {
            if (DEBUG_JXES){
                System.out.println("findClass " +name);
            }
            if (jxeInfo==null || jxeInfo.jxe == null)
                return owner.findClass(name,this);
            // When the image lacks the class, null is returned without asking the owner, and
            // PolicyClassLoader then falls back to its own search.
            byte[] bytes = JxeUtil.getRomClass(jxeInfo.jxe, name);
            if (bytes != null) {
                // Defining through the owner lets it create the package and apply its protection
                // domain.
                Class result = owner.defineClass(name, bytes, 0, bytes.length,this);
                if (DEBUG_JXES){
                    jxeNumClassesLoadedFromJXE++;
                    System.out.println("########### Loaded "
                            + jxeNumClassesLoadedFromJXE + " from jxe -> "
                            + result);
                }
                return result;
            }
        } catch (Throwable anythingCanGoWrong) {
            if (DEBUG_JXES)
                anythingCanGoWrong.printStackTrace(System.out);
        } 
        return null;
    }
    public URL findResource(String name) {
        // No guard here: an exception reaches the caller, and PolicyClassLoader.findLocalResource
        // then uses its own lookup.
        URL url = owner.findResource(name,this);
        if (DEBUG_JXES){
            System.out.println("findResource "+name+" = "+url);
        }
        return url;
    }
    public Class defineClass(String className, byte[] data, int offset, int len) throws ClassFormatError {
        return owner.defineClass(className, data, offset, len,this);
    }
    public void close() {
    }
    /**
     * Implemented in the jxesupport library; without it, calls fail with UnsatisfiedLinkError.
     */
    static native long nativeMmap(String path);
    static native long nativeMunmap(String path, long pointer);
    static native long nativeVirtualUnlock(long pointer,long size);
}
