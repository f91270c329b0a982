/*
 * Checks how applyDiscovery derives a table's columns, keys, bucket count and options from topic
 * metadata and registered subjects. Each test fills the in-memory schema provider, edits
 * topicOptions and calls discover. discover passes the mutable options field as the table's
 * options, and applyDiscovery writes the inferred options into it, so the tests read them back
 * from options afterwards. Subjects are looked up under the topic name, as 'clicks-key' and
 * 'clicks-value'. Reassigning options between two discoveries gives the second one a fresh start.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.InMemoryFeatureFlags;
import io.confluent.flink.catalog.validation.table.InMemorySchemaProvider;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaParts;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

/** Discovery of a confluent table from its topic and its subjects. */
class ConfluentDiscoveryTest {

    /**
     * Topic creation time in epoch milliseconds, passed as a string option.
     */
    private static final long CREATED = Instant.parse("2026-06-01T00:00:00Z").toEpochMilli();
    /**
     * Both KEY and VALUE have a field 'id', which makes the names clash when both schemas are
     * registered.
     */
    private static final RowType KEY = row(new RowField("id", new IntType()));
    private static final RowType VALUE =
            row(new RowField("id", new IntType()), new RowField("name", VarCharType.STRING_TYPE));

    private final InMemorySchemaProvider schemaProvider = new InMemorySchemaProvider();
    private final InMemoryFeatureFlags featureFlags = new InMemoryFeatureFlags();
    /**
     * A HashMap, so tests can put or remove entries before discovering. The partition count "3"
     * becomes the bucket count.
     */
    private final Map<String, String> topicOptions =
            new HashMap<>(
                    Map.of(
                            "confluent.kafka.topic", "clicks",
                            "confluent.kafka.topic-id", "topic-1",
                            "confluent.kafka.partitions", "3",
                            "confluent.kafka.topic-creation-time", String.valueOf(CREATED),
                            "kafka.cleanup-policy", "delete"));
    /**
     * Not final: discovery writes into it, and tests replace it to start over.
     */
    private ParsedOptions options = ParsedOptions.empty();

    private static RowType row(RowField... fields) {
        return new RowType(List.of(fields));
    }

    private SchemaParts discover(
            List<RowField> storedFields, List<String> storedBucketKeys, List<String> storedPks)
            throws Exception {
        // Only the stored fields, bucket keys and primary keys vary between tests; the other
        // arguments stay empty or null.
        return TableTransforms.get(options)
                .applyDiscovery(
                        options,
                        ParsedOptions.of(topicOptions),
                        schemaProvider,
                        storedFields,
                        Set.of(),
                        null,
                        storedBucketKeys,
                        null,
                        storedPks,
                        List.of(),
                        featureFlags);
    }

    private SchemaParts discover() throws Exception {
        return discover(List.of(), List.of(), List.of());
    }

    private static List<String> names(SchemaParts parts) {
        // Reads the field names through a RowType so tests compare names only, not types.
        return new RowType(parts.physicalFields).getFieldNames();
    }

    @Test
    void infersATableFromTheTopicsSchemas() throws Exception {
        // The default-value map passed here is keyed by the field path inside the value schema:
        // [1] is 'name'.
        schemaProvider
                .register("clicks-key", "avro-registry", KEY)
                .register("clicks-value", "avro-registry", VALUE, Map.of(List.of(1), "anonymous"));
        final SchemaParts parts = discover();

        // The key's 'id' clashes with the value's 'id', so it is renamed 'key_id' and placed
        // first, ahead of the value columns.
        assertThat(parts.physicalFields)
                .containsExactly(
                        new RowField("key_id", new IntType()),
                        VALUE.getFields().get(0),
                        VALUE.getFields().get(1));
        assertThat(parts.bucketKeys).containsExactly("key_id");
        assertThat(parts.bucketCount).isEqualTo(3);
        // With cleanup policy 'delete' the table is append-only, so it has no primary key.
        assertThat(parts.primaryKeys).isEmpty();
        // default values by the table's field index path
        assertThat(parts.defaultValues).containsExactly(entry(List.of(2), "anonymous"));
        // Compare fallsBackToRawWithoutSchemas, which has neither a creation time nor schemas and
        // gets 'v3'.
        assertThat(options.toMap())
                .contains(
                        entry("connector", "confluent"),
                        entry("confluent.table.origin", "inferred"),
                        entry("changelog.mode", "append"),
                        entry("scan.startup.mode", "earliest-offset"),
                        entry("scan.bounded.mode", "unbounded"),
                        entry("confluent.source.watermark-version", "v4"),
                        entry("key.format", "avro-registry"),
                        entry("key.fields-prefix", "key_"),
                        entry("value.format", "avro-registry"),
                        entry("value.avro-registry.confluent.url", InMemorySchemaProvider.URL),
                        entry("value.avro-registry.confluent.schema-id", "101"),
                        entry("value.avro-registry.confluent.logical-cluster-id", "lsrc-1"),
                        entry("value.avro-registry.confluent.has-schema-references", "false"));
    }

    @Test
    void aCompactedTopicGivesAnUpsertTableKeyedByItsKey() throws Exception {
        schemaProvider.register("clicks-key", "avro-registry", KEY);
        // Compact cleanup makes an upsert table keyed by the key's columns.
        topicOptions.put("kafka.cleanup-policy", "compact");
        final SchemaParts parts = discover();
        // The topic's cleanup policy is copied into the table options as a parsed enum value.
        assertThat(options.get(ConfluentTableOptions.KAFKA_CLEANUP_POLICY))
                .isEqualTo(ConfluentTableOptions.CleanupPolicy.COMPACT);
        assertThat(options.toMap()).containsEntry("changelog.mode", "upsert");
        // no clash, so no key prefix
        assertThat(names(parts)).containsExactly("id", "val");
        assertThat(parts.primaryKeys).containsExactly("id");
    }

    @Test
    void fallsBackToRawWithoutSchemas() throws Exception {
        // Removes the creation time, so the topic has neither schemas nor a creation time.
        topicOptions.remove("confluent.kafka.topic-creation-time");
        final SchemaParts parts = discover();
        final LogicalType bytes = new VarBinaryType(VarBinaryType.MAX_LENGTH);
        // With no subject registered, both parts fall back to raw bytes of maximal length, named
        // 'key' and 'val'.
        assertThat(parts.physicalFields)
                .containsExactly(new RowField("key", bytes), new RowField("val", bytes));
        assertThat(parts.bucketKeys).containsExactly("key");
        assertThat(options.toMap())
                .contains(
                        entry("key.format", "raw"),
                        entry("value.format", "raw"),
                        entry("confluent.source.watermark-version", "v3"));
    }

    @Test
    void unwrapsADebeziumEnvelopeOnlyWithTheFlag() throws Exception {
        // A value shaped like a Debezium envelope: 'before' and 'after' rows plus an 'op' string.
        schemaProvider.register(
                "clicks-value",
                "avro-registry",
                row(
                        new RowField("before", VALUE),
                        new RowField("after", VALUE),
                        new RowField("op", VarCharType.STRING_TYPE)));
        // Without the flag the envelope is kept as plain columns.
        assertThat(names(discover())).containsExactly("key", "before", "after", "op");
        assertThat(options.toMap()).containsEntry("value.format", "avro-registry");

        // A fresh options object, since the first discovery filled the old one.
        options = ParsedOptions.empty();
        featureFlags.debeziumFormatEnabled = true;
        featureFlags.inferDebeziumFormatDate = Instant.parse("2026-01-01T00:00:00Z");
        // With the flag on and a cutoff earlier than CREATED, the envelope is unwrapped into 'id'
        // and 'name', and the mode becomes 'retract'.
        assertThat(names(discover())).containsExactly("key", "id", "name");
        assertThat(options.toMap())
                .contains(
                        entry("value.format", "avro-debezium-registry"),
                        entry("changelog.mode", "retract"));
    }

    @Test
    void keepsTheStoredColumnsOfAManualTableWhereNoSchemaReplacesThem() throws Exception {
        // Stored columns in an order that differs from VALUE, with 'id' NOT NULL.
        final List<RowField> stored =
                List.of(
                        new RowField("name", VarCharType.STRING_TYPE),
                        new RowField("id", new IntType(false)));
        // Raw formats for both parts mean no subject replaces the stored columns.
        options =
                ParsedOptions.of(
                        Map.of(
                                "connector",
                                "confluent",
                                "key.format",
                                "raw",
                                "value.format",
                                "raw"));
        // The stored fields, bucket keys and primary key come back unchanged.
        final SchemaParts manual = discover(stored, List.of("id"), List.of("id"));
        assertThat(manual.physicalFields).isEqualTo(stored);
        assertThat(manual.bucketKeys).containsExactly("id");
        assertThat(manual.primaryKeys).containsExactly("id");
        assertThat(options.toMap()).containsEntry("confluent.table.origin", "manual");

        // A table already marked inferred, with a raw key, and this time a value subject is
        // registered.
        options =
                ParsedOptions.of(
                        Map.of(
                                "connector", "confluent",
                                "key.format", "raw",
                                "confluent.table.origin", "inferred"));
        schemaProvider.register("clicks-value", "avro-registry", VALUE);
        // The value subject replaces the stored columns, and the raw key adds a 'key' column ahead
        // of them.
        final SchemaParts altered = discover(stored, List.of("id"), List.of());
        // the value schema now holds the key's name, so the key takes a prefix
        assertThat(names(altered)).containsExactly("key_id", "id", "name");
        assertThat(altered.bucketKeys).containsExactly("key_id");
        // The origin changes from 'inferred' to 'inferred-altered' once the value subject reshapes
        // the stored columns.
        assertThat(options.toMap())
                .containsEntry("confluent.table.origin", "inferred-altered")
                .containsEntry("key.fields-prefix", "key_");
    }
}
