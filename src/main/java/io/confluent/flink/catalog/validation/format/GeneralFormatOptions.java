package io.confluent.flink.catalog.validation.format;

import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.List;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.factories.FactoryUtil;

/** Miscellaneous format options that can be used with multiple PublicFormat implementations. */
public class GeneralFormatOptions {

    /* Wire encoding mode to be specified in the query or table DDL without format name prefix.*/
    public enum WireEncodingMode {
        /**
         * Each constant carries the lowercase text users write in DDL; toString returns that text
         * rather than the constant name.
         */
        AUTOMATIC("automatic"),
        UNPREFIXED("unprefixed"),
        PREFIXED("prefixed");
        private final String value;

        WireEncodingMode(String value) {
            this.value = value;
        }

        /**
         * Returning the lowercase value makes printed values and error messages read the way users
         * wrote them.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /** Controls if records are expected to be serialized using the Schema Registry wire encoding. */
    public static final ConfigOption<WireEncodingMode> WIRE_ENCODING =
            ConfigOptions.key("wire-encoding")
                    .enumType(WireEncodingMode.class)
                    .defaultValue(WireEncodingMode.AUTOMATIC)
                    .withDescription(
                            "Controls if records are expected to be serialized using the"
                                    + "Schema Registry wire encoding.");

    /** Schema context for subjects. */
    public static final ConfigOption<String> SCHEMA_CONTEXT =
            ConfigOptions.key("schema-context")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Schema context for subjects.");

    /**
     * Takes a single subject name, unlike SUBJECT_NAMES, which accepts a list.
     */
    public static final ConfigOption<String> ASSOCIATED_SUBJECT_NAME =
            ConfigOptions.key("associated-subject-name")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Associated subject name for topic.");

    /**
     * Subject name in schema registry. Could contain multiple values but must be separated by
     * semicolon.
     */
    public static final ConfigOption<List<String>> SUBJECT_NAMES =
            ConfigOptions.key("subject-names")
                    .stringType()
                    .asList()
                    .noDefaultValue()
                    .withDescription("Subject names separated by semicolon.");

    /** Indicates whether the schema has references to other schemas. */
    public static final ConfigOption<Boolean> HAS_SCHEMA_REFERENCES =
            ConfigOptions.key("confluent.has-schema-references")
                    .booleanType()
                    .noDefaultValue()
                    .withDescription("Indicates if the schema references other schemas.");

    /**
     * Builds a format-scoped copy of HAS_SCHEMA_REFERENCES. The format option's current value
     * decides the prefix, so the resulting key depends on which format the table uses.
     */
    public static ConfigOption<Boolean> getSchemaReferencesOption(
            ParsedOptions options, ConfigOption<String> format) {
        // For example, if the format value is "avro-registry", the prefix is "avro-registry." and
        // the key becomes "avro-registry.confluent.has-schema-references".
        String formatPrefix = FactoryUtil.getFormatPrefix(format, options.get(format));
        // Keeps the boolean type and the lack of a default from the unscoped option, so an absent
        // key still reads as unset rather than false.
        return ConfigOptions.key(formatPrefix + HAS_SCHEMA_REFERENCES.key())
                .booleanType()
                .noDefaultValue()
                .withDescription(
                        "Indicates whether the "
                                + formatPrefix
                                + " schema has references to other schemas.");
    }

    /**
     * Holds only constants and static helpers, so instances are never created.
     */
    private GeneralFormatOptions() {
        // do nothing
    }
}
