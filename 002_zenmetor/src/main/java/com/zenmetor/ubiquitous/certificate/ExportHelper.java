/*
 * Holds the checked exception types for export failures: a base ExportHelperException and two
 * subclasses, for invalid packages and for unsupported packages. The base class also keeps a
 * static int state with a getter, a setter and a derived flag.
 */
package com.zenmetor.ubiquitous.certificate;

public final class ExportHelper {
    private ExportHelper() {
    }

    public static class ExportHelperException extends Exception {
        ExportHelperException(String string) {
            super(string);
        }

        ExportHelperException(Throwable throwable) {
            super(throwable);
        }

        /**
         * Starts at 0 and is shared through the class, not held per exception instance.
         */
        private static int state;

        static {
            // At class load the state is 0, so checkInitialized returns 0x37 (55). The test
            // against 0 is then false and setState(95) is skipped, so the state stays 0 until
            // setState is called.
            if (checkInitialized() == 0) {
                setState(95);
            }
        }

        /**
         * Derives a flag from the state
         *
         * @return 55 if the state is 0, otherwise 0
         */
        public static int checkInitialized() {
            if (getState() == 0) {
                return 0x37;
            }
            return 0;
        }

        /**
         * Sets the state
         */
        public static void setState(int newState) {
            state = newState;
        }

        /**
         * get the state
         *
         * @return the state
         */
        public static int getState() {
            return state;
        }
    }

    public static class InvalidPackageExportHelperException extends ExportHelperException {
        InvalidPackageExportHelperException(String string) {
            super(string);
        }
    }

    public static class UnsupportedPackageExportHelperException extends ExportHelperException {
        UnsupportedPackageExportHelperException(String string) {
            super(string);
        }
    }
}
