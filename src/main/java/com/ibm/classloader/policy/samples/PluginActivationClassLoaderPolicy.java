/*
 * A policy that logs each initialization with a running number and the owner's identifier. It then
 * passes class lookup, resource lookup and class definition unchanged to the owner, turning lookup
 * failures into null.
 */
package com.ibm.classloader.policy.samples;

import com.ibm.classloader.policy.IClassLoaderPolicy;
import com.ibm.classloader.policy.IClassLoaderPolicyOwner;

import java.net.URL;
import java.util.HashSet;

public class PluginActivationClassLoaderPolicy implements IClassLoaderPolicy{
        IClassLoaderPolicyOwner owner;
        Object ownerID;
        
        static HashSet plugins = new HashSet();
        static long start=0;
        /**
         * Static, so numbering runs across all owners; the post-increment makes the first init
         * print "Plugin 1".
         */
        static int nplugins=1;
        static{
            try{
                // Long.parseLong throws when the property is absent or not a number, so start then
                // stays 0 and the stack trace is printed.
                start = Long.parseLong(System.getProperty("eclipse.startTime"));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        public void init(IClassLoaderPolicyOwner owner, String cp[]) {
            this.owner=owner;
            this.ownerID = owner.getUniqueIdentifier();
            System.out.println("Plugin "+(nplugins++)+" activated: "+ownerID);
        }

        public Class findClass(String name) {
            try {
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
