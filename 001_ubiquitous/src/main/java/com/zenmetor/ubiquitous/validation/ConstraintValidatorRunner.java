/*
 * Runs Jakarta Bean Validation one group at a time. The validator it uses has a factory that
 * serves the validator instances held here and leaves other validator classes to the default
 * factory. Runners are immutable, so adding a validator yields a new runner. A static guard array
 * is filled when the class loads and is read here and by this package's validators, which branch
 * on whether it is null.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.model.Result;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConstraintValidatorRunner {

    /**
     * ValidatorFactoryAdapter keys this set by runtime class, so two instances of one class make
     * building the validator fail.
     */
    private final Set<ConstraintValidator<?, ?>> constraintValidators;
    public ConstraintValidatorRunner(Set<ConstraintValidator<?, ?>> constraintValidators) {
        this.constraintValidators = constraintValidators;
    }

    public ConstraintValidatorRunner() {
        this(Collections.emptySet());
    }

    public ConstraintValidatorRunner withConstraintValidator(ConstraintValidator<?, ?> constraintValidator) {
        return new ConstraintValidatorRunner(Stream
            .concat(constraintValidators.stream(), Stream.of(constraintValidator))
            .collect(Collectors.toSet()));
    }

    // Each group argument is either a single group class or a set of group classes;
    // validation stops at the first group that yields violations.
    public <T> Set<ConstraintViolation<T>> validate(T object, Object... groups) {
        Result[] guard = getGuard();
        // A new validator factory is built on every call, so each call reflects the current
        // validator set.
        Validator validator = getValidator();
        for (Object group : groups) {
            // A group that is neither a Class nor a Set, or a null guard, ends the call with a
            // RuntimeException; Set elements are cast to Class without a check.
            if (guard != null && (group instanceof Class || group instanceof Set)) {
                Set<ConstraintViolation<T>> violations = group instanceof Class
                ? validator.validate(object, (Class<?>) group)
                : validator.validate(object, ((Set<Class<?>>) group).toArray(new Class<?>[0]));

                if (!violations.isEmpty()) {
                    return violations;
                }
            } else {
                throw new RuntimeException(failureMessage);
            }
        }
        // With no group arguments the validator is never invoked, so not even the default group is
        // checked.
        return Collections.emptySet();
    }

    private Validator getValidator() {
        ValidatorFactoryAdapter factory = new ValidatorFactoryAdapter(
                Validation.buildDefaultValidatorFactory().getConstraintValidatorFactory(),
                constraintValidators
        );
        return Validation.byDefaultProvider()
                .configure()
                .constraintValidatorFactory(factory)
                .buildValidatorFactory().getValidator();
    }

    private static Result[] guard;

    static {
        if (getGuard() == null) {
            setGuard(new Result[5]);
        }
    }

    public static void setGuard(Result[] g) {
        guard = g;
    }

    public static Result[] getGuard() {
        return guard;
    }

    private static final String failureMessage = "";

}
