package com.zenmetor.ubiquitous.certificate;

public class ExportHelper$UnsupportedPackageExportHelperException extends ExportHelper$ExportHelperException {
    ExportHelper$UnsupportedPackageExportHelperException(String string) {
        super(string);
    }
}
