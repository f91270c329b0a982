/*
 * Read-only contract for per-table feature switches, sink buffer flush limits and cut-over
 * instants, with the underlying settings still reachable through the returned ReadableConfig.
 */
package io.confluent.flink.catalog.validation.utils;

import java.time.Instant;

import org.apache.flink.configuration.ReadableConfig;

/** Table feature flags. */
public interface TableFeatureFlags {

    boolean isAssociatedNameStrategyEnabled();

    boolean isDebeziumFormatEnabled();

    boolean isConnectorSinkBufferEnabled();

    int getSinkBufferFlushMaxRows();

    int getSinkBufferFlushIntervalMs();

    Instant getInferDebeziumFormatDate();

    Instant getInferDebeziumFormatCompactedDate();

    Instant getUseWatermarkV4Date();

    ReadableConfig getConfiguration();
}
