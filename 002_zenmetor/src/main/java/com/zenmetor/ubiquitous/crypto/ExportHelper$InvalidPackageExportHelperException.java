package com.zenmetor.ubiquitous.crypto;

public class ExportHelper$InvalidPackageExportHelperException extends ExportHelper$ExportHelperException {
    ExportHelper$InvalidPackageExportHelperException(String message) {
        super(message);
    }
}
