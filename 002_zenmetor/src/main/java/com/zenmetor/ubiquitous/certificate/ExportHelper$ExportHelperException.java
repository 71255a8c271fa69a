package com.zenmetor.ubiquitous.certificate;

public class ExportHelper$ExportHelperException extends Exception {
    ExportHelper$ExportHelperException(String string) {
        super(string);
    }

    ExportHelper$ExportHelperException(Throwable throwable) {
        super(throwable);
    }

    private static int state;

    static {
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
