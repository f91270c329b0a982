/*
 * Implements TableFeatureFlags by returning public fields that callers set before handing it in.
 * The sink-buffer sizes are the exception and are fixed.
 */
package io.confluent.flink.catalog.validation.table;

import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;

import java.time.Instant;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;

/** Feature flags as the catalog hands them in, held in memory; every flag is off by default. */
public class InMemoryFeatureFlags implements TableFeatureFlags {

    public boolean associatedNameStrategyEnabled;
    public boolean debeziumFormatEnabled;
    public boolean connectorSinkBufferEnabled;
    /**
     * The dates start at the epoch rather than null, so each date getter returns a value.
     */
    public Instant inferDebeziumFormatDate = Instant.EPOCH;
    public Instant inferDebeziumFormatCompactedDate = Instant.EPOCH;
    public Instant useWatermarkV4Date = Instant.EPOCH;
    public final Configuration configuration = new Configuration();

    @Override
    public boolean isAssociatedNameStrategyEnabled() {
        return associatedNameStrategyEnabled;
    }

    @Override
    public boolean isDebeziumFormatEnabled() {
        return debeziumFormatEnabled;
    }

    @Override
    public boolean isConnectorSinkBufferEnabled() {
        return connectorSinkBufferEnabled;
    }

    /**
     * Fixed at 1000 rows here and 500 ms below, whatever connectorSinkBufferEnabled holds.
     */
    @Override
    public int getSinkBufferFlushMaxRows() {
        return 1000;
    }

    @Override
    public int getSinkBufferFlushIntervalMs() {
        return 500;
    }

    @Override
    public Instant getInferDebeziumFormatDate() {
        return inferDebeziumFormatDate;
    }

    @Override
    public Instant getInferDebeziumFormatCompactedDate() {
        return inferDebeziumFormatCompactedDate;
    }

    @Override
    public Instant getUseWatermarkV4Date() {
        return useWatermarkV4Date;
    }

    /**
     * Returns the same Configuration instance as a ReadableConfig, so values set on the field
     * after construction are seen by readers.
     */
    @Override
    public ReadableConfig getConfiguration() {
        return configuration;
    }
}
