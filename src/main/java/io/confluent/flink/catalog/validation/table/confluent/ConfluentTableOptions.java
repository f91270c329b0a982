/*
 * Declares every option that a confluent-connector table understands, in two groups: keys users
 * may write, and internal keys under the confluent. prefix. It also declares the enums those
 * options parse into. The supported formats are listed once and reused: the identifier sets group
 * them by family, and derivePrivatePrefixes crosses both format options with every format to build
 * the prefixes of hidden keys. ALL_PUBLIC_OPTIONS bounds what CREATE and ALTER TABLE may set, and
 * DYNAMIC_OPTIONS_KEYS is the smaller set that query hints may set. The helpers build per-format
 * option keys at call time from the format value currently held in a ParsedOptions, so their
 * result changes with key.format or value.format.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.format.GeneralFormatOptions;
import io.confluent.flink.catalog.validation.format.PublicDebeziumFormats;
import io.confluent.flink.catalog.validation.format.PublicFormat;
import io.confluent.flink.catalog.validation.format.PublicRawFormat;
import io.confluent.flink.catalog.validation.format.PublicSchemaRegistryFormats;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.factories.FactoryUtil;

/** Options of tables with the {@code confluent} connector. */
public class ConfluentTableOptions {

    // --------------------------------------------------------------------------------------------
    // Enums; toString gives the text written in DDL
    // --------------------------------------------------------------------------------------------

    /** How a table came into the catalog. */
    public enum TableOrigin {
        MANUAL("manual"),
        INFERRED("inferred"),
        /**
         * Kept separate from INFERRED, so a table that was inferred and then changed can be told
         * apart from one that is purely inferred.
         */
        INFERRED_ALTERED("inferred-altered");

        private final String value;

        TableOrigin(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** Where a scan starts. */
    public enum ScanStartupMode {
        EARLIEST_OFFSET("earliest-offset"),
        LATEST_OFFSET("latest-offset"),
        /**
         * Used together with scan.startup.timestamp-millis, as that option's description states.
         */
        TIMESTAMP("timestamp"),
        /**
         * Used together with scan.startup.specific-offsets, which lists one map per partition.
         */
        SPECIFIC_OFFSETS("specific-offsets");

        private final String value;

        ScanStartupMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** Where a scan ends. */
    public enum ScanBoundedMode {
        UNBOUNDED("unbounded"),
        /**
         * Here LATEST_OFFSET marks where a scan ends. ScanStartupMode writes the same DDL text,
         * but there it marks where a scan starts.
         */
        LATEST_OFFSET("latest-offset"),
        TIMESTAMP("timestamp"),
        /**
         * Used together with scan.bounded.specific-offsets, the counterpart of the startup offsets
         * option.
         */
        SPECIFIC_OFFSETS("specific-offsets");

        private final String value;

        ScanBoundedMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** Cleanup policy of the topic. */
    public enum CleanupPolicy {
        DELETE("delete"),
        COMPACT("compact"),
        /**
         * Written in DDL as one hyphenated word, which names both policies at once.
         */
        DELETE_COMPACT("delete-compact");

        private final String value;

        CleanupPolicy(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** What happens to records that cannot be processed. */
    public enum ErrorHandlingMode {
        FAIL("fail"),
        /**
         * The one alternative to failing. Records go to the table named by
         * error-handling.log.target.
         */
        LOG("log");

        private final String value;

        ErrorHandlingMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Public options
    // --------------------------------------------------------------------------------------------

    public static final ConfigOption<String> KEY_FORMAT =
            ConfigOptions.key("key.format")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Format of the key part; keyless tables have none.");

    /**
     * Unlike key.format, this option has a default (the Avro Schema Registry format), so every
     * table has a value format even when its DDL names none.
     */
    public static final ConfigOption<String> VALUE_FORMAT =
            ConfigOptions.key("value.format")
                    .stringType()
                    .defaultValue(PublicSchemaRegistryFormats.AVRO_IDENTIFIER)
                    .withDescription("Format of the value part.");

    /**
     * Applies only to key columns. ConfluentTableSchemaParts adds it to key columns taken from a
     * schema. To resolve name clashes, it may also write back a longer value with extra 'key_'
     * repetitions at the front.
     */
    public static final ConfigOption<String> KEY_FIELDS_PREFIX =
            ConfigOptions.key("key.fields-prefix")
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "Prefix of the key columns, which the key schema stores without it.");

    /**
     * The default is earliest-offset, so a scan that sets no startup mode starts from the
     * beginning of the topic.
     */
    public static final ConfigOption<ScanStartupMode> SCAN_STARTUP_MODE =
            ConfigOptions.key("scan.startup.mode")
                    .enumType(ScanStartupMode.class)
                    .defaultValue(ScanStartupMode.EARLIEST_OFFSET)
                    .withDescription("Startup mode of a scan.");

    /**
     * Long-typed and without a default. It matters only when the startup mode is timestamp.
     */
    public static final ConfigOption<Long> SCAN_STARTUP_TIMESTAMP_MILLIS =
            ConfigOptions.key("scan.startup.timestamp-millis")
                    .longType()
                    .noDefaultValue()
                    .withDescription("Start timestamp in 'timestamp' startup mode.");

    /**
     * A list of maps. Semicolons separate the list items and commas separate the key:value pairs
     * inside an item, so the example parses into two maps, one per partition.
     */
    public static final ConfigOption<List<Map<String, String>>> SCAN_STARTUP_SPECIFIC_OFFSETS =
            ConfigOptions.key("scan.startup.specific-offsets")
                    .mapType()
                    .asList()
                    .noDefaultValue()
                    .withDescription(
                            "Start offsets in 'specific-offsets' startup mode, "
                                    + "e.g. 'partition:0,offset:42;partition:1,offset:300'.");

    /**
     * The default is unbounded. A scan therefore has no end point unless DDL or a query hint sets
     * another mode.
     */
    public static final ConfigOption<ScanBoundedMode> SCAN_BOUNDED_MODE =
            ConfigOptions.key("scan.bounded.mode")
                    .enumType(ScanBoundedMode.class)
                    .defaultValue(ScanBoundedMode.UNBOUNDED)
                    .withDescription("Bounded mode of a scan.");

    /**
     * The end counterpart of scan.startup.timestamp-millis. It matters only when the bounded mode
     * is timestamp.
     */
    public static final ConfigOption<Long> SCAN_BOUNDED_TIMESTAMP_MILLIS =
            ConfigOptions.key("scan.bounded.timestamp-millis")
                    .longType()
                    .noDefaultValue()
                    .withDescription("End timestamp in 'timestamp' bounded mode.");

    /**
     * Parsed the same way as the startup offsets, giving one map per partition.
     */
    public static final ConfigOption<List<Map<String, String>>> SCAN_BOUNDED_SPECIFIC_OFFSETS =
            ConfigOptions.key("scan.bounded.specific-offsets")
                    .mapType()
                    .asList()
                    .noDefaultValue()
                    .withDescription(
                            "End offsets in 'specific-offsets' bounded mode, "
                                    + "e.g. 'partition:0,offset:42;partition:1,offset:300'.");

    /**
     * The default is delete, so a table that names no policy gets the first CleanupPolicy
     * constant.
     */
    public static final ConfigOption<CleanupPolicy> KAFKA_CLEANUP_POLICY =
            ConfigOptions.key("kafka.cleanup-policy")
                    .enumType(CleanupPolicy.class)
                    .defaultValue(CleanupPolicy.DELETE)
                    .withDescription("Cleanup policy of the topic.");

    /**
     * Parsed as a Duration, with no default, so the key may be absent whatever policy is set.
     */
    public static final ConfigOption<Duration> KAFKA_COMPACTION_TIME =
            ConfigOptions.key("kafka.compaction.time")
                    .durationType()
                    .noDefaultValue()
                    .withDescription("Time a record stays uncompacted in a compacted topic.");

    /**
     * The default is fail, so records are sent to a log table only when a table opts in
     * explicitly.
     */
    public static final ConfigOption<ErrorHandlingMode> ERROR_HANDLING_MODE =
            ConfigOptions.key("error-handling.mode")
                    .enumType(ErrorHandlingMode.class)
                    .defaultValue(ErrorHandlingMode.FAIL)
                    .withDescription("What happens to records that cannot be processed.");

    /**
     * A plain string naming a table, with no default. It is used in log mode.
     */
    public static final ConfigOption<String> ERROR_HANDLING_LOG_TARGET =
            ConfigOptions.key("error-handling.log.target")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Table that receives the records in 'log' mode.");

    /** Replaced by the DISTRIBUTED INTO n BUCKETS clause and refused with a special message. */
    public static final ConfigOption<Integer> LEGACY_KAFKA_PARTITIONS =
            ConfigOptions.key("kafka.partitions")
                    .intType()
                    .noDefaultValue()
                    .withDescription("Number of partitions of the topic (legacy).");

    /** Validation-only data for the topic creation, removed before the table request. */
    public static final ConfigOption<Map<String, String>> KAFKA_CREATION_OPTIONS =
            ConfigOptions.key("kafka")
                    .mapType()
                    .noDefaultValue()
                    .withDescription("Options for the creation of the topic.");

    // --------------------------------------------------------------------------------------------
    // Private options
    // --------------------------------------------------------------------------------------------

    public static final ConfigOption<Map<String, String>> PRIVATE_KAFKA_CREATION_OPTIONS =
            ConfigOptions.key("confluent.kafka-creation")
                    .mapType()
                    .noDefaultValue()
                    .withDescription("Internal options for the creation of the topic.");

    /**
     * The default is 6. ConfluentTableSchemaParts passes this value as the bucket count of the
     * schema it derives, so a discovered table without the option gets six buckets.
     */
    public static final ConfigOption<Integer> CONFLUENT_KAFKA_PARTITIONS =
            ConfigOptions.key("confluent.kafka.partitions")
                    .intType()
                    .defaultValue(6)
                    .withDescription("Number of partitions of the topic.");

    /**
     * The remaining confluent. options are internal. Every key under the bare confluent. prefix is
     * listed in PRIVATE_PREFIXES.
     */
    public static final ConfigOption<String> CONFLUENT_KAFKA_TOPIC =
            ConfigOptions.key("confluent.kafka.topic")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Name of the topic.");

    public static final ConfigOption<String> CONFLUENT_KAFKA_TOPIC_ID =
            ConfigOptions.key("confluent.kafka.topic-id")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Id of the topic.");

    /**
     * Holds epoch milliseconds. getTopicCreationTime converts it to an Instant.
     */
    public static final ConfigOption<Long> CONFLUENT_KAFKA_TOPIC_CREATION_TIME =
            ConfigOptions.key("confluent.kafka.topic-creation-time")
                    .longType()
                    .noDefaultValue()
                    .withDescription("Creation time of the topic in epoch milliseconds.");

    /**
     * Has no default, so a table may carry no origin at all, distinct from the three TableOrigin
     * values.
     */
    public static final ConfigOption<TableOrigin> CONFLUENT_TABLE_ORIGIN =
            ConfigOptions.key("confluent.table.origin")
                    .enumType(TableOrigin.class)
                    .noDefaultValue()
                    .withDescription("How the table came into the catalog.");

    /**
     * The three sink buffer options have no defaults, so each may be present or absent
     * independently of the others.
     */
    public static final ConfigOption<Boolean> CONFLUENT_SINK_BUFFER_FLUSH_ENABLED =
            ConfigOptions.key("confluent.sink.buffer-flush.enabled")
                    .booleanType()
                    .noDefaultValue()
                    .withDescription("Whether the sink buffers records before flushing.");

    public static final ConfigOption<Integer> CONFLUENT_SINK_BUFFER_FLUSH_MAX_ROWS =
            ConfigOptions.key("confluent.sink.buffer-flush.max-rows")
                    .intType()
                    .noDefaultValue()
                    .withDescription("Rows the sink buffers before flushing.");

    public static final ConfigOption<Duration> CONFLUENT_SINK_BUFFER_FLUSH_INTERVAL =
            ConfigOptions.key("confluent.sink.buffer-flush.interval")
                    .durationType()
                    .noDefaultValue()
                    .withDescription("Interval at which the sink flushes its buffer.");

    public static final ConfigOption<String> CONFLUENT_KAFKA_CLIENT_ID_PREFIX =
            ConfigOptions.key("confluent.kafka.client-id-prefix")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Prefix of the Kafka client ids.");

    /**
     * Like the client id and transactional id prefixes, this is a string without a default.
     */
    public static final ConfigOption<String> CONFLUENT_KAFKA_CONSUMER_GROUP_ID =
            ConfigOptions.key("confluent.kafka.consumer-group-id")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Kafka consumer group id.");

    public static final ConfigOption<String> CONFLUENT_KAFKA_TRANSACTIONAL_ID_PREFIX =
            ConfigOptions.key("confluent.kafka.transactional-id-prefix")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Prefix of the Kafka transactional ids.");

    // --------------------------------------------------------------------------------------------
    // Formats
    // --------------------------------------------------------------------------------------------

    public static final List<PublicFormat> SUPPORTED_FORMATS =
            List.of(
                    PublicRawFormat.INSTANCE,
                    PublicSchemaRegistryFormats.AVRO_INSTANCE,
                    PublicSchemaRegistryFormats.JSON_INSTANCE,
                    PublicSchemaRegistryFormats.PROTO_INSTANCE,
                    PublicDebeziumFormats.AVRO_INSTANCE,
                    PublicDebeziumFormats.JSON_INSTANCE,
                    PublicDebeziumFormats.PROTO_INSTANCE);

    /**
     * Identifier sets used to test a format option's string value. Set.of throws on duplicate
     * elements during class initialization, so each identifier in a set must be distinct.
     */
    public static final Set<String> DEBEZIUM_FORMATS =
            Set.of(
                    PublicDebeziumFormats.AVRO_IDENTIFIER,
                    PublicDebeziumFormats.JSON_IDENTIFIER,
                    PublicDebeziumFormats.PROTO_IDENTIFIER);

    /**
     * The Schema Registry family on its own, without the Debezium wrappers.
     */
    public static final Set<String> SCHEMA_REGISTRY_FORMATS =
            Set.of(
                    PublicSchemaRegistryFormats.AVRO_IDENTIFIER,
                    PublicSchemaRegistryFormats.JSON_IDENTIFIER,
                    PublicSchemaRegistryFormats.PROTO_IDENTIFIER);

    /**
     * Spans both families: the Schema Registry JSON identifier and the Debezium JSON identifier.
     */
    public static final Set<String> JSON_FORMATS =
            Set.of(PublicSchemaRegistryFormats.JSON_IDENTIFIER, PublicDebeziumFormats.JSON_IDENTIFIER);

    /**
     * Keys hidden from users: the {@code confluent.} options and the internal {@code confluent.}
     * options written under a format's prefix, e.g. 'value.avro-registry.confluent.url'.
     */
    public static final List<String> PRIVATE_PREFIXES = derivePrivatePrefixes();

    /** Options that a user may write in CREATE and ALTER TABLE. */
    public static final Set<ConfigOption<?>> ALL_PUBLIC_OPTIONS =
            Set.of(
                    GeneralTableOptions.CONNECTOR,
                    GeneralTableOptions.CHANGELOG_MODE,
                    KEY_FORMAT,
                    VALUE_FORMAT,
                    KEY_FIELDS_PREFIX,
                    SCAN_STARTUP_MODE,
                    SCAN_STARTUP_TIMESTAMP_MILLIS,
                    SCAN_STARTUP_SPECIFIC_OFFSETS,
                    SCAN_BOUNDED_MODE,
                    SCAN_BOUNDED_TIMESTAMP_MILLIS,
                    SCAN_BOUNDED_SPECIFIC_OFFSETS,
                    KAFKA_CLEANUP_POLICY,
                    KAFKA_COMPACTION_TIME,
                    ERROR_HANDLING_MODE,
                    ERROR_HANDLING_LOG_TARGET);

    /** Keys that query hints may set. */
    public static final Set<String> DYNAMIC_OPTIONS_KEYS =
            Stream.of(
                            SCAN_STARTUP_MODE,
                            SCAN_STARTUP_TIMESTAMP_MILLIS,
                            SCAN_STARTUP_SPECIFIC_OFFSETS,
                            SCAN_BOUNDED_MODE,
                            SCAN_BOUNDED_TIMESTAMP_MILLIS,
                            SCAN_BOUNDED_SPECIFIC_OFFSETS)
                    .map(ConfigOption::key)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

    // --------------------------------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------------------------------

    /** A missing creation time counts as older than any date. */
    public static Instant getTopicCreationTime(ParsedOptions options) {
        // Present values are epoch milliseconds, so 1000 maps to one second after the epoch. An
        // absent value becomes Instant.MIN, which sorts before any real creation time in a
        // comparison.
        return options.getOptional(CONFLUENT_KAFKA_TOPIC_CREATION_TIME)
                .map(Instant::ofEpochMilli)
                .orElse(Instant.MIN);
    }

    /**
     * The option is built per call because its key includes the format currently chosen. With
     * value.format set to avro-registry, the key is 'value.avro-registry.' followed by the general
     * schema-context key.
     */
    public static ConfigOption<String> getSchemaContextOption(
            ParsedOptions options, ConfigOption<String> format) {
        return ConfigOptions.key(getFormatPrefix(options, format) + GeneralFormatOptions.SCHEMA_CONTEXT.key())
                .stringType()
                .noDefaultValue()
                .withDescription(GeneralFormatOptions.SCHEMA_CONTEXT.description());
    }

    /**
     * Uses the same key scheme as getSchemaContextOption, but typed as a list of strings, so one
     * key can hold several subject names.
     */
    public static ConfigOption<List<String>> getSubjectNameOption(
            ParsedOptions options, ConfigOption<String> format) {
        return ConfigOptions.key(getFormatPrefix(options, format) + GeneralFormatOptions.SUBJECT_NAMES.key())
                .stringType()
                .asList()
                .noDefaultValue()
                .withDescription(GeneralFormatOptions.SUBJECT_NAMES.description());
    }

    /**
     * Uses the same prefix scheme, but holds a single string rather than a list.
     */
    public static ConfigOption<String> getAssociatedSubjectNameOption(
            ParsedOptions options, ConfigOption<String> format) {
        return ConfigOptions.key(
                        getFormatPrefix(options, format)
                                + GeneralFormatOptions.ASSOCIATED_SUBJECT_NAME.key())
                .stringType()
                .noDefaultValue()
                .withDescription(GeneralFormatOptions.ASSOCIATED_SUBJECT_NAME.description());
    }

    /** The subject names of the format, empty when unset. */
    public static List<String> getSubjectNames(ParsedOptions options, ConfigOption<String> format) {
        // Returns an empty list when the option is unset, so derivePart in
        // ConfluentTableSchemaParts can test isEmpty directly without handling absence.
        return options.getOptional(getSubjectNameOption(options, format)).orElse(List.of());
    }

    /** For example, context '.ctx' and subject 'orders-value' give ':.ctx:orders-value'. */
    public static String asQualifiedSubject(String context, String subject) {
        return ":" + context + ":" + subject;
    }

    /**
     * Runs while PRIVATE_PREFIXES is being initialized. Static fields initialize in the order they
     * appear, so that field must stay declared after KEY_FORMAT, VALUE_FORMAT and
     * SUPPORTED_FORMATS, or this method would read them before they are set.
     */
    private static List<String> derivePrivatePrefixes() {
        final List<String> prefixes = new ArrayList<>();
        // The bare prefix covers every table-level internal option, such as confluent.kafka.topic.
        prefixes.add("confluent.");
        // Every supported format gets a prefix under both key and value, giving 1 + 2 × 7 = 15
        // entries. For example, KEY_FORMAT with raw yields 'key.raw.confluent.'.
        for (ConfigOption<String> format : List.of(KEY_FORMAT, VALUE_FORMAT)) {
            for (PublicFormat publicFormat : SUPPORTED_FORMATS) {
                prefixes.add(
                        FactoryUtil.getFormatPrefix(format, publicFormat.factoryIdentifier())
                                + "confluent.");
            }
        }
        // Wrapped as unmodifiable because the list is shared through a public static field.
        return Collections.unmodifiableList(prefixes);
    }

    /** The prefix depends on the format's current value, as for schema references. */
    private static String getFormatPrefix(ParsedOptions options, ConfigOption<String> format) {
        // Uses Flink's format prefix: the part before '.format', then the identifier, then a dot.
        // For example, VALUE_FORMAT with json-registry gives 'value.json-registry.'. Within
        // ConfluentTableSchemaParts, derivePart reaches the key format only when
        // options.has(KEY_FORMAT) holds.
        return FactoryUtil.getFormatPrefix(format, options.get(format));
    }

    private ConfluentTableOptions() {
        // no instantiation
    }
}
