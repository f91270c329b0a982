/*
 * Defines the table option that links an inline function to the statement owning it, so the
 * function's lifecycle is bound to that statement.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

public class ConfluentFunctionOptions {

    /**
     * A string option with no default, so a function created without it carries no owner
     * reference.
     */
    public static final ConfigOption<String> OWNER_STATEMENT_REF =
            ConfigOptions.key("owner-statement-ref")
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "Reference to the owner statement for inline functions to "
                                    + "bind their lifecycle to the owner statement.");
}
