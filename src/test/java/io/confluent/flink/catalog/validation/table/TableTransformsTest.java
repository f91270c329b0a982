/*
 * Checks how TableTransforms picks a transforms singleton from the parsed 'connector' option, and
 * how listConfigOptions groups option lists by transforms. Each lookup goes through the private
 * get helper, which wraps a plain map in ParsedOptions and then calls TableTransforms.get.
 */
package io.confluent.flink.catalog.validation.table;

import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableTransforms;
import io.confluent.flink.catalog.validation.table.external.ExternalTableTransforms;
import io.confluent.flink.catalog.validation.table.faker.FakerTableTransforms;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

/** Connector routing and option listing. */
class TableTransformsTest {

    @Test
    void routesEachConnectorToItsTransforms() {
        // A map with no connector key at all resolves to the same instance as an explicit
        // 'confluent' value, so a missing option selects that connector.
        assertThat(get(Map.of())).isSameAs(ConfluentTableTransforms.INSTANCE);
        assertThat(get(Map.of("connector", "confluent")))
                .isSameAs(ConfluentTableTransforms.INSTANCE);
        // All of these connector names map to one shared singleton; isSameAs checks identity, not
        // equality.
        for (String external :
                List.of("pinecone", "elastic", "mongodb", "couchbase", "confluent-jdbc", "rest")) {
            assertThat(get(Map.of("connector", external)))
                    .isSameAs(ExternalTableTransforms.INSTANCE);
        }
        assertThat(get(Map.of("connector", "faker"))).isSameAs(FakerTableTransforms.INSTANCE);

        // a connector that is not registered gets the default transforms, which refuse CREATE
        final TableTransforms unknown = get(Map.of("connector", "kafka"));
        assertThat(unknown).isInstanceOf(TableTransforms.DefaultTableTransforms.class);
        assertThat(unknown.supportsCreateTable()).isFalse();
        // getAll returns only the three registered singletons, so the default transforms returned
        // for 'kafka' are not among them.
        assertThat(TableTransforms.getAll())
                .containsExactlyInAnyOrder(
                        ConfluentTableTransforms.INSTANCE,
                        ExternalTableTransforms.INSTANCE,
                        FakerTableTransforms.INSTANCE);
    }

    @Test
    void listsTheOptionsOfTheRequestedConnectorOrOfAll() {
        final Map<TableTransforms, List<ConfigOption<?>>> confluent =
                TableTransforms.listConfigOptions(Map.of("connector", "confluent"));
        assertThat(confluent).containsOnlyKeys(ConfluentTableTransforms.INSTANCE);
        assertThat(confluent.get(ConfluentTableTransforms.INSTANCE))
                .containsExactlyInAnyOrderElementsOf(ConfluentTableOptions.ALL_PUBLIC_OPTIONS)
                .contains(GeneralTableOptions.CONNECTOR, GeneralTableOptions.CHANGELOG_MODE);

        // An unregistered connector still gives a map with exactly one entry, keyed by the default
        // transforms, whose option list is empty. Matching the key against a second get call works
        // only if that lookup returns an equal instance each time.
        assertThat(TableTransforms.listConfigOptions(Map.of("connector", "kafka")))
                .containsExactly(entry(get(Map.of("connector", "kafka")), List.of()));

        // Without a connector option the listing covers all three registered transforms, whereas
        // get falls back to the confluent one.
        assertThat(TableTransforms.listConfigOptions(Map.of()))
                .containsOnlyKeys(
                        ConfluentTableTransforms.INSTANCE,
                        ExternalTableTransforms.INSTANCE,
                        FakerTableTransforms.INSTANCE);
    }

    /**
     * Lets each case state its options inline as a plain map.
     */
    private static TableTransforms get(Map<String, String> options) {
        return TableTransforms.get(ParsedOptions.of(options));
    }
}
