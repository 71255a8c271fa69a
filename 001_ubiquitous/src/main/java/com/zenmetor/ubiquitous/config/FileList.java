/*
 * Holds a list of file entries as strings for the API, with no validation.
 */
package com.zenmetor.ubiquitous.config;

import java.util.List;

public class FileList implements ApiModel {
    public List<String> files;
}
