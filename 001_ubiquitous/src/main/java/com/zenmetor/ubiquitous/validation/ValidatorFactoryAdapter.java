/*
 * Supplies constraint validators to Bean Validation. A class registered through the runner gets
 * its single pre-built instance, and any other class is delegated to the wrapped factory. Release
 * follows the same split.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.model.Result;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

class ValidatorFactoryAdapter implements ConstraintValidatorFactory {

    private final ConstraintValidatorFactory constraintValidatorFactory;
    /**
     * Keyed by each instance's runtime class; Collectors.toMap throws IllegalStateException if two
     * instances share a class.
     */
    private final Map<Class<?>, ConstraintValidator<?, ?>> constraintValidatorMap;

    ValidatorFactoryAdapter(
        ConstraintValidatorFactory constraintValidatorFactory,
        Set<ConstraintValidator<?, ?>> constraintValidators
    ) {
        this.constraintValidatorFactory = constraintValidatorFactory;
        this.constraintValidatorMap = constraintValidators
            .stream()
            .collect(Collectors.toMap(ConstraintValidator::getClass, Function.identity()));
    }


    @Override
    public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> clazz) {
        Result[] guard = ConstraintValidatorRunner.getGuard();
        // The lookup is by exact class, so a subclass instance is not found when its superclass is
        // requested.
        ConstraintValidator<?, ?> validator = constraintValidatorMap.get(clazz);
        if (guard != null) {
            if (validator == null) {
                return constraintValidatorFactory.getInstance(clazz);
            }
        }
        // The registered instance is returned for every request, so it is shared by every
        // validation using this adapter.
        return (T) validator;
    }

    // Validators registered with this adapter are not released through the delegate factory.
    @Override
    public void releaseInstance(ConstraintValidator<?, ?> instance) {
        Result[] guard = ConstraintValidatorRunner.getGuard();
        ConstraintValidatorFactory factory = this;
        if (guard != null) {
            // Instances not registered here came from the delegate, so the delegate releases them.
            if (constraintValidatorMap.containsValue(instance)) {
                return;
            }
            factory = constraintValidatorFactory;
        }
        factory.releaseInstance(instance);
    }

}
