/*
 * Holds schema entries by subject and answers fetchSchemas from them. register builds a complete
 * entry from a subject, a format, a type and defaults. fetchSchemas logs every request, then looks
 * up each option's subjects in order. An unknown subject is skipped or causes a throw, depending
 * on the error handling.
 */
package io.confluent.flink.catalog.validation.table;

import io.confluent.flink.catalog.validation.table.TableTransforms.DiscoveryException;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaProvider;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntry;
import io.confluent.flink.catalog.validation.table.TableTransforms.SubjectsWithAssociationInfo;
import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * A Schema Registry look-up as the catalog hands it in, answering from the schemas it was given.
 * STRICT look-ups of an unknown subject throw {@link DiscoveryException}; LENIENT ones skip it.
 */
public class InMemorySchemaProvider implements SchemaProvider {

    public static final String URL = "http://registry.local:8081";

    private final Map<String, SchemaRegistryEntry> subjects = new HashMap<>();

    /** Every request, in order. */
    public final List<Map<ConfigOption<String>, SubjectsWithAssociationInfo>> requests =
            new ArrayList<>();

    public InMemorySchemaProvider register(
            String subject, String format, LogicalType type, Map<List<Integer>, Object> defaults) {
        // Each non-word character becomes '_', so 'clicks-key' gives the schema name
        // 'com.example.clicks_key'.
        final String schemaName = "com.example." + subject.replaceAll("\\W", "_");
        // The id is 100 plus the count before this put, so 'clicks-key' gets 100 and
        // 'clicks-value' 101. Registering a known subject again replaces its entry, with an id
        // taken from the count that does not grow.
        subjects.put(
                subject,
                SchemaRegistryEntry.of(
                        subject,
                        100 + subjects.size(),
                        format,
                        new LogicalTypeWithDefaults(type, defaults),
                        false,
                        schemaName,
                        URL,
                        "lsrc-1",
                        false));
        return this;
    }

    public InMemorySchemaProvider register(String subject, String format, LogicalType type) {
        return register(subject, format, type, Map.of());
    }

    @Override
    public Map<ConfigOption<String>, List<SchemaRegistryEntry>> fetchSchemas(
            Map<ConfigOption<String>, SubjectsWithAssociationInfo> subjectsByOption,
            ErrorHandling errorHandling)
            throws DiscoveryException {
        // The request is recorded before any look-up, so one that throws still appears in
        // requests.
        requests.add(subjectsByOption);
        final Map<ConfigOption<String>, List<SchemaRegistryEntry>> result = new HashMap<>();
        for (Map.Entry<ConfigOption<String>, SubjectsWithAssociationInfo> e :
                subjectsByOption.entrySet()) {
            final List<SchemaRegistryEntry> entries = new ArrayList<>();
            // Entries follow the order of the requested subjects; an unknown subject is dropped
            // unless the handling is STRICT.
            for (String subject : e.getValue().getSubjects()) {
                final SchemaRegistryEntry entry = subjects.get(subject);
                if (entry != null) {
                    entries.add(entry);
                } else if (errorHandling == ErrorHandling.STRICT) {
                    throw new DiscoveryException(
                            new IllegalArgumentException("Subject not found: " + subject));
                }
            }
            // Every requested option gets a list, which is empty if none of its subjects is known.
            result.put(e.getKey(), entries);
        }
        return result;
    }
}
