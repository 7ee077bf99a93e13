/*
 * A TimerTask that, when the timer fires, asks the wrapped process to terminate and prints a fixed
 * code to standard output.
 */
package com.elbelio.omega.microupdate.cli.tool.util;

import java.util.TimerTask;

/**
 * プロセス強制終了用タスククラス
 */
public class ProcessDestroyer extends TimerTask {

  /**
   * プロセス
   */
  private Process process;
  
  /**
   * Remote_Ex_Flg
   */
  private boolean bRemote_Ex_flg;
  
  /**
   * Read once when the class loads, so changing the debug.debug property later has no effect.
   */
  private static boolean debug = "debug".equals(System
      .getProperty("debug.debug"));
  /**
   * クラス名
   */
  private static final String CLASSNAME = ProcessDestroyer.class
      .getSimpleName();
  
  /** プロセス強制終了時に標準出力へ出力するコード */
  private static String RMAPI_SVP_GUM_REBOOT = "0x65";

  /**
   * プロセス強制終了用タスククラスのコンストラクタ<br/>
   * 指定された引数をフィールドにセットします。
   * 
   * @param process プロセス
   */
  public ProcessDestroyer(Process process, boolean bRemote_Ex_flg) {
    this.process = process;
    this.bRemote_Ex_flg = bRemote_Ex_flg;
  }

  /*
   * タスク run() 親クラスとの関係 このタスククラスをtimerのscheduleで設定された時間の経過後に実行される 機能概要 1.プロセス強制終了
   */
  @Override
  public void run() {
    final String METHODNAME = "run";

    logdebug(CLASSNAME, METHODNAME, "プロセスを強制終了");
    // destroy() does not wait for the process to exit, so the code below is printed even if it is
    // still running.
    process.destroy();
    System.out.println(RMAPI_SVP_GUM_REBOOT);
  }

  /**
   * デバッグ時のみ、クラス名、メソッド名、タイムスタンプを追加して文字列を出力する。
   * 
   * @param className クラス名
   * @param methodName メソッド名
   * @param log 出力する文字列
   */
  public static void logdebug(String className, String methodName, String log) {
    if (debug) {
      // A line looks like ProcessDestroyer:run:DEBUG:<epoch millis>:<log text>.
      System.out.println(className
          + ":"
          + methodName
          + ":DEBUG:"
          + System.currentTimeMillis()
          + ":" + log);
    }
  }
}
