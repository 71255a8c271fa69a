package com.zenmetor.ubiquitous.certificate;

public class ExportHelper$InvalidPackageExportHelperException extends ExportHelper$ExportHelperException {
    ExportHelper$InvalidPackageExportHelperException(String string) {
        super(string);
    }
}
