package io.confluent.flink.config.format;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of the Schema Registry formats that the platform sets through feature flags. */
public class GeneralFormatOptions {

    /**
     * There is no default, so an unset flag reads as absent rather than false.
     */
    public static final ConfigOption<Boolean> USE_SCHEMA_REGISTRY_DESERIALIZER =
            ConfigOptions.key("use-schema-registry-deserializer")
                    .booleanType()
                    .noDefaultValue()
                    .withDescription(
                            "Whether records are read with the Schema Registry deserializer.");

    private GeneralFormatOptions() {
        // no instantiation
    }
}
