/*
 * Adapts the generic table-transform contract to Kafka-backed Confluent tables. It fills in and
 * checks options for create and alter, derives the hash distribution and bucket count from primary
 * and bucket keys, and splits schemas into Schema Registry requests. It also rebuilds options when
 * existing topics are discovered, and strips internal options before table requests, dynamic table
 * factories and compiled plans. One stateless instance is exposed through INSTANCE, and every
 * helper is static and changes the ParsedOptions passed to it in place, so the order of the enrich
 * and validate steps matters. Create and alter both go through enrichAndValidateOptions, which
 * sets the key format, changelog mode and defaults before the final semantic validation.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.format.GeneralFormatOptions;
import io.confluent.flink.catalog.validation.format.PublicFormat;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.TableOrigin;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;
import io.confluent.flink.catalog.validation.utils.TableOptionsValidator;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;

/** Confluent-specific implementation of {@link TableTransforms}. */
public class ConfluentTableTransforms implements TableTransforms {

    /** Internal metadata columns of Confluent tables. */
    enum ConfluentInternalMetadata {
        /**
         * Each constant pairs a '$$'-prefixed metadata key with its Flink type; only LEADER_EPOCH,
         * RAW_KEY and RAW_VALUE are nullable, and all others are NOT NULL (HEADERS is a NOT NULL
         * map whose keys and values may be null).
         */
        TOPIC("$$topic", DataTypes.STRING().notNull()),
        PARTITION("$$partition", DataTypes.INT().notNull()),
        HEADERS(
                "$$headers",
                DataTypes.MAP(DataTypes.STRING().nullable(), DataTypes.BYTES().nullable()).notNull()),
        LEADER_EPOCH("$$leader-epoch", DataTypes.INT().nullable()),
        OFFSET("$$offset", DataTypes.BIGINT().notNull()),
        TIMESTAMP("$$timestamp", DataTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE(3).notNull()),
        TIMESTAMP_TYPE("$$timestamp-type", DataTypes.STRING().notNull()),
        RAW_KEY("$$raw-key", DataTypes.BYTES().nullable()),
        RAW_VALUE("$$raw-value", DataTypes.BYTES().nullable());

        /**
         * Metadata name exposed to the table, for example "$$offset".
         */
        final String key;

        final DataType dataType;

        ConfluentInternalMetadata(String key, DataType dataType) {
            this.key = key;
            this.dataType = dataType;
        }
    }

    /**
     * Shared instance; the private constructor stops further instances, and the class keeps only
     * static final state.
     */
    public static final ConfluentTableTransforms INSTANCE = new ConfluentTableTransforms();

    /**
     * The default key format is the default of the value format option, so a table that gets key
     * columns but names no key format uses the same format as an unconfigured value side.
     */
    private static final String DEFAULT_KEY_FORMAT =
            ConfluentTableOptions.VALUE_FORMAT.defaultValue();

    /**
     * Built once at class load from the enum in declaration order, so getInternalMetadata hands
     * back the same list object on every call.
     */
    private static final List<InternalMetadata> CONFLUENT_INTERNAL_METADATA =
            Arrays.stream(ConfluentInternalMetadata.values())
                    .map(e -> InternalMetadata.of(e.key, e.dataType))
                    .collect(Collectors.toList());

    /**
     * Both create and alter statements are accepted for this connector.
     */
    @Override
    public boolean supportsCreateTable() {
        return true;
    }

    @Override
    public boolean supportsAlterTable() {
        return true;
    }

    @Override
    public List<InternalMetadata> getInternalMetadata() {
        return CONFLUENT_INTERNAL_METADATA;
    }

    /**
     * Decides which option keys count as public; applyBeforeDynamicTableFactory uses it to drop
     * every other key before comparing dynamic options.
     */
    @Override
    public Predicate<String> getPublicOptionsFilter() {
        return ConfluentPublicOptionsPredicate.INSTANCE;
    }

    @Override
    public Optional<TransformedDistribution> applyDistribution(
            List<String> primaryKeys,
            List<String> bucketKeys,
            String algorithm,
            int bucketCount) {
        // A primary key is also a distribution key (i.e. a Kafka record key)
        final List<String> transformedBucketKeys;
        // An empty bucket key list falls back to the primary keys, so PRIMARY KEY (id) with no
        // DISTRIBUTED BY yields bucket keys [id]; when both are empty the result is empty.
        if (bucketKeys.isEmpty()) {
            transformedBucketKeys = primaryKeys;
        } else {
            transformedBucketKeys = bucketKeys;
        }

        // If no algorithm is given but there are bucket keys, hash distribution is used.
        final DistributionAlgorithm parsedAlgorithm;
        // An empty string means no algorithm was given; a non-empty name goes through enum
        // valueOf, which is case-sensitive and throws IllegalArgumentException for a name matching
        // no constant.
        if (algorithm.isEmpty()) {
            parsedAlgorithm = DistributionAlgorithm.UNKNOWN;
        } else {
            parsedAlgorithm = DistributionAlgorithm.valueOf(algorithm);
        }
        // Any named algorithm other than HASH is rejected, even one that valueOf accepted.
        if (parsedAlgorithm != DistributionAlgorithm.UNKNOWN
                && parsedAlgorithm != DistributionAlgorithm.HASH) {
            throw new IllegalArgumentException(
                    String.format(
                            "Invalid distribution algorithm '%s'. Only HASH or default distribution are supported.",
                            parsedAlgorithm));
        }
        final DistributionAlgorithm transformedAlgorithm;
        // Worked cases: '' with keys [id] gives HASH; '' with no keys stays UNKNOWN; 'HASH' stays
        // HASH even when there are no keys.
        if (parsedAlgorithm == DistributionAlgorithm.UNKNOWN && !transformedBucketKeys.isEmpty()) {
            transformedAlgorithm = DistributionAlgorithm.HASH;
        } else {
            transformedAlgorithm = parsedAlgorithm;
        }

        // Set number of buckets to provided value or sensible default value
        final int transformedBucketCount;
        // Zero or negative counts, meaning no BUCKETS clause, become the default value of the
        // partitions option; a count of 6 stays 6.
        if (bucketCount <= 0) {
            transformedBucketCount = ConfluentTableOptions.CONFLUENT_KAFKA_PARTITIONS.defaultValue();
        } else {
            transformedBucketCount = bucketCount;
        }

        // The Optional is never empty, so callers always receive a distribution for these tables.
        return Optional.of(
                TransformedDistribution.of(
                        transformedAlgorithm, transformedBucketKeys, transformedBucketCount));
    }

    @Override
    public void applyOptionsForCreateTable(
            String tableName,
            ParsedOptions options,
            List<RowType.RowField> physicalFields,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // Format checks run on the options as given, before enrichment can add a default key
        // format.
        validateFormatForCreate(options);
        enrichAndValidateOptions(
                tableName, options, primaryKeys, physicalFields, bucketKeys, true, featureFlags);
    }

    @Override
    public void applyOptionsForAlterTable(
            String tableName,
            ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowType.RowField> oldPhysicalFields,
            List<RowType.RowField> newPhysicalFields,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // Unlike create, alter rejects only a Debezium key format, and only when the flag is on; a
        // Debezium value format is not checked on this path.
        if (featureFlags.isDebeziumFormatEnabled()) {
            validateDebeziumKeyFormat(options); // Only allow debezium format for value
        }
        // With isCreate false, enrichDefaultOptions skips the upsert compaction and cleanup
        // defaults and only applies the generated defaults.
        enrichAndValidateOptions(
                tableName,
                options,
                primaryKeys,
                newPhysicalFields,
                bucketKeys,
                false,
                featureFlags);

        // Identical column lists need no schema comparison.
        if (oldPhysicalFields.equals(newPhysicalFields)) {
            return;
        }

        // Both splits use the new options, so any difference in the derived subject entries comes
        // from the columns alone; if the entries match, the column change is accepted.
        final SchemaRegistryRequest oldRequest =
                applySchemaSplitForCreateTable(
                        tableName, options, oldPhysicalFields, bucketKeys, featureFlags);
        final SchemaRegistryRequest newRequest =
                applySchemaSplitForCreateTable(
                        tableName, options, newPhysicalFields, bucketKeys, featureFlags);

        if (!newRequest.subjectToEntryRequests.equals(oldRequest.subjectToEntryRequests)) {
            // With a primary key, a change that only tightens key nullability gets a more specific
            // error first, since that helper throws itself; any other difference falls through to
            // the generic error.
            if (!primaryKeys.isEmpty()) {
                validatePrimaryKeyNullabilityChange(
                        oldPhysicalFields, newPhysicalFields, primaryKeys);
            }
            throw new IllegalArgumentException("Changing physical columns is not supported yet.");
        }
    }

    @Override
    public SchemaRegistryRequest applySchemaSplitForCreateTable(
            String tableName,
            ParsedOptions options,
            List<RowType.RowField> physicalFields,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // Null is passed for the old options because a create has no previous options.
        return ConfluentTableSchemaRegistryRequest.derive(
                tableName, null, options, physicalFields, bucketKeys, featureFlags);
    }

    @Override
    public SchemaRegistryRequest applySchemaSplitForAlterTable(
            String tableName,
            ParsedOptions oldOptions,
            ParsedOptions newOptions,
            List<RowType.RowField> physicalFields,
            List<String> bucketKeys,
            SchemaProvider schemaProvider,
            TableFeatureFlags featureFlags)
            throws DiscoveryException {
        // Make sure format has not changed
        ConfluentTableFormatParts.validateFormatsForAlterTable(
                oldOptions, newOptions, schemaProvider, tableName);
        // Unlike the create path, derivation receives both option sets here, after the format
        // check above has passed.
        return ConfluentTableSchemaRegistryRequest.derive(
                tableName, oldOptions, newOptions, physicalFields, bucketKeys, featureFlags);
    }

    @Override
    public void applyMetastoreDefaults(ParsedOptions options, ParsedOptions defaultOptions) {
        // Metastore defaults are treated like manually provided options.
        options.putAll(defaultOptions);
    }

    @Override
    public void applyBeforeTableRequest(ParsedOptions options) {
        // Remove purely internal options and validation-only data
        options.remove(ConfluentTableOptions.KAFKA_CREATION_OPTIONS);
        // Every key under the private prefixes is dropped as well, so none of them reach the table
        // request.
        options.removeByPrefixes(ConfluentTableOptions.PRIVATE_PREFIXES);
    }

    @Override
    public SchemaParts applyDiscovery(
            ParsedOptions options,
            ParsedOptions topicOptions,
            SchemaProvider schemaProvider,
            List<RowType.RowField> storedPhysicalFields,
            Set<String> storedNonPhysicalFields,
            @Nullable Integer storedBucketCount,
            List<String> storedBucketKeys,
            @Nullable String storedConstraintName,
            List<String> storedPrimaryKeys,
            List<TableTransforms.WatermarkDef> storedWatermarkDefs,
            TableFeatureFlags featureFlags)
            throws DiscoveryException {
        // Separate reference so the legacy migration can swap in the primary keys without touching
        // the stored list.
        List<String> adjustedStoredBucketKeys = storedBucketKeys;
        // Migrate legacy 'kafka.partitions'
        if (options.has(ConfluentTableOptions.LEGACY_KAFKA_PARTITIONS)) {
            // The legacy option is removed and, when no bucket keys were stored, the primary keys
            // become the bucket keys, matching the fallback in applyDistribution.
            options.remove(ConfluentTableOptions.LEGACY_KAFKA_PARTITIONS);
            if (adjustedStoredBucketKeys.isEmpty()) {
                adjustedStoredBucketKeys = storedPrimaryKeys;
            }
        }

        // Apply topic-specific options
        options.putAll(topicOptions);

        // A missing connector option marks the table as inferred; discovery then fills in the
        // connector, the origin, startup and bounded mode defaults, and a changelog mode.
        final boolean isInferred = !options.has(GeneralTableOptions.CONNECTOR);
        if (isInferred) {
            // Set appropriate defaults
            options.set(
                    GeneralTableOptions.CONNECTOR,
                    GeneralTableOptions.ManagedConnector.CONFLUENT);
            options.set(ConfluentTableOptions.CONFLUENT_TABLE_ORIGIN, TableOrigin.INFERRED);
            options.applyDefaults(
                    Set.of(
                            ConfluentTableOptions.SCAN_STARTUP_MODE,
                            ConfluentTableOptions.SCAN_BOUNDED_MODE));
            // For inferred tables the changelog mode follows the cleanup policy: COMPACT or
            // DELETE_COMPACT gives UPSERT, while DELETE or an absent policy gives APPEND.
            if (isCompactionEnabled(options)) {
                options.set(
                        GeneralTableOptions.CHANGELOG_MODE,
                        GeneralTableOptions.ManagedChangelogMode.UPSERT);
            } else {
                options.set(
                        GeneralTableOptions.CHANGELOG_MODE,
                        GeneralTableOptions.ManagedChangelogMode.APPEND);
            }
        } else {
            // An INFERRED origin becomes INFERRED_ALTERED; a missing origin becomes MANUAL.
            final Optional<TableOrigin> tableOrigin =
                    options.getOptionalIgnoreError(ConfluentTableOptions.CONFLUENT_TABLE_ORIGIN);

            // Origins other than INFERRED, such as MANUAL or INFERRED_ALTERED, are left unchanged.
            tableOrigin.ifPresentOrElse(
                    originType -> {
                        if (originType == TableOrigin.INFERRED) {
                            options.set(
                                    ConfluentTableOptions.CONFLUENT_TABLE_ORIGIN,
                                    TableOrigin.INFERRED_ALTERED);
                        }
                    },
                    () ->
                            // If table origin is not present, add it as MANUAL since we don't know
                            // what to set otherwise. It is safer that assume the table is manually
                            // created.
                            options.set(
                                    ConfluentTableOptions.CONFLUENT_TABLE_ORIGIN,
                                    TableOrigin.MANUAL));
        }

        // Format parts are derived only after the connector and origin are settled, since derive
        // receives isInferred and the updated options.
        final ConfluentTableFormatParts formatParts =
                ConfluentTableFormatParts.derive(isInferred, options, schemaProvider, featureFlags);

        // With no stored primary keys and UPSERT mode, the adjusted bucket keys become the primary
        // keys; for an inferred compacted topic that means the stored bucket keys.
        final List<String> adjustedPrimaryKeys =
                enrichPrimaryKeys(options, storedPrimaryKeys, adjustedStoredBucketKeys);
        // The watermark version is only filled in when absent, so a version pinned earlier
        // survives repeated discovery.
        enrichWatermarkConfig(options, featureFlags);
        enrichSinkBufferConfig(options, featureFlags);

        return ConfluentTableSchemaParts.derive(
                options,
                storedPhysicalFields,
                storedNonPhysicalFields,
                adjustedStoredBucketKeys,
                storedConstraintName,
                adjustedPrimaryKeys,
                storedWatermarkDefs,
                formatParts);
    }

    @Override
    public DropParts applyBeforeDrop(String tableName, ParsedOptions options) {
        // Subjects follow the pattern of qualified subject plus '-key' or '-value'; with no schema
        // context, table 'orders' yields 'orders-key' and 'orders-value'.
        final String keySubjectName =
                getQualifiedSubject(options, ConfluentTableOptions.KEY_FORMAT, tableName)
                        + "-key";
        final String valueSubjectName =
                getQualifiedSubject(options, ConfluentTableOptions.VALUE_FORMAT, tableName)
                        + "-value";

        // Both subject names are returned whether or not a key format is configured.
        return DropParts.of(List.of(keySubjectName, valueSubjectName));
    }

    @Override
    public void applyBeforeDynamicTableFactory(ParsedOptions originalOptions, ParsedOptions options) {
        // The clone leaves originalOptions untouched, because the full original set is merged back
        // in further down.
        final ParsedOptions cloneOfOriginalOptions = originalOptions.clone();

        cloneOfOriginalOptions.removeAllExcept(getPublicOptionsFilter());
        // Both sides are reduced to public options, so internal keys never count as dynamic
        // changes.
        options.removeAllExcept(getPublicOptionsFilter());

        // Keys that differ between the hinted and the original options, outside the allowed
        // dynamic keys, are collected; any such key aborts with a message listing the offending
        // keys and the supported ones.
        final Set<String> diffKeys =
                options.getDiffKeys(
                        cloneOfOriginalOptions, ConfluentTableOptions.DYNAMIC_OPTIONS_KEYS);

        if (!diffKeys.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(
                            "Unsupported dynamic option(s):\n\n%s\n\nSupported options are:\n\n%s",
                            String.join("\n", diffKeys),
                            String.join("\n", ConfluentTableOptions.DYNAMIC_OPTIONS_KEYS)));
        }

        // After the check, original options, including the non-public ones removed above, are
        // added wherever the dynamic options lack the key, so hints only take effect where they
        // were given.
        options.putAllIfNotExists(originalOptions);

        // Validate that the provided dynamic options make sense
        ConfluentTableValidationUtils.validateDynamicOptionsSemantics(options);
    }

    @Override
    public void applyBeforeCompiledPlan(
            ParsedOptions options,
            String uniqueId,
            @Nullable GeneralTableOptions.SourceWatermarkVersion watermarkVersion) {
        // Pin client id, consumer group id and transactional id prefix to the unique id.
        options.set(ConfluentTableOptions.CONFLUENT_KAFKA_CLIENT_ID_PREFIX, uniqueId);
        options.set(ConfluentTableOptions.CONFLUENT_KAFKA_CONSUMER_GROUP_ID, uniqueId);
        options.set(ConfluentTableOptions.CONFLUENT_KAFKA_TRANSACTIONAL_ID_PREFIX, uniqueId);

        // Pin the watermark version if one is given.
        if (watermarkVersion != null) {
            // Without a version, whatever watermark version the options already hold is kept.
            options.set(GeneralTableOptions.CONFLUENT_SOURCE_WATERMARK_VERSION, watermarkVersion);
        }

        // Remove configuration options that are not needed in the plan.
        options.remove(ConfluentTableOptions.KAFKA_CREATION_OPTIONS);
        options.remove(ConfluentTableOptions.PRIVATE_KAFKA_CREATION_OPTIONS);

        // The topic creation time is dropped too; within this class it is only read when deciding
        // the watermark version.
        options.remove(ConfluentTableOptions.CONFLUENT_KAFKA_TOPIC_CREATION_TIME);

        // Remove schema reference flags of the formats
        options.removeBySuffix(GeneralFormatOptions.HAS_SCHEMA_REFERENCES.key());

        // Remove table origin as we don't need it in the plan
        options.remove(ConfluentTableOptions.CONFLUENT_TABLE_ORIGIN);
    }

    @Override
    public List<ConfigOption<?>> listPublicOptions() {
        // A new list is built on each call, so callers can change it without affecting the shared
        // option set.
        return new ArrayList<>(ConfluentTableOptions.ALL_PUBLIC_OPTIONS);
    }

    @Override
    public Optional<String> getErrorLogTargetIfEnabled(ParsedOptions options) {
        // Only LOG mode yields a target; with LOG and no explicit target the result is
        // 'error_log', and any other mode gives an empty Optional.
        if (options.get(ConfluentTableOptions.ERROR_HANDLING_MODE)
                != ConfluentTableOptions.ErrorHandlingMode.LOG) {
            return Optional.empty();
        }
        return options.getOptional(ConfluentTableOptions.ERROR_HANDLING_LOG_TARGET)
                .or(() -> Optional.of("error_log"));
    }

    private static void enrichAndValidateOptions(
            String tableName,
            ParsedOptions options,
            List<String> primaryKeys,
            List<RowType.RowField> physicalColumns,
            List<String> bucketKeys,
            boolean isCreate,
            TableFeatureFlags featureFlags) {
        // The legacy partitions option is rejected first, before any enrichment changes the
        // options.
        validateWithSpecialMessage(options);

        // Initialize the default key format if there are key columns
        enrichKeyFormat(options, bucketKeys);

        // Make sure that schema context options for non selected formats are removed
        validSchemaContext(options);

        // If feature flag is disabled, validate that associated subject names are not used.
        if (!featureFlags.isAssociatedNameStrategyEnabled()) {
            // Associated subject names stay rejected unless the feature flag allows them.
            validateAssociatedNameStrategy(options);
        }
        // Mutable copy, so Debezium formats can be removed when their flag is off without changing
        // the shared supported-format list.
        final List<PublicFormat> allowedFormats =
                new ArrayList<>(ConfluentTableOptions.SUPPORTED_FORMATS);
        if (!featureFlags.isDebeziumFormatEnabled()) {
            allowedFormats.removeIf(
                    f ->
                            ConfluentTableOptions.DEBEZIUM_FORMATS.contains(
                                    f.factoryIdentifier()));
        }

        // Checks the options against the public option set and the allowed formats for the key and
        // value format options, returning the format found for each of those options.
        final Map<ConfigOption<String>, PublicFormat> discoveredFormats =
                TableOptionsValidator.validate(
                        tableName,
                        options,
                        Set.of(),
                        ConfluentTableOptions.ALL_PUBLIC_OPTIONS,
                        Set.of(
                                ConfluentTableOptions.KEY_FORMAT,
                                ConfluentTableOptions.VALUE_FORMAT),
                        allowedFormats);

        // Changelog mode must be set before primary keys are decided, because enrichPrimaryKeys
        // reads it; since the derived mode is APPEND when there is no primary key, bucket keys act
        // as primary keys only when UPSERT was set explicitly.
        enrichChangelogMode(options, primaryKeys);

        // Decide primary keys
        final List<String> enrichedPrimaryKeys = enrichPrimaryKeys(options, primaryKeys, bucketKeys);

        // Sink buffer settings come from the feature flags rather than from the user.
        enrichSinkBufferConfig(options, featureFlags);
        // Defaults are applied after the changelog mode is known, so the upsert-specific retention
        // defaults can be chosen.
        enrichDefaultOptions(options, isCreate);

        // Validation sees the enriched primary keys, not only the declared ones.
        ConfluentTableValidationUtils.validateSemantics(
                tableName,
                options,
                enrichedPrimaryKeys,
                bucketKeys,
                physicalColumns,
                discoveredFormats,
                isCreate);
    }

    private static void validateAssociatedNameStrategy(ParsedOptions options) {
        // The option key depends on the format currently selected in the options, so each lookup
        // resolves to a format-specific key.
        final ConfigOption<String> associatedSubjectNameKeyOption =
                ConfluentTableOptions.getAssociatedSubjectNameOption(
                        options, ConfluentTableOptions.KEY_FORMAT);
        final ConfigOption<String> associatedSubjectNameValueOption =
                ConfluentTableOptions.getAssociatedSubjectNameOption(
                        options, ConfluentTableOptions.VALUE_FORMAT);

        if (options.has(associatedSubjectNameKeyOption)
                || options.has(associatedSubjectNameValueOption)) {
            throw new IllegalArgumentException(
                    "The associated-subject-name option is not supported.");
        }
    }

    private static List<String> enrichPrimaryKeys(
            ParsedOptions options, List<String> primaryKeys, List<String> bucketKeys) {
        // Declared primary keys take precedence; in upsert mode the bucket keys act as primary
        // keys otherwise.
        if (!primaryKeys.isEmpty()) {
            return primaryKeys;
        }

        // Worked cases: declared [id] returns [id]; none declared with UPSERT and bucket keys [k]
        // returns [k]; none declared with APPEND or no mode returns the empty list.
        if (options.getOptional(GeneralTableOptions.CHANGELOG_MODE)
                .map(m -> m == GeneralTableOptions.ManagedChangelogMode.UPSERT)
                .orElse(false)) {
            return bucketKeys;
        }

        return primaryKeys;
    }

    private static void validSchemaContext(ParsedOptions options) {
        // The key format can be absent, for example when there are no bucket keys, hence the null
        // check below.
        final String keyFormatValue = options.get(ConfluentTableOptions.KEY_FORMAT);

        final String valueFormatValue = options.get(ConfluentTableOptions.VALUE_FORMAT);

        // Remove schema context for non selected formats if specified
        for (PublicFormat publicFormat : ConfluentTableOptions.SUPPORTED_FORMATS) {
            final String formatIdentifier = publicFormat.factoryIdentifier();

            // With key format F, options prefixed by 'key.' plus any other supported identifier
            // are removed, while 'key.F' options stay; with no key format, no key-side options are
            // removed here.
            if (keyFormatValue != null && !keyFormatValue.equals(formatIdentifier)) {
                final String prefix = "key." + formatIdentifier;
                options.removeByPrefix(prefix);
            }

            if (!valueFormatValue.equals(formatIdentifier)) {
                final String prefix = "value." + formatIdentifier;
                options.removeByPrefix(prefix);
            }
        }
    }

    private static void enrichChangelogMode(ParsedOptions options, List<String> primaryKeys) {
        // Decide changelog mode
        if (options.getOptional(GeneralTableOptions.CHANGELOG_MODE).isPresent()) {
            return;
        }
        // Derived only when no mode is set: no primary key gives APPEND, and any primary key gives
        // UPSERT.
        if (primaryKeys.isEmpty()) {
            options.set(
                    GeneralTableOptions.CHANGELOG_MODE,
                    GeneralTableOptions.ManagedChangelogMode.APPEND);
        } else {
            options.set(
                    GeneralTableOptions.CHANGELOG_MODE,
                    GeneralTableOptions.ManagedChangelogMode.UPSERT);
        }
    }

    private static void enrichKeyFormat(ParsedOptions options, List<String> bucketKeys) {
        // Initialize 'key.format' with a default value if there are key columns
        if (options.getOptional(ConfluentTableOptions.KEY_FORMAT).isPresent()) {
            return;
        }

        // An explicit key format is kept; with no bucket keys the option stays unset.
        if (!bucketKeys.isEmpty()) {
            options.set(ConfluentTableOptions.KEY_FORMAT, DEFAULT_KEY_FORMAT);
        }
    }

    private static void enrichWatermarkConfig(
            ParsedOptions options, TableFeatureFlags featureFlags) {
        // Decide watermark version for each table.
        if (options.has(GeneralTableOptions.CONFLUENT_SOURCE_WATERMARK_VERSION)) {
            // the version is already decided
            return;
        }
        // Initialize with V3; topics created after the V4 date use V4
        options.set(
                GeneralTableOptions.CONFLUENT_SOURCE_WATERMARK_VERSION,
                GeneralTableOptions.SourceWatermarkVersion.V3);

        // If the creation time is strictly later than the flag's V4 date, V4 replaces the V3 set
        // just above; an equal or earlier time keeps V3.
        final Instant topicCreationTime = ConfluentTableOptions.getTopicCreationTime(options);
        if (topicCreationTime.isAfter(featureFlags.getUseWatermarkV4Date())) {
            options.set(
                    GeneralTableOptions.CONFLUENT_SOURCE_WATERMARK_VERSION,
                    GeneralTableOptions.SourceWatermarkVersion.V4);
        }
    }

    private static void enrichSinkBufferConfig(
            ParsedOptions options, TableFeatureFlags featureFlags) {
        // Set the sink buffer configurations based on the feature flag
        if (featureFlags.isConnectorSinkBufferEnabled()) {
            // The row limit and interval come from the flags; when the flag is off, the options
            // are left as they are.
            final int maxRows = featureFlags.getSinkBufferFlushMaxRows();
            final int flushIntervalMs = featureFlags.getSinkBufferFlushIntervalMs();

            options.set(ConfluentTableOptions.CONFLUENT_SINK_BUFFER_FLUSH_ENABLED, true);

            options.set(ConfluentTableOptions.CONFLUENT_SINK_BUFFER_FLUSH_MAX_ROWS, maxRows);

            options.set(
                    ConfluentTableOptions.CONFLUENT_SINK_BUFFER_FLUSH_INTERVAL,
                    Duration.ofMillis(flushIntervalMs));
        }
    }

    private static void enrichDefaultOptions(ParsedOptions options, boolean isCreate) {
        // Only on create and only with a changelog mode present; an alter never adds the retention
        // defaults.
        if (isCreate && options.getOptional(GeneralTableOptions.CHANGELOG_MODE).isPresent()) {
            final ChangelogMode changelogMode =
                    options.get(GeneralTableOptions.CHANGELOG_MODE).toChangelogMode();

            // Make retention configuration depending on changelog mode.
            if (changelogMode.equals(ChangelogMode.upsert())) {

                // For upsert mode, 7 days of compaction time and compaction as cleanup policy are
                // applied per default.
                if (!options.has(ConfluentTableOptions.KAFKA_COMPACTION_TIME)) {
                    options.set(ConfluentTableOptions.KAFKA_COMPACTION_TIME, Duration.ofDays(7));
                }
                if (!options.has(ConfluentTableOptions.KAFKA_CLEANUP_POLICY)) {
                    options.set(
                            ConfluentTableOptions.KAFKA_CLEANUP_POLICY,
                            ConfluentTableOptions.CleanupPolicy.COMPACT);
                }
            }
        }

        // Apply generated default values
        options.applyDefaults(ConfluentTableOptions.ALL_PUBLIC_OPTIONS);
    }

    /**
     * An absent cleanup policy counts as DELETE, so compaction is on only for COMPACT or
     * DELETE_COMPACT.
     */
    private static boolean isCompactionEnabled(ParsedOptions options) {
        final ConfluentTableOptions.CleanupPolicy cleanupPolicy =
                options.getOptional(ConfluentTableOptions.KAFKA_CLEANUP_POLICY)
                        .orElse(ConfluentTableOptions.CleanupPolicy.DELETE);
        return cleanupPolicy == ConfluentTableOptions.CleanupPolicy.COMPACT
                || cleanupPolicy == ConfluentTableOptions.CleanupPolicy.DELETE_COMPACT;
    }

    private static Optional<String> getSchemaContext(
            ParsedOptions options, ConfigOption<String> format) {
        // The schema context key depends on the format selected under the given format option.
        final ConfigOption<String> schemaContextOption =
                ConfluentTableOptions.getSchemaContextOption(options, format);

        return options.getOptional(schemaContextOption);
    }

    private static void validateWithSpecialMessage(ParsedOptions options) {
        if (options.has(ConfluentTableOptions.LEGACY_KAFKA_PARTITIONS)) {
            throw new IllegalArgumentException(
                    "The 'kafka.partitions' option is not supported anymore. "
                            + "Use the DISTRIBUTED INTO n BUCKETS clause instead.");
        }
    }

    private static void validateFormatForCreate(ParsedOptions parsedOptions) {
        // The key side uses the same check as alter; the value-side check below applies only to
        // create.
        validateDebeziumKeyFormat(parsedOptions);

        // Manually created tables may not use a Debezium value format.
        if (parsedOptions.has(ConfluentTableOptions.VALUE_FORMAT)
                && ConfluentTableOptions.DEBEZIUM_FORMATS.contains(
                        parsedOptions.get(ConfluentTableOptions.VALUE_FORMAT))) {
            throw new IllegalArgumentException(
                    "Invalid value format. Only inferred tables can use the Debezium format. "
                            + "Creating manual tables with Flink and Debezium format is not supported yet.");
        }
    }

    private static void validateDebeziumKeyFormat(ParsedOptions parsedOptions) {
        // The raw option string is compared with the Debezium identifiers, so only a key format
        // that is explicitly present can be rejected.
        if (parsedOptions.has(ConfluentTableOptions.KEY_FORMAT)
                && ConfluentTableOptions.DEBEZIUM_FORMATS.contains(
                        parsedOptions.get(ConfluentTableOptions.KEY_FORMAT))) {
            throw new IllegalArgumentException(
                    "Invalid key format. The Debezium format can not be used as a key format.");
        }
    }

    private static void validatePrimaryKeyNullabilityChange(
            List<RowType.RowField> oldPhysicalColumns,
            List<RowType.RowField> newPhysicalColumns,
            List<String> primaryKeys) {
        // Make primary key columns of the old schema NOT NULL. If that yields the new schema,
        // only the nullability of primary key columns was changed.
        final List<RowType.RowField> oldColumnsWithKeysNotNull =
                oldPhysicalColumns.stream()
                        .map(
                                f -> {
                                    // copy(false) makes the type NOT NULL, and the description is
                                    // kept, so the two lists can differ only in nullability.
                                    if (primaryKeys.contains(f.getName())) {
                                        return new RowType.RowField(
                                                f.getName(),
                                                f.getType().copy(false),
                                                f.getDescription().orElse(null));
                                    } else {
                                        return f;
                                    }
                                })
                        .collect(Collectors.toList());
        // Example: old (id INT, v STRING) with key id, new (id INT NOT NULL, v STRING): the
        // normalized old columns equal the new ones, so this branch reports id as nullable.
        if (newPhysicalColumns.equals(oldColumnsWithKeysNotNull)) {
            // Collects only key columns that were nullable in the old schema, giving [id] in the
            // example above.
            final List<String> nullableKeyColumns =
                    oldPhysicalColumns.stream()
                            .filter(
                                    f ->
                                            primaryKeys.contains(f.getName())
                                                    && f.getType().isNullable())
                            .map(RowType.RowField::getName)
                            .collect(Collectors.toList());
            throw new IllegalArgumentException(
                    String.format(
                            "All PRIMARY KEY columns must not be nullable. "
                                    + "The following columns must be declared as NOT NULL: %s",
                            nullableKeyColumns));
        }
    }

    static String getQualifiedSubject(
            ParsedOptions options, ConfigOption<String> format, String tableName) {
        final Optional<String> schemaContextOptional = getSchemaContext(options, format);
        // Without a context option, the bare table name is the subject.
        if (schemaContextOptional.isEmpty()) {
            return tableName;
        }

        // An empty context or '.' also yields the bare table name; any other value is combined
        // with the table name by asQualifiedSubject.
        return schemaContextOptional.filter(s -> !s.isEmpty() && !s.equals("."))
                .map(s -> ConfluentTableOptions.asQualifiedSubject(s, tableName))
                .orElse(tableName);
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private ConfluentTableTransforms() {}
}
