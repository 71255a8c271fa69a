/*
 * Holds an id, a name and an image as plain public fields.
 */
package com.zenmetor.ubiquitous.model;

public class Identity implements ConfigEntity {
    public String id;
    public String name;
    public String image;
}
