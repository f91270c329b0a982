/*
 * Tests the transforms used for search-style external connectors, using a pinecone table. Create
 * and alter are validated together through createAndAlter, which shares one fresh
 * InMemoryFeatureFlags and compares against the untouched PINECONE options. The tests check which
 * option keys are accepted by connector scope and what the error messages look like. They also
 * check that query hints are refused unless the hints leave every stored value unchanged.
 */
package io.confluent.flink.catalog.validation.table.external;

import io.confluent.flink.catalog.validation.table.InMemoryFeatureFlags;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.table.modules.search.SearchTableValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.assertThatNoException;

/** External connectors. */
class ExternalTableTransformsTest {

    /**
     * The same single column is passed as both the old and the new schema, so alter never sees a
     * column change.
     */
    private static final List<RowField> COLUMNS = List.of(new RowField("id", new IntType()));

    /**
     * Holds one pinecone-scoped key plus confluent.kafka.topic; the first test expects the two to
     * be accepted together.
     */
    private static final Map<String, String> PINECONE =
            Map.of(
                    "connector", "pinecone",
                    "pinecone.index", "docs",
                    "confluent.kafka.topic", "docs");

    /**
     * Adds one key to a fresh copy of PINECONE, overwriting it if the key is already present.
     */
    private static ParsedOptions with(String key, String value) {
        final Map<String, String> options = new HashMap<>(PINECONE);
        options.put(key, value);
        return ParsedOptions.of(options);
    }

    /**
     * Runs create and then alter with the same options, using PINECONE as the old options for
     * alter. If create throws, alter never runs, so a failure can come from either step.
     */
    private static void createAndAlter(ParsedOptions options) {
        final TableTransforms transforms = TableTransforms.get(options);
        final InMemoryFeatureFlags flags = new InMemoryFeatureFlags();
        transforms.applyOptionsForCreateTable(
                "docs", options, COLUMNS, List.of(), List.of(), flags);
        transforms.applyOptionsForAlterTable(
                "docs",
                ParsedOptions.of(PINECONE),
                options,
                COLUMNS,
                COLUMNS,
                List.of(),
                List.of(),
                flags);
    }

    @Test
    void acceptsKeysScopedToTheConnector() {
        assertThatNoException().isThrownBy(() -> createAndAlter(ParsedOptions.of(PINECONE)));
    }

    @Test
    void refusesKeysScopedElsewhereOrUnscoped() {
        // A key scoped to another connector is refused, and the message names both the table and
        // the key.
        assertThatThrownBy(() -> createAndAlter(with("elastic.index", "docs")))
                .isInstanceOf(ValidationException.class)
                .hasMessageContaining("'docs'")
                .hasMessageContaining("elastic.index");
        // An unscoped key gets the exact message form "Unsupported options for table '<name>':
        // <keys>."
        assertThatThrownBy(() -> createAndAlter(with("index", "docs")))
                .hasMessageContaining("Unsupported options for table 'docs': index.");
        // The connector is still pinecone here, so the extra confluent-jdbc.url key does not
        // change which transforms are chosen. Alter is called directly with a different foreign
        // key.
        final TableTransforms transforms = TableTransforms.get(with("confluent-jdbc.url", "x"));
        assertThatThrownBy(
                        () ->
                                transforms.applyOptionsForAlterTable(
                                        "docs",
                                        ParsedOptions.of(PINECONE),
                                        with("rest.url", "x"),
                                        COLUMNS,
                                        COLUMNS,
                                        List.of(),
                                        List.of(),
                                        new InMemoryFeatureFlags()))
                .hasMessageContaining("rest.url");
        // The search validator can be called on its own, and it refuses a connector it does not
        // handle.
        assertThatThrownBy(
                        () ->
                                SearchTableValidator.validateCreateTableOptions(
                                        "docs", Map.of("connector", "faker")))
                .hasMessage("Unsupported connector 'faker' for table 'docs'.");
    }

    @Test
    void refusesQueryHints() {
        final TableTransforms transforms = TableTransforms.get(ParsedOptions.of(PINECONE));
        final ParsedOptions restored = ParsedOptions.of(PINECONE);
        // Hints equal to the stored options pass and leave the map unchanged.
        transforms.applyBeforeDynamicTableFactory(ParsedOptions.of(PINECONE), restored);
        assertThat(restored.toMap()).isEqualTo(PINECONE);

        // Changing even an allowed key's value is refused, and the message names the connector.
        assertThatThrownBy(
                        () ->
                                transforms.applyBeforeDynamicTableFactory(
                                        ParsedOptions.of(PINECONE),
                                        with("pinecone.index", "other")))
                .hasMessage("Dynamic options are not supported for 'connector' = 'pinecone'.");
    }
}
