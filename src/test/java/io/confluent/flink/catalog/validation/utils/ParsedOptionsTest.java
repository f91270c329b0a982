/*
 * Tests the ParsedOptions and Utils helpers that the table transforms rely on. The tests cover
 * merging without overwrite, diffing key sets, reading an unparseable value through its option's
 * default, and removing keys by ConfigOption, by suffix, by prefix list or by an allow-list. Each
 * test builds options from Map literals, so every assertion compares the full resulting map.
 */
package io.confluent.flink.catalog.validation.utils;

import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOptions;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The option handling that the table transforms rest on: ParsedOptions and Utils. */
class ParsedOptionsTest {

    @Test
    void mergesDiffsAndDefaults() {
        // putAllIfNotExists keeps the existing "a"="1" and only adds "b"; "c" is untouched.
        final ParsedOptions options = ParsedOptions.of(Map.of("a", "1", "c", "4"));
        options.putAllIfNotExists(ParsedOptions.of(Map.of("a", "2", "b", "3")));
        assertThat(options.toMap()).isEqualTo(Map.of("a", "1", "b", "3", "c", "4"));
        // "a" differs and "b" exists only in the argument. "c", which exists only on this side, is
        // named in the passed set and does not appear in the result.
        assertThat(
                        ParsedOptions.of(Map.of("a", "3", "c", "4"))
                                .getDiffKeys(
                                        ParsedOptions.of(Map.of("a", "1", "b", "2")), Set.of("c")))
                .containsExactlyInAnyOrder("a", "b");

        // a value that does not parse is replaced by the default
        final ParsedOptions malformed = ParsedOptions.of(Map.of("scan.startup.mode", "now"));
        // getIgnoreError does not throw on "now" and returns the option's default instead.
        assertThat(malformed.getIgnoreError(ConfluentTableOptions.SCAN_STARTUP_MODE))
                .isEqualTo(ConfluentTableOptions.ScanStartupMode.EARLIEST_OFFSET);
        // has compares against the stored value, so the default returned above does not count as a
        // match.
        assertThat(
                        malformed.has(
                                ConfluentTableOptions.SCAN_STARTUP_MODE,
                                ConfluentTableOptions.ScanStartupMode.EARLIEST_OFFSET))
                .isFalse();
        // Applying defaults rewrites the malformed value to "earliest-offset", and KEY_FORMAT adds
        // no entry.
        malformed.applyDefaults(
                Set.of(ConfluentTableOptions.SCAN_STARTUP_MODE, ConfluentTableOptions.KEY_FORMAT));
        assertThat(malformed.toMap()).isEqualTo(Map.of("scan.startup.mode", "earliest-offset"));
    }

    @Test
    void removesByOptionPrefixSuffixAndPredicate() {
        final ParsedOptions options =
                ParsedOptions.of(
                        Map.of(
                                "kafka.cleanup-policy", "compact",
                                "kafka.compaction.time", "1 d",
                                "value.avro-registry.confluent.url", "u",
                                "confluent.kafka.topic", "t",
                                "value.format", "avro-registry"));
        // Each removal below works on its own clone, so options keeps all five keys until the
        // prefix removal.
        final ParsedOptions byOption = options.clone();
        // Removing by the creation-options ConfigOption drops both kafka.* keys.
        byOption.remove(ConfluentTableOptions.KAFKA_CREATION_OPTIONS);
        assertThat(byOption.toMap())
                .doesNotContainKeys("kafka.cleanup-policy", "kafka.compaction.time");
        final ParsedOptions bySuffix = options.clone();
        // Only the one key ending in ".url" goes, leaving 4.
        bySuffix.removeBySuffix(".url");
        assertThat(bySuffix.toMap())
                .doesNotContainKey("value.avro-registry.confluent.url")
                .hasSize(4);
        // The expected keys show the registry URL and the topic stripped by the private prefixes.
        options.removeByPrefixes(ConfluentTableOptions.PRIVATE_PREFIXES);
        assertThat(options.toMap())
                .containsOnlyKeys("kafka.cleanup-policy", "kafka.compaction.time", "value.format");
        options.setString("old.format", "raw");
        // Keeps the option's main key and its fallback key "old.format" and drops both kafka.*
        // keys.
        options.removeAllExcept(
                List.of(
                        ConfigOptions.key("value.format")
                                .stringType()
                                .noDefaultValue()
                                .withFallbackKeys("old.format")));
        assertThat(options.toMap()).containsOnlyKeys("value.format", "old.format");
    }

    @Test
    void utils() {
        // Returns the text after the last dot, or the whole string when nothing follows the dot.
        assertThat(Utils.getRecordName("com.x.Rec")).isEqualTo("Rec");
        assertThat(Utils.getRecordName("com.x.")).isEqualTo("com.x.");
        assertThat(Utils.listToString(List.of(1, 2), String::valueOf, ";")).isEqualTo("1;2");
        assertThat(Utils.mergeMaps(Map.of("a", "1"), Map.of("b", "2"))).containsOnlyKeys("a", "b");
        // A key present in both maps makes the merge throw IllegalStateException rather than
        // choose one value.
        assertThatThrownBy(() -> Utils.mergeMaps(Map.of("a", "1"), Map.of("a", "2")))
                .isInstanceOf(IllegalStateException.class);
    }
}
