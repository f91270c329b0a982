/*
 * Checks a Confluent table's options and schema before use, throwing IllegalArgumentException with
 * a readable message on the first rule that fails. validateSemantics is the full entry point: it
 * checks scan startup and bounded modes, then primary key, distribution key and key-format rules.
 * On create only, it also checks the key field prefix and Schema Registry subject names.
 * validateDynamicOptionsSemantics runs only the two scan-mode checks. No state is kept between
 * calls; each check reads the parsed options and column lists it is given.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.format.PublicFormat;
import io.confluent.flink.catalog.validation.format.PublicRawFormat;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.types.logical.RowType;

public class ConfluentTableValidationUtils {

    /** Represents key or value logic. */
    public enum KeyOrValue {
        KEY("key", "key"),
        VALUE("value", "val");

        public final String fieldName;
        public final String propertyName;

        /**
         * The constructor takes propertyName first, so VALUE gets propertyName "value" and
         * fieldName "val".
         */
        KeyOrValue(String propertyName, String fieldName) {
            this.propertyName = propertyName;
            this.fieldName = fieldName;
        }
    }

    /**
     * Covers only the scan startup and bounded modes; key, prefix and subject-name rules are not
     * checked here.
     */
    static void validateDynamicOptionsSemantics(ParsedOptions options) {
        validateScanStartupMode(options);
        validateScanBoundedMode(options);
    }

    /**
     * Runs in a fixed order, so the first failing rule decides the error: scan modes, then key
     * semantics, then the create-only checks.
     */
    static void validateSemantics(
            String tableName,
            ParsedOptions options,
            List<String> primaryKeys,
            List<String> bucketKeys,
            List<RowType.RowField> physicalColumns,
            Map<ConfigOption<String>, PublicFormat> discoveredFormats,
            boolean isCreate) {

        validateScanStartupMode(options);
        validateScanBoundedMode(options);

        // Map.get returns null when no key format was discovered, which turns off the
        // key-format-only checks further down.
        validateKeySemantics(
                options,
                discoveredFormats.get(ConfluentTableOptions.KEY_FORMAT),
                physicalColumns,
                bucketKeys,
                primaryKeys);

        // Key prefix and subject names are checked only when isCreate is true.
        if (isCreate) {
            validateKeyPrefix(options, bucketKeys);

            validateSubjectName(tableName, options, physicalColumns, bucketKeys);
        }
    }

    /**
     * Counts and names from 'subject-names' must line up with the columns: key subjects with
     * bucket keys, and value subjects with the remaining physical columns.
     */
    private static void validateSubjectName(
            String tableName,
            ParsedOptions options,
            List<RowType.RowField> physicalColumns,
            List<String> bucketKeys) {

        // Return early if no schema registry format is used for key or value.
        if (!options.hasAnyOf(ConfluentTableOptions.KEY_FORMAT, ConfluentTableOptions.SCHEMA_REGISTRY_FORMATS)
                && !options.hasAnyOf(ConfluentTableOptions.VALUE_FORMAT, ConfluentTableOptions.SCHEMA_REGISTRY_FORMATS)) {
            return;
        }

        // Validate the keys.
        final List<String> keySubjectNames =
                ConfluentTableOptions.getSubjectNames(options, ConfluentTableOptions.KEY_FORMAT);
        // An empty list skips the count check; otherwise the sizes must match, e.g. 2 bucket keys
        // with 3 key subject names throws.
        if (!keySubjectNames.isEmpty() && keySubjectNames.size() != bucketKeys.size()) {
            throw new IllegalArgumentException(
                    String.format(
                            "The number of key subject names [%s] should match the number of bucket keys [%s]",
                            keySubjectNames.size(), bucketKeys.size()));
        }

        validateSubjectNames(tableName, keySubjectNames, bucketKeys);

        // Validate the values.
        final List<String> valueSubjectNames =
                ConfluentTableOptions.getSubjectNames(options, ConfluentTableOptions.VALUE_FORMAT);

        // Assumes each bucket key is also a physical column; e.g. 5 physical columns and 2 bucket
        // keys give 3 value columns.
        final int valueColumnsSize = physicalColumns.size() - bucketKeys.size();
        if (!valueSubjectNames.isEmpty() && valueSubjectNames.size() != valueColumnsSize) {
            throw new IllegalArgumentException(
                    String.format(
                            "The number of value subject names [%s] should match the number of value columns [%s]",
                            valueSubjectNames.size(), valueColumnsSize));
        }

        // Value record names are the physical column names that are not bucket keys, kept in
        // column order.
        final List<String> valueRecordNames = physicalColumns.stream()
                .map(RowType.RowField::getName)
                .filter(p -> !bucketKeys.contains(p))
                .collect(Collectors.toList());

        validateSubjectNames(tableName, valueSubjectNames, valueRecordNames);
    }

    /**
     * Every record name must match the tail of some subject name, either in full form (after the
     * last '-') or short form (after the last '.' of that).
     */
    private static void validateSubjectNames(String tableName, List<String> subjectNames, List<String> recordNames) {
        // With no subject names there is nothing to match, so even the topic-prefix rules are
        // skipped.
        if (subjectNames.isEmpty()) {
            return;
        }

        validateTopicNameForSubjectNames(tableName, subjectNames);

        // For "orders-com.myorg.Customer" the full record name is "com.myorg.Customer"; a subject
        // with no '-' is kept whole.
        final Set<String> fullRecordNames = subjectNames.stream()
                .map(f -> getLastSubstring(f, "-"))
                .collect(Collectors.toSet());

        // The short form of "com.myorg.Customer" is "Customer", so a column named either
        // "com.myorg.Customer" or "Customer" passes.
        final Set<String> shortRecordNames = fullRecordNames.stream()
                .map((s) -> getLastSubstring(s, "."))
                .collect(Collectors.toSet());

        // Matching is one way: a subject whose tail names no column is not rejected here, and the
        // earlier size check only compares counts.
        for (String recordName : recordNames) {
            if (!fullRecordNames.contains(recordName) && !shortRecordNames.contains(recordName)) {
                throw new IllegalArgumentException(
                        String.format("The subject name for record name '%s' should end with this record name", recordName));
            }
        }
    }

    /**
     * The topic prefix is whatever comes before a subject's last '-'; all subjects must share one
     * prefix, which must be empty or the table name.
     */
    private static void validateTopicNameForSubjectNames(String tableName, List<String> subjectNames) {
        // Subjects ending in "-key" or "-value" are rejected before any topic is extracted.
        final boolean hasKeyOrValueSuffix = subjectNames.stream().anyMatch((s) -> s.endsWith("-key") || s.endsWith("-value"));
        if (hasKeyOrValueSuffix) {
            throw new IllegalArgumentException("The suffixes '-key' and '-value' are not allowed for RecordNameStrategy and TopicRecordNameStrategy.");
        }

        // A subject with no '-' maps to the empty topic, so "com.a.Y" gives "" while
        // "orders-com.a.X" gives "orders".
        final Set<String> topicNames =
                subjectNames.stream()
                        .map(s -> s.contains("-") ? s.substring(0, s.lastIndexOf("-")) : "")
                        .collect(Collectors.toSet());
        if (topicNames.isEmpty()) {
            // No topic names present.
            return;
        }

        final String topicName = topicNames.iterator().next();
        // With table "orders", subjects "orders-com.a.X" and "com.a.Y" give the topic set
        // {"orders", ""}, whose size 2 throws; "shop-com.a.X" alone throws because "shop" is
        // neither empty nor "orders".
        if (topicNames.size() > 1 || !(topicName.isEmpty() || topicName.equals(tableName))) {
            throw new IllegalArgumentException(
                    String.format(
                            "Invalid subject name in 'subject-names' option. Subject names must contain the fully qualified record path (e.g. 'com.myorg.Customer') and can be prefixed with the topic name if necessary (e.g. '%s-com.myorg.Customer'). But was: '%s'",
                            tableName, topicName));
        }
    }

    /**
     * Does nothing when no startup mode is set; otherwise only TIMESTAMP and SPECIFIC_OFFSETS need
     * extra options.
     */
    private static void validateScanStartupMode(ParsedOptions options) {
        options.getOptional(ConfluentTableOptions.SCAN_STARTUP_MODE)
                .ifPresent(
                        mode -> {
                            switch (mode) {
                                case TIMESTAMP:
                                    // TIMESTAMP startup needs the millis option; its value is not
                                    // range-checked here.
                                    if (!options.getOptional(ConfluentTableOptions.SCAN_STARTUP_TIMESTAMP_MILLIS)
                                            .isPresent()) {
                                        throw new IllegalArgumentException(
                                                String.format(
                                                        "'%s' is required in '%s' startup mode"
                                                                + " but missing.",
                                                        ConfluentTableOptions.SCAN_STARTUP_TIMESTAMP_MILLIS.key(),
                                                        ConfluentTableOptions.ScanStartupMode.TIMESTAMP));
                                    }

                                    break;
                                case SPECIFIC_OFFSETS:
                                    if (!options.getOptional(ConfluentTableOptions.SCAN_STARTUP_SPECIFIC_OFFSETS)
                                            .isPresent()) {
                                        throw new IllegalArgumentException(
                                                String.format(
                                                        "'%s' is required in '%s' startup mode"
                                                                + " but missing.",
                                                        ConfluentTableOptions.SCAN_STARTUP_SPECIFIC_OFFSETS.key(),
                                                        ConfluentTableOptions.ScanStartupMode.SPECIFIC_OFFSETS));
                                    }

                                    // Runs only after the presence check above, so the parse
                                    // always sees a configured value.
                                    parseSpecificOffsets(options, ConfluentTableOptions.SCAN_STARTUP_SPECIFIC_OFFSETS);

                                    break;
                                // Other startup modes need no extra option.
                                default:
                                    break;
                            }
                        });
    }

    /**
     * Applies the same rules as the startup check, but to the bounded mode and its own timestamp
     * and offsets options.
     */
    private static void validateScanBoundedMode(ParsedOptions options) {
        options.getOptional(ConfluentTableOptions.SCAN_BOUNDED_MODE)
                .ifPresent(
                        mode -> {
                            switch (mode) {
                                case TIMESTAMP:
                                    if (!options.getOptional(ConfluentTableOptions.SCAN_BOUNDED_TIMESTAMP_MILLIS)
                                            .isPresent()) {
                                        throw new IllegalArgumentException(
                                                String.format(
                                                        "'%s' is required in '%s' bounded mode"
                                                                + " but missing.",
                                                        ConfluentTableOptions.SCAN_BOUNDED_TIMESTAMP_MILLIS.key(),
                                                        ConfluentTableOptions.ScanBoundedMode.TIMESTAMP));
                                    }

                                    break;
                                case SPECIFIC_OFFSETS:
                                    if (!options.getOptional(ConfluentTableOptions.SCAN_BOUNDED_SPECIFIC_OFFSETS)
                                            .isPresent()) {
                                        throw new IllegalArgumentException(
                                                String.format(
                                                        "'%s' is required in '%s' bounded mode"
                                                                + " but missing.",
                                                        ConfluentTableOptions.SCAN_BOUNDED_SPECIFIC_OFFSETS.key(),
                                                        ConfluentTableOptions.ScanBoundedMode.SPECIFIC_OFFSETS));
                                    }
                                    // As in startup mode, offsets are parsed only after their
                                    // presence check.
                                    parseSpecificOffsets(options, ConfluentTableOptions.SCAN_BOUNDED_SPECIFIC_OFFSETS);

                                    break;
                                default:
                                    break;
                            }
                        });
    }

    /**
     * Only validates; the parsed numbers are thrown away and nothing is returned.
     */
    private static void parseSpecificOffsets(
            ReadableConfig options, ConfigOption<List<Map<String, String>>> option) {

        // One message is shared by every failure, so a missing key and a bad number give the same
        // text.
        final String formatErrorMessage =
                String.format(
                        "Invalid value for key '%s'. Specific offsets should follow the format '%s'.",
                        option.key(),
                        "partition:0,offset:42;partition:1,offset:300");

        final List<Map<String, String>> pairs =
                options.get(option);

        // Each entry is one partition/offset pair; "partition:0,offset:42" passes, while an entry
        // without "offset" throws.
        for (Map<String, String> pair : pairs) {
            final String unparsedPartition = pair.get("partition");
            final String unparsedOffset = pair.get("offset");
            if (unparsedPartition == null || unparsedOffset == null) {
                throw new IllegalArgumentException(formatErrorMessage);
            }

            try {
                // The partition must parse as an int, so "a" or "3000000000" fails and the
                // NumberFormatException becomes the cause.
                Integer.valueOf(unparsedPartition);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(formatErrorMessage, e);
            }
            try {
                // The offset is parsed as a long, so "300" passes and a value past Long.MAX_VALUE
                // fails.
                Long.valueOf(unparsedOffset);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(formatErrorMessage, e);
            }
        }
    }

    /**
     * The table's changelog mode comes from the options and decides which primary key rules apply.
     */
    private static void validateKeySemantics(
            ParsedOptions options,
            @Nullable PublicFormat keyFormat,
            List<RowType.RowField> newPhysicalColumns,
            List<String> bucketKeys,
            List<String> primaryKeys) {
        final GeneralTableOptions.ManagedChangelogMode tableMode = options.get(GeneralTableOptions.CHANGELOG_MODE);
        // all table types need to validate primary key
        validatePrimaryKey(primaryKeys, bucketKeys, tableMode, newPhysicalColumns, keyFormat);

        // Rules that depend on a key format run only when one was discovered.
        if (keyFormat != null) {
            // a key format has the below limitations:
            validateKeysForKeyFormat(bucketKeys);
            validateChangelogModeForKeyFormat(options, keyFormat);
        }
    }

    /**
     * With no primary key, only UPSERT mode fails; other modes return without checking
     * distribution keys or columns.
     */
    private static void validatePrimaryKey(
            List<String> primaryKeys,
            List<String> bucketKeys,
            GeneralTableOptions.ManagedChangelogMode tableMode,
            List<RowType.RowField> physicalColumns,
            PublicFormat keyFormat) {
        if (primaryKeys.isEmpty()) {
            if (tableMode == GeneralTableOptions.ManagedChangelogMode.UPSERT) {
                throw new IllegalArgumentException("An upsert table requires a PRIMARY KEY constraint.");
            }
            return;
        }
        // primary key against distribution keys
        validatePrimaryKeyForKeyFormat(tableMode, primaryKeys, bucketKeys);
        // primary key column existence and nullability checks
        validatePrimaryKeyColumns(physicalColumns, keyFormat, primaryKeys);
    }

    /**
     * A key format with an empty DISTRIBUTED BY list is rejected.
     */
    private static void validateKeysForKeyFormat(List<String> bucketKeys) {
        if (bucketKeys.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(
                            "A key format '%s' requires the declaration of one or more of key fields using DISTRIBUTED BY.",
                            ConfluentTableOptions.KEY_FORMAT.key()));
        }
    }

    /**
     * Whether a format may act as a key is left to the format's own canBeKeyFormat.
     */
    private static void validateChangelogModeForKeyFormat(
            ParsedOptions options, PublicFormat keyFormat) {
        // keyFormat is never null here because callers check it first
        if (!keyFormat.canBeKeyFormat()) {
            throw new IllegalArgumentException("A key format should only deal with INSERT-only records. But " + options.get(ConfluentTableOptions.KEY_FORMAT) + " may produce records of other kinds");
        }
    }

    /**
     * Both lists become sets, so order and duplicates are ignored; modes other than UPSERT and
     * RETRACT skip every check.
     */
    private static void validatePrimaryKeyForKeyFormat(
            GeneralTableOptions.ManagedChangelogMode tableMode, List<String> primaryKeys, List<String> bucketKeys) {
        final Set<String> primaryKeySet = new HashSet<>(primaryKeys);

        if (tableMode == GeneralTableOptions.ManagedChangelogMode.UPSERT
                || tableMode == GeneralTableOptions.ManagedChangelogMode.RETRACT) {
            // Each bucket key must be a primary key column; e.g. primary key {id, region} with
            // bucket [id] passes, but bucket [id, name] throws.
            if (!primaryKeySet.containsAll(bucketKeys)) {
                throw new IllegalArgumentException(
                        String.format(
                                "Columns referenced in DISTRIBUTED BY"
                                        + " must fully contain primary key columns %s if a primary key is defined.",
                                primaryKeySet));
            }
        }

        final Set<String> bucketKeySet = new HashSet<>(bucketKeys);

        // UPSERT also needs the two sets to be equal, so primary key {id, region} with bucket [id]
        // passes for RETRACT but throws for UPSERT.
        if (tableMode == GeneralTableOptions.ManagedChangelogMode.UPSERT
                && !(primaryKeySet.equals(bucketKeySet))) {
            throw new IllegalArgumentException(
                    String.format(
                            "A custom DISTRIBUTED BY clause is not allowed if upserts are enabled."
                                    + " The distribution key must be equal to the primary key %s.",
                            primaryKeySet));
        }
    }

    /**
     * Without the prefix option the prefix is "", and every name starts with "", so every bucket
     * key passes.
     */
    private static void validateKeyPrefix(ParsedOptions options, List<String> bucketKeys) {
        final String keyPrefix = options.getOptional(ConfluentTableOptions.KEY_FIELDS_PREFIX)
                .orElse("");

        bucketKeys.forEach(
                bucketKey -> {
                    // With prefix "key_", "key_id" passes and "id" throws on the first bad key in
                    // list order.
                    if (!bucketKey.startsWith(keyPrefix)) {
                        throw new IllegalArgumentException(
                                String.format(
                                        "All fields in DISTRIBUTED BY must be prefixed with '%s' "
                                                + "when option '%s' is set but field '%s' is not prefixed.",
                                        keyPrefix,
                                        ConfluentTableOptions.KEY_FIELDS_PREFIX.key(),
                                        bucketKey));
                    }
                });
    }

    /**
     * All missing primary key columns are reported together before any nullability check.
     */
    private static void validatePrimaryKeyColumns(
            List<RowType.RowField> physicalColumns, PublicFormat keyFormat, List<String> primaryKeys) {
        Set<String> nonNullableColumns = physicalColumns.stream()
                .filter(rowField -> !rowField.getType().isNullable())
                .map(RowType.RowField::getName)
                .collect(Collectors.toSet());

        List<String> missingKeys = primaryKeys.stream()
                .filter(key -> physicalColumns.stream().noneMatch(column -> column.getName().equals(key)))
                .collect(Collectors.toList());
        if (!missingKeys.isEmpty()) {
            throw new IllegalArgumentException(String.format("The following PRIMARY KEY columns do not exist in the table: %s", missingKeys));
        }

        // Nullability is checked only when a key format exists and is not the raw format;
        // otherwise nullable key columns are allowed.
        if (keyFormat != null && !keyFormat.equals(PublicRawFormat.INSTANCE)) {
            // E.g. primary key [id, region] with region nullable and an Avro-like key format
            // reports [region].
            List<String> nullableKeys =
                    primaryKeys.stream().filter(key -> !nonNullableColumns.contains(key)).collect(Collectors.toList());
            if (!nullableKeys.isEmpty()) {
                throw new IllegalArgumentException(String.format("The following PRIMARY KEY columns must be defined as NOT NULL: %s", nullableKeys));
            }
        }
    }

    /**
     * For "a-b-c" and "-" this returns "c"; with no separator it returns the input, and for "abc-"
     * it returns "".
     */
    private static String getLastSubstring(final String input, final String separator) {
        final int lastIndex = input.lastIndexOf(separator);
        return lastIndex == -1 ? input : input.substring(lastIndex + 1);
    }

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ConfluentTableValidationUtils() {
        // no instantiation
    }
}
