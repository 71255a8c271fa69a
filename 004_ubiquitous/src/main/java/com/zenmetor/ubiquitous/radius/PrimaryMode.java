package com.zenmetor.ubiquitous.radius;

/**
 * Three modes. PrimaryState starts in PASSWORD.
 */
enum PrimaryMode {
    PASSWORD,
    PRIMARY,
    SECONDARY
}
