package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.validation.ChallengeValidated;
import com.zenmetor.ubiquitous.model.FallbackDirectoryConfig;
import com.zenmetor.ubiquitous.model.GroupMembershipSource;
import com.zenmetor.ubiquitous.model.LdapDirectoryConfiguration;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

// the groups are read from an LDAP directory: GroupMembershipSource.toConfiguration takes only an LDAP or LDAP fallback one
public class ChallengeGroupsValidator implements ConstraintValidator<ChallengeValidated, GroupMembershipSource> {
    @Override
    public boolean isValid(GroupMembershipSource value, ConstraintValidatorContext context) {
        return value.ldapDirectory == null || value.ldapDirectory instanceof LdapDirectoryConfiguration
                || value.ldapDirectory instanceof FallbackDirectoryConfig;
    }
}
