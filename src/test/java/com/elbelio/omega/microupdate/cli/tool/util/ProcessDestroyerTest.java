/*
 * Runs sleep 30 as a child process and schedules a ProcessDestroyer on a Timer after 200 ms. The
 * test expects the process to end within 10 seconds and 0x65 to be the only text printed to
 * standard output. Standard output is captured in a buffer and restored afterwards.
 */
package com.elbelio.omega.microupdate.cli.tool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessDestroyerTest {

  @Test
  public void destroysProcessAndPrintsCode() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      Process process = new ProcessBuilder("sleep", "30").start();
      // A daemon Timer, so its thread cannot keep the JVM alive after the test.
      new Timer(true).schedule(new ProcessDestroyer(process, false), 200);
      assertTrue(process.waitFor(10, TimeUnit.SECONDS));
      // destroy()の直後に出力されるコードを待つ
      for (int i = 0; i < 100 && out.size() == 0; i++) {
        Thread.sleep(10);
      }
    } finally {
      System.setOut(stdout);
    }
    assertEquals("0x65", out.toString().trim());
  }
}
