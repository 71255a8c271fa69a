package com.zenmetor.ubiquitous.model;

import java.util.List;

public class FileList implements ApiModel {

    public List<String> files;
}
