package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.validation.ChallengeValidated;
import com.zenmetor.ubiquitous.model.GroupMembershipSource;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Collections;

// a group is either challenged or bypassed, never both
public class ChallengeGroupsValidator implements ConstraintValidator<ChallengeValidated, GroupMembershipSource> {
    @Override
    public boolean isValid(GroupMembershipSource value, ConstraintValidatorContext context) {
        return value.challengeGroups == null || value.bypassGroups == null
                || Collections.disjoint(value.challengeGroups, value.bypassGroups);
    }
}
