/*
 * Drives ALTER TABLE for the 'confluent' connector through the two steps that alter runs in order.
 * applyOptionsForAlterTable checks the old options and columns against the new ones, then
 * applySchemaSplitForAlterTable builds the schema registry request, asking the in-memory schema
 * provider for subjects. The starting tables come from ConfluentCreateTableTest.create, so the old
 * options are exactly what that CREATE sequence left. The provider records each lookup in its
 * requests list, which the tests read to see which subjects were asked for. Both fields are
 * created anew for each test method, so registrations and recorded requests never carry over.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.InMemoryFeatureFlags;
import io.confluent.flink.catalog.validation.table.InMemorySchemaProvider;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.TableTransforms.DiscoveryException;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryRequest;
import io.confluent.flink.catalog.validation.table.TableTransforms.SubjectsWithAssociationInfo;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

import static io.confluent.flink.catalog.validation.table.confluent.ConfluentCreateTableTest.ORDERS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** ALTER TABLE on the confluent connector, run as the catalog runs it. */
class ConfluentAlterTableTest {

    private final InMemorySchemaProvider schemaProvider = new InMemorySchemaProvider();
    private final InMemoryFeatureFlags featureFlags = new InMemoryFeatureFlags();

    /** Options of 'orders' as CREATE stored them, changed by the given entries. */
    private static Map<String, String> orders(Map<String, String> created, String... changes) {
        // Copies the map so the caller's created map stays intact as the old options. Changes are
        // read as key, value pairs, so ("value.format", "raw") puts one entry, and an odd count
        // fails on the missing value.
        final Map<String, String> options = new HashMap<>(created);
        for (int i = 0; i < changes.length; i += 2) {
            options.put(changes[i], changes[i + 1]);
        }
        return options;
    }

    private SchemaRegistryRequest alter(
            Map<String, String> oldMap,
            Map<String, String> newMap,
            List<RowField> oldColumns,
            List<RowField> newColumns)
            throws DiscoveryException {
        final ParsedOptions oldOptions = ParsedOptions.of(oldMap);
        final ParsedOptions options = ParsedOptions.of(newMap);
        // The transforms are chosen from the new options, not the old ones.
        final TableTransforms transforms = TableTransforms.get(options);
        // Both steps receive the same ParsedOptions instance for the new options, so anything the
        // option step writes into it is what the split sees. 'id' is passed as the primary key of
        // both the old and the new table.
        transforms.applyOptionsForAlterTable(
                "orders",
                oldOptions,
                options,
                oldColumns,
                newColumns,
                List.of("id"),
                List.of("id"),
                featureFlags);
        return transforms.applySchemaSplitForAlterTable(
                "orders",
                oldOptions,
                options,
                newColumns,
                List.of("id"),
                schemaProvider,
                featureFlags);
    }

    /**
     * Keeps the ORDERS columns unchanged, so only the options differ between old and new.
     */
    private SchemaRegistryRequest alter(Map<String, String> oldMap, Map<String, String> newMap)
            throws DiscoveryException {
        return alter(oldMap, newMap, ORDERS, ORDERS);
    }

    @Test
    void altersAnOptionThatTouchesNoSubject() throws Exception {
        final Map<String, String> created =
                ConfluentCreateTableTest.create(ConfluentCreateTableTest.confluent()).options;
        // A changed startup mode touches no subject, so no entry request is built and the provider
        // is never asked.
        final SchemaRegistryRequest request =
                alter(created, orders(created, "scan.startup.mode", "latest-offset"));
        assertThat(request.hasEntryRequests()).isFalse();
        assertThat(schemaProvider.requests).isEmpty();
    }

    @Test
    void checksChangedValueSubjectsStrictlyAndRequestsTheValuePartOnly() throws Exception {
        final Map<String, String> created =
                ConfluentCreateTableTest.create(ConfluentCreateTableTest.confluent()).options;
        final Map<String, String> withContext =
                orders(created, "value.avro-registry.schema-context", ".ctx");
        // The schema context is put in front of the subject as ':.ctx:'. Because nothing is
        // registered under that subject yet, the strict check throws a DiscoveryException that
        // names it.
        assertThatThrownBy(() -> alter(created, withContext))
                .isInstanceOf(DiscoveryException.class)
                .hasMessageContaining(":.ctx:orders-value");
        // Exactly one lookup was made, for the value format with role 'value'; the unchanged key
        // subject is not requested.
        assertThat(schemaProvider.requests)
                .containsExactly(
                        Map.of(
                                ConfluentTableOptions.VALUE_FORMAT,
                                SubjectsWithAssociationInfo.of(
                                        List.of(":.ctx:orders-value"), null, "value")));

        // Once the subject exists, the same alter succeeds and its request holds only that value
        // subject.
        schemaProvider.register(":.ctx:orders-value", "avro-registry", new RowType(ORDERS));
        assertThat(alter(created, withContext).subjectToEntryRequests)
                .containsOnlyKeys(":.ctx:orders-value");

        // A table created with a raw value has no value subject, so switching it to avro-registry
        // turns the plain 'orders-value' subject into a changed one.
        final Map<String, String> raw =
                ConfluentCreateTableTest.create(
                                ConfluentCreateTableTest.confluent("value.format", "raw"))
                        .options;
        schemaProvider.register("orders-value", "avro-registry", new RowType(ORDERS));
        assertThat(alter(raw, orders(raw, "value.format", "avro-registry")).subjectToEntryRequests)
                .containsOnlyKeys("orders-value");
        // Index 2 is this test's third lookup: the failed alter, the successful retry, then the
        // raw-to-avro alter.
        assertThat(schemaProvider.requests.get(2).get(ConfluentTableOptions.VALUE_FORMAT).subjects)
                .containsExactly("orders-value");
    }

    @Test
    void refusesChangesOfPhysicalColumns() {
        final Map<String, String> created =
                ConfluentCreateTableTest.create(ConfluentCreateTableTest.confluent()).options;
        // Replacing 'amount' with 'total' changes the name and type of a value column while the
        // key column stays the same.
        final List<RowField> renamed =
                List.of(ORDERS.get(0), ORDERS.get(1), new RowField("total", new IntType()));
        assertThatThrownBy(() -> alter(created, created, ORDERS, renamed))
                .hasMessage("Changing physical columns is not supported yet.");
        // dropping or reordering value columns is no change of key nullability
        for (List<RowField> changed :
                List.of(
                        ORDERS.subList(0, 2),
                        List.of(ORDERS.get(0), ORDERS.get(2), ORDERS.get(1)))) {
            // Both a dropped last column and a swap of the two value columns get the same refusal
            // as the rename.
            assertThatThrownBy(() -> alter(created, created, ORDERS, changed))
                    .hasMessage("Changing physical columns is not supported yet.");
        }

        // a discovered upsert table has a nullable key column
        final List<RowField> nullableKey =
                List.of(new RowField("id", new IntType()), new RowField("name", new VarCharType()));
        final List<RowField> notNullKey =
                List.of(new RowField("id", new IntType(false)), nullableKey.get(1));
        // Making the nullable key NOT NULL gets the primary key message rather than the physical
        // column one.
        assertThatThrownBy(() -> alter(created, created, nullableKey, notNullKey))
                .hasMessage(
                        "All PRIMARY KEY columns must not be nullable. "
                                + "The following columns must be declared as NOT NULL: [id]");
    }

    @Test
    void refusesADebeziumKeyFormatButAcceptsADebeziumValueFormat() throws Exception {
        final Map<String, String> created =
                ConfluentCreateTableTest.create(ConfluentCreateTableTest.confluent()).options;
        final Map<String, String> debeziumValue =
                orders(created, "value.format", "avro-debezium-registry");
        // Without the feature flag, the Debezium value format is refused as unsupported.
        assertThatThrownBy(() -> alter(created, debeziumValue))
                .hasMessageContaining("Unsupported format 'avro-debezium-registry'");

        // With the flag on, the Debezium format is still refused for the key.
        featureFlags.debeziumFormatEnabled = true;
        assertThatThrownBy(
                        () ->
                                alter(
                                        created,
                                        orders(created, "key.format", "avro-debezium-registry")))
                .hasMessage(
                        "Invalid key format. The Debezium format can not be used as a key format.");
        // The accepted Debezium value builds no entry request. The refused alters made no lookup,
        // so the one recorded request asks for the value format with an empty subject list.
        assertThat(alter(created, debeziumValue).hasEntryRequests()).isFalse();
        assertThat(schemaProvider.requests)
                .extracting(r -> r.get(ConfluentTableOptions.VALUE_FORMAT).subjects)
                .containsExactly(List.of());
    }
}
