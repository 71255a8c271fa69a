/*
 * Wraps a Bean Validation ConstraintValidatorFactory so that validator instances handed in up
 * front are returned for their exact class, while, with ValidatorRunner's hooks set, other classes
 * are created and released by the wrapped factory.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.ValidationResult;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

class DelegatingConstraintValidatorFactory implements ConstraintValidatorFactory {
  private final ConstraintValidatorFactory constraintValidatorFactory;
  /**
   * Keyed by each instance's runtime class; Collectors.toMap throws IllegalStateException if two
   * supplied validators share a class.
   */
  private final Map<Class<?>, ConstraintValidator<?, ?>> constraintValidatorMap;

  DelegatingConstraintValidatorFactory(ConstraintValidatorFactory constraintValidatorFactory, Set<ConstraintValidator<?, ?>> constraintValidatorSet) {
    this.constraintValidatorFactory = constraintValidatorFactory;
    this.constraintValidatorMap = constraintValidatorSet.stream().collect(Collectors.toMap(ConstraintValidator::getClass, Function.identity()));
  }

  @Override
  public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> clazz) {
    ValidationResult[] hooks = ValidatorRunner.getValidationHooks();
    // Lookup is by exact class, so a subclass of a registered validator does not match it.
    var result = constraintValidatorMap.get(clazz);
    if (hooks != null) {
      if (result == null) {
        result = constraintValidatorFactory.getInstance(clazz);
      }
    }
    return (T) result;
  }

  @Override
  public void releaseInstance(ConstraintValidator<?, ?> constraintValidator) {
    ValidationResult[] hooks = ValidatorRunner.getValidationHooks();
    ConstraintValidatorFactory factory = this;
    if (hooks != null) {
      // Pre-registered instances belong to the caller and are reused across lookups, so they are
      // never handed to the wrapped factory for release.
      if (constraintValidatorMap.containsValue(constraintValidator)) {
        return;
      }
      factory = constraintValidatorFactory;
    }
    factory.releaseInstance(constraintValidator);
  }
}
