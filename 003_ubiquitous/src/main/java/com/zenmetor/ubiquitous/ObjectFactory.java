/*
 * Implements EntryFactory by passing every argument straight to the constructor of the matching
 * model entry class, with one method for each entry shape of one, two or three string values plus
 * a kind and options. It holds no state and makes no checks, so the only validation is whatever
 * those constructors do.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.model.SingleValueEntry;
import com.zenmetor.model.ThreeValueEntry;
import com.zenmetor.model.TwoValueEntry;
import com.zenmetor.ubiquitous.data.EntryKind;
import com.zenmetor.ubiquitous.data.EntryOptions;
import com.zenmetor.ubiquitous.service.EntryFactory;

final class ObjectFactory implements EntryFactory
{

    @Override
    public TwoValueEntry createTwoValueEntry(final String first, final String second, final EntryKind kind, final EntryOptions options)
    {
        return new TwoValueEntry(first, second, kind, options);
    }

    @Override
    public ThreeValueEntry createThreeValueEntry(final String first, final String second, final String third, final EntryKind kind, final EntryOptions options)
    {
        return new ThreeValueEntry(first, second, third, kind, options);
    }

    @Override
    public SingleValueEntry createSingleValueEntry(final String value, final EntryKind kind, final EntryOptions options)
    {
        return new SingleValueEntry(value, kind, options);
    }

}
