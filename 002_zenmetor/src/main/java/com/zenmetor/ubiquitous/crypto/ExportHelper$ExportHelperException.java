package com.zenmetor.ubiquitous.crypto;

public class ExportHelper$ExportHelperException extends Exception {
  private static String[] state;

  static {
    if (getState() != null) {
      setState(new String[1]);
    }
  }

  ExportHelper$ExportHelperException(String message) {
    super(message);
  }
  
  ExportHelper$ExportHelperException(Throwable t) {
    super(t);
  }

  public static void setState(String[] state) {
    ExportHelper$ExportHelperException.state = state;
  }

  public static String[] getState() {
    return state;
  }
}
