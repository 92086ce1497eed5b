/*
 * A policy that passes every request to its owner unchanged, and counts findClass calls in a
 * static counter shared by all instances, printing a line at each hundredth call.
 */
package com.ibm.classloader.policy.samples;

import com.ibm.classloader.policy.IClassLoaderPolicy;
import com.ibm.classloader.policy.IClassLoaderPolicyOwner;

import java.net.URL;

public class CountingClassLoaderPolicy implements IClassLoaderPolicy{
    IClassLoaderPolicyOwner owner;
    Object ownerID;
    static int nClassesLoaded=0;

    public void init(IClassLoaderPolicyOwner owner, String cp[]) {
        this.owner=owner;
        this.ownerID = owner.getUniqueIdentifier(); 
    }

    public synchronized Class findClass(String name) {
        try {
            // The count goes up before delegating, so failed lookups count too: the 100th, 200th
            // and later calls each print.
            nClassesLoaded++;
            if (nClassesLoaded%100 == 0)
                System.out.println("loaded "+nClassesLoaded+" classes");
            return owner.findClass(name,this);
        } catch (Throwable e) {
            return null;
        }

    }
    public URL findResource(String name) {
        try {
            return owner.findResource(name,this);
        } catch (Throwable e) {
            return null;
        }
    }
    public Class defineClass(String name, byte[] data, int offset, int len) throws ClassFormatError {
            return owner.defineClass(name,data,offset,len,this);
    }
    public void close() {}
}
