/*
 * Stand-in for IBM's J9 VM class com.ibm.oti.vm.Jxe, which can't be had here. Its image format is
 * the stand-in's own: the magic number, the number of classes, then for each class its dotted name
 * (as DataOutput.writeUTF writes it), its length and its bytes. main is the stand-in for J9's
 * jar2jxe and jxelink tools (see stubs/bin/jar2jxe).
 */
package com.ibm.oti.vm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Jxe {
	static final int MAGIC = 0x4A584531; // "JXE1"

	final HashMap classes = new HashMap();

	/**
	 * Reads the image that lies in memory at pointer, where the file was mapped.
	 */
	public static Jxe fromPointer(final long pointer) throws JxeException {
		try {
			Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			field.setAccessible(true);
			final sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
			DataInputStream in = new DataInputStream(new InputStream() {
				long next = pointer;
				public int read() {
					return unsafe.getByte(next++) & 0xff;
				}
			});
			if (in.readInt() != MAGIC)
				throw new JxeException("not a JXE image at " + pointer);
			Jxe jxe = new Jxe();
			for (int n = in.readInt(); n > 0; n--) {
				String name = in.readUTF();
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				jxe.classes.put(name, bytes);
			}
			return jxe;
		} catch (JxeException e) {
			throw e;
		} catch (Exception e) {
			throw new JxeException(e.toString());
		}
	}

	/**
	 * jar2jxe [-precompile [-precompileOptions X]] [-nog] -o FILE JAR...: writes every .class
	 * entry of the jars into FILE. The options that J9 uses to compile ahead of time are taken and
	 * have no effect here.
	 */
	public static void main(String[] args) throws IOException {
		String out = null;
		ArrayList jars = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-o"))
				out = args[++i];
			else if (args[i].equals("-precompileOptions"))
				i++;
			else if (!args[i].startsWith("-"))
				jars.add(args[i]);
		}
		if (out == null)
			throw new IllegalArgumentException("usage: jar2jxe [-precompile [-precompileOptions X]] [-nog] -o FILE JAR...");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		int count = 0;
		for (int j = 0; j < jars.size(); j++) {
			ZipFile zip = new ZipFile((String) jars.get(j));
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				String name = entry.getName();
				if (!name.endsWith(".class"))
					continue;
				byte[] bytes = zip.getInputStream(entry).readAllBytes();
				data.writeUTF(name.substring(0, name.length() - 6).replace('/', '.'));
				data.writeInt(bytes.length);
				data.write(bytes);
				count++;
			}
			zip.close();
		}
		// Written beside FILE and renamed, so a reader never maps a half written image.
		File file = new File(out);
		File part = new File(out + ".part");
		DataOutputStream image = new DataOutputStream(new FileOutputStream(part));
		image.writeInt(MAGIC);
		image.writeInt(count);
		body.writeTo(image);
		image.close();
		if (!part.renameTo(file))
			throw new IOException("cannot write " + file);
	}
}
