/*
 * Entry point that passes the URL and a FileIOController for the target path to
 * HTTPDownloadUtility.httpsDownload. Its two checked exceptions become one-line messages on
 * standard error with exit status 1, and a normal return leaves status 0.
 * printStackTraceWithTimeStamp is the shared logger that FileIOController calls before rethrowing.
 */
package com.elbelio.omega.microupdate.cli.tool.main;

import com.elbelio.omega.microupdate.cli.tool.ctl.FileIOController;
import com.elbelio.omega.microupdate.cli.tool.exception.FileIOException;
import com.elbelio.omega.microupdate.cli.tool.exception.GUMConnectException;
import com.elbelio.omega.microupdate.cli.tool.util.HTTPDownloadUtility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GUMからマイクロアップデートプログラムをダウンロードするツールの起動クラス
 */
public class DownloadMicroUpdateTool {

  /**
   * リクエスト先のURLからターゲットファイルへダウンロードする <br/>
   * 正常終了時は終了ステータス0、エラー時は標準エラー出力にメッセージを出力して終了ステータス1
   * 
   * @param args リクエスト先のURL、ターゲットファイルのパス
   */
  public static void main(String[] args) {
    if (args.length != 2) {
      System.err.println("usage: java -jar <jar> <URL> <target file>");
      // Exiting here means args[0] and args[1] below are always present.
      System.exit(1);
    }
    try {
      HTTPDownloadUtility.httpsDownload(args[0], new FileIOController(args[1]));
    } catch (GUMConnectException e) {
      System.err.println("GUM error: could not download " + args[0]);
      System.exit(1);
    } catch (FileIOException e) {
      System.err.println("file error: could not write " + args[1]);
      System.exit(1);
    }
  }

  /**
   * タイムスタンプの後に例外のスタックトレースを標準エラー出力へ出力する
   * 
   * @param e 例外
   */
  public static void printStackTraceWithTimeStamp(Exception e) {
    // The timestamp and the stack trace both go to standard error, so the two lines appear
    // together.
    System.err.println(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
    e.printStackTrace();
  }
}
