package io.confluent.flink.catalog.validation.format;

import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.Format;
import org.apache.flink.table.factories.Factory;

/** A {@link Format} with a more invariant factory interface. */
public interface PublicFormat extends Format, Factory {

    /**
     * Formats may be used for keys unless they override this method.
     */
    default boolean canBeKeyFormat() {
        return true;
    }

    /**
     * Validation only needs factory metadata, so asking for a changelog mode here always fails.
     */
    @Override
    default ChangelogMode getChangelogMode() {
        // should not be called in metastore.
        throw new UnsupportedOperationException("This method should not be called in metastore");
    }
}
