/*
 * A bundle class loader that hands class lookup, resource lookup and class definition to an
 * IClassLoaderPolicy, and acts as that policy's owner. The policy calls back through findClass,
 * findResource and the policy-taking defineClass, which use superclass behavior directly, so
 * control never loops back into the policy. When the policy is missing or throws, each overridden
 * method falls back to the superclass.
 */
package com.ibm.eclipse.adaptor;

import com.ibm.classloader.policy.IClassLoaderPolicy;
import com.ibm.classloader.policy.IClassLoaderPolicyOwner;

import java.net.URL;
import java.security.ProtectionDomain;

import org.eclipse.core.runtime.adaptor.EclipseClassLoader;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.framework.adaptor.core.AbstractBundleData;

public class PolicyClassLoader extends EclipseClassLoader implements IClassLoaderPolicyOwner {
    AbstractBundleData data;
    IClassLoaderPolicy policy;
    /**
     * Chosen once per VM from the com.ibm.eclipse.adaptor.policy property, defaulting to
     * DefaultClassLoaderPolicy; if loading fails it stays null, and every loader then runs without
     * a policy.
     */
    static Class policyClass;
    private String id;
    private ProtectionDomain domain;
    static {
        String policyName = System.getProperty("com.ibm.eclipse.adaptor.policy");
        if (policyName==null)
            policyName= "com.ibm.classloader.policy.DefaultClassLoaderPolicy";
        try{
            policyClass = Class.forName(policyName);
        }catch(Throwable e){
            System.err.println("PolicyClassLoader could not find policy "+policyName);
        }
    }
    
	public PolicyClassLoader(
		ClassLoaderDelegate delegate,
		ProtectionDomain domain,
		String[] bundleclasspath,
		ClassLoader bundleClassLoaderParent,
		AbstractBundleData data) {
		super(delegate,domain, bundleclasspath, bundleClassLoaderParent, data);
        this.data = data; 
        this.domain = domain;
	}

    public void initialize() {
        super.initialize();
        try{
            // Each loader gets its own policy instance, given the absolute paths of its classpath
            // entries; any failure leaves policy null.
            policy = (IClassLoaderPolicy) policyClass.newInstance();
            String cp[] = new String[classpathEntries.length];
            for (int n=0; n<classpathEntries.length;n++){
                cp[n]=classpathEntries[n].getBundleFile().getBaseFile().getAbsolutePath();
            }
            policy.init(this,cp);
        }catch(Throwable e){
            policy = null;
        }
    }
    /**
     * Drops everything up to the first '@', then the prefixes reference:, file: and one leading
     * slash, in that order; "x@reference:file:/a/b" becomes "a/b". Without '@', indexOf gives -1,
     * so nothing is cut at that step.
     */
    String stripPrefix(String s){
        s = s.substring(1+s.indexOf('@'));
        if (s.startsWith("reference:"))
            s=s.substring(10);
        if (s.startsWith("file:"))
            s=s.substring(5);
        if (s.startsWith("/"))
            s=s.substring(1);
        return s;
    }
    public Class basicFindLocalClass(String name) throws ClassNotFoundException{
        try{
            // An already defined class is returned first, since defining the same name twice in
            // one loader fails with a LinkageError.
            Class result = findLoadedClass(name);
            if (result!=null)
                return result;
            result = policy.findClass(name);
            if (result!=null)
                return result;
        }catch(Throwable t){}
        // Reached when the policy returns null or throws.
        return super.basicFindLocalClass(name);
    }

    public URL findLocalResource(String name) {
        try{
            return policy.findResource(name);
        }catch(Throwable e){
            return super.findLocalResource(name);
        }
    }
    protected Class defineClass(
        String name,
        byte[] data,
        int off,
        int len,
        ClasspathEntry hostClasspathEntry)
        throws ClassFormatError {
        try{
            return policy.defineClass(name,data,off,len);
        }catch(Throwable t){
            return super.defineClass(name,data,off,len,hostClasspathEntry);
        }
    }

    public Class defineClass(String name,byte[] data, int offset, int len, IClassLoaderPolicy policy) throws ClassFormatError {


        // For "a.b.C", the package "a.b" is defined without metadata if it is unknown; getPackage
        // is checked first because definePackage throws IllegalArgumentException for an existing
        // package. Names without a dot are left alone.
        int dot = name.lastIndexOf('.');
        if (dot!=-1){
            String pack =name.substring(0,dot);
            Package pkg = getPackage(pack);
                //pkg will be null if the package does not exist at all
                if (pkg == null) {
                    // define the package
                    definePackage(
                        pack,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                }
        }
        
        return super.defineClass(name, data, offset, len, domain);
    }
    public Class findClass(String name, IClassLoaderPolicy policy) {
        try{
            // Calls the superclass version rather than the override, which would ask the policy
            // again.
            return super.basicFindLocalClass(name);
        }catch(ClassNotFoundException e){
            return null;
        }
    }
    public URL findResource(String name, IClassLoaderPolicy policy) {
        return super.findLocalResource(name);
    }
    public Object getUniqueIdentifier() {
        // Built lazily as symbolic name, underscore and version, for example "org.x_1.0.0", then
        // cached.
        if (id==null)
            id = data.getSymbolicName()+"_"+data.getVersion();
        return id;
    }
}
