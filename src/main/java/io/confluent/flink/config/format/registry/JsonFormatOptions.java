package io.confluent.flink.config.format.registry;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of the JSON Schema Registry formats that the platform sets through feature flags. */
public class JsonFormatOptions {

    /**
     * There is no default, so an unset flag reads as absent rather than false.
     */
    public static final ConfigOption<Boolean> VALIDATE_READS =
            ConfigOptions.key("validate-reads")
                    .booleanType()
                    .noDefaultValue()
                    .withDescription("Whether read records are validated against their schema.");

    private JsonFormatOptions() {
        // no instantiation
    }
}
