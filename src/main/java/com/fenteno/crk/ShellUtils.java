/*
 * Declares the callbacks a shell process uses to report output lines, its exit code and whether it
 * started.
 */
package com.fenteno.crk;

public class ShellUtils {
  

  public interface ShellCallback {
    public void shellOut(String msg);
    public void processComplete(int exitValue);
    public void processNotStartedCheck(boolean started);
  }

}
