package io.confluent.flink.table.modules.search;

import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.external.ExternalTableTransforms;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.table.api.ValidationException;

/** Validates the options of tables with an external connector, such as a search index. */
public class SearchTableValidator {

    /**
     * The connector must be one of the external connectors, and every other key must be scoped
     * to it, e.g. 'pinecone.api-key' for 'connector' = 'pinecone'.
     */
    public static void validateCreateTableOptions(String tableName, Map<String, String> options) {
        // Which transforms apply is decided from the parsed options, not from the raw map.
        final ParsedOptions parsedOptions = ParsedOptions.of(options);
        // A missing connector reads as 'confluent' and an unknown one gets the default
        // transforms; neither is external.
        if (TableTransforms.get(parsedOptions) != ExternalTableTransforms.INSTANCE) {
            // The message prints the raw value, which is null when no connector is set.
            throw new ValidationException(
                    String.format(
                            "Unsupported connector '%s' for table '%s'.",
                            options.get(GeneralTableOptions.CONNECTOR.key()), tableName));
        }
        // The prefix comes from the connector value, e.g. 'pinecone' gives 'pinecone.'.
        final String prefix = parsedOptions.get(GeneralTableOptions.CONNECTOR) + ".";
        // The connector key itself is allowed; any other key outside the prefix is collected,
        // sorted for a stable message.
        final String unsupportedKeys =
                options.keySet().stream()
                        .filter(k -> !k.equals(GeneralTableOptions.CONNECTOR.key()))
                        .filter(k -> !k.startsWith(prefix))
                        .sorted()
                        .collect(Collectors.joining(", "));
        // A table whose only option is the connector passes.
        if (!unsupportedKeys.isEmpty()) {
            throw new ValidationException(
                    String.format(
                            "Unsupported options for table '%s': %s. Options must start with '%s'.",
                            tableName, unsupportedKeys, prefix));
        }
    }

    private SearchTableValidator() {
        // no instantiation
    }
}
