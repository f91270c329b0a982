package io.confluent.flink.catalog.validation.format;

import java.util.Collections;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;

/** The raw format: a single column of bytes, usable as key or value format. */
public class PublicRawFormat implements PublicFormat {

    public static final String IDENTIFIER = "raw";

    public static final PublicRawFormat INSTANCE = new PublicRawFormat();

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        return Collections.emptySet();
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        return Collections.emptySet();
    }

    /**
     * Private so that INSTANCE is the only raw format object; the format has no options, so one
     * shared instance serves every table.
     */
    private PublicRawFormat() {}
}
