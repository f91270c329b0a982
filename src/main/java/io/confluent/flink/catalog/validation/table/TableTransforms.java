/*
 * Maps managed connectors to TableTransforms implementations and defines the hooks and value types
 * those implementations use when tables are created, altered, discovered, dropped and prepared for
 * execution. get resolves one implementation from the parsed 'connector' option through the
 * immutable TRANSFORMS table and falls back to DefaultTableTransforms. listConfigOptions uses that
 * lookup, or every registered implementation, to report public options. The nested classes carry
 * data between caller and hooks: schema-split hooks return a SchemaRegistryRequest, SchemaProvider
 * hands back SchemaRegistryEntry lists, discovery returns SchemaParts and the drop hook returns
 * DropParts. Apart from the three abstract methods, every hook has a default, mostly a no-op or
 * pass-through, so an implementation overrides only what its connector needs.
 */
package io.confluent.flink.catalog.validation.table;

import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableTransforms;
import io.confluent.flink.catalog.validation.table.external.ExternalTableTransforms;
import io.confluent.flink.catalog.validation.table.faker.FakerTableTransforms;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;
import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;

import static io.confluent.flink.catalog.validation.table.GeneralTableOptions.CONNECTOR;
import static java.util.Map.entry;

/**
 * Connector-specific transformations of table options and schemas.
 *
 * <p>Implementations are selected by the 'connector' option via {@link #TRANSFORMS}. Connectors
 * without a registered implementation fall back to {@link DefaultTableTransforms}.
 */
public interface TableTransforms {

    // map from 'connector' to an implementation of this interface
    Map<GeneralTableOptions.ManagedConnector, Supplier<TableTransforms>> TRANSFORMS =
            Map.ofEntries(
                    entry(
                            GeneralTableOptions.ManagedConnector.CONFLUENT,
                            () -> ConfluentTableTransforms.INSTANCE),
                    entry(
                            GeneralTableOptions.ManagedConnector.PINECONE,
                            () -> ExternalTableTransforms.INSTANCE),
                    entry(
                            GeneralTableOptions.ManagedConnector.ELASTIC,
                            () -> ExternalTableTransforms.INSTANCE),
                    entry(
                            GeneralTableOptions.ManagedConnector.MONGODB,
                            () -> ExternalTableTransforms.INSTANCE),
                    entry(
                            GeneralTableOptions.ManagedConnector.COUCHBASE,
                            () -> ExternalTableTransforms.INSTANCE),
                    entry(
                            GeneralTableOptions.ManagedConnector.FAKER,
                            () -> FakerTableTransforms.INSTANCE),
                    entry(
                            GeneralTableOptions.ManagedConnector.CONFLUENT_JDBC,
                            () -> ExternalTableTransforms.INSTANCE),
                    entry(
                            GeneralTableOptions.ManagedConnector.REST,
                            () -> ExternalTableTransforms.INSTANCE));

    /**
     * Resolves the implementation in two stages: a present-but-unparsable 'connector'
     * short-circuits to the default, and otherwise the parsed value, or the option's default value
     * when the key is absent, is looked up in TRANSFORMS. The stored Supplier is invoked only
     * after the lookup, so each call returns the singleton that supplier yields.
     */
    static TableTransforms get(ParsedOptions options) {
        // getOptionalIgnoreError is used so that a malformed 'connector' value does not abort the
        // lookup at this point.
        final Optional<GeneralTableOptions.ManagedConnector> connector =
                options.getOptionalIgnoreError(CONNECTOR);
        // Only a missing value reads as the default; one that names no ManagedConnector is
        // unregistered.
        if (connector.isEmpty() && options.toMap().containsKey(CONNECTOR.key())) {
            return DefaultTableTransforms.INSTANCE;
        }
        // getOrDefault covers a ManagedConnector that parses but has no entry in TRANSFORMS; such
        // a connector also ends up with DefaultTableTransforms.INSTANCE.
        return TRANSFORMS
                .getOrDefault(
                        connector.orElse(CONNECTOR.defaultValue()),
                        () -> DefaultTableTransforms.INSTANCE)
                .get();
    }

    /**
     * Several connectors share ExternalTableTransforms.INSTANCE, so collecting into a Set
     * collapses the same instance to one element; the eight entries yield at most three members.
     * DefaultTableTransforms is never included, because it is not a value of TRANSFORMS.
     */
    static Set<TableTransforms> getAll() {
        return TRANSFORMS.values().stream().map(Supplier::get).collect(Collectors.toSet());
    }

    /**
     * Returns one entry when the request names a connector, and one entry per registered
     * implementation otherwise. The key is compared as a raw string against CONNECTOR.key() before
     * any parsing. An unparsable or unregistered connector value therefore still produces a single
     * entry, for DefaultTableTransforms with an empty option list.
     */
    static Map<TableTransforms, List<ConfigOption<?>>> listConfigOptions(
            Map<String, String> requested) {
        final Map<TableTransforms, List<ConfigOption<?>>> result = new HashMap<>();
        final ParsedOptions options = ParsedOptions.of(requested);
        // Parsing happens via get, so a 'connector' value that fails to parse does not throw here;
        // it selects the default implementation instead.
        if (requested.containsKey(CONNECTOR.key())) {
            final TableTransforms tableTransforms = TableTransforms.get(options);
            // Wrapping in a new ArrayList gives the result map its own list, separate from the one
            // the implementation returned.
            final List<ConfigOption<?>> configOptions =
                    new ArrayList<>(tableTransforms.listPublicOptions());
            result.put(tableTransforms, configOptions);
        } else {
            // With no connector requested, the result has one key per distinct implementation from
            // getAll, not one per connector.
            final Set<TableTransforms> allTableTransforms = TableTransforms.getAll();
            for (TableTransforms tableTransforms : allTableTransforms) {
                final List<ConfigOption<?>> configOptions = tableTransforms.listPublicOptions();
                result.put(tableTransforms, configOptions);
            }
        }
        return result;
    }

    /**
     * Algorithm carried by a TransformedDistribution that applyDistribution returns.
     */
    enum DistributionAlgorithm {
        UNKNOWN,
        HASH,
        RANGE
    }

    /**
     * Result of applyDistribution that replaces the caller's bucketing. Its fields hold exactly
     * the references passed to of; bucketKeys is stored as given.
     */
    class TransformedDistribution {
        public final DistributionAlgorithm algorithm;
        public final List<String> bucketKeys;
        public final int bucketCount;

        private TransformedDistribution(
                DistributionAlgorithm algorithm, List<String> bucketKeys, int bucketCount) {
            this.algorithm = algorithm;
            this.bucketKeys = bucketKeys;
            this.bucketCount = bucketCount;
        }

        public static TransformedDistribution of(
                DistributionAlgorithm algorithm, List<String> bucketKeys, int bucketCount) {
            return new TransformedDistribution(algorithm, bucketKeys, bucketCount);
        }
    }

    /**
     * Describes one schema a schema-split hook wants stored, keyed by subject in
     * SchemaRegistryRequest.subjectToEntryRequests. equals and hashCode cover all four fields
     * through Objects.equals and Objects.hash. Two requests that both have a null recordName or
     * associationType therefore compare equal on that field.
     */
    class SchemaRegistryEntryRequest {
        public final String flinkFormat;
        public final LogicalType type;
        @Nullable public final String recordName;
        @Nullable public final String associationType;

        private SchemaRegistryEntryRequest(
                String flinkFormat,
                LogicalType type,
                @Nullable String recordName,
                @Nullable String associationType) {
            this.flinkFormat = flinkFormat;
            this.type = type;
            this.recordName = recordName;
            this.associationType = associationType;
        }

        public static SchemaRegistryEntryRequest of(
                String flinkFormat,
                LogicalType type,
                @Nullable String recordName,
                @Nullable String associationType) {
            return new SchemaRegistryEntryRequest(flinkFormat, type, recordName, associationType);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SchemaRegistryEntryRequest that = (SchemaRegistryEntryRequest) o;
            return Objects.equals(flinkFormat, that.flinkFormat)
                    && Objects.equals(type, that.type)
                    && Objects.equals(recordName, that.recordName)
                    && Objects.equals(associationType, that.associationType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(flinkFormat, type, recordName, associationType);
        }

        @Override
        public String toString() {
            // A null recordName or associationType prints as the text null inside the quotes, for
            // example recordName='null'.
            return "flinkFormat='"
                    + flinkFormat
                    + '\''
                    + ", type="
                    + type
                    + ", recordName='"
                    + recordName
                    + '\''
                    + ", associationType='"
                    + associationType
                    + '\'';
        }
    }

    /**
     * Result of applySchemaSplitForCreateTable and applySchemaSplitForAlterTable. It holds the
     * subjects to register, the physical fields that stay stored with the table, and renames for
     * bucket keys. The defaults return empty maps and the fields unchanged.
     */
    class SchemaRegistryRequest {
        // a map of subject to the schema request
        public final Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests;
        /**
         * Fields kept in the table's own stored schema after the split; the defaults pass the
         * caller's physicalFields through untouched.
         */
        public final List<RowType.RowField> storedPhysicalFields;
        // rewrites from the original bucket keys to the stored bucket keys
        public final Map<String, String> keyRewrites;

        private SchemaRegistryRequest(
                Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests,
                List<RowType.RowField> storedPhysicalFields,
                Map<String, String> keyRewrites) {
            this.subjectToEntryRequests = subjectToEntryRequests;
            this.storedPhysicalFields = storedPhysicalFields;
            this.keyRewrites = keyRewrites;
        }

        public static SchemaRegistryRequest of(
                Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests,
                List<RowType.RowField> storedPhysicalFields,
                Map<String, String> keyRewrites) {
            return new SchemaRegistryRequest(subjectToEntryRequests, storedPhysicalFields, keyRewrites);
        }

        /**
         * False for the default split results, since they pass Map.of(); callers can use it to
         * tell whether any subject has to be registered.
         */
        public boolean hasEntryRequests() {
            return !subjectToEntryRequests.isEmpty();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SchemaRegistryRequest request = (SchemaRegistryRequest) o;
            // List equality means storedPhysicalFields must match in order as well as content; the
            // two maps compare by entries regardless of order.
            return Objects.equals(subjectToEntryRequests, request.subjectToEntryRequests)
                    && Objects.equals(storedPhysicalFields, request.storedPhysicalFields)
                    && Objects.equals(keyRewrites, request.keyRewrites);
        }

        @Override
        public int hashCode() {
            return Objects.hash(subjectToEntryRequests, storedPhysicalFields, keyRewrites);
        }
    }

    /**
     * Fetches registered schemas on behalf of applySchemaSplitForAlterTable and applyDiscovery.
     * Both receive it as a parameter, so the interface itself performs no lookups.
     */
    interface SchemaProvider {

        String SR_DEFAULT_CONTEXT = ".";

        /**
         * Input and output are keyed by the same ConfigOption<String>, so callers can match the
         * fetched entries back to the option that named the subjects. A failure surfaces as the
         * checked DiscoveryException.
         */
        Map<ConfigOption<String>, List<SchemaRegistryEntry>> fetchSchemas(
                Map<ConfigOption<String>, SubjectsWithAssociationInfo> subjectsByOption,
                ErrorHandling errorHandling)
                throws DiscoveryException;

        /** How failures during schema fetching are treated. */
        enum ErrorHandling {
            STRICT,

            LENIENT
        }
    }

    /**
     * Describes one fetched schema as returned by SchemaProvider.fetchSchemas, grouped per option.
     * All fields are assigned once in the constructor and exposed as public finals.
     */
    class SchemaRegistryEntry {
        public final String subject;
        public final int id;
        public final String flinkFormat;
        public final LogicalTypeWithDefaults type;
        // Whether the schema should be kept wrapped in a single column or not
        public final boolean shouldWrapWithSingleField;

        /**
         * Stored as a plain reference; the constructor performs no null check on it or on the
         * other String fields.
         */
        public final String schemaName;

        public final String schemaRegistryUrl;

        public final String logicalSchemaRegistryCluster;

        /** Whether the schema is referencing other schemas or not. */
        public final boolean hasSchemaReferences;

        private SchemaRegistryEntry(
                String subject,
                int id,
                String flinkFormat,
                LogicalTypeWithDefaults type,
                boolean shouldWrapWithSingleField,
                String schemaName,
                String schemaRegistryUrl,
                String logicalSchemaRegistryCluster,
                boolean hasSchemaReferences) {
            this.subject = subject;
            this.id = id;
            this.flinkFormat = flinkFormat;
            this.type = type;
            this.shouldWrapWithSingleField = shouldWrapWithSingleField;
            this.schemaName = schemaName;
            this.schemaRegistryUrl = schemaRegistryUrl;
            this.logicalSchemaRegistryCluster = logicalSchemaRegistryCluster;
            this.hasSchemaReferences = hasSchemaReferences;
        }

        public static SchemaRegistryEntry of(
                String subject,
                int id,
                String flinkFormat,
                LogicalTypeWithDefaults type,
                boolean shouldWrapWithSingleField,
                String schemaName,
                String schemaRegistryUrl,
                String logicalSchemaRegistryCluster,
                boolean hasSchemaReferences) {
            return new SchemaRegistryEntry(
                    subject,
                    id,
                    flinkFormat,
                    type,
                    shouldWrapWithSingleField,
                    schemaName,
                    schemaRegistryUrl,
                    logicalSchemaRegistryCluster,
                    hasSchemaReferences);
        }

        /**
         * Prints only subject, id and flinkFormat. The type, URLs, cluster and flags are left out,
         * so two entries can print identically while differing in those fields.
         */
        @Override
        public String toString() {
            return "SchemaRegistryEntry{"
                    + "subject='"
                    + subject
                    + ", id="
                    + id
                    + ", flinkFormat='"
                    + flinkFormat
                    + '\''
                    + '}';
        }
    }

    /**
     * Result of applyDiscovery. The default fills it from the stored values with an empty
     * defaultValues map. Unlike the other value classes it has no equals or hashCode, so instances
     * compare by identity.
     */
    class SchemaParts {
        public final List<RowField> physicalFields;

        /**
         * Nullable because the stored bucket count passed to applyDiscovery may be null, and the
         * default passes it through as it is.
         */
        @Nullable public final Integer bucketCount;

        public final List<String> bucketKeys;

        @Nullable public final String constraintName;

        public final List<String> primaryKeys;

        // default values by field index path
        public final Map<List<Integer>, Object> defaultValues;

        /**
         * The default discovery returns storedWatermarkDefs unchanged.
         */
        public final List<WatermarkDef> watermarkDefs;

        private SchemaParts(
                List<RowField> physicalFields,
                @Nullable Integer bucketCount,
                List<String> bucketKeys,
                @Nullable String constraintName,
                List<String> primaryKeys,
                Map<List<Integer>, Object> defaultValues,
                List<WatermarkDef> watermarkDefs) {
            this.physicalFields = physicalFields;
            this.bucketCount = bucketCount;
            this.bucketKeys = bucketKeys;
            this.constraintName = constraintName;
            this.primaryKeys = primaryKeys;
            this.defaultValues = defaultValues;
            this.watermarkDefs = watermarkDefs;
        }

        public static SchemaParts of(
                List<RowField> physicalFields,
                @Nullable Integer bucketCount,
                List<String> bucketKeys,
                @Nullable String constraintName,
                List<String> primaryKeys,
                Map<List<Integer>, Object> defaultValues,
                List<WatermarkDef> watermarkDefs) {
            return new SchemaParts(
                    physicalFields,
                    bucketCount,
                    bucketKeys,
                    constraintName,
                    primaryKeys,
                    defaultValues,
                    watermarkDefs);
        }
    }

    /**
     * One metadata column an implementation declares through getInternalMetadata; the interface
     * default and DefaultTableTransforms both declare none.
     */
    class InternalMetadata {
        public final String key;
        public final DataType dataType;

        private InternalMetadata(String key, DataType dataType) {
            this.key = key;
            this.dataType = dataType;
        }

        public static InternalMetadata of(String key, DataType dataType) {
            return new InternalMetadata(key, dataType);
        }
    }

    // --------------------------------------------------------------------------------------------

    class WatermarkDef {
        /**
         * Column the watermark is defined on; toString places it after WATERMARK FOR.
         */
        public final String attribute;

        public final String watermarkExpression;

        private WatermarkDef(String attribute, String watermarkExpression) {
            this.attribute = attribute;
            this.watermarkExpression = watermarkExpression;
        }

        public static WatermarkDef of(String attribute, String watermarkExpression) {
            return new WatermarkDef(attribute, watermarkExpression);
        }

        /**
         * Renders as DDL text. For example, attribute ts and expression ts - INTERVAL '5' SECOND
         * give WATERMARK FOR ts AS ts - INTERVAL '5' SECOND.
         */
        @Override
        public String toString() {
            return String.format("WATERMARK FOR %s AS %s", this.attribute, this.watermarkExpression);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            WatermarkDef that = (WatermarkDef) o;
            return Objects.equals(attribute, that.attribute)
                    && Objects.equals(watermarkExpression, that.watermarkExpression);
        }

        /**
         * Combines both fields as 31 * hash(attribute) + hash(watermarkExpression), with a null
         * field hashing to 0. It matches equals, which compares the same two fields.
         */
        @Override
        public int hashCode() {
            int result = Objects.hashCode(attribute);
            result = 31 * result + Objects.hashCode(watermarkExpression);
            return result;
        }
    }

    /**
     * Checked wrapper that only carries a cause. It is declared on fetchSchemas,
     * applySchemaSplitForAlterTable and applyDiscovery, so callers of those must handle it.
     */
    class DiscoveryException extends Exception {
        public DiscoveryException(Throwable cause) {
            super(cause);
        }
    }

    // --------------------------------------------------------------------------------------------

    class DropParts {
        /**
         * Shared result of the default applyBeforeDrop; its list is immutable and holds no
         * subjects.
         */
        public static final DropParts EMPTY = new DropParts(List.of());

        private final List<String> qualifiedSubjects;

        private DropParts(List<String> qualifiedSubjects) {
            this.qualifiedSubjects = qualifiedSubjects;
        }

        public static DropParts of(List<String> qualifiedSubjects) {
            return new DropParts(qualifiedSubjects);
        }

        public List<String> qualifiedSubjects() {
            return qualifiedSubjects;
        }

        /**
         * Compares list contents, so DropParts.of(List.of()) equals EMPTY even though it is a
         * different object.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DropParts dropParts = (DropParts) o;
            return Objects.equals(qualifiedSubjects, dropParts.qualifiedSubjects);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(qualifiedSubjects);
        }
    }

    /**
     * Names the subjects fetchSchemas should look up for one option, optionally with a resource
     * id, association type and record-name-strategy flag. The overloads of of fill the omitted
     * values with null and false.
     */
    class SubjectsWithAssociationInfo {
        public final List<String> subjects;

        @Nullable public final String resourceId;

        @Nullable public final String associationType;

        public final boolean isRecordNameStrategy;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SubjectsWithAssociationInfo that = (SubjectsWithAssociationInfo) o;
            // Objects.equals on the boolean autoboxes both sides, which makes it the same as
            // comparing the two primitives.
            return Objects.equals(subjects, that.subjects)
                    && Objects.equals(resourceId, that.resourceId)
                    && Objects.equals(associationType, that.associationType)
                    && Objects.equals(isRecordNameStrategy, that.isRecordNameStrategy);
        }

        @Override
        public int hashCode() {
            return Objects.hash(subjects, resourceId, associationType, isRecordNameStrategy);
        }

        private SubjectsWithAssociationInfo(
                List<String> subjects,
                @Nullable String resourceId,
                @Nullable String associationType,
                boolean isRecordNameStrategy) {
            this.subjects = subjects;
            this.resourceId = resourceId;
            this.associationType = associationType;
            this.isRecordNameStrategy = isRecordNameStrategy;
        }

        public static SubjectsWithAssociationInfo of(
                List<String> subjects,
                @Nullable String resourceId,
                @Nullable String associationType,
                boolean isRecordNameStrategy) {
            return new SubjectsWithAssociationInfo(
                    subjects, resourceId, associationType, isRecordNameStrategy);
        }

        /**
         * Same as the four-argument form with isRecordNameStrategy false.
         */
        public static SubjectsWithAssociationInfo of(
                List<String> subjects, @Nullable String resourceId, @Nullable String associationType) {
            return new SubjectsWithAssociationInfo(subjects, resourceId, associationType, false);
        }

        /**
         * Subjects only: resourceId and associationType are null and isRecordNameStrategy is
         * false.
         */
        public static SubjectsWithAssociationInfo of(List<String> subjects) {
            return new SubjectsWithAssociationInfo(subjects, null, null, false);
        }

        /**
         * Record-name-strategy flag without association info; resourceId and associationType are
         * null.
         */
        public static SubjectsWithAssociationInfo of(List<String> subjects, boolean isRecordNameStrategy) {
            return new SubjectsWithAssociationInfo(subjects, null, null, isRecordNameStrategy);
        }

        public boolean isRecordNameStrategy() {
            return isRecordNameStrategy;
        }

        @Nullable
        public String getResourceId() {
            return resourceId;
        }

        @Nullable
        public String getAssociationType() {
            return associationType;
        }

        public List<String> getSubjects() {
            return subjects;
        }
    }

    // --------------------------------------------------------------------------------------------

    boolean supportsCreateTable();

    /**
     * DefaultTableTransforms answers false.
     */
    boolean supportsAlterTable();

    /**
     * Feeds listConfigOptions, which puts this list in its result under this implementation.
     */
    List<ConfigOption<?>> listPublicOptions();

    /**
     * The default declares no internal metadata columns.
     */
    default List<InternalMetadata> getInternalMetadata() {
        return List.of();
    }

    /**
     * Used by applyBeforeDynamicTableFactory to decide which keys survive. It accepts a key when
     * the predicate returns true.
     */
    default Predicate<String> getPublicOptionsFilter() {
        return GeneralPublicOptionsPredicate.INSTANCE;
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Performs a transformation of the given bucketing parameters. Can return a more tailored
     * distribution.
     *
     * @return transformed distribution, or empty if the distribution stays as it is
     */
    default Optional<TransformedDistribution> applyDistribution(
            List<String> primaryKeys,
            List<String> bucketKeys,
            String algorithm,
            int bucketCount) {
        // no need to modify the distribution
        return Optional.empty();
    }

    /**
     * Called during CREATE TABLE for user-provided options.
     *
     * @param tableName Table identifier.
     * @param options Mutable options provided with the CREATE TABLE statement.
     * @param physicalFields Physical fields.
     * @param primaryKeys Current primary key columns.
     * @param bucketKeys Current bucket key columns.
     * @param featureFlags Feature flags.
     */
    default void applyOptionsForCreateTable(
            String tableName,
            ParsedOptions options,
            List<RowField> physicalFields,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {}

    /**
     * Called during ALTER TABLE for user-provided options.
     *
     * <p>See {@link #applyOptionsForCreateTable} for more information.
     */
    default void applyOptionsForAlterTable(
            String tableName,
            ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowField> oldPhysicalFields,
            List<RowField> physicalFields,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {}

    /**
     * Called during CREATE TABLE to split the schema into the parts stored in Schema Registry.
     *
     * @param tableName Table name.
     * @param options Table options.
     * @param physicalFields Physical fields.
     * @param bucketKeys Bucket key columns.
     * @param featureFlags Feature flags.
     * @return The schema registry request; by default no entries and the unchanged fields.
     */
    default SchemaRegistryRequest applySchemaSplitForCreateTable(
            String tableName,
            ParsedOptions options,
            List<RowField> physicalFields,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // Leaves everything in place: no subjects to register, the caller's fields unchanged and
        // no bucket key rewrites.
        return SchemaRegistryRequest.of(Map.of(), physicalFields, Map.of());
    }

    /**
     * Called during ALTER TABLE to split the schema into the parts stored in Schema Registry.
     *
     * <p>See {@link #applySchemaSplitForCreateTable} for more information.
     */
    default SchemaRegistryRequest applySchemaSplitForAlterTable(
            String tableName,
            ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowField> physicalFields,
            List<String> bucketKeys,
            SchemaProvider schemaProvider,
            TableFeatureFlags featureFlags)
            throws DiscoveryException {
        // Same pass-through as for CREATE TABLE; the default never consults the schema provider,
        // so it never throws DiscoveryException.
        return SchemaRegistryRequest.of(Map.of(), physicalFields, Map.of());
    }

    /** Applies defaults for options that should be explicitly represented in the metadata. */
    default void applyMetastoreDefaults(ParsedOptions options, ParsedOptions defaultOptions) {}

    /** Can perform final adjustment or normalization of options before the table request. */
    default void applyBeforeTableRequest(ParsedOptions options) {}

    /**
     * Discovers the schema parts of a table. By default, returns the stored parts without
     * default values.
     */
    default SchemaParts applyDiscovery(
            ParsedOptions options,
            ParsedOptions topicOptions,
            SchemaProvider schemaProvider,
            List<RowField> storedPhysicalFields,
            Set<String> storedNonPhysicalFields,
            @Nullable Integer storedBucketCount,
            List<String> storedBucketKeys,
            @Nullable String storedConstraintName,
            List<String> storedPrimaryKeys,
            List<WatermarkDef> storedWatermarkDefs,
            TableFeatureFlags featureFlags)
            throws DiscoveryException {
        // Returns the stored values unchanged. storedNonPhysicalFields, the options and the schema
        // provider are ignored, and no default values are reported.
        return SchemaParts.of(
                storedPhysicalFields,
                storedBucketCount,
                storedBucketKeys,
                storedConstraintName,
                storedPrimaryKeys,
                Map.of(),
                storedWatermarkDefs);
    }

    /** Called before DROP TABLE; returns the parts to delete. */
    default DropParts applyBeforeDrop(String tableName, ParsedOptions options) {
        // Nothing to delete by default, so callers get the shared EMPTY instance.
        return DropParts.EMPTY;
    }

    /**
     * Called before the dynamic table factory.
     *
     * <p>Fails if the original options contain non-public options, otherwise restores the
     * original options.
     */
    default void applyBeforeDynamicTableFactory(
            ParsedOptions originalOptions, ParsedOptions options) {
        // remove all non-public options
        options.removeAllExcept(getPublicOptionsFilter());

        // Both sides are compared as string maps taken after the removal above. Any key the filter
        // dropped makes them differ. For example, original {connector=c, k=v} where the filter
        // rejects k leaves options as {connector=c}. The maps are then unequal and the call throws
        // before anything is restored.
        final Map<String, String> originalOptionsMap = originalOptions.toMap();
        final Map<String, String> optionsMap = options.toMap();
        if (!optionsMap.equals(originalOptionsMap)) {
            throw new IllegalArgumentException(
                    String.format(
                            "Dynamic options are not supported for 'connector' = '%s'.",
                            originalOptions.get(CONNECTOR)));
        }

        // restore original options
        options.putAllIfNotExists(originalOptions);
    }

    /**
     * Called before creating a compiled plan.
     *
     * @param options Mutable options.
     * @param uniqueId Unique identifier.
     * @param watermarkVersion Version of the watermark implementation.
     */
    default void applyBeforeCompiledPlan(
            ParsedOptions options,
            String uniqueId,
            @Nullable GeneralTableOptions.SourceWatermarkVersion watermarkVersion) {}

    /** Returns the error log target if enabled. */
    default Optional<String> getErrorLogTargetIfEnabled(ParsedOptions options) {
        // No error log target unless an implementation overrides this.
        return Optional.empty();
    }

    // --------------------------------------------------------------------------------------------

    class DefaultTableTransforms implements TableTransforms {

        /**
         * Private singleton returned by get for any connector that is absent, unparsable or
         * unregistered; it is not in TRANSFORMS, so getAll never yields it.
         */
        private static final DefaultTableTransforms INSTANCE = new DefaultTableTransforms();

        @Override
        public boolean supportsCreateTable() {
            // Reports no CREATE TABLE support for connectors resolved to this fallback.
            return false;
        }

        @Override
        public boolean supportsAlterTable() {
            // Reports no ALTER TABLE support for connectors resolved to this fallback.
            return false;
        }

        @Override
        public List<ConfigOption<?>> listPublicOptions() {
            // Empty, so listConfigOptions reports no public options for a connector that resolves
            // here.
            return Collections.emptyList();
        }

        /**
         * Returns the same empty list as the interface default.
         */
        @Override
        public List<InternalMetadata> getInternalMetadata() {
            return List.of();
        }
    }
}
