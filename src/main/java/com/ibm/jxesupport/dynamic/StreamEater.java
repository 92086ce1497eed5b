/*
 * Reads a child process's output stream to its end on its own thread, printing lines only in
 * verbose mode.
 */
package com.ibm.jxesupport.dynamic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class StreamEater extends Thread {
  private final InputStream is;
  private final boolean verbose;
  StreamEater(InputStream is, boolean verbose) {
    this.is=is;
    this.verbose=verbose;
  }
  
  public void run() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      String s = null;
      while ((s = in.readLine()) != null) if(verbose) System.out.println(s);
      is.close();
    } catch (IOException ioe) {
    }
  }
}
