/*
 * Stand-in for IBM's J9 VM class com.ibm.oti.vm.JxeUtil, which can't be had here.
 */
package com.ibm.oti.vm;

public class JxeUtil {
	/**
	 * J9 hands the image's ROM classes to the VM here. The stand-in's image was read whole by
	 * Jxe.fromPointer and its classes are defined by the caller, so the VM has nothing to take.
	 */
	public static void romImageLoad(Jxe jxe, ClassLoader loader) {
	}

	/**
	 * The bytes of the named class (dotted name) in the image, or null when it holds no such class.
	 */
	public static byte[] getRomClass(Jxe jxe, String name) {
		return (byte[]) jxe.classes.get(name);
	}
}
