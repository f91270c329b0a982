package io.confluent.flink.table.utils;

import io.confluent.flink.catalog.validation.table.GeneralPublicOptionsPredicate;

import java.util.Map;
import java.util.stream.Collectors;

/** Utilities for table options. */
public class OptionsUtils {

    /** The entries whose keys {@link GeneralPublicOptionsPredicate} keeps. */
    public static Map<String, String> getPublicOptions(Map<String, String> options) {
        // Collectors.toMap throws on a null value. Keys cannot clash because they come from one
        // map.
        return options.entrySet().stream()
                .filter(e -> GeneralPublicOptionsPredicate.INSTANCE.test(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private OptionsUtils() {
        // no instantiation
    }
}
