/*
 * A policy that prints a line for each class lookup, resource lookup and class definition, then
 * passes the request to the owner; lookup failures become null.
 */
package com.ibm.classloader.policy.samples;

import com.ibm.classloader.policy.IClassLoaderPolicy;
import com.ibm.classloader.policy.IClassLoaderPolicyOwner;

import java.net.URL;

/**
 * Example class loaders for tracking class load/define operations
 */
public class VerboseClassLoaderPolicy implements IClassLoaderPolicy{
        IClassLoaderPolicyOwner owner;
        Object ownerID;

        public void init(IClassLoaderPolicyOwner owner, String cp[]) {
            this.owner=owner;
            this.ownerID = owner.getUniqueIdentifier();
        }

        public Class findClass(String name) {
            try {
                // Printing comes first, so failed lookups are logged too; if init has not run,
                // ownerID is null and the resulting NullPointerException makes this return null.
                System.out.println("load class: "+name+" for "+ownerID.toString());
                return owner.findClass(name,this);
            } catch (Throwable e) {
                return null;
            }
            
        }
        public URL findResource(String name) {
            try {
                System.out.println("load resource: "+name+" for "+ownerID.toString());
                return owner.findResource(name,this);
            } catch (Throwable e) {
                return null;
            }
        }
        public Class defineClass(String name, byte[] data, int offset, int len) throws ClassFormatError {
                // Unlike the lookups, this has no guard, so an error from the owner reaches the
                // caller.
                System.out.println("DefineClass "+name+" "+len+" bytes");
                return owner.defineClass(name,data,offset,len,this);
        }
        public void close() {}
}
