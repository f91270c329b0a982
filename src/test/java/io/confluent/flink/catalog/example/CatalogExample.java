/*
 * Walks a catalog's three flows against this library and prints each result. First it creates
 * 'orders' through the create steps of the transforms chosen for its options. Then it infers a
 * table for the topic 'clicks' from two schemas in an in-memory registry, and finally it drops
 * 'orders'. The create steps run in a fixed order on one options object: distribution, options,
 * metastore defaults, schema split, then the step before the table request. That same object is
 * later printed and handed to the drop step. Every feature flag stays off.
 */
package io.confluent.flink.catalog.example;

import io.confluent.flink.catalog.validation.table.InMemoryFeatureFlags;
import io.confluent.flink.catalog.validation.table.InMemorySchemaProvider;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;

/**
 * Plays the catalog that calls this library: CREATE TABLE, discovery from a topic and DROP TABLE,
 * with an in-memory Schema Registry look-up and feature flags.
 */
public class CatalogExample {

    public static void main(String[] args) throws Exception {
        // Left at their defaults: every boolean false and every date at the epoch.
        final InMemoryFeatureFlags featureFlags = new InMemoryFeatureFlags();

        // CREATE TABLE orders (id INT NOT NULL, name STRING, amount DOUBLE, PRIMARY KEY (id))
        final List<RowType.RowField> columns =
                List.of(
                        new RowType.RowField("id", new IntType(false)),
                        new RowType.RowField("name", VarCharType.STRING_TYPE),
                        new RowType.RowField("amount", new DoubleType()));
        final ParsedOptions options = ParsedOptions.of(Map.of("connector", "confluent"));
        // The transforms are picked from the options, here with connector 'confluent'.
        final TableTransforms transforms = TableTransforms.get(options);
        // orElseThrow ends the run with NoSuchElementException if no distribution comes back. The
        // bucket keys it yields feed both the options step and the schema split.
        final TableTransforms.TransformedDistribution distribution =
                transforms.applyDistribution(List.of("id"), List.of(), "", 0).orElseThrow();
        transforms.applyOptionsForCreateTable(
                "orders", options, columns, List.of("id"), distribution.bucketKeys, featureFlags);
        // An empty options object is passed as the second argument.
        transforms.applyMetastoreDefaults(options, ParsedOptions.empty());
        // The split uses the same columns and bucket keys as the options step, so the subjects
        // printed below come from splitting 'orders' by those keys.
        final TableTransforms.SchemaRegistryRequest request =
                transforms.applySchemaSplitForCreateTable(
                        "orders", options, columns, distribution.bucketKeys, featureFlags);
        transforms.applyBeforeTableRequest(options);
        System.out.println("CREATE orders");
        System.out.println(
                "  distribution: "
                        + distribution.algorithm
                        + " "
                        + distribution.bucketKeys
                        + " into "
                        + distribution.bucketCount);
        System.out.println("  options:      " + options.toMap());
        request.subjectToEntryRequests.forEach(
                (subject, entry) ->
                        System.out.println("  subject:      " + subject + " -> " + entry));

        // A topic 'clicks' without a table: the table is inferred from its schemas
        final InMemorySchemaProvider schemaProvider =
                new InMemorySchemaProvider()
                        .register("clicks-key", "avro-registry", row("id", new IntType()), Map.of())
                        .register(
                                "clicks-value",
                                "avro-registry",
                                row("id", new IntType(), "url", new VarCharType(100)),
                                Map.of());
        // Starts empty and is printed after discovery, so the output shows its state once
        // discovery has run.
        final ParsedOptions inferred = ParsedOptions.empty();
        // Topic facts as handed in: name, id and three partitions.
        final ParsedOptions topicOptions =
                ParsedOptions.of(
                        Map.of(
                                "confluent.kafka.topic",
                                "clicks",
                                "confluent.kafka.topic-id",
                                "t-1",
                                "confluent.kafka.partitions",
                                "3"));
        // Runs discovery with the transforms for the empty options. The subjects registered above
        // are the topic name plus '-key' and '-value'.
        final TableTransforms.SchemaParts parts =
                TableTransforms.get(inferred)
                        .applyDiscovery(
                                inferred,
                                topicOptions,
                                schemaProvider,
                                List.of(),
                                Set.of(),
                                null,
                                List.of(),
                                null,
                                List.of(),
                                List.of(),
                                featureFlags);
        System.out.println("DISCOVER clicks");
        System.out.println("  columns:      " + new RowType(parts.physicalFields));
        System.out.println("  bucket keys:  " + parts.bucketKeys + " into " + parts.bucketCount);
        System.out.println("  options:      " + inferred.toMap());

        System.out.println("DROP orders");
        // The drop step receives the options object as the create steps left it.
        System.out.println(
                "  subjects:     "
                        + transforms.applyBeforeDrop("orders", options).qualifiedSubjects());
    }

    /**
     * These helpers build the one-field and two-field rows registered above.
     */
    private static RowType row(String name, IntType type) {
        return new RowType(List.of(new RowType.RowField(name, type)));
    }

    private static RowType row(String name1, IntType type1, String name2, VarCharType type2) {
        return new RowType(
                List.of(new RowType.RowField(name1, type1), new RowType.RowField(name2, type2)));
    }
}
