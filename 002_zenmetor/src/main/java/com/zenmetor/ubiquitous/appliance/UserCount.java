package com.zenmetor.ubiquitous.appliance;

public record UserCount (String username, Long count) {}
