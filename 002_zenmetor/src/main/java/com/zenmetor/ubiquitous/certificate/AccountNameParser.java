/*
 * Splits an account string into domain and user name, trying the "@" form before the backslash
 * form; a string with neither becomes a name with no domain.
 */
package com.zenmetor.ubiquitous.certificate;

/**
 * Splits an account name into its domain and user name.
 *
 */
public final class AccountNameParser {
    private AccountNameParser() { }

    public static AccountName parse(final String accountName) {
        // The first "@" splits, so "user@a@b" gives name "user" and domain "a@b"; a string holding
        // both separators always takes this branch.
        if (accountName.contains("@")) {
            final var accountDomain = accountName.substring(accountName.indexOf("@") + 1);
            final var name = accountName.substring(0, accountName.indexOf("@"));
            return new AccountName(accountDomain, name);
        } else if (accountName.contains("\\")) {
            final var accountDomain = accountName.substring(0, accountName.lastIndexOf("\\"));
            final var name = accountName.substring(accountName.lastIndexOf("\\") + 1);
            return new AccountName(accountDomain, name);
        }
        return new AccountName(null, accountName);
    }
}
