/*
 * Defines the table options that apply whatever the connector, and the enums they parse into. Each
 * enum constant carries the exact lowercase word used in DDL, so the text and the constant map one
 * to one. CONNECTOR falls back to the confluent connector when a table omits it. CHANGELOG_MODE
 * and the watermark version have no default, so their absence is a separate state that callers
 * must handle. ManagedChangelogMode also pairs each DDL word with the Flink ChangelogMode it
 * stands for.
 */
package io.confluent.flink.catalog.validation.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.connector.ChangelogMode;

/** Table options that are shared by every connector. */
public class GeneralTableOptions {

    /** Connectors that the catalog manages; toString gives the text written in DDL. */
    public enum ManagedConnector {
        CONFLUENT("confluent"),
        PINECONE("pinecone"),
        ELASTIC("elastic"),
        MONGODB("mongodb"),
        COUCHBASE("couchbase"),
        FAKER("faker"),
        CONFLUENT_JDBC("confluent-jdbc"),
        REST("rest");

        private final String value;

        ManagedConnector(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** Changelog modes of a table; toString gives the text written in DDL. */
    public enum ManagedChangelogMode {
        /**
         * Append tables admit only inserts, which is Flink's insert-only changelog.
         */
        APPEND("append", ChangelogMode.insertOnly()),
        UPSERT("upsert", ChangelogMode.upsert()),
        /**
         * Retract maps to ChangelogMode.all(), which admits every row kind including
         * update-before, unlike upsert.
         */
        RETRACT("retract", ChangelogMode.all());

        private final String value;

        private final ChangelogMode changelogMode;

        ManagedChangelogMode(String value, ChangelogMode changelogMode) {
            this.value = value;
            this.changelogMode = changelogMode;
        }

        /**
         * Returns the Flink mode fixed for this constant when it was declared, so a given DDL word
         * always yields the same changelog semantics.
         */
        public ChangelogMode toChangelogMode() {
            return changelogMode;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** Versions of the source watermark implementation. */
    public enum SourceWatermarkVersion {
        V3("v3"),
        V4("v4");

        private final String value;

        SourceWatermarkVersion(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Tables without the option, such as tables inferred from a topic, are {@code confluent}
     * tables.
     */
    public static final ConfigOption<ManagedConnector> CONNECTOR =
            ConfigOptions.key("connector")
                    .enumType(ManagedConnector.class)
                    .defaultValue(ManagedConnector.CONFLUENT)
                    .withDescription("Connector of the table.");

    /**
     * Has no default, so an unset mode is not the same as append. ConfluentTableSchemaParts, for
     * example, treats an unset mode as not upsert.
     */
    public static final ConfigOption<ManagedChangelogMode> CHANGELOG_MODE =
            ConfigOptions.key("changelog.mode")
                    .enumType(ManagedChangelogMode.class)
                    .noDefaultValue()
                    .withDescription("Changelog mode of the table.");

    /**
     * Has no default, so a table may name neither v3 nor v4, and that absence is a state of its
     * own.
     */
    public static final ConfigOption<SourceWatermarkVersion> CONFLUENT_SOURCE_WATERMARK_VERSION =
            ConfigOptions.key("confluent.source.watermark-version")
                    .enumType(SourceWatermarkVersion.class)
                    .noDefaultValue()
                    .withDescription("Version of the source watermark implementation.");

    private GeneralTableOptions() {
        // do nothing
    }
}
