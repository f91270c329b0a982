/*
 * Checks that TableOptionsValidator maps each format option to its chosen format, and that it
 * rejects missing keys, unknown keys and bad values. A private helper fixes the table name, three
 * option sets and the supported formats, so each test passes only a raw option map. Each test then
 * reads back either the returned format map or the exception message.
 */
package io.confluent.flink.catalog.validation.utils;

import io.confluent.flink.catalog.validation.format.PublicFormat;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions;

import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.api.ValidationException;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The rules of {@link TableOptionsValidator} that CREATE and ALTER rest on. */
class TableOptionsValidatorTest {

    /**
     * Going by the assertions, value.format is required, while key.format and scan.startup.mode
     * may be left out. Both format options come back as keys of the returned map.
     */
    private static Map<ConfigOption<String>, PublicFormat> validate(Map<String, String> options) {
        return TableOptionsValidator.validate(
                "orders",
                ParsedOptions.of(options),
                Set.of(ConfluentTableOptions.VALUE_FORMAT),
                Set.of(ConfluentTableOptions.KEY_FORMAT, ConfluentTableOptions.SCAN_STARTUP_MODE),
                Set.of(ConfluentTableOptions.KEY_FORMAT, ConfluentTableOptions.VALUE_FORMAT),
                ConfluentTableOptions.SUPPORTED_FORMATS);
    }

    @Test
    void mapsEachFormatOptionToItsFormatAndAcceptsTheFormatsOptions() {
        // The proto-registry key under the value prefix passes only because value.format selects
        // proto-registry; with raw it would count as unknown.
        final Map<ConfigOption<String>, PublicFormat> formats =
                validate(
                        Map.of(
                                "key.format", "raw",
                                "value.format", "proto-registry",
                                "value.proto-registry.subject-names", "a;b"));
        assertThat(formats.get(ConfluentTableOptions.KEY_FORMAT).factoryIdentifier())
                .isEqualTo("raw");
        assertThat(formats.get(ConfluentTableOptions.VALUE_FORMAT).factoryIdentifier())
                .isEqualTo("proto-registry");
    }

    @Test
    void refusesMissingUnknownAndMalformedOptions() {
        // With only key.format given, the required value.format is absent, and the message names
        // the table and lists the missing key.
        assertThatThrownBy(() -> validate(Map.of("key.format", "raw")))
                .isInstanceOf(ValidationException.class)
                .hasMessage("Missing required options for table 'orders': value.format");
        // a key under a format that is not chosen is unknown
        assertThatThrownBy(
                        () ->
                                validate(
                                        Map.of(
                                                "value.format", "raw",
                                                "value.avro-registry.schema-context", ".ctx")))
                .isInstanceOf(ValidationException.class)
                .hasMessageContaining("Unsupported options:\n\nvalue.avro-registry.schema-context");
        // The key is known, but "now" is not an accepted startup mode, so the value check rejects
        // it.
        assertThatThrownBy(
                        () -> validate(Map.of("value.format", "raw", "scan.startup.mode", "now")))
                .isInstanceOf(ValidationException.class)
                .hasMessage("Invalid values for options [scan.startup.mode] of table 'orders'.");
    }
}
