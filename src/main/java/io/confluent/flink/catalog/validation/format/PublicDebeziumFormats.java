package io.confluent.flink.catalog.validation.format;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;

/** Public formats for Debezium envelope. */
public class PublicDebeziumFormats {

    /** Identifiers for encoding/decoding Debezium values using Schema Registry. */
    public static final String AVRO_IDENTIFIER = "avro-debezium-registry";
    /**
     * These identifiers serve both as factory identifiers and as the values users give for the
     * format option.
     */
    public static final String JSON_IDENTIFIER = "json-debezium-registry";
    public static final String PROTO_IDENTIFIER = "proto-debezium-registry";

    /**
     * The {@code __deleted} field that indicates the deleted changes for only after field
     * serialization.
     */
    public static final String AFTER_ONLY_DELETED_FIELD = "__deleted";

    /** The required top-level 'after' fields for Debezium format. */
    public static final String AFTER_FIELD = "after";

    /**
     * Top-level fields that a plain Debezium envelope must contain, and that PAYLOAD_FIELD must
     * contain in the schema-embedded variant.
     */
    public static final List<String> DEBEZIUM_FORMAT_REQUIRED_FIELDS =
            Arrays.asList(
                    AFTER_FIELD,
                    "before",
                    "op");

    /**
     * The required 'schema' and 'payload' fields for debezium with schema enabled format. The
     * {@link PublicDebeziumFormats#DEBEZIUM_FORMAT_REQUIRED_FIELDS} is under payload field.
     */
    public static final String PAYLOAD_FIELD = "payload";

    /**
     * Fields that wrap the Debezium envelope when the schema is sent with each record; the
     * required envelope fields sit under "payload".
     */
    public static final List<String> DEBEZIUM_SCHEMA_EMBEDDED_FORMAT_FIELDS =
            Arrays.asList("schema", PAYLOAD_FIELD);

    /** Instances of individual {@link PublicFormat} generated using the above identifiers. */
    public static final PublicFormat AVRO_INSTANCE = new PublicDebeziumFormat(AVRO_IDENTIFIER);

    /**
     * Each instance differs only in its identifier and shares the same option set.
     */
    public static final PublicFormat JSON_INSTANCE = new PublicDebeziumFormat(JSON_IDENTIFIER);

    public static final PublicFormat PROTO_INSTANCE = new PublicDebeziumFormat(PROTO_IDENTIFIER);

    /** The implementation for Debezium formats with specific encoding. */
    private static class PublicDebeziumFormat implements PublicFormat {

        /**
         * Holds the format name only; serialization itself is handled elsewhere.
         */
        private final String factoryIdentifier;

        private PublicDebeziumFormat(String factoryIdentifier) {
            this.factoryIdentifier = factoryIdentifier;
        }

        /**
         * Debezium formats describe change events for a row value, so they are never accepted as
         * key formats.
         */
        @Override
        public boolean canBeKeyFormat() {
            return false;
        }

        @Override
        public String factoryIdentifier() {
            return factoryIdentifier;
        }

        /**
         * Every option is optional, so the format validates even with no format-specific settings.
         */
        @Override
        public Set<ConfigOption<?>> requiredOptions() {
            return Collections.emptySet();
        }

        /**
         * HAS_SCHEMA_REFERENCES is deliberately left out, and its prefixed form is not listed
         * either.
         */
        @Override
        public Set<ConfigOption<?>> optionalOptions() {
            return Set.of(
                    GeneralFormatOptions.WIRE_ENCODING,
                    GeneralFormatOptions.SCHEMA_CONTEXT,
                    GeneralFormatOptions.SUBJECT_NAMES,
                    GeneralFormatOptions.ASSOCIATED_SUBJECT_NAME);
        }
    }
}
