/*
 * Runs CREATE TABLE for the 'confluent' connector and checks the resulting distribution, stored
 * options and schema registry request. The create helper calls the transforms in a fixed order on
 * one shared ParsedOptions. First comes the distribution, whose bucket keys feed the later steps.
 * Then come the options, the metastore defaults, the schema split and finally
 * applyBeforeTableRequest. Options are captured both before and after that last step, so tests can
 * compare what was checked with what is kept. ORDERS, create, confluent and row are
 * package-visible, so ConfluentAlterTableTest builds its starting tables the same way.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.InMemoryFeatureFlags;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.TableTransforms.DistributionAlgorithm;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntryRequest;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryRequest;
import io.confluent.flink.catalog.validation.table.TableTransforms.TransformedDistribution;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

/** CREATE TABLE on the confluent connector, run as the catalog runs it. */
class ConfluentCreateTableTest {

    /**
     * 'id' is NOT NULL so it can be the primary key, and the split puts it in the key row. The two
     * nullable columns go to the value row.
     */
    static final List<RowField> ORDERS =
            List.of(
                    new RowField("id", new IntType(false)),
                    new RowField("name", VarCharType.STRING_TYPE),
                    new RowField("amount", new DoubleType()));

    /** What CREATE TABLE gave. */
    static class Created {
        /**
         * Result of applyDistribution: algorithm, bucket keys and bucket count.
         */
        TransformedDistribution distribution;
        /**
         * Snapshot taken after the schema split but before applyBeforeTableRequest strips keys; it
         * still holds validation-only entries such as 'kafka.cleanup-policy'.
         */
        Map<String, String> optionsBeforeRequest;
        /**
         * Options left after applyBeforeTableRequest.
         */
        Map<String, String> options;
        /**
         * Subjects to register, with the stored physical fields and key rewrites.
         */
        SchemaRegistryRequest request;
    }

    /** Runs the CREATE sequence of the catalog. */
    static Created create(
            String tableName,
            Map<String, String> userOptions,
            List<RowField> columns,
            List<String> primaryKeys,
            List<String> distributionKeys,
            String algorithm) {
        // Each call gets a fresh flags object, so a flag changed in another test never reaches a
        // create.
        final InMemoryFeatureFlags featureFlags = new InMemoryFeatureFlags();
        // Each later step reads and mutates this one instance, so the order of the calls matters.
        final ParsedOptions options = ParsedOptions.of(userOptions);
        final TableTransforms transforms = TableTransforms.get(options);
        final Created created = new Created();
        // Runs first because its bucket keys, not the raw distribution keys, go to the option and
        // split steps. With no distribution keys the default test gets bucket keys ['id'], taken
        // from the primary key.
        created.distribution =
                transforms.applyDistribution(primaryKeys, distributionKeys, algorithm, 0).get();
        final List<String> bucketKeys = created.distribution.bucketKeys;
        transforms.applyOptionsForCreateTable(
                tableName, options, columns, primaryKeys, bucketKeys, featureFlags);
        transforms.applyMetastoreDefaults(options, ParsedOptions.empty());
        created.request =
                transforms.applySchemaSplitForCreateTable(
                        tableName, options, columns, bucketKeys, featureFlags);
        // Taken before the next call removes keys from the same options; the tests expect this map
        // and options to differ.
        created.optionsBeforeRequest = options.toMap();
        transforms.applyBeforeTableRequest(options);
        created.options = options.toMap();
        return created;
    }

    /**
     * Default case: table 'orders' with the ORDERS columns, primary key 'id', no distribution keys
     * and an empty algorithm string.
     */
    static Created create(Map<String, String> userOptions) {
        return create("orders", userOptions, ORDERS, List.of("id"), List.of(), "");
    }

    /**
     * Starts from connector 'confluent' and adds key, value pairs in order. A later pair
     * overwrites an earlier one with the same key, including 'connector' itself.
     */
    static Map<String, String> confluent(String... keyValues) {
        final Map<String, String> options = new HashMap<>(Map.of("connector", "confluent"));
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return options;
    }

    static RowType row(RowField... fields) {
        return new RowType(List.of(fields));
    }

    @Test
    void createsATableWithDefaultsAndItsSubjects() {
        final Created created = create(confluent());

        // With no algorithm and no distribution keys, the table is hashed on its primary key, and
        // the bucket count is the default of the partitions option.
        assertThat(created.distribution.algorithm).isEqualTo(DistributionAlgorithm.HASH);
        assertThat(created.distribution.bucketKeys).containsExactly("id");
        assertThat(created.distribution.bucketCount)
                .isEqualTo(ConfluentTableOptions.CONFLUENT_KAFKA_PARTITIONS.defaultValue());
        // A primary key makes the default changelog mode 'upsert', with a compacted topic.
        assertThat(created.optionsBeforeRequest)
                .contains(
                        entry("connector", "confluent"),
                        entry("key.format", "avro-registry"),
                        entry("value.format", "avro-registry"),
                        entry("changelog.mode", "upsert"),
                        entry("kafka.cleanup-policy", "compact"),
                        entry("kafka.compaction.time", "7 d"),
                        entry("scan.startup.mode", "earliest-offset"),
                        entry("scan.bounded.mode", "unbounded"),
                        entry("error-handling.mode", "fail"));
        // the topic's options are validation-only data
        assertThat(created.options).doesNotContainKeys("kafka.cleanup-policy");

        // containsExactly also checks order: key subject first, then value. The third argument is
        // null because no record name is given, and the fourth names the part.
        assertThat(created.request.subjectToEntryRequests)
                .containsExactly(
                        entry(
                                "orders-key",
                                SchemaRegistryEntryRequest.of(
                                        "avro-registry", row(ORDERS.get(0)), null, "key")),
                        entry(
                                "orders-value",
                                SchemaRegistryEntryRequest.of(
                                        "avro-registry",
                                        row(ORDERS.get(1), ORDERS.get(2)),
                                        null,
                                        "value")));
        assertThat(created.request.storedPhysicalFields).isEqualTo(ORDERS);
        // Maps each key column to its name in the key schema; with no prefix, 'id' stays 'id'.
        assertThat(created.request.keyRewrites).containsExactly(entry("id", "id"));
    }

    @Test
    void aPartWithoutARegistryFormatRequestsNothing() {
        // A raw value has no registry subject, so only the key is requested.
        assertThat(create(confluent("value.format", "raw")).request.subjectToEntryRequests)
                .containsOnlyKeys("orders-key");
        // Without a primary key no key format is set, the mode falls back to 'append', and only
        // the value subject remains.
        final Created keyless = create("orders", confluent(), ORDERS, List.of(), List.of(), "");
        assertThat(keyless.optionsBeforeRequest)
                .doesNotContainKey("key.format")
                .containsEntry("changelog.mode", "append");
        assertThat(keyless.request.subjectToEntryRequests).containsOnlyKeys("orders-value");
    }

    @Test
    void subjectsFollowTheSchemaContextTheAssociatedNameAndTheSubjectNames() {
        // The context '.ctx' changes only the value subject, to ':.ctx:orders-value'; the key
        // subject stays plain because only the value part was configured.
        assertThat(
                        create(confluent("value.avro-registry.schema-context", ".ctx"))
                                .request
                                .subjectToEntryRequests)
                .containsOnlyKeys("orders-key", ":.ctx:orders-value");
        // The context '.' gives the same plain subject as no context.
        assertThat(
                        create(confluent("value.avro-registry.schema-context", "."))
                                .request
                                .subjectToEntryRequests)
                .containsOnlyKeys("orders-key", "orders-value");

        // Each value column is a row whose name is the last segment of a record name, so there is
        // one subject per value column.
        final List<RowField> columns =
                List.of(
                        new RowField("id", new IntType(false)),
                        new RowField("Customer", row(new RowField("name", new VarCharType()))),
                        new RowField("Payment", row(new RowField("amount", new DoubleType()))));
        // The ';'-separated names are matched in order to the value columns: 'Customer', then
        // 'Payment'.
        final Created byRecordName =
                create(
                        "orders",
                        confluent(
                                "value.format",
                                "proto-registry",
                                "value.proto-registry.subject-names",
                                "orders-com.myorg.Customer;orders-com.myorg.Payment"),
                        columns,
                        List.of("id"),
                        List.of(),
                        "");
        // Each entry carries the column's row type and its record name, which is the subject
        // without the 'orders-' prefix, and null for the part. hasSize(3) also counts the key
        // subject.
        assertThat(byRecordName.request.subjectToEntryRequests)
                .contains(
                        entry(
                                "orders-com.myorg.Customer",
                                SchemaRegistryEntryRequest.of(
                                        "proto-registry",
                                        columns.get(1).getType(),
                                        "com.myorg.Customer",
                                        null)),
                        entry(
                                "orders-com.myorg.Payment",
                                SchemaRegistryEntryRequest.of(
                                        "proto-registry",
                                        columns.get(2).getType(),
                                        "com.myorg.Payment",
                                        null)))
                .hasSize(3);
    }

    @Test
    void keyColumnsLoseTheKeyFieldsPrefix() {
        // The key column 'k_id' loses its prefix in the key schema, while the value column 'id'
        // keeps its name, so both use 'id' in their own schemas.
        final List<RowField> columns =
                List.of(
                        new RowField("k_id", new IntType(false)),
                        new RowField("id", new IntType()),
                        new RowField("name", VarCharType.STRING_TYPE));
        final Created created =
                create(
                        "orders",
                        confluent("key.fields-prefix", "k_"),
                        columns,
                        List.of("k_id"),
                        List.of(),
                        "");
        // Only the prefixed key column is rewritten: 'k_id' becomes 'id'.
        assertThat(created.request.keyRewrites).containsExactly(entry("k_id", "id"));
        assertThat(created.request.subjectToEntryRequests.get("orders-key").type)
                .isEqualTo(row(new RowField("id", new IntType(false))));
        assertThat(created.request.subjectToEntryRequests.get("orders-value").type)
                .isEqualTo(row(columns.get(1), columns.get(2)));

        // With a prefix set, a primary key column that lacks it is refused.
        assertThatThrownBy(
                        () ->
                                create(
                                        "orders",
                                        confluent("key.fields-prefix", "k_"),
                                        ORDERS,
                                        List.of("id"),
                                        List.of(),
                                        ""))
                .hasMessageContaining("must be prefixed with 'k_'");
    }

    @Test
    void refusesWrongInputWithAClearMessage() {
        // The unknown option is refused with a message naming both the table and the option.
        assertThatThrownBy(() -> create(confluent("colour", "red")))
                .isInstanceOf(ValidationException.class)
                .hasMessageContaining("orders")
                .hasMessageContaining("colour");
        assertThatThrownBy(() -> create(confluent("value.format", "csv")))
                .isInstanceOf(ValidationException.class)
                .hasMessageContaining("Unsupported format 'csv'");
        // 'kafka.partitions' gets a removal message rather than the unknown-option one.
        assertThatThrownBy(() -> create(confluent("kafka.partitions", "3")))
                .hasMessageContaining("'kafka.partitions' option is not supported anymore");
        // CREATE refuses a Debezium value format, while a Debezium key format gets the
        // key-specific message instead.
        assertThatThrownBy(() -> create(confluent("value.format", "avro-debezium-registry")))
                .hasMessageContaining("Only inferred tables can use the Debezium format");
        assertThatThrownBy(() -> create(confluent("key.format", "json-debezium-registry")))
                .hasMessageContaining("can not be used as a key format");
        // Timestamp startup mode needs the millis option, which is missing here.
        assertThatThrownBy(() -> create(confluent("scan.startup.mode", "timestamp")))
                .hasMessage(
                        "'scan.startup.timestamp-millis' is required in 'timestamp' startup mode"
                                + " but missing.");
        assertThatThrownBy(() -> create(confluent("scan.bounded.mode", "sometimes")))
                .hasMessageContaining("scan.bounded.mode");
        // A nullable column named in the primary key is refused.
        assertThatThrownBy(
                        () ->
                                create(
                                        "orders",
                                        confluent(),
                                        List.of(new RowField("id", new IntType())),
                                        List.of("id"),
                                        List.of(),
                                        ""))
                .hasMessage("The following PRIMARY KEY columns must be defined as NOT NULL: [id]");
        // When changelog mode is explicitly 'upsert', a missing primary key is an error. Left
        // unset, the mode falls back to 'append' instead.
        assertThatThrownBy(
                        () ->
                                create(
                                        "orders",
                                        confluent("changelog.mode", "upsert"),
                                        ORDERS,
                                        List.of(),
                                        List.of(),
                                        ""))
                .hasMessage("An upsert table requires a PRIMARY KEY constraint.");
        // 'RANGE' is refused in applyDistribution, the first step, before any option is checked.
        assertThatThrownBy(
                        () ->
                                create(
                                        "orders",
                                        confluent(),
                                        ORDERS,
                                        List.of("id"),
                                        List.of(),
                                        "RANGE"))
                .hasMessageContaining("Invalid distribution algorithm 'RANGE'");
        // Distribution keys 'id' plus 'name', a superset of the primary key, are refused.
        assertThatThrownBy(
                        () ->
                                create(
                                        "orders",
                                        confluent(),
                                        ORDERS,
                                        List.of("id"),
                                        List.of("id", "name"),
                                        ""))
                .hasMessageContaining("must fully contain primary key columns [id]");
    }

    @Test
    void keepsTheFormatOptionsOfTheChosenFormatOnly() {
        // Only the options of the chosen 'json-registry' format are kept; the avro option is
        // dropped without error.
        final Created created =
                create(
                        confluent(
                                "value.format", "json-registry",
                                "value.json-registry.wire-encoding", "prefixed",
                                "value.avro-registry.schema-context", ".ctx"));
        assertThat(created.options)
                .containsEntry("value.json-registry.wire-encoding", "prefixed")
                .doesNotContainKey("value.avro-registry.schema-context");
        // The value format here defaults to avro-registry, so that format's own options are
        // checked. An invalid wire-encoding value and an unknown key are both refused by name.
        assertThatThrownBy(
                        () -> create(confluent("value.avro-registry.wire-encoding", "sometimes")))
                .isInstanceOf(ValidationException.class)
                .hasMessageContaining("value.avro-registry.wire-encoding");
        assertThatThrownBy(() -> create(confluent("value.avro-registry.colour", "red")))
                .hasMessageContaining("value.avro-registry.colour");
    }

    @Test
    void leavesNoPrivateOptionForTheTableRequest() {
        // applyBeforeTableRequest runs alone here, without the earlier steps. It strips the
        // format's private 'confluent.' keys, the topic name and the cleanup policy, keeping only
        // the connector and the format.
        final ParsedOptions options =
                ParsedOptions.of(
                        confluent(
                                "value.format", "avro-registry",
                                "value.avro-registry.confluent.url", "http://registry",
                                "key.raw.confluent.schema-id", "1",
                                "confluent.kafka.topic", "orders",
                                "kafka.cleanup-policy", "compact"));
        TableTransforms.get(options).applyBeforeTableRequest(options);
        assertThat(options.toMap()).containsOnlyKeys("connector", "value.format");
    }

    @Test
    void refusesSubjectNamesThatDoNotMatchTheColumns() {
        final List<RowField> columns =
                List.of(
                        new RowField("id", new IntType(false)),
                        new RowField("Customer", VarCharType.STRING_TYPE));
        // Two names for one value column: the counts must match.
        assertThatThrownBy(() -> createWithValueSubjects(columns, "com.myorg.Customer;com.myorg.X"))
                .hasMessage(
                        "The number of value subject names [2] should match the number of value"
                            + " columns [1]");
        // Subject names ending in '-key' or '-value' are refused for record names.
        assertThatThrownBy(() -> createWithValueSubjects(columns, "orders-value"))
                .hasMessageContaining("The suffixes '-key' and '-value' are not allowed");
        // Each name must end with its column's record name, here 'Customer'.
        assertThatThrownBy(() -> createWithValueSubjects(columns, "com.myorg.Payment"))
                .hasMessage(
                        "The subject name for record name 'Customer' should end with this record"
                            + " name");
        // A prefix, when present, must be the table name, so 'payments' is refused.
        assertThatThrownBy(() -> createWithValueSubjects(columns, "payments-com.myorg.Customer"))
                .hasMessageEndingWith("(e.g. 'orders-com.myorg.Customer'). But was: 'payments'");
        // A bare record name with no prefix is accepted and used as the subject as given.
        assertThat(
                        createWithValueSubjects(columns, "com.myorg.Customer")
                                .request
                                .subjectToEntryRequests)
                .containsKey("com.myorg.Customer");
    }

    /**
     * Key 'id' plus the given value columns, with the subject names set on the avro-registry value
     * part.
     */
    private static Created createWithValueSubjects(List<RowField> columns, String subjectNames) {
        return create(
                "orders",
                confluent("value.avro-registry.subject-names", subjectNames),
                columns,
                List.of("id"),
                List.of(),
                "");
    }
}
