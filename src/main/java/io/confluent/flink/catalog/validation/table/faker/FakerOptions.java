package io.confluent.flink.catalog.validation.table.faker;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of tables with the {@code faker} connector. */
public class FakerOptions {

    /** Changelog modes of a faker table; toString gives the text written in DDL. */
    public enum FakerChangelogMode {
        /**
         * The text in brackets is what toString returns.
         */
        APPEND("append"),
        UPSERT("upsert");

        private final String value;

        FakerChangelogMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * There is no default, so an unset mode reads as absent.
     */
    public static final ConfigOption<FakerChangelogMode> CHANGELOG_MODE =
            ConfigOptions.key("changelog.mode")
                    .enumType(FakerChangelogMode.class)
                    .noDefaultValue()
                    .withDescription("Changelog mode of the faker table.");

    private FakerOptions() {
        // no instantiation
    }
}
