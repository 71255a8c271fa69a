package com.zenmetor.ubiquitous.appliance;

import java.util.Objects;

public record Tally(String category, long total) {

    public Tally {
        Objects.requireNonNull(category);
    }
}
