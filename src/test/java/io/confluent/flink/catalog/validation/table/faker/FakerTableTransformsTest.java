/*
 * Tests the transforms for faker tables on create, alter, distribution and query hints. Options
 * come from the immutable FAKER map through with. The create and alter helpers always use table
 * name "t" and the one-column list ["id"] for both key-list arguments, and they share the
 * instance's InMemoryFeatureFlags. Transforms change the passed ParsedOptions in place, so the
 * assertions read the same object back.
 */
package io.confluent.flink.catalog.validation.table.faker;

import io.confluent.flink.catalog.validation.table.InMemoryFeatureFlags;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.catalog.validation.table.TableTransforms.DistributionAlgorithm;
import io.confluent.flink.catalog.validation.table.TableTransforms.TransformedDistribution;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

/** Faker tables. */
class FakerTableTransformsTest {

    /**
     * id is NOT NULL and is the column passed as key by create and alter. Each column has a
     * matching fields.<name>.expression in FAKER, and tags, as an array, also has a length.
     */
    private static final List<RowField> COLUMNS =
            List.of(
                    new RowField("id", new IntType(false)),
                    new RowField("name", VarCharType.STRING_TYPE),
                    new RowField("tags", new ArrayType(VarCharType.STRING_TYPE)));

    /**
     * An expression for every column in COLUMNS. Removing one, or adding one for an unknown
     * column, is expected to fail.
     */
    private static final Map<String, String> FAKER =
            Map.of(
                    "connector", "faker",
                    "fields.id.expression", "#{number.numberBetween '1','100'}",
                    "fields.name.expression", "#{Name.firstName}",
                    "fields.tags.expression", "#{Lorem.word}",
                    "fields.tags.length", "3");

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets new
     * flags.
     */
    private final InMemoryFeatureFlags flags = new InMemoryFeatureFlags();

    /**
     * Overlays alternating key, value pairs on a copy of FAKER; with() with no arguments yields
     * FAKER itself.
     */
    private static ParsedOptions with(String... keyValues) {
        final Map<String, String> options = new HashMap<>(FAKER);
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return ParsedOptions.of(options);
    }

    /**
     * Returns the same object it was given, now carrying whatever defaults create added.
     */
    private ParsedOptions create(ParsedOptions options, List<RowField> columns) {
        TableTransforms.get(options)
                .applyOptionsForCreateTable(
                        "t", options, columns, List.of("id"), List.of("id"), flags);
        return options;
    }

    /**
     * Always uses FAKER as the old options, so only the new options and the column lists vary
     * between calls.
     */
    private void alter(
            List<RowField> oldColumns, List<RowField> newColumns, ParsedOptions options) {
        TableTransforms.get(options)
                .applyOptionsForAlterTable(
                        "t",
                        with(),
                        options,
                        oldColumns,
                        newColumns,
                        List.of("id"),
                        List.of("id"),
                        flags);
    }

    @Test
    void createsATableWithTheValidatorsDefaults() {
        // Create adds changelog.mode "upsert" and rows-per-second "10000" when they are absent.
        assertThat(create(with(), COLUMNS).toMap())
                .contains(entry("changelog.mode", "upsert"), entry("rows-per-second", "10000"));
        // A value the user gave is kept rather than replaced by the default.
        assertThat(create(with("rows-per-second", "5"), COLUMNS).toMap())
                .containsEntry("rows-per-second", "5");
    }

    @Test
    void refusesOptionsThatDoNotFitTheColumns() {
        // Removes the expression for an existing column, so create must report that key.
        final ParsedOptions missing = with();
        missing.remove(
                org.apache.flink.configuration.ConfigOptions.key("fields.name.expression")
                        .stringType()
                        .noDefaultValue());
        assertThatThrownBy(() -> create(missing, COLUMNS))
                .isInstanceOf(ValidationException.class)
                .hasMessageContaining("'fields.name.expression'");
        // An expression for a column that is not in the schema gets this exact message.
        assertThatThrownBy(() -> create(with("fields.age.expression", "#{number}"), COLUMNS))
                .hasMessage("Unsupported options for faker table 't': fields.age.expression");
        // The precision rule from the converters also applies at create time, and the error names
        // the column.
        final List<RowField> micros =
                List.of(COLUMNS.get(0), COLUMNS.get(1), new RowField("tags", new TimestampType(6)));
        assertThatThrownBy(() -> create(with(), micros))
                .hasMessageContaining("column 'tags'")
                .hasMessageContaining("Only 0, 3, or 9 supported");
        // changelog.mode accepts only known values.
        assertThatThrownBy(() -> create(with("changelog.mode", "nonsense"), COLUMNS))
                .hasMessage("Invalid value for option 'changelog.mode'.");
    }

    @Test
    void alterValidatesTheNewOptionsAndRefusesColumnChanges() {
        final ParsedOptions options = with("rows-per-second", "1");
        // A valid new option passes alter and stays in the options.
        alter(COLUMNS, COLUMNS, options);
        assertThat(options.toMap()).containsEntry("rows-per-second", "1");

        assertThatThrownBy(() -> alter(COLUMNS, COLUMNS, with("colour", "red")))
                .hasMessageContaining("colour");
        // A changed type and a changed order are both refused with the same message.
        final List<RowField> retyped =
                List.of(COLUMNS.get(0), COLUMNS.get(1), new RowField("tags", new IntType()));
        final List<RowField> reordered = List.of(COLUMNS.get(0), COLUMNS.get(2), COLUMNS.get(1));
        for (List<RowField> changed : List.of(retyped, reordered)) {
            assertThatThrownBy(() -> alter(COLUMNS, changed, with()))
                    .hasMessage("Changing physical columns is not supported yet.");
        }
        // The old id is nullable and the new one is NOT NULL. The reported failure is the NOT NULL
        // rule for id, not the column-change message.
        final List<RowField> nullableId =
                List.of(new RowField("id", new IntType()), COLUMNS.get(1), COLUMNS.get(2));
        assertThatThrownBy(() -> alter(nullableId, COLUMNS, with()))
                .hasMessageContaining("The following columns must be declared as NOT NULL: [id]");
    }

    @Test
    void distributionAndHints() {
        final TableTransforms transforms = TableTransforms.get(with());
        // With ["id"] as the first list, an empty algorithm and a count of 0, the result is HASH
        // on id with 6 buckets.
        final TransformedDistribution keyed =
                transforms.applyDistribution(List.of("id"), List.of(), "", 0).get();
        assertThat(keyed.algorithm).isEqualTo(DistributionAlgorithm.HASH);
        assertThat(keyed.bucketKeys).containsExactly("id");
        assertThat(keyed.bucketCount).isEqualTo(6);
        // With no keys and a count of 2, the algorithm is UNKNOWN.
        assertThat(transforms.applyDistribution(List.of(), List.of(), "", 2).get().algorithm)
                .isEqualTo(DistributionAlgorithm.UNKNOWN);
        // An explicit "RANGE" algorithm is refused.
        assertThatThrownBy(() -> transforms.applyDistribution(List.of(), List.of("id"), "RANGE", 2))
                .hasMessageContaining("Only HASH or default distribution are supported.");

        // The hints lack connector. After the call, connector is set to faker and confluent.id is
        // copied from the stored options given first, while the hinted rows-per-second is kept.
        final ParsedOptions hinted = with("rows-per-second", "1");
        hinted.remove(io.confluent.flink.catalog.validation.table.GeneralTableOptions.CONNECTOR);
        transforms.applyBeforeDynamicTableFactory(with("confluent.id", "x"), hinted);
        assertThat(hinted.toMap())
                .containsEntry("rows-per-second", "1")
                .containsEntry("connector", "faker")
                .containsEntry("confluent.id", "x");
    }
}
