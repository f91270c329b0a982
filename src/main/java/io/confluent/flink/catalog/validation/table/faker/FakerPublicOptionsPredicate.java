/*
 * Marks an option key as public unless it begins with 'confluent.'. Callers use one shared
 * instance, and any two instances compare equal.
 */
package io.confluent.flink.catalog.validation.table.faker;

import java.util.function.Predicate;

/** Predicate that removes private options from a set of options. */
public class FakerPublicOptionsPredicate implements Predicate<String> {

    public static final FakerPublicOptionsPredicate INSTANCE = new FakerPublicOptionsPredicate();

    @Override
    public boolean test(String optionKey) {
        // The match is lowercase and requires the dot: 'confluent.x' is private, while 'confluent'
        // alone or 'CONFLUENT.x' passes as public.
        return !optionKey.startsWith("confluent.");
    }

    // --------------------------------------------------------------------------------------------
    // Standard equality and hashing methods.
    // --------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        return FakerPublicOptionsPredicate.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FakerPublicOptionsPredicate;
    }

    private FakerPublicOptionsPredicate() {}
}
