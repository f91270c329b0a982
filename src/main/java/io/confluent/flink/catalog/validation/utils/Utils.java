/*
 * Static helpers for merging two string maps, joining list items into one string, and taking the
 * part of a dotted name after its last dot.
 */
package io.confluent.flink.catalog.validation.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Utilities. */
public class Utils {

    private Utils() {}

    public static Map<String, String> mergeMaps(
            Map<String, String> map1, Map<String, String> map2) {
        // Collectors.toMap throws IllegalStateException when a key appears in both maps, so the
        // inputs must have disjoint keys; a null value also makes it fail.
        return Stream.of(map1, map2)
                .map(Map::entrySet)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Serializes a list into a string, with a mapping function applied on the items and a separator
     * between them.
     */
    public static <T> String listToString(
            List<T> list, Function<T, String> mapper, String separator) {
        return list.stream().map(mapper).collect(Collectors.joining(separator));
    }

    /**
     * Returns -1 both when there is no dot and when the dot is the last character, e.g. "a.b"
     * gives 1 but "a.b." gives -1.
     */
    public static int getLastDotIndexIfNotEndOfString(String input) {
        int dotIndex = input.lastIndexOf('.');
        if (dotIndex == -1 || dotIndex == input.length() - 1) {
            return -1;
        }

        return dotIndex;
    }

    /**
     * For "com.x.Rec" this returns "Rec"; a name without a usable dot, such as "Rec" or "Rec.",
     * comes back whole.
     */
    public static String getRecordName(String fullName) {
        final int dotIndex = Utils.getLastDotIndexIfNotEndOfString(fullName);

        return dotIndex == -1 ? fullName : fullName.substring(dotIndex + 1);
    }
}
