/*
 * Decides which option keys of an external table are public: a key is public unless it starts with
 * one of the listed private prefixes. Callers use the single shared instance, and any two
 * instances compare equal.
 */
package io.confluent.flink.catalog.validation.table.external;

import java.util.List;
import java.util.function.Predicate;

/** Predicate that removes private options from the options of an external table. */
public class ExternalPublicOptionsPredicate implements Predicate<String> {

    private static final List<String> PRIVATE_PREFIXES = List.of("CONFLUENT");

    public static final ExternalPublicOptionsPredicate INSTANCE =
            new ExternalPublicOptionsPredicate();

    @Override
    public boolean test(String optionKey) {
        // The prefix match is case-sensitive and needs no separator, so 'CONFLUENTX' is treated as
        // private just like 'CONFLUENT.x'.
        return PRIVATE_PREFIXES.stream().noneMatch(optionKey::startsWith);
    }

    // --------------------------------------------------------------------------------------------
    // Standard equality and hashing methods.
    // --------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        return ExternalPublicOptionsPredicate.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ExternalPublicOptionsPredicate;
    }

    private ExternalPublicOptionsPredicate() {}
}
