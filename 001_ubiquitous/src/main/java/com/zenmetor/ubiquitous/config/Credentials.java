/*
 * Plain username and password pair with public fields and no validation.
 */
package com.zenmetor.ubiquitous.config;

public class Credentials implements ApiModel {

    public String username;
    public String password;

}
