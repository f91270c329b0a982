/*
 * Validates and completes the table options, primary key and distribution of faker tables during
 * CREATE and ALTER. Both paths first choose a changelog mode from the primary key when none is
 * set. They then run the faker validator, which returns options to merge in, and check the primary
 * key against that mode, the distribution keys and the columns. ALTER also rejects any change to
 * the physical columns, and a nullability-only change on key columns gets its own message. Before
 * the dynamic table factory runs, the options are narrowed to public keys and merged again with
 * the originals; applyDistribution fills in distribution defaults.
 */
package io.confluent.flink.catalog.validation.table.faker;

import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.logical.RowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Transforms for faker tables. */
public class FakerTableTransforms implements TableTransforms {

    private static final Logger LOGGER = LoggerFactory.getLogger(FakerTableTransforms.class);

    public static final FakerTableTransforms INSTANCE = new FakerTableTransforms();

    @Override
    public boolean supportsCreateTable() {
        return true;
    }

    @Override
    public boolean supportsAlterTable() {
        return true;
    }

    @Override
    public List<ConfigOption<?>> listPublicOptions() {
        // Empty because public keys are recognised by the prefix filter returned below, not by
        // declared options.
        return Collections.emptyList();
    }

    @Override
    public Predicate<String> getPublicOptionsFilter() {
        return FakerPublicOptionsPredicate.INSTANCE;
    }

    @Override
    public void applyOptionsForCreateTable(
            String tableName,
            ParsedOptions options,
            List<RowType.RowField> physicalFields,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // Must run before validation so that the validator and validatePrimaryKey see a changelog
        // mode derived from the primary key when the user gave none.
        enrichChangelogMode(options, primaryKeys);
        FakerTableValidator.validateCreateTableOptions(tableName, options.toMap(), physicalFields);

        final Map<String, String> createFakerTableOptions =
                FakerTableValidator.validateCreateTableOptions(
                        tableName, options.toMap(), physicalFields);

        validatePrimaryKey(options, primaryKeys, bucketKeys, physicalFields);

        // Merged only after every check has passed, so a failing CREATE leaves the options without
        // the validator's entries.
        options.putAllIfNotExists(ParsedOptions.of(createFakerTableOptions));
    }

    @Override
    public void applyOptionsForAlterTable(
            String tableName,
            ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowType.RowField> oldPhysicalColumns,
            List<RowType.RowField> newPhysicalColumns,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // As on CREATE, the mode is filled in first; the alter validator then compares the old and
        // new option maps and column lists.
        enrichChangelogMode(options, primaryKeys);

        final Map<String, String> alterFakerTableOptions =
                FakerTableValidator.validateAlterTableOptions(
                        tableName,
                        oldOptions.toMap(),
                        options.toMap(),
                        oldPhysicalColumns,
                        newPhysicalColumns);

        // Checked against the new columns, since these are the columns the table has after the
        // ALTER.
        validatePrimaryKey(options, primaryKeys, bucketKeys, newPhysicalColumns);

        // Any change to the physical columns ends in an exception. The nullability check may throw
        // its more specific message first; otherwise the generic message follows, so the merge
        // below is reached only when the columns are unchanged.
        if (!oldPhysicalColumns.equals(newPhysicalColumns)) {
            // ALTER COLUMN may change nullability. Do we need to prevent this?
            if (!primaryKeys.isEmpty()) {
                validatePrimaryKeyNullabilityChange(
                        oldPhysicalColumns, newPhysicalColumns, primaryKeys);
            }
            throw new IllegalArgumentException("Changing physical columns is not supported yet.");
        }

        options.putAllIfNotExists(ParsedOptions.of(alterFakerTableOptions));
    }

    @Override
    public void applyBeforeDynamicTableFactory(
            ParsedOptions originalOptions, ParsedOptions options) {
        // Keeps only keys accepted by the faker public filter, so the map logged as optionsMap
        // shows what survived filtering before the originals are merged back.
        options.removeAllExcept(getPublicOptionsFilter());

        final Map<String, String> originalOptionsMap = originalOptions.toMap();
        final Map<String, String> optionsMap = options.toMap();
        LOGGER.info("originalOptionsMap: {}", originalOptionsMap);
        LOGGER.info("optionsMap: {}", optionsMap);

        options.putAllIfNotExists(originalOptions);
    }

    @Override
    public Optional<TransformedDistribution> applyDistribution(
            List<String> primaryKeys,
            List<String> bucketKeys,
            String algorithm,
            int bucketCount) {
        final List<String> transformedBucketKeys;
        // Without DISTRIBUTED BY columns the primary key becomes the bucket key; when both are
        // empty, the key list stays empty.
        if (bucketKeys.isEmpty()) {
            transformedBucketKeys = primaryKeys;
        } else {
            transformedBucketKeys = bucketKeys;
        }

        final DistributionAlgorithm parsedAlgorithm;
        // An empty string means no algorithm was given; otherwise the string must exactly name a
        // DistributionAlgorithm constant, or valueOf fails.
        if (algorithm.isEmpty()) {
            parsedAlgorithm = DistributionAlgorithm.UNKNOWN;
        } else {
            parsedAlgorithm = DistributionAlgorithm.valueOf(algorithm);
        }

        // Only HASH or an unspecified algorithm pass; any other parsed constant is rejected.
        if (parsedAlgorithm != DistributionAlgorithm.UNKNOWN
            && parsedAlgorithm != DistributionAlgorithm.HASH) {
            throw new IllegalArgumentException(
                    String.format(
                            "Invalid distribution algorithm '%s'. Only HASH or default distribution are supported.",
                            parsedAlgorithm
                    )
            );
        }

        final DistributionAlgorithm transformedAlgorithm;
        // An unspecified algorithm becomes HASH whenever there are keys to hash on. For example,
        // primary key [id], no bucket keys, algorithm '' and count 0 give HASH on [id] with the
        // default partition count. With no keys at all, the algorithm stays UNKNOWN.
        if (parsedAlgorithm == DistributionAlgorithm.UNKNOWN && !transformedBucketKeys.isEmpty()) {
            transformedAlgorithm = DistributionAlgorithm.HASH;
        } else {
            transformedAlgorithm = parsedAlgorithm;
        }

        final int transformedBucketCount;
        // A count of zero or below falls back to the default of CONFLUENT_KAFKA_PARTITIONS, and a
        // positive count is kept.
        if (bucketCount <= 0) {
            transformedBucketCount = ConfluentTableOptions.CONFLUENT_KAFKA_PARTITIONS.defaultValue();
        } else {
            transformedBucketCount = bucketCount;
        }

        return Optional.of(TransformedDistribution.of(
                transformedAlgorithm, transformedBucketKeys, transformedBucketCount)
        );
    }

    // --------------------------------------------------------------------------------------------

    private static void validatePrimaryKey(
            ParsedOptions options,
            List<String> primaryKeys,
            List<String> bucketKeys,
            List<RowType.RowField> physicalColumns) {

        // Both callers run enrichChangelogMode before this, so an unset mode has already been
        // replaced by APPEND or UPSERT according to the primary key.
        final FakerOptions.FakerChangelogMode tableMode = options.get(FakerOptions.CHANGELOG_MODE);

        final List<String> enrichedPrimaryKeys = enrichPrimaryKeys(options, primaryKeys, bucketKeys);
        // Without a PRIMARY KEY only upsert mode is an error; any other mode returns without
        // further key checks.
        if (primaryKeys.isEmpty()) {
            if (tableMode == FakerOptions.FakerChangelogMode.UPSERT) {
                throw new IllegalArgumentException(
                        "An upsert table requires a PRIMARY KEY constraint.");
            } else {
                return;
            }
        }

        // The distribution rules run before the column checks, so a mismatch with DISTRIBUTED BY
        // is reported even when key columns are also missing or nullable.
        validatePrimaryKeyForKeyFormat(tableMode, enrichedPrimaryKeys, bucketKeys);
        validatePrimaryKeyColumns(physicalColumns, enrichedPrimaryKeys);
    }

    private static void validatePrimaryKeyForKeyFormat(
            FakerOptions.FakerChangelogMode tableMode,
            List<String> primaryKeys,
            List<String> bucketKeys) {
        final Set<String> primaryKeySet = new HashSet<>(primaryKeys);
        // In upsert mode every bucket key must be a primary key column; for example, primary key
        // [id] with DISTRIBUTED BY (id, ts) fails here.
        if (tableMode == FakerOptions.FakerChangelogMode.UPSERT && !primaryKeySet.containsAll(bucketKeys)) {
            throw new IllegalArgumentException(
                    String.format(
                            "Columns referenced in DISTRIBUTED BY must fully contain primary key columns %s if a primary key is defined.",
                            primaryKeySet));
        }

        final Set<String> bucketKeySet = new HashSet<>(bucketKeys);
        // Upsert mode also requires the two sets to be equal, so DISTRIBUTED BY (a) for key [a, b]
        // fails here. Column order and duplicates do not matter because both sides are compared as
        // sets.
        if (tableMode == FakerOptions.FakerChangelogMode.UPSERT && !primaryKeySet.equals(bucketKeySet)) {
            throw new IllegalArgumentException(
                    String.format(
                            "A custom DISTRIBUTED BY clause is not allowed if upserts are enabled. "
                                    + "The distribution key must be equal to the primary key %s.",
                            primaryKeySet));
        }
    }

    private static void validatePrimaryKeyColumns(
            List<RowType.RowField> physicalColumns, List<String> primaryKeys) {
        // Collected first so that each key's NOT NULL check is a set lookup.
        final Set<String> nonNullableColumns =
                physicalColumns.stream()
                        .filter(rowField -> !rowField.getType().isNullable())
                        .map(RowType.RowField::getName)
                        .collect(Collectors.toSet());

        // Missing keys are reported before nullable ones because an absent column is also absent
        // from nonNullableColumns, so reversing the order would report it as nullable. For
        // example, key [id, x] over columns [id INT NOT NULL] fails here with [x].
        final List<String> missingKeys =
                primaryKeys.stream()
                        .filter(
                                key ->
                                        physicalColumns.stream()
                                                .noneMatch(
                                                        column -> column.getName().equals(key)))
                        .collect(Collectors.toList());

        if (!missingKeys.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(
                            "The following PRIMARY KEY columns do not exist in the table: %s",
                            missingKeys));
        }

        // For example, key [id] over a nullable column id INT fails here with [id].
        final List<String> nullableKeys =
                primaryKeys.stream()
                        .filter(key -> !nonNullableColumns.contains(key))
                        .collect(Collectors.toList());
        if (!nullableKeys.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(
                            "The following PRIMARY KEY columns must be defined as NOT NULL: %s",
                            nullableKeys));
        }
    }

    private static List<String> enrichPrimaryKeys(
            ParsedOptions options, List<String> primaryKeys, List<String> bucketKeys) {
        if (!primaryKeys.isEmpty()) {
            // No need to enrich when user specified PRIMARY KEY constraint
            return primaryKeys;
        }

        final boolean isUpsert =
                options.getOptional(FakerOptions.CHANGELOG_MODE)
                        .map(m -> m == FakerOptions.FakerChangelogMode.UPSERT)
                        .orElse(false);
        // In upsert mode without a PRIMARY KEY, the DISTRIBUTED BY columns stand in for the key;
        // otherwise the empty key list is returned.
        if (isUpsert) {
            return bucketKeys;
        } else {
            return primaryKeys;
        }
    }

    private static void validatePrimaryKeyNullabilityChange(
            List<RowType.RowField> oldPhysicalColumns,
            List<RowType.RowField> newPhysicalColumns,
            List<String> primaryKeys) {
        // Do not allow ALTER COLUMN nullable of primary key columns.
        // The old key columns are compared as NOT NULL. So if the only change is a key column
        // going from nullable to NOT NULL, the columns are equal and the check throws.
        final List<RowType.RowField> oldColumnsWithKeysNotNull =
                oldPhysicalColumns.stream()
                        .map(
                                f -> {
                                    if (primaryKeys.contains(f.getName())) {
                                        // The copy differs from the field only in being NOT NULL,
                                        // since name and description are kept, so the list
                                        // comparison below sees nothing but the nullability
                                        // change.
                                        return new RowType.RowField(
                                                f.getName(),
                                                f.getType().copy(false),
                                                f.getDescription().orElse(null));
                                    } else {
                                        return f;
                                    }
                                })
                        .collect(Collectors.toList());
        // For example, old columns [id INT, name STRING] with key [id] and new columns [id INT NOT
        // NULL, name STRING] equal the normalised old list, so this throws naming [id].
        if (newPhysicalColumns.equals(oldColumnsWithKeysNotNull)) {
            // The message lists the key columns that were nullable in the old schema.
            final List<String> nullableKeyColumns =
                    oldPhysicalColumns.stream()
                            .filter(
                                    f ->
                                            primaryKeys.contains(f.getName())
                                                    && f.getType().isNullable())
                            .map(RowType.RowField::getName)
                            .collect(Collectors.toList());
            throw new IllegalArgumentException(
                    String.format(
                            "All PRIMARY KEY columns must not be nullable. "
                                    + "The following columns must be declared as NOT NULL: %s",
                            nullableKeyColumns));
        }
    }

    private static void enrichChangelogMode(ParsedOptions options, List<String> primaryKeys) {
        try {
            // An explicit value always wins, and a default is chosen only when the option is
            // absent.
            if (options.getOptional(FakerOptions.CHANGELOG_MODE).isPresent()) {
                // User set changelog mode explicitly
                return;
            }
            // No key means APPEND and any key means UPSERT, so PRIMARY KEY (id) without
            // 'changelog.mode' sets the option to UPSERT.
            if (primaryKeys.isEmpty()) {
                options.set(FakerOptions.CHANGELOG_MODE, FakerOptions.FakerChangelogMode.APPEND);
            } else {
                options.set(FakerOptions.CHANGELOG_MODE, FakerOptions.FakerChangelogMode.UPSERT);
            }
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised while reading or setting the option surfaces as
            // a ValidationException that names 'changelog.mode'.
            throw new ValidationException("Invalid value for option 'changelog.mode'.");
        }
    }
}
