/*
 * Works out the key and value formats of a Kafka-backed table from Schema Registry and rewrites
 * the table options to match. derive builds subjects from user subject names or from topic-key and
 * topic-value defaults, and fetches schemas leniently. It then trims user subject lists to
 * subjects whose registry format matches, and rewrites each format option in place to a Debezium
 * registry format, a plain registry format with URL, schema ids and cluster, or raw. The
 * per-format entries are kept in a map, and the Debezium path replaces the value entry with a
 * flattened one. validateFormatsForAlterTable instead fetches strictly, and only for formats whose
 * subjects changed.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.format.PublicDebeziumFormats;
import io.confluent.flink.catalog.validation.format.PublicRawFormat;
import io.confluent.flink.catalog.validation.format.PublicSchemaRegistryFormats;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions.ManagedChangelogMode;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.TableTransforms.DiscoveryException;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaProvider;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntry;
import io.confluent.flink.catalog.validation.table.TableTransforms.SubjectsWithAssociationInfo;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;
import io.confluent.flink.config.format.GeneralFormatOptions;
import io.confluent.flink.config.format.registry.JsonFormatOptions;
import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;

public class ConfluentTableFormatParts {

    /**
     * Fetched registry entries per format option; applyFormat may replace the value-format list
     * with a single Debezium-adapted entry.
     */
    private final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects;
    private ConfluentTableFormatParts(
            Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects) {
        // Copied into a HashMap that this instance owns, so the Debezium replacement writes into
        // this map and not into the provider's result.
        this.formatToSubjects = new HashMap<>(formatToSubjects);
    }

    public Map<ConfigOption<String>, List<SchemaRegistryEntry>> getFormatToSubjects() {
        // Only the map is wrapped; the entry lists are returned as stored.
        return Collections.unmodifiableMap(this.formatToSubjects);
    }

    /**
     * Order matters: subject-name lists are trimmed before applyFormat runs, because
     * replaceWithSchemaRegistryFormat copies the current subject-name option into the format's
     * subject-names string. The key format is handled before the value format. isInferred makes
     * empty formats fall back to raw and lets the Debezium path rewrite the changelog mode.
     */
    static ConfluentTableFormatParts derive(
            boolean isInferred,
            ParsedOptions options,
            SchemaProvider schemaProvider,
            TableFeatureFlags featureFlags) throws DiscoveryException {
        // The topic name feeds the default subject names; the topic id is passed on as the
        // resource id that only default subjects carry.
        final Map<ConfigOption<String>, SubjectsWithAssociationInfo> formatToSubjects =
            deriveSchemaRegistrySubjects(
                options,
                options.get(ConfluentTableOptions.CONFLUENT_KAFKA_TOPIC),
                options.get(ConfluentTableOptions.CONFLUENT_KAFKA_TOPIC_ID));
        // Lenient fetch, unlike the strict one used for ALTER; a format left with no entries is
        // handled later by the raw fallback in applyFormat.
        final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToEntries =
                schemaProvider.fetchSchemas(formatToSubjects, SchemaProvider.ErrorHandling.LENIENT);
        // Drops user-given subject names that did not resolve to an entry of the declared format.
        applySubjectNames(ConfluentTableOptions.KEY_FORMAT, options, formatToEntries);
        applySubjectNames(ConfluentTableOptions.VALUE_FORMAT, options, formatToEntries);

        final ConfluentTableFormatParts confluentTableFormatParts =
                new ConfluentTableFormatParts(formatToEntries);
        confluentTableFormatParts.applyFormat(
                isInferred,
                options,
                ConfluentTableOptions.KEY_FORMAT,
                featureFlags);
        confluentTableFormatParts.applyFormat(
                isInferred,
                options,
                ConfluentTableOptions.VALUE_FORMAT,
                featureFlags);
        return confluentTableFormatParts;
    }

    /**
     * Fetches the schemas with strict error handling for every format whose subjects differ
     * between the old and the new options.
     */
    static void validateFormatsForAlterTable(
            ParsedOptions oldOptions,
            ParsedOptions newOptions,
            SchemaProvider schemaProvider,
            String tableName) throws DiscoveryException {
        // Old and new subjects are built with the same old topic id and the same table-name
        // defaults, so they can differ only through changed options.
        Map<ConfigOption<String>, SubjectsWithAssociationInfo> schemasToCheck =
                new HashMap<>();
        String resourceId = oldOptions.get(ConfluentTableOptions.CONFLUENT_KAFKA_TOPIC_ID);
        getSubjectsToValidate(
            oldOptions,
            newOptions,
            ConfluentTableOptions.KEY_FORMAT,
                    tableName + "-key",
                resourceId)
            .ifPresent(subjects ->
                    schemasToCheck.put(ConfluentTableOptions.KEY_FORMAT, subjects));
        getSubjectsToValidate(
            oldOptions,
            newOptions,
            ConfluentTableOptions.VALUE_FORMAT,
                    tableName + "-value",
                    resourceId)
            .ifPresent(subjects ->
                    schemasToCheck.put(ConfluentTableOptions.VALUE_FORMAT, subjects));
        // No registry call is made when neither the key subjects nor the value subjects changed.
        if (!schemasToCheck.isEmpty()) {
            // The result is discarded; the call is made only for the checks of STRICT error
            // handling, so that a failure stops the alter.
            schemaProvider.fetchSchemas(schemasToCheck, SchemaProvider.ErrorHandling.STRICT);
        }
    }


    /**
     * Derives subjects from both option sets and returns the new ones only when
     * SubjectsWithAssociationInfo.equals reports a difference; for example, changing value subject
     * names from [a] to [b] returns [b], while unchanged options return empty.
     */
    private static Optional<SubjectsWithAssociationInfo> getSubjectsToValidate(
            ParsedOptions oldOptions,
            ParsedOptions newOptions,
            ConfigOption<String> formatOption,
            String defaultSubjectName,
            @Nullable String resourceId) {
        final SubjectsWithAssociationInfo oldSubjectsWithAssociationInfo =
            deriveSchemaRegistrySubjects(
            oldOptions, formatOption, defaultSubjectName, resourceId);
        final SubjectsWithAssociationInfo newSubjectsWithAssociationInfo =
            deriveSchemaRegistrySubjects(
                newOptions, formatOption, defaultSubjectName, resourceId);
        if (!oldSubjectsWithAssociationInfo.equals(newSubjectsWithAssociationInfo)) {
            return Optional.of(newSubjectsWithAssociationInfo);
        }

        return Optional.empty();
    }

    /**
     * Always yields entries for both key and value, using topicName-key and topicName-value as
     * defaults; for example, topic orders gives orders-key and orders-value.
     */
    private static Map<ConfigOption<String>, SubjectsWithAssociationInfo>
    deriveSchemaRegistrySubjects(
            ParsedOptions options,
            String topicName,
            @Nullable String resourceId) {
        final Map<ConfigOption<String>, SubjectsWithAssociationInfo> subjects = new HashMap<>();
        subjects.put(ConfluentTableOptions.KEY_FORMAT, deriveSchemaRegistrySubjects(
            options,
                ConfluentTableOptions.KEY_FORMAT,
            topicName + "-key",
            resourceId));
        subjects.put(ConfluentTableOptions.VALUE_FORMAT, deriveSchemaRegistrySubjects(
            options,
                ConfluentTableOptions.VALUE_FORMAT,
            topicName + "-value",
                resourceId));
        return subjects;
    }


    private static SubjectsWithAssociationInfo deriveSchemaRegistrySubjects(
            ParsedOptions options,
            ConfigOption<String> format,
            String defaultSubjectName,
            @Nullable String resourceId) {

        // A missing format option counts as a registry format through orElse(true), so a table
        // without an explicit format still gets subjects derived; only an explicit non-registry
        // format returns an empty list.
        if (!options.getOptional(format)
                .map(ConfluentTableOptions.SCHEMA_REGISTRY_FORMATS::contains)
                .orElse(true)) {
            // we only care about schema registry format like avro or proto, so
            // if this is not a registry format skip subject information parsing.
            return SubjectsWithAssociationInfo.of(Collections.emptyList());
        }

        // Null for any option other than the key or value format.
        final String associationType = determineAssociationType(format);
        final List<String> subjects = new ArrayList<>();
        final List<String> currentSubjectNames = ConfluentTableOptions.getSubjectNames(options, format);
        // User-given subject names replace the default entirely; the default is used only when
        // none are set.
        final List<String> subjectNames =
                currentSubjectNames.isEmpty() ? List.of(defaultSubjectName) : currentSubjectNames;

        final Optional<String> schemaContext = getSchemaContext(options, format);
        // With a schema context set, each subject is qualified through asQualifiedSubject;
        // otherwise it is used as written.
        for (String subjectName : subjectNames) {
            if (schemaContext.isPresent()) {
                subjects.add(ConfluentTableOptions.asQualifiedSubject(schemaContext.get(), subjectName));
            } else {
                subjects.add(subjectName);
            }
        }

        // User-named subjects are flagged true and carry no association data; only the default
        // subject carries the resource id and the key or value association type.
        if (!currentSubjectNames.isEmpty()) {
            return SubjectsWithAssociationInfo.of(subjects, true);
        } else {
            return SubjectsWithAssociationInfo.of(subjects, resourceId, associationType);
        }
    }

    private static Optional<String> getSchemaContext(
            ParsedOptions options, ConfigOption<String> format) {
        // The context option's key depends on the format, so it is resolved through
        // ConfluentTableOptions before lookup.
        final ConfigOption<String> schemaContextOption =
                ConfluentTableOptions.getSchemaContextOption(options, format);
        return options.getOptional(schemaContextOption);
    }

    private static String determineAssociationType(ConfigOption<String> format) {
        if (ConfluentTableOptions.KEY_FORMAT.equals(format)) {
            return "key";
        } else if (ConfluentTableOptions.VALUE_FORMAT.equals(format)) {
            return "value";
        } else {
            return null;
        }
    }

    private static void applySubjectNames(
            ConfigOption<String> formatOption,
            ParsedOptions options,
            Map<ConfigOption<String>, List<TableTransforms.SchemaRegistryEntry>> formatToEntries
    ) {
        final ConfigOption<List<String>> subjectNameOption =
                ConfluentTableOptions.getSubjectNameOption(options, formatOption);
        if (!options.has(subjectNameOption)) {
            // subject name option not provided by the user, leave it unset
            return;
        }

        // Indexes every fetched entry, key and value alike, by subject; Collectors.toMap throws
        // IllegalStateException if the same subject appears in both lists.
        final Map<String, SchemaRegistryEntry> subjectNames2SchemaRegistryEntry =
                formatToEntries.values().stream().flatMap(Collection::stream)
                        .collect(Collectors.toMap(t -> t.subject, Function.identity()));
        final String format = options.get(formatOption);
        // Overwrites the option with the filtered list; if every name is dropped an empty list is
        // stored, and the option is not removed.
        options.set(
                subjectNameOption,
                options.get(subjectNameOption).stream()
                        .filter(t -> {
                            final SchemaRegistryEntry sre = subjectNames2SchemaRegistryEntry.get(t);
                            // Names the fetch returned nothing for are dropped.
                            if (sre == null) {
                                return false;
                            }
                            // A subject that exists but whose entry has a different flinkFormat
                            // than the declared format is also dropped.
                            return Objects.equals(sre.flinkFormat, format);
                        })
                        .collect(Collectors.toList()));
    }

    private static Optional<String> unwrapSchemaContext(String subject) {
        // a qualified subject has three ':'-separated parts with the context in the middle;
        // "." stands for the default context
        final String[] parts = subject.split(":");
        // For example, ":ctx:orders-value" splits into ["", "ctx", "orders-value"] and yields ctx;
        // subjects that split into any other number of parts count as having no context.
        if (parts.length == 3) {
            final String ctx = parts[1];
            if (".".equals(ctx)) {
                return Optional.empty();
            }
            return Optional.of(ctx);
        }

        return Optional.empty();
    }

    private void applyFormat(
            boolean isInferred,
            ParsedOptions options,
            ConfigOption<String> formatOption,
            TableFeatureFlags featureFlags) {
        // Entries come from this instance's map, so the value format sees the entries as they
        // stand after the key format was processed.
        final List<SchemaRegistryEntry> entries = formatToSubjects.get(formatOption);
        if (entries != null && !entries.isEmpty()) {
            // The Debezium check comes first; it can only succeed for the value format with
            // exactly one entry.
            if (isDebeziumFormat(options, formatOption, entries, featureFlags)) {
                // debezium schema: unwrap the row type and switch to the matching
                // debezium registry format
                replaceWithDebeziumFormat(
                    isInferred,
                    options,
                    formatOption,
                    entries,
                    formatToSubjects,
                    featureFlags);
            } else {
                // there is schema as well as subject(s) for a given format,
                // so we should auto-select the schema registry format here
                replaceWithSchemaRegistryFormat(
                        options,
                        formatOption,
                        entries,
                        featureFlags.getConfiguration());
            }
        } else if (isInferred || isSchemaRegistryFormat(options, formatOption)) {
            // either no subject or no schema found, or original format was for schema registry format
            // so make sure that we fall back to the raw format
            replaceWithRawFormat(options, formatOption);
        }
    }

    /**
     * Copies a feature-flag value into the format-scoped key, built from Flink's format prefix for
     * flinkFormat plus the option key; an unset flag writes nothing, so the format's own default
     * applies.
     */
    private static void setFormatOptionFromFeatureFlags(
            ConfigOption<String> formatSpecifierOption, ConfigOption<?> formatOption,
            String flinkFormat, ParsedOptions options, ReadableConfig featureFlagConfigs) {
        final Optional<?> featureFlagValueOpt = featureFlagConfigs.getOptional(formatOption);
        if (featureFlagValueOpt.isEmpty()) {
            return;
        }
        final String prefix = FactoryUtil.getFormatPrefix(formatSpecifierOption, flinkFormat);
        options.setString(prefix + formatOption.key(), featureFlagValueOpt.get().toString());
    }

    private static boolean isJsonFormat(
            ParsedOptions options, ConfigOption<String> formatOption) {
        // Called after the format option was reset to the fetched flinkFormat, so it tests the
        // registry format now in effect.
        if (options.has(formatOption)) {
            return ConfluentTableOptions.JSON_FORMATS.contains(options.get(formatOption));
        }
        return false;
    }

    private static boolean isDebeziumFormat(
            ParsedOptions options,
            ConfigOption<String> formatOption,
            List<SchemaRegistryEntry> entries,
            TableFeatureFlags featureFlags) {
        // With the Debezium feature off, no format is ever treated as Debezium.
        if (!featureFlags.isDebeziumFormatEnabled()) {
            return false;
        }
        // Key formats and value formats with several entries are never Debezium.
        if (!formatOption.equals(ConfluentTableOptions.VALUE_FORMAT) || entries.size() != 1) {
            return false;
        }
        // An explicit format decides alone: a declared Debezium format forces the Debezium path,
        // and any other declared format rules it out.
        if (options.has(formatOption)) {
            return ConfluentTableOptions.DEBEZIUM_FORMATS.contains(options.get(formatOption));
        }

        // Without an explicit format, auto-detection runs only for topics created after the
        // flagged inference date.
        if (ConfluentTableOptions.getTopicCreationTime(options)
                .isAfter(featureFlags.getInferDebeziumFormatDate())) {
            return autoDiscoverDebeziumFormat(entries);
        }
        return false;
    }

    // Decide if the schema is in debezium format based on data in the schema registry, when the
    // format is not explicitly specified.
    private static boolean autoDiscoverDebeziumFormat(List<SchemaRegistryEntry> entries) {
        // Only the first entry is inspected; isDebeziumFormat has already ensured there is exactly
        // one.
        final SchemaRegistryEntry registryEntry = entries.get(0);
        // Entries flagged for single-field wrapping are never treated as Debezium.
        if (registryEntry.shouldWrapWithSingleField) {
            return false;
        }

        if (!registryEntry.type.getLogicalType().is(LogicalTypeRoot.ROW)) {
            return false;
        }

        // Find if all defined fields are present from the minimal schema definition
        final RowType rowType = (RowType) registryEntry.type.getLogicalType();
        final Set<String> topLevelFields = new HashSet<>(rowType.getFieldNames());
        final Set<String> payloadFields;
        // Schema-embedded envelopes hold the change fields inside the payload row, so those fields
        // are checked there; otherwise the top-level fields are checked.
        if (topLevelFields.containsAll(PublicDebeziumFormats.DEBEZIUM_SCHEMA_EMBEDDED_FORMAT_FIELDS)) {
            // Nested fields
            final LogicalType payloadFieldType =
                    rowType.getTypeAt(rowType.getFieldIndex(PublicDebeziumFormats.PAYLOAD_FIELD));
            if (!payloadFieldType.is(LogicalTypeRoot.ROW)) {
                return false;
            }

            final RowType payloadRowType = (RowType) payloadFieldType;
            payloadFields = new HashSet<>(payloadRowType.getFieldNames());
        } else {
            payloadFields = topLevelFields;
        }

        // Only the required fields are checked, other fields may be of any type
        return payloadFields.containsAll(PublicDebeziumFormats.DEBEZIUM_FORMAT_REQUIRED_FIELDS);
    }

    /**
     * Returns the flattened row type, or null when the row is not a recognized envelope; on null
     * the caller keeps the original entry.
     */
    @Nullable
    private static LogicalType extractRowTypeFromDebeziumFormat(
            boolean isInferred,
            ParsedOptions options,
            RowType rowType,
            ManagedChangelogMode changelogMode,
            TableFeatureFlags featureFlags) {

        final Set<String> fieldNames = new HashSet<>(rowType.getFieldNames());
        // Full envelope: the table row becomes the type of the after field.
        if (fieldNames.containsAll(PublicDebeziumFormats.DEBEZIUM_FORMAT_REQUIRED_FIELDS)) {
            if (isInferred) {
                // Inferred tables are switched to RETRACT unless they are UPSERT and the topic was
                // created after the compacted-inference date; for example, an UPSERT topic created
                // before that date still becomes RETRACT.
                final boolean isUpsertCompactedTable =
                        changelogMode == ManagedChangelogMode.UPSERT
                                && ConfluentTableOptions.getTopicCreationTime(options)
                                        .isAfter(
                                                featureFlags
                                                        .getInferDebeziumFormatCompactedDate());
                if (!isUpsertCompactedTable) {
                    options.set(GeneralTableOptions.CHANGELOG_MODE, ManagedChangelogMode.RETRACT);
                }
            }
            // flatten the type
            return rowType.getTypeAt(rowType.getFieldIndex(PublicDebeziumFormats.AFTER_FIELD));
        } else if (fieldNames.contains(PublicDebeziumFormats.AFTER_ONLY_DELETED_FIELD)) {
            // flattened records marked with a __deleted field
            if (changelogMode == ManagedChangelogMode.RETRACT) {
                // In RETRACT mode the flattened form is not used, and null keeps the original
                // entry.
                return null;
            }
            if (isInferred) {
                // Inferred tables are switched to UPSERT; explicitly set modes other than RETRACT
                // are kept.
                options.set(GeneralTableOptions.CHANGELOG_MODE, ManagedChangelogMode.UPSERT);
            }
            // Drops only the marker field; the remaining fields keep their order and types.
            return new RowType(
                    rowType.getFields().stream()
                            .filter(
                                    f ->
                                            !f.getName()
                                                    .equals(
                                                            PublicDebeziumFormats
                                                                    .AFTER_ONLY_DELETED_FIELD))
                            .collect(Collectors.toList()));
        }
        // Rows with neither the required envelope fields nor the marker field are not converted.
        return null;
    }

    private static boolean isSchemaRegistryFormat(
            ParsedOptions options, ConfigOption<String> formatOption) {
        return options.has(formatOption)
                && ConfluentTableOptions.SCHEMA_REGISTRY_FORMATS.contains(options.get(formatOption));
    }

    /**
     * Removes every option scoped under the old format's prefix before switching to raw, so
     * registry options such as url or schema-id do not remain; when no format was set, only the
     * format option is written.
     */
    public static void replaceWithRawFormat(ParsedOptions options, ConfigOption<String> formatOption) {
        options.getOptional(formatOption)
                .ifPresent(f -> options.removeByPrefix(FactoryUtil.getFormatPrefix(formatOption, f)));
        options.set(formatOption, PublicRawFormat.IDENTIFIER);
    }

    private static void replaceWithSchemaRegistryFormat(
            ParsedOptions options,
            ConfigOption<String> formatOption,
            List<SchemaRegistryEntry> schemaEntries,
            ReadableConfig featureFlagConfigs) {

        // the first entry provides the subject, url and cluster
        final SchemaRegistryEntry schemaEntry = schemaEntries.get(0);

        // The context comes from the first entry's subject only, and it decides the URL suffix and
        // the schema-context option.
        final Optional<String> schemaContext = unwrapSchemaContext(schemaEntry.subject);

        // With a context, each registry URL gets /contexts/<ctx> appended; for example, "u1, u2"
        // with context ctx becomes "u1/contexts/ctx,u2/contexts/ctx", blank parts are dropped, and
        // a single URL is suffixed as is without trimming.
        final String schemaRegistryUrl =
                schemaContext
                        .map(
                                t -> {
                                    final String[] urls = schemaEntry.schemaRegistryUrl.split(",");
                                    if (urls.length <= 1) {
                                        return schemaEntry.schemaRegistryUrl + "/contexts/" + t;
                                    }
                                    return Arrays.stream(urls)
                                            .map(String::trim)
                                            .filter(s -> !s.isEmpty())
                                            .map(u -> u + "/contexts/" + t)
                                            .collect(Collectors.joining(","));
                                })
                        .orElse(schemaEntry.schemaRegistryUrl);
        final ConfigOption<List<String>> subjectNameOption =
                ConfluentTableOptions.getSubjectNameOption(options, formatOption);
        // Captured before the prefix removal below, so the names can be written back under the new
        // format's prefix.
        final List<String> subjectNames = options.getOptional(subjectNameOption).orElse(null);
        // remove any existing options for the given format prefix
        options.getOptional(formatOption)
                .ifPresent(f -> options.removeByPrefix(FactoryUtil.getFormatPrefix(formatOption, f)));
        final String flinkFormat = schemaEntry.flinkFormat;
        // The format now becomes the fetched registry format, or a Debezium one when the entry was
        // adapted, whatever the user declared.
        options.set(formatOption, flinkFormat);
        final String prefix = FactoryUtil.getFormatPrefix(formatOption, flinkFormat);
        schemaContext.ifPresent(t -> options.setString(prefix + "schema-context", t));
        if (subjectNames != null) {
            // Names are joined with ';', so [a, b] is stored as "a;b".
            options.setString(prefix + "subject-names", String.join(";", subjectNames));
        }
        setFormatOptionFromFeatureFlags(formatOption, GeneralFormatOptions.USE_SCHEMA_REGISTRY_DESERIALIZER,
                flinkFormat, options, featureFlagConfigs);
        // The validate-reads flag is copied only for JSON registry formats.
        if (isJsonFormat(options, formatOption)) {
            setFormatOptionFromFeatureFlags(formatOption, JsonFormatOptions.VALIDATE_READS,
                    flinkFormat, options, featureFlagConfigs);
        }
        options.setString(prefix + "confluent.url", schemaRegistryUrl);
        // Ids of all entries, in list order; entries with ids 1 and 2 give "1;2", while URL and
        // cluster come from the first entry alone.
        options.setString(
                prefix + "confluent.schema-id",
                schemaEntries.stream()
                        .map(t -> String.valueOf(t.id))
                        .collect(Collectors.joining(";")));
        options.setString(
                prefix + "confluent.logical-cluster-id", schemaEntry.logicalSchemaRegistryCluster);
        setSchemaReferenceOption(options, formatOption, schemaEntries);
    }

    /**
     * Mutates the map passed in, which is this instance's own formatToSubjects, so
     * getFormatToSubjects later returns the adapted entry.
     */
    private static void replaceWithDebeziumFormat(
            boolean isInferred,
            ParsedOptions options,
            ConfigOption<String> formatOption,
            List<SchemaRegistryEntry> entries,
            Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects,
            TableFeatureFlags featureFlags) {
        formatToSubjects.put(
                formatOption,
                adaptToDebeziumFormat(isInferred, options, formatOption, entries, featureFlags));
    }

    private static List<SchemaRegistryEntry> adaptToDebeziumFormat(
            boolean isInferred,
            ParsedOptions options,
            ConfigOption<String> formatOption,
            List<SchemaRegistryEntry> entries,
            TableFeatureFlags featureFlags) {
        // Adapts first so that replaceWithSchemaRegistryFormat writes the Debezium identifier as
        // the format; if adaptation returns the entry unchanged, the plain registry format is
        // written instead.
        final List<SchemaRegistryEntry> updatedEntries =
                Collections.singletonList(
                        adaptToDebeziumFormat(
                                isInferred, options, entries.get(0), featureFlags));

        // update format options for the debezium format
        replaceWithSchemaRegistryFormat(
                options, formatOption, updatedEntries, featureFlags.getConfiguration());
        return updatedEntries;
    }

    /**
     * Returns the original entry when it is wrapped, is not a row, has a non-row payload, or
     * extraction returns null; otherwise it returns a copy with the flattened type and the
     * Debezium format.
     */
    private static SchemaRegistryEntry adaptToDebeziumFormat(
            boolean isInferred,
            ParsedOptions options,
            SchemaRegistryEntry schemaEntry,
            TableFeatureFlags featureFlags) {
        final LogicalType logicalType = schemaEntry.type.getLogicalType();
        if (schemaEntry.shouldWrapWithSingleField) {
            return schemaEntry;
        }
        if (!logicalType.is(LogicalTypeRoot.ROW)) {
            return schemaEntry;
        }
        final RowType rowType = (RowType) logicalType;
        final Set<String> fieldNames = new HashSet<>(rowType.getFieldNames());

        // Resolved before the envelope checks, so a flinkFormat outside the three registry formats
        // throws IllegalStateException here, even for entries that would otherwise be returned
        // unchanged.
        final String debeziumFormat = registryToDebeziumFormat(schemaEntry.flinkFormat);
        final LogicalType rowFromDebezium;
        if (fieldNames.containsAll(PublicDebeziumFormats.DEBEZIUM_SCHEMA_EMBEDDED_FORMAT_FIELDS)) {
            // Nested fields
            final LogicalType payloadFieldType =
                    rowType.getTypeAt(rowType.getFieldIndex(PublicDebeziumFormats.PAYLOAD_FIELD));
            if (!payloadFieldType.is(LogicalTypeRoot.ROW)) {
                return schemaEntry;
            }

            // The current changelog mode is read from the options, and extraction may rewrite that
            // option for inferred tables.
            rowFromDebezium =
                    extractRowTypeFromDebeziumFormat(
                            isInferred,
                            options,
                            (RowType) payloadFieldType,
                            options.get(GeneralTableOptions.CHANGELOG_MODE),
                            featureFlags);
        } else {
            rowFromDebezium =
                    extractRowTypeFromDebeziumFormat(
                            isInferred,
                            options,
                            rowType,
                            options.get(GeneralTableOptions.CHANGELOG_MODE),
                            featureFlags);
        }
        if (rowFromDebezium != null) {
            // The new entry keeps subject, id, schema name, URL, cluster and the references flag,
            // but swaps in the Debezium format and the flattened type with its wrap flag false.
            return SchemaRegistryEntry.of(
                    schemaEntry.subject,
                    schemaEntry.id,
                    debeziumFormat,
                    new LogicalTypeWithDefaults(rowFromDebezium),
                    false,
                    schemaEntry.schemaName,
                    schemaEntry.schemaRegistryUrl,
                    schemaEntry.logicalSchemaRegistryCluster,
                    schemaEntry.hasSchemaReferences);
        } else {
            return schemaEntry;
        }
    }

    private static String registryToDebeziumFormat(String flinkFormat) {
        // Maps each registry format to its Debezium counterpart; any other format throws
        // IllegalStateException.
        switch (flinkFormat) {
            case PublicSchemaRegistryFormats.AVRO_IDENTIFIER:
                return PublicDebeziumFormats.AVRO_IDENTIFIER;
            case PublicSchemaRegistryFormats.JSON_IDENTIFIER:
                return PublicDebeziumFormats.JSON_IDENTIFIER;
            case PublicSchemaRegistryFormats.PROTO_IDENTIFIER:
                return PublicDebeziumFormats.PROTO_IDENTIFIER;

                // Any other format is not expected to be in debezium format
            default:
                throw new IllegalStateException("Unexpected registry format: " + flinkFormat);
        }
    }

    private static void setSchemaReferenceOption(
            ParsedOptions options,
            ConfigOption<String> formatOption,
            List<SchemaRegistryEntry> schemaEntries) {
        // True when any entry has schema references, so one entry with references marks the whole
        // format.
        final boolean hasReferences =
                schemaEntries.stream().anyMatch(entry -> entry.hasSchemaReferences);
        final ConfigOption<Boolean> schemaReferenceOption =
                io.confluent.flink.catalog.validation.format.GeneralFormatOptions
                        .getSchemaReferencesOption(options, formatOption);
        // Always written, false included, so a value left from an earlier format is overwritten.
        options.set(schemaReferenceOption, hasReferences);
    }
}
