/*
 * Base result with a success flag, plus static helpers that turn validation output into an
 * ErrorsResult. fromViolations flattens each violation to a message and a dotted property path,
 * merges entries that share a message, and orders them with a shared comparator; an empty input
 * yields a DefaultSettings instance. A static mode, set to 0 when the class loads, drives getCode.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Path;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Result implements ConfigEntity {
    public boolean success;

    private static int mode;
    private static Comparator<ErrorDetail> errorComparator;

    static {
        setMode(0);
        // Ordering when getMode() is null: equal details compare as 0, then fewer fields come
        // first, then the alphabetically smallest field, then the message. For example, {port} "x"
        // sorts before {host, port} "a" because it has one field fewer.
        Result.errorComparator = ((e1, e2) -> {
            final String mode = DirectoryConfiguration.getMode();
            int n = e1.equals(e2) ? 1 : 0;
            if (mode != null) {
                return n;
            }
            if (n != 0) {
                return 0;
            }
            n = e1.fields.size() - e2.fields.size();
            if (n != 0) {
                return n;
            }
            if (e1.fields.size() > 0 && e2.fields.size() > 0) {
                n = e1.fields.stream().sorted().collect(Collectors.toList()).get(0).compareTo(e2.fields.stream().sorted().collect(Collectors.toList()).get(0));
                if (n != 0) {
                    return n;
                }
            }
            return e1.message.compareTo(e2.message);
        });
    }

    public static void setMode(final int mode) {
        Result.mode = mode;
    }

    public static int getMode() {
        return Result.mode;
    }

    /**
     * Returns 70 while mode is 0, which the static block sets, and 0 for any other mode.
     */
    public static int getCode() {
        final int mode = getMode();
        int n = 0;
        if (mode == 0) {
            n = 70;
        }
        return n;
    }

    @JsonCreator
    public Result(@JsonProperty("success") final boolean success) {
        this.success = success;
    }

    public static Result fromErrors(final Set<ErrorDetail> errors) {
        // Empty errors give DefaultSettings; otherwise the set is wrapped unchanged and unsorted.
        if (errors.isEmpty()) {
            return new DefaultSettings();
        }
        return new ErrorsResult(errors);
    }

    public static <T> Result fromViolations(final Set<ConstraintViolation<T>> violations) {
        final String mode = DirectoryConfiguration.getMode();
        Set<?> errors = violations;
        if (mode == null) {
            if (violations.isEmpty()) {
                return new DefaultSettings();
            }
            errors = violations.stream().map(violation -> {
                // Path nodes are joined with dots; for example, ldapDirectory then host gives
                // "ldapDirectory.host".
                final String name = StreamSupport.stream(violation.getPropertyPath().spliterator(), false).map(Path.Node::getName).collect(Collectors.joining("."));
                return new ErrorDetail(violation.getMessage(), Set.of(name));
            }).collect(Collectors.toSet());
        }
        // Errors sharing a message are merged into one with the fields of both.
        final Map<String, ErrorDetail> merged = new HashMap<>();
        for (final Object element : errors) {
            final ErrorDetail errorMessage = (ErrorDetail) element;
            if (merged.containsKey(errorMessage.message)) {
                // For example, "Host is required" on {host} and on {connection.host} becomes one
                // detail with fields {host, connection.host}, with the fields already merged
                // placed first.
                final Set<String> fields = Stream.concat(merged.get(errorMessage.message).fields.stream(), errorMessage.fields.stream()).collect(Collectors.toCollection(LinkedHashSet::new));
                merged.put(errorMessage.message, new ErrorDetail(errorMessage.message, fields));
            } else {
                merged.put(errorMessage.message, errorMessage);
            }
        }
        // HashMap order is arbitrary, and sorting into a LinkedHashSet fixes the output order.
        final Set<ErrorDetail> sorted = merged.values().stream().sorted(Result.errorComparator).collect(Collectors.toCollection(LinkedHashSet::new));
        return new ErrorsResult(sorted);
    }
}
