/*
 * Groups the export error types: a base checked exception built from a message or a wrapped cause,
 * plus two message-only subclasses for invalid and unsupported packages. Callers can catch the
 * base type or a specific one.
 */
package com.zenmetor.ubiquitous.export;

public final class ExportHelper {
  /**
   * Private, because the class only hosts the nested types.
   */
  private ExportHelper() {}

  public static class ExportHelperException extends Exception {
    private static String[] state;

    static {
      if (getState() != null) {
        setState(new String[1]);
      }
    }

    public ExportHelperException(String message) {
      super(message);
    }

    public ExportHelperException(Throwable t) {
      super(t);
    }

    public static void setState(String[] state) {
      ExportHelperException.state = state;
    }

    public static String[] getState() {
      return state;
    }
  }

  public static class InvalidPackageExportHelperException extends ExportHelperException {
    public InvalidPackageExportHelperException(String message) {
      super(message);
    }
  }

  public static class UnsupportedPackageExportHelperException extends ExportHelperException {
    public UnsupportedPackageExportHelperException(String message) {
      super(message);
    }
  }
}
