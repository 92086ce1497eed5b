/*
 * Runs a prepared command on a separate thread after a delay of WAIT_SECONDS seconds.
 */
package com.ibm.jxesupport.dynamic;

import java.util.ArrayList;

final class DelayedCommand extends Thread {
  private final ArrayList cmd;
  DelayedCommand(ArrayList cmd) {
    this.cmd=cmd;
  }
  
  public void run() {
    try {
      // An interrupt only shortens the wait; the command still runs.
      Thread.sleep(DynamicJxeCreator.WAIT_SECONDS*1000);
    } catch(InterruptedException e) {
      // ignored
    }
    DynamicJxeCreator.runCommand(cmd, false);
  }
}
