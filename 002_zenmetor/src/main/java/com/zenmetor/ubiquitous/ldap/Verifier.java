package com.zenmetor.ubiquitous.ldap;

import java.util.List;

public interface Verifier {

    public boolean validateName(String name);

    public boolean validateNames(List<String> names);

    public void begin();

    public void stop();

    public void onError(Exception e);

    public boolean isDone();
}
