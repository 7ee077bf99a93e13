/*
 * Checked exception with no message or cause; main turns it into a GUM error message and exit
 * status 1.
 */
package com.elbelio.omega.microupdate.cli.tool.exception;

/**
 * GUMとの接続が確立できない、または拒否された場合の例外
 */
public class GUMConnectException extends Exception {

  private static final long serialVersionUID = 1L;
}
