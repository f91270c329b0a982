package io.confluent.flink.catalog.validation.table;

import java.util.function.Predicate;

/** Filter out {@code confluent.} prefixed options as tags to keep in catalog metastore. */
public class GeneralPublicOptionsPredicate implements Predicate<String> {

    /**
     * The class has no state, so one shared instance serves every caller.
     */
    public static final GeneralPublicOptionsPredicate INSTANCE =
            new GeneralPublicOptionsPredicate();

    /**
     * Returns true for keys to keep as public options; keys starting with "confluent."
     * (case-sensitive, dot included) are rejected. A null key throws.
     */
    @Override
    public boolean test(String optionKey) {
        return !optionKey.startsWith("confluent.");
    }

    /**
     * Every instance counts as equal, so the hash depends only on the class; this keeps equality
     * consistent when predicates are compared or cached.
     */
    @Override
    public int hashCode() {
        return GeneralPublicOptionsPredicate.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeneralPublicOptionsPredicate;
    }

    private GeneralPublicOptionsPredicate() {
        // do nothing
    }
}
