/*
 * Runs Bean Validation with a caller-chosen set of ready-made ConstraintValidator instances,
 * wiring them in through DelegatingConstraintValidatorFactory on every call. Group arguments are
 * checked one after another and the first non-empty violation set is returned. A static hooks
 * array, read by this class and by the validators in this package, is installed at class load, and
 * whether it is null selects between two code paths.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.ValidationResult;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ValidatorRunner {
  private final Set<ConstraintValidator<?, ?>> constraintValidators;
  /**
   * Shared by every runner and validator in the process; the static block makes it non-null at
   * class load, and setValidationHooks can replace it with any array or null.
   */
  private static ValidationResult[] validationHooks;
  private static final String errorMessage;

  static {
    if (getValidationHooks() == null) {
      setValidationHooks(new ValidationResult[2]);
    }
    errorMessage = decode("", 19);
  }

  private static String decode(String encoded, int key) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 100;
          break;
        case 1:
          mask = 65;
          break;
        case 2:
          mask = 89;
          break;
        case 3:
          mask = 96;
          break;
        case 4:
          mask = 34;
          break;
        case 5:
          mask = 78;
          break;
        default:
          mask = 10;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  public ValidatorRunner(Set<ConstraintValidator<?, ?>> constraintValidators) {
    this.constraintValidators = constraintValidators;
  }

  public ValidatorRunner() {
    this(Collections.emptySet());
  }

  /**
   * Returns a new runner over a copied set with one more validator; this runner is unchanged, and
   * adding an equal instance again has no effect.
   */
  public ValidatorRunner withConstraintValidator(ConstraintValidator<?, ?> constraintValidator) {
    return new ValidatorRunner(Stream.concat(constraintValidators.stream(), Stream.of(constraintValidator)).collect(Collectors.toSet()));
  }

  public <T> Set<ConstraintViolation<T>> validate(T o, Object... groupsOrClass) {
    final Validator validator = getValidator();
    final ValidationResult[] hooks = getValidationHooks();
    // With hooks set, a Class argument validates that single group, a Set of classes validates
    // those groups together, and any other argument reaches the exception below.
    for (var group : groupsOrClass) {
      Class<?>[] classes = null;
      if (hooks == null) {
        if (group instanceof Class) {
          ((Set<?>) group).toArray(new Class<?>[0]);
        }
      } else if (group instanceof Class) {
        classes = new Class<?>[]{(Class<?>) group};
      } else {
        if (group instanceof Set) {
          final Set<?> groups = (Set<?>) group;
          classes = groups.toArray(new Class<?>[0]);
        }
      }
      if (classes == null) {
        throw new RuntimeException(errorMessage);
      } else {
        final Set<ConstraintViolation<T>> result = validator.validate(o, classes);
        // Steps stop at the first that yields violations; e.g. given Basic.class then
        // Set.of(A.class, B.class), groups A and B never run if Basic fails.
        if (!result.isEmpty()) {
          return result;
        }
      }
    }
    // Also the result when no group arguments are given, since the loop body never runs.
    return Collections.emptySet();
  }

  private Validator getValidator() {
    // This default factory's ConstraintValidatorFactory is the fallback for validator classes not
    // supplied to this runner.
    final var defaultValidatorFactory = Validation.buildDefaultValidatorFactory().getConstraintValidatorFactory();
    final var constraintValidatorFactory = new DelegatingConstraintValidatorFactory(defaultValidatorFactory, constraintValidators);
    // A fresh ValidatorFactory is built on each validate call, so it sees this runner's current
    // validator set.
    return Validation.byDefaultProvider().configure().constraintValidatorFactory(constraintValidatorFactory).buildValidatorFactory().getValidator();
  }

  /**
   * Replacing the array affects all runners and validators from their next call, since each reads
   * it on entry.
   */
  public static void setValidationHooks(ValidationResult[] validationHooks) {
    ValidatorRunner.validationHooks = validationHooks;
  }

  public static ValidationResult[] getValidationHooks() {
    return validationHooks;
  }
}
