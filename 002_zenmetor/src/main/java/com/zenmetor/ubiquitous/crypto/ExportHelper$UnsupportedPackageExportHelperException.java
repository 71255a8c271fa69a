package com.zenmetor.ubiquitous.crypto;

public class ExportHelper$UnsupportedPackageExportHelperException extends ExportHelper$ExportHelperException {
    ExportHelper$UnsupportedPackageExportHelperException(String message) {
        super(message);
    }
}
