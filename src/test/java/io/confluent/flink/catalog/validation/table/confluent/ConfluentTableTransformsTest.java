/*
 * Tests the transforms that TableTransforms.get picks for a stored confluent-connector table at
 * four points: before DROP, when query-hint options are merged, before a compiled plan is written,
 * and when the error log target is looked up. Each test builds options by copying the immutable
 * STORED map through with and adding overrides. It then asserts on either the returned value or
 * the ParsedOptions that the transform changed in place. The transforms are always chosen from
 * STORED, so a hinted or altered copy never decides which transforms run.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.GeneralTableOptions.SourceWatermarkVersion;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** DROP, query hints, compiled plan and error log target of confluent tables. */
class ConfluentTableTransformsTest {

    /**
     * Baseline options of a stored table. Map.of makes this immutable, so every test works on
     * copies made by with. The topic "orders" is the source of the expected subject names, and the
     * hint test expects it to be restored.
     */
    private static final Map<String, String> STORED =
            Map.of(
                    "connector", "confluent",
                    "key.format", "avro-registry",
                    "value.format", "avro-registry",
                    "scan.startup.mode", "earliest-offset",
                    "confluent.kafka.topic", "orders");

    /**
     * Copies base into a mutable HashMap and lays keyValues over it as alternating key, value
     * pairs, so a later pair overwrites a stored entry. For example, with(STORED,
     * "scan.startup.mode", "latest-offset") yields STORED with only that value changed. An odd
     * number of varargs fails on the last key with ArrayIndexOutOfBoundsException.
     */
    private static ParsedOptions with(Map<String, String> base, String... keyValues) {
        final Map<String, String> options = new HashMap<>(base);
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return ParsedOptions.of(options);
    }

    /**
     * Selects the transforms again on every call, so no test shares an instance with another test.
     */
    private static TableTransforms transforms() {
        return TableTransforms.get(ParsedOptions.of(STORED));
    }

    @Test
    void dropDeletesTheKeyAndValueSubjects() {
        // With no schema-context options, the subjects are the topic name plus "-key" and
        // "-value", in that order.
        assertThat(transforms().applyBeforeDrop("orders", with(STORED)).qualifiedSubjects())
                .containsExactly("orders-key", "orders-value");
        // The expected output shows that context "." leaves the key subject unqualified, while
        // context ".ctx" turns the value subject into ":.ctx:orders-value".
        assertThat(
                        transforms()
                                .applyBeforeDrop(
                                        "orders",
                                        with(
                                                STORED,
                                                "value.avro-registry.schema-context",
                                                ".ctx",
                                                "key.avro-registry.schema-context",
                                                "."))
                                .qualifiedSubjects())
                .containsExactly("orders-key", ":.ctx:orders-value");
    }

    @Test
    void hintsMaySetOnlyTheScanKeys() {
        // The hints change an allowed scan key and drop the topic entirely.
        final ParsedOptions hinted = with(STORED, "scan.startup.mode", "latest-offset");
        hinted.remove(ConfluentTableOptions.CONFLUENT_KAFKA_TOPIC);
        // After the call, the stored topic is back and the hinted scan mode is kept.
        // hasSize(STORED.size()) shows that no extra key was added.
        transforms().applyBeforeDynamicTableFactory(ParsedOptions.of(STORED), hinted);
        assertThat(hinted.toMap())
                .containsEntry("scan.startup.mode", "latest-offset")
                .containsEntry("confluent.kafka.topic", "orders")
                .hasSize(STORED.size());

        // A non-scan key is refused. The message names the offending key first and then lists the
        // keys that are allowed, including scan.bounded.specific-offsets.
        assertThatThrownBy(
                        () ->
                                transforms()
                                        .applyBeforeDynamicTableFactory(
                                                ParsedOptions.of(STORED),
                                                with(STORED, "value.format", "raw")))
                .hasMessageStartingWith("Unsupported dynamic option(s):\n\nvalue.format\n\n")
                .hasMessageContaining("scan.bounded.specific-offsets");
        // Scan keys pass the allow-list, but their values are still parsed, so "partition:x" fails
        // the offset format check.
        assertThatThrownBy(
                        () ->
                                transforms()
                                        .applyBeforeDynamicTableFactory(
                                                ParsedOptions.of(STORED),
                                                with(
                                                        STORED,
                                                        "scan.startup.mode",
                                                        "specific-offsets",
                                                        "scan.startup.specific-offsets",
                                                        "partition:x")))
                .hasMessage(
                        "Invalid value for key 'scan.startup.specific-offsets'. Specific offsets"
                            + " should follow the format"
                            + " 'partition:0,offset:42;partition:1,offset:300'.");
    }

    @Test
    void compiledPlanPinsIdsAndDropsCreationData() {
        // Mixes options that are created only once (cleanup policy, creation retention, creation
        // time, origin, schema-reference flag) with a registry URL that must survive the
        // transform.
        final ParsedOptions options =
                with(
                        STORED,
                        "kafka.cleanup-policy",
                        "compact",
                        "confluent.kafka-creation.retention.ms",
                        "1",
                        "confluent.kafka.topic-creation-time",
                        "1700000000000",
                        "confluent.table.origin",
                        "inferred",
                        "value.avro-registry.confluent.has-schema-references",
                        "true",
                        "value.avro-registry.confluent.url",
                        "http://registry");
        // The expected map shows the creation-only keys removed, the URL kept, the single uid
        // written into the client-id prefix, the consumer group and the transactional-id prefix,
        // and V4 written as "v4".
        transforms().applyBeforeCompiledPlan(options, "uid-1", SourceWatermarkVersion.V4);
        final Map<String, String> expected = new HashMap<>(STORED);
        expected.put("confluent.kafka.client-id-prefix", "uid-1");
        expected.put("confluent.kafka.consumer-group-id", "uid-1");
        expected.put("confluent.kafka.transactional-id-prefix", "uid-1");
        expected.put("confluent.source.watermark-version", "v4");
        expected.put("value.avro-registry.confluent.url", "http://registry");
        assertThat(options.toMap()).isEqualTo(expected);

        final ParsedOptions unpinned = with(STORED);
        // A null watermark version leaves that key unwritten rather than storing a default.
        transforms().applyBeforeCompiledPlan(unpinned, "uid-2", null);
        assertThat(unpinned.toMap()).doesNotContainKey("confluent.source.watermark-version");
    }

    @Test
    void errorLogTargetOnlyInLogMode() {
        // Without error-handling.mode there is no target, even when a target key is set.
        assertThat(transforms().getErrorLogTargetIfEnabled(with(STORED))).isEmpty();
        assertThat(
                        transforms()
                                .getErrorLogTargetIfEnabled(
                                        with(STORED, "error-handling.log.target", "errors")))
                .isEmpty();
        // Log mode with no explicit target falls back to "error_log".
        assertThat(
                        transforms()
                                .getErrorLogTargetIfEnabled(
                                        with(STORED, "error-handling.mode", "log")))
                .isEqualTo(Optional.of("error_log"));
        assertThat(
                        transforms()
                                .getErrorLogTargetIfEnabled(
                                        with(
                                                STORED,
                                                "error-handling.mode",
                                                "log",
                                                "error-handling.log.target",
                                                "errors")))
                .contains("errors");
    }
}
