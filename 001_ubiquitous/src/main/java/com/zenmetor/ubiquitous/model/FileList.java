/*
 * Wraps a list of strings, named files, as a configuration entity.
 */
package com.zenmetor.ubiquitous.model;

import java.util.List;

public class FileList implements ConfigEntity {

    public List<String> files;
}
