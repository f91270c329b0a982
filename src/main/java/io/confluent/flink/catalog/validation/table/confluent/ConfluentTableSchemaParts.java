/*
 * Turns a confluent table's options, stored columns and Schema Registry entries into the
 * SchemaParts of its derived schema. derive splits the stored physical columns into key and value
 * by bucket-key membership. It has derivePart resolve each side from its entries or keep the
 * stored columns. If either side changed, it rebuilds the column list with key columns first,
 * prefixed so that no name clashes. Default values are collected per part as field index paths,
 * then merged, with value paths shifted past the key columns. When a clash prefix is needed,
 * derive writes key.fields-prefix back into the given options, so the caller's ParsedOptions is
 * changed.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.format.PublicRawFormat;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaParts;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntry;
import io.confluent.flink.catalog.validation.table.TableTransforms.WatermarkDef;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableValidationUtils.KeyOrValue;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarBinaryType;

/** Builds the schema of a discovered {@code confluent} table from its Schema Registry entries. */
class ConfluentTableSchemaParts {

    /** Prefix given to key columns whose names would clash with other columns. */
    private static final String DEFAULT_KEY_FIELDS_PREFIX = "key_";

    /**
     * A part with entries takes its columns from them; a raw part with nothing stored is one BYTES
     * column; any other part keeps its stored columns. Without a key format there are no key
     * columns.
     */
    static SchemaParts derive(
            ParsedOptions options,
            List<RowType.RowField> storedPhysicalFields,
            Set<String> storedNonPhysicalFields,
            List<String> bucketKeys,
            @Nullable String constraintName,
            List<String> primaryKeys,
            List<WatermarkDef> watermarkDefs,
            ConfluentTableFormatParts formatParts) {
        final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToEntries =
                formatParts.getFormatToSubjects();
        // A stored column is a key column exactly when its name is a bucket key. With no bucket
        // keys, every stored column is a value column.
        final List<RowType.RowField> storedKeyFields =
                storedPhysicalFields.stream()
                        .filter(f -> bucketKeys.contains(f.getName()))
                        .collect(Collectors.toList());
        final List<RowType.RowField> storedValueFields =
                storedPhysicalFields.stream()
                        .filter(f -> !bucketKeys.contains(f.getName()))
                        .collect(Collectors.toList());

        // derivePart fills these maps as a side effect. A key is an index path into the part's
        // fields, so [2, 0] means the first nested field of the third column.
        final Map<List<Integer>, Object> keyDefaults = new HashMap<>();
        final Map<List<Integer>, Object> valueDefaults = new HashMap<>();
        // Without key.format the key part is empty. Because List.of() is never the same object as
        // storedKeyFields, derive then always takes the rebuilding branch below.
        final List<RowType.RowField> keyFields =
                options.has(ConfluentTableOptions.KEY_FORMAT)
                        ? derivePart(
                                options,
                                ConfluentTableOptions.KEY_FORMAT,
                                KeyOrValue.KEY,
                                formatToEntries,
                                storedKeyFields,
                                keyDefaults)
                        : List.of();
        final List<RowType.RowField> valueFields =
                derivePart(
                        options,
                        ConfluentTableOptions.VALUE_FORMAT,
                        KeyOrValue.VALUE,
                        formatToEntries,
                        storedValueFields,
                        valueDefaults);

        final List<RowType.RowField> physicalFields;
        List<String> tableBucketKeys = bucketKeys;
        // This compares identity, not equality. derivePart returns the very stored list when
        // nothing replaced it, and only that case keeps the stored column order.
        if (keyFields == storedKeyFields && valueFields == storedValueFields) {
            // nothing was replaced, the stored columns keep their order
            physicalFields = storedPhysicalFields;
        } else {
            // stored key columns already carry the key prefix, those from a schema take it
            final String keyPrefix =
                    options.getOptional(ConfluentTableOptions.KEY_FIELDS_PREFIX).orElse("");
            // Stored key columns are reused as they are, so the user prefix is not added a second
            // time.
            List<RowType.RowField> namedKeyFields =
                    keyFields == storedKeyFields ? keyFields : withPrefix(keyPrefix, keyFields);
            final Set<String> otherNames = new HashSet<>(storedNonPhysicalFields);
            valueFields.forEach(f -> otherNames.add(f.getName()));
            // Key names are checked against the value columns and the stored non-physical columns
            // only.
            final String clashPrefix = getClashPrefix(namedKeyFields, otherNames);
            if (!clashPrefix.isEmpty()) {
                // the stored bucket keys no longer name the key columns
                options.set(ConfluentTableOptions.KEY_FIELDS_PREFIX, clashPrefix + keyPrefix);
                namedKeyFields = withPrefix(clashPrefix, namedKeyFields);
                // Emptied so that the block below takes the bucket keys from the renamed key
                // columns.
                tableBucketKeys = List.of();
            }
            physicalFields = new ArrayList<>(namedKeyFields);
            physicalFields.addAll(valueFields);
            // Also reached when the table had no bucket keys to begin with. In that case the key
            // column names become the bucket keys.
            if (tableBucketKeys.isEmpty()) {
                tableBucketKeys =
                        namedKeyFields.stream()
                                .map(RowType.RowField::getName)
                                .collect(Collectors.toList());
            }
        }

        final Map<List<Integer>, Object> defaultValues = new HashMap<>(keyDefaults);
        valueDefaults.forEach(
                (path, value) -> {
                    final List<Integer> tablePath = new ArrayList<>(path);
                    // Key columns come first, so only value paths move, by the key count. With two
                    // key columns, the value path [0, 1] becomes [2, 1].
                    tablePath.set(0, path.get(0) + keyFields.size());
                    defaultValues.put(tablePath, value);
                });

        // the rule of enrichPrimaryKeys: in upsert mode the bucket keys act as primary keys
        final boolean isUpsert =
                options.getOptional(GeneralTableOptions.CHANGELOG_MODE)
                        .map(m -> m == GeneralTableOptions.ManagedChangelogMode.UPSERT)
                        .orElse(false);
        // Primary keys fall back to the bucket keys only when none are declared and the mode is
        // upsert. The bucket count comes from confluent.kafka.partitions, whose default is 6.
        return SchemaParts.of(
                physicalFields,
                options.get(ConfluentTableOptions.CONFLUENT_KAFKA_PARTITIONS),
                tableBucketKeys,
                constraintName,
                primaryKeys.isEmpty() && isUpsert ? tableBucketKeys : primaryKeys,
                defaultValues,
                watermarkDefs);
    }

    /**
     * Returns the stored fields themselves when no entry replaces them. Default values are added by
     * field index path within the part.
     */
    private static List<RowType.RowField> derivePart(
            ParsedOptions options,
            ConfigOption<String> formatOption,
            KeyOrValue keyOrValue,
            Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToEntries,
            List<RowType.RowField> storedFields,
            Map<List<Integer>, Object> defaultValues) {
        final List<SchemaRegistryEntry> entries =
                formatToEntries.getOrDefault(formatOption, List.of());
        if (entries.isEmpty()) {
            // A raw part with nothing stored becomes a single VARBINARY column of maximum length,
            // named after the part. Any other part without entries returns the stored list itself,
            // which derive detects by identity.
            if (storedFields.isEmpty()
                    && PublicRawFormat.IDENTIFIER.equals(options.get(formatOption))) {
                return List.of(
                        new RowType.RowField(
                                keyOrValue.fieldName, new VarBinaryType(VarBinaryType.MAX_LENGTH)));
            }
            return storedFields;
        }
        final SchemaRegistryEntry first = entries.get(0);
        // Several entries, or explicitly set subject names, mean that each entry becomes its own
        // column named after its record, even when there is only one entry.
        final boolean isRecordNameStrategy =
                entries.size() > 1
                        || !ConfluentTableOptions.getSubjectNames(options, formatOption).isEmpty();
        // Only a single row schema that is not flagged for wrapping is flattened into columns. A
        // non-row type, or a row flagged for wrapping, becomes one column named after the part.
        if (!isRecordNameStrategy
                && !first.shouldWrapWithSingleField
                && first.type.getLogicalType().is(LogicalTypeRoot.ROW)) {
            // a row schema gives its fields
            defaultValues.putAll(first.type.getDefaultValues());
            return ((RowType) first.type.getLogicalType()).getFields();
        }
        // otherwise one column per entry
        final List<RowType.RowField> fields = new ArrayList<>();
        for (SchemaRegistryEntry entry : entries) {
            // The index is taken before the column is added, so each entry's default paths start
            // with its own position. A default at [1] in the second entry is stored at [1, 1].
            final int index = fields.size();
            entry.type
                    .getDefaultValues()
                    .forEach(
                            (path, value) -> {
                                final List<Integer> fieldPath = new ArrayList<>();
                                fieldPath.add(index);
                                fieldPath.addAll(path);
                                defaultValues.put(fieldPath, value);
                            });
            // Record-name columns take their name from Utils.getRecordName applied to the entry's
            // schema name.
            final String name =
                    isRecordNameStrategy
                            ? Utils.getRecordName(entry.schemaName)
                            : keyOrValue.fieldName;
            fields.add(new RowType.RowField(name, entry.type.getLogicalType()));
        }
        return fields;
    }

    /**
     * Empty where no key column takes the name of another column, else the shortest repetition of
     * the default prefix that makes all names unique.
     */
    private static String getClashPrefix(List<RowType.RowField> keyFields, Set<String> otherNames) {
        // Each round adds another 'key_' at the front. For a key column 'id' beside a value column
        // 'id', '' clashes and 'key_' gives 'key_id'. If 'key_id' is also taken, the next round
        // tries 'key_key_'. The loop ends because the names grow each round and otherNames is
        // finite.
        String prefix = "";
        while (hasClash(prefix, keyFields, otherNames)) {
            prefix = DEFAULT_KEY_FIELDS_PREFIX + prefix;
        }
        return prefix;
    }

    private static boolean hasClash(
            String prefix, List<RowType.RowField> keyFields, Set<String> otherNames) {
        // Only clashes between a key column and another column count. Two key columns are not
        // compared with each other.
        return keyFields.stream().anyMatch(f -> otherNames.contains(prefix + f.getName()));
    }

    /**
     * Builds new fields that keep each field's type and description, with only the name changed.
     */
    private static List<RowType.RowField> withPrefix(String prefix, List<RowType.RowField> fields) {
        return fields.stream()
                .map(
                        f ->
                                new RowType.RowField(
                                        prefix + f.getName(),
                                        f.getType(),
                                        f.getDescription().orElse(null)))
                .collect(Collectors.toList());
    }

    private ConfluentTableSchemaParts() {
        // no instantiation
    }
}
