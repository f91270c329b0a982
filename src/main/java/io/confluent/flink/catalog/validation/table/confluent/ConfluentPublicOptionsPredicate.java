/*
 * Accepts an option key as public only when it starts with none of the prefixes in
 * ConfluentTableOptions.PRIVATE_PREFIXES, so private keys can be filtered out of a key stream. One
 * shared instance is exposed, and equality and hashing depend only on the class, so every instance
 * is interchangeable.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import java.util.function.Predicate;

/** See {@link ConfluentTableOptions#PRIVATE_PREFIXES}. */
public class ConfluentPublicOptionsPredicate implements Predicate<String> {
    public static final ConfluentPublicOptionsPredicate INSTANCE =
            new ConfluentPublicOptionsPredicate();

    @Override
    public boolean test(String optionKey) {
        return ConfluentTableOptions.PRIVATE_PREFIXES.stream()
                .noneMatch(optionKey::startsWith);
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the type, so predicates compare equal inside sets, maps
        // or option descriptors.
        return ConfluentPublicOptionsPredicate.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConfluentPublicOptionsPredicate;
    }

    private ConfluentPublicOptionsPredicate() {}
}
