/*
 * Connects external tables to the table-transform contract, accepting both CREATE and ALTER and
 * declaring no public option definitions of its own. Public keys are picked out by the prefix
 * predicate instead of a list. Both create and alter only validate. The option map is reduced to
 * its public subset and handed to the search-table validator, which throws on failure, and the
 * options themselves are never changed.
 */
package io.confluent.flink.catalog.validation.table.external;

import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;
import io.confluent.flink.table.modules.search.SearchTableValidator;
import io.confluent.flink.table.utils.OptionsUtils;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.logical.RowType;

/** Transforms for external tables. */
public class ExternalTableTransforms implements TableTransforms {

    public static final ExternalTableTransforms INSTANCE = new ExternalTableTransforms();

    @Override
    public boolean supportsCreateTable() {
        return true;
    }

    @Override
    public boolean supportsAlterTable() {
        return true;
    }

    @Override
    public List<ConfigOption<?>> listPublicOptions() {
        // Empty because public keys are recognised by getPublicOptionsFilter below rather than by
        // declared ConfigOptions.
        return Collections.emptyList();
    }

    @Override
    public Predicate<String> getPublicOptionsFilter() {
        return ExternalPublicOptionsPredicate.INSTANCE;
    }

    @Override
    public void applyOptionsForCreateTable(
            String tableName,
            ParsedOptions options,
            List<RowType.RowField> physicalFields,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        SearchTableValidator.validateCreateTableOptions(
                tableName, OptionsUtils.getPublicOptions(options.toMap()));
    }

    @Override
    public void applyOptionsForAlterTable(
            String tableName,
            ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowType.RowField> oldPhysicalColumns,
            List<RowType.RowField> newPhysicalColumns,
            List<String> primaryKeys,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        // ALTER reuses the create-time check on the new options alone, so the old options and the
        // column lists do not affect the outcome.
        SearchTableValidator.validateCreateTableOptions(
                tableName, OptionsUtils.getPublicOptions(options.toMap()));
    }
}
