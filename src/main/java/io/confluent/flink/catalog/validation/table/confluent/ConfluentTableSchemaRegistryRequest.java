/*
 * Splits a table's physical columns into a key part and a value part, and turns each part into
 * Schema Registry entry requests. The key part is the columns named as bucket keys, renamed
 * without the key prefix; the value part is every other column under its own name. derive builds
 * both parts and the rename map, then runs addEntryRequests for the key part and then the value
 * part against one shared ordered map from qualified subject to request. A part gets either one
 * subject for all its columns or one subject per column matched by record name.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntryRequest;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryRequest;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableValidationUtils.KeyOrValue;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.logical.RowType;

/**
 * Splits the columns of a {@code confluent} table into the key part (the bucket key columns) and
 * the value part (all other columns), and requests a Schema Registry entry for each part whose
 * format is a Schema Registry format.
 */
class ConfluentTableSchemaRegistryRequest {

    /**
     * On ALTER ({@code oldOptions} given), a part whose format and subject options did not change
     * requests nothing.
     */
    static SchemaRegistryRequest derive(
            String tableName,
            @Nullable ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowType.RowField> physicalFields,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // Key columns lose the key prefix, e.g. 'k_id' is stored as 'id' with prefix 'k_'.
        final String keyPrefix =
                options.getOptional(ConfluentTableOptions.KEY_FIELDS_PREFIX).orElse("");
        // Each bucket key maps to its stored name, in bucket-key order. With no prefix set, the
        // prefix is the empty string, which every key starts with, so substring(0) leaves each key
        // unchanged.
        final Map<String, String> keyRewrites = new LinkedHashMap<>();
        bucketKeys.forEach(
                k ->
                        keyRewrites.put(
                                k, k.startsWith(keyPrefix) ? k.substring(keyPrefix.length()) : k));

        // Key fields follow bucket-key order, not column order, and keep type and description. A
        // bucket key naming no column adds nothing: keys ['k_id', 'x'] over columns [k_id, name]
        // with prefix 'k_' give the single field 'id'.
        final List<RowType.RowField> keyFields =
                bucketKeys.stream()
                        .flatMap(k -> physicalFields.stream().filter(f -> f.getName().equals(k)))
                        .map(
                                f ->
                                        new RowType.RowField(
                                                keyRewrites.get(f.getName()),
                                                f.getType(),
                                                f.getDescription().orElse(null)))
                        .collect(Collectors.toList());
        // A column is left out only if its exact declared name is a bucket key, so 'k_id' above
        // goes only to the key part.
        final List<RowType.RowField> valueFields =
                physicalFields.stream()
                        .filter(f -> !bucketKeys.contains(f.getName()))
                        .collect(Collectors.toList());

        // The key part is written first, so iteration lists key subjects before value subjects. If
        // both parts yield the same qualified subject, the value entry replaces the key entry.
        final Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests =
                new LinkedHashMap<>();
        addEntryRequests(
                tableName,
                oldOptions,
                options,
                ConfluentTableOptions.KEY_FORMAT,
                KeyOrValue.KEY,
                keyFields,
                subjectToEntryRequests);
        addEntryRequests(
                tableName,
                oldOptions,
                options,
                ConfluentTableOptions.VALUE_FORMAT,
                KeyOrValue.VALUE,
                valueFields,
                subjectToEntryRequests);
        return SchemaRegistryRequest.of(subjectToEntryRequests, physicalFields, keyRewrites);
    }

    private static void addEntryRequests(
            String tableName,
            @Nullable ParsedOptions oldOptions,
            ParsedOptions options,
            ConfigOption<String> formatOption,
            KeyOrValue keyOrValue,
            List<RowType.RowField> fields,
            Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests) {
        final String format = options.get(formatOption);
        if (format == null || !ConfluentTableOptions.SCHEMA_REGISTRY_FORMATS.contains(format)) {
            return;
        }
        // On ALTER, a change to any compared value, even the schema context alone, requests every
        // subject of the part again.
        if (oldOptions != null
                && getSubjectOptions(oldOptions, formatOption)
                        .equals(getSubjectOptions(options, formatOption))) {
            return;
        }
        final List<String> subjectNames =
                ConfluentTableOptions.getSubjectNames(options, formatOption);
        if (subjectNames.isEmpty()) {
            // One subject for the whole part, under the associated subject name if one is set.
            final String subject =
                    options.getOptional(
                                    ConfluentTableOptions.getAssociatedSubjectNameOption(
                                            options, formatOption))
                            .orElse(tableName + "-" + keyOrValue.propertyName);
            // Without an associated subject name, table 'orders' gets 'orders-' followed by the
            // part's property name, and the map key is the qualified form of that subject.
            subjectToEntryRequests.put(
                    ConfluentTableTransforms.getQualifiedSubject(options, formatOption, subject),
                    SchemaRegistryEntryRequest.of(
                            format, new RowType(fields), null, keyOrValue.propertyName));
            return;
        }
        // Record name strategy: one subject per column, matched by the record name at the end of
        // the subject, e.g. 'orders-com.myorg.Customer' for column 'Customer'.
        for (RowType.RowField field : fields) {
            // A column takes the first listed subject whose record name matches; a column with no
            // match gets no entry, and two columns matching one subject write under one key, the
            // later winning.
            subjectNames.stream()
                    .filter(s -> recordNameMatches(getRecordName(s), field.getName()))
                    .findFirst()
                    .ifPresent(
                            s ->
                                    subjectToEntryRequests.put(
                                            ConfluentTableTransforms.getQualifiedSubject(
                                                    options, formatOption, s),
                                            SchemaRegistryEntryRequest.of(
                                                    format,
                                                    field.getType(),
                                                    getRecordName(s),
                                                    null)));
        }
    }

    /** The format and the options that decide its subjects. */
    private static List<Object> getSubjectOptions(
            ParsedOptions options, ConfigOption<String> formatOption) {
        // Objects.toString turns a missing format into the text "null", because List.of rejects
        // null elements.
        return List.of(
                Objects.toString(options.get(formatOption)),
                ConfluentTableOptions.getSubjectNames(options, formatOption),
                options.getOptional(
                        ConfluentTableOptions.getSchemaContextOption(options, formatOption)),
                options.getOptional(
                        ConfluentTableOptions.getAssociatedSubjectNameOption(
                                options, formatOption)));
    }

    /**
     * 'orders-com.myorg.Customer' gives 'com.myorg.Customer'. A subject without '-' gives
     * lastIndexOf -1, so the whole subject comes back.
     */
    private static String getRecordName(String subject) {
        return subject.substring(subject.lastIndexOf('-') + 1);
    }

    /**
     * 'com.myorg.Customer' matches column 'com.myorg.Customer' or 'Customer', but not
     * 'myorg.Customer'.
     */
    private static boolean recordNameMatches(String recordName, String columnName) {
        return recordName.equals(columnName)
                || recordName.substring(recordName.lastIndexOf('.') + 1).equals(columnName);
    }

    private ConfluentTableSchemaRegistryRequest() {
        // no instantiation
    }
}
