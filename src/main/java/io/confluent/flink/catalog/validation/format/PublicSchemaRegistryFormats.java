package io.confluent.flink.catalog.validation.format;

import java.util.Collections;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;

/** Public formats whose schemas are stored in Schema Registry. */
public class PublicSchemaRegistryFormats {

    public static final String AVRO_IDENTIFIER = "avro-registry";
    public static final String JSON_IDENTIFIER = "json-registry";
    public static final String PROTO_IDENTIFIER = "proto-registry";

    public static final PublicFormat AVRO_INSTANCE =
            new PublicSchemaRegistryFormat(AVRO_IDENTIFIER);

    public static final PublicFormat JSON_INSTANCE =
            new PublicSchemaRegistryFormat(JSON_IDENTIFIER);

    public static final PublicFormat PROTO_INSTANCE =
            new PublicSchemaRegistryFormat(PROTO_IDENTIFIER);

    /** Schema Registry formats differ only in their identifier and may be used for keys. */
    private static class PublicSchemaRegistryFormat implements PublicFormat {

        private final String factoryIdentifier;

        /**
         * Private: the three constants above are the only instances, one per Schema Registry
         * identifier.
         */
        private PublicSchemaRegistryFormat(String factoryIdentifier) {
            this.factoryIdentifier = factoryIdentifier;
        }

        @Override
        public String factoryIdentifier() {
            return factoryIdentifier;
        }

        @Override
        public Set<ConfigOption<?>> requiredOptions() {
            return Collections.emptySet();
        }

        /** The Debezium formats wrap these formats and take the same options. */
        @Override
        public Set<ConfigOption<?>> optionalOptions() {
            // Read on every call, so any change to the Debezium Avro options changes the optional
            // options of all three formats here, not only Avro.
            return PublicDebeziumFormats.AVRO_INSTANCE.optionalOptions();
        }
    }

    private PublicSchemaRegistryFormats() {
        // no instantiation
    }
}
