package io.confluent.flink.formats.converters;

import java.util.List;
import java.util.Map;

import org.apache.flink.table.types.logical.LogicalType;

/** A logical type converted from a schema, with the schema's default values. */
public class LogicalTypeWithDefaults {

    private final LogicalType logicalType;

    // default values by field index path within the type
    private final Map<List<Integer>, Object> defaultValues;

    public LogicalTypeWithDefaults(LogicalType logicalType) {
        // With no defaults, the map is empty and immutable.
        this(logicalType, Map.of());
    }

    public LogicalTypeWithDefaults(
            LogicalType logicalType, Map<List<Integer>, Object> defaultValues) {
        this.logicalType = logicalType;
        // The map is kept as given, so later changes by the caller show through getDefaultValues.
        this.defaultValues = defaultValues;
    }

    public LogicalType getLogicalType() {
        return logicalType;
    }

    public Map<List<Integer>, Object> getDefaultValues() {
        return defaultValues;
    }
}
