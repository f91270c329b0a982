/*
 * Tests FakerFieldConverters, which turns generated strings into Flink internal data for a logical
 * type. convert builds a converter with UTC as the zone and passes all strings as one varargs
 * call. Scalars read one string. Arrays treat each string as an element, maps read alternating key
 * and value strings, and rows read one string per field in order.
 */
package io.confluent.flink.catalog.validation.table.faker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.CharType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Generated text turned into Flink's internal data. */
class FakerFieldConvertersTest {

    /**
     * Builds a new converter on each call, so no converter state carries over between assertions.
     */
    private static Object convert(LogicalType type, String... values) {
        return FakerFieldConverters.getConverter(type, ZoneOffset.UTC).convert(values);
    }

    @Test
    void convertsScalars() {
        // CHAR(n) pads a short value with spaces up to n and truncates a long one.
        assertThat(convert(new CharType(4), "ab")).isEqualTo(StringData.fromString("ab  "));
        assertThat(convert(new CharType(4), "abcdef")).isEqualTo(StringData.fromString("abcd"));
        // VARCHAR(n) truncates but never pads.
        assertThat(convert(new VarCharType(3), "abcdef")).isEqualTo(StringData.fromString("abc"));
        assertThat(convert(new VarCharType(3), "ab")).isEqualTo(StringData.fromString("ab"));
        // The scale of 2 drops the third fraction digit and rounds 12.345 to 12.35.
        assertThat(convert(new DecimalType(5, 2), "12.345"))
                .isEqualTo(DecimalData.fromBigDecimal(new BigDecimal("12.35"), 5, 2));
        // One text is parsed at several precisions. Precision 0 drops the fraction, 3 keeps
        // milliseconds (123_000_000 ns), and 9 keeps all nanoseconds.
        final String text = "2026-12-12 07:08:09.123456789";
        assertThat(convert(new TimestampType(0), text))
                .isEqualTo(
                        TimestampData.fromLocalDateTime(LocalDateTime.of(2026, 12, 12, 7, 8, 9)));
        assertThat(convert(new TimestampType(3), text))
                .isEqualTo(
                        TimestampData.fromLocalDateTime(
                                LocalDateTime.of(2026, 12, 12, 7, 8, 9, 123_000_000)));
        assertThat(convert(new TimestampType(9), text))
                .isEqualTo(
                        TimestampData.fromLocalDateTime(
                                LocalDateTime.of(2026, 12, 12, 7, 8, 9, 123_456_789)));
        // Any precision other than 0, 3 or 9, such as 6, is a ValidationException.
        assertThatThrownBy(() -> convert(new TimestampType(6), text))
                .isInstanceOf(ValidationException.class)
                .hasMessage("Unsupported precision. Only 0, 3, or 9 supported.");
    }

    @Test
    void convertsContainers() {
        // Each string becomes one element, converted with the INT element type, so "1", "2" gives
        // 1, 2.
        final GenericArrayData array =
                (GenericArrayData) convert(new ArrayType(new IntType()), "1", "2");
        assertThat(array.toObjectArray()).containsExactly(1, 2);
        // Four strings become two entries: "a" maps to 1 and "b" maps to 2.
        final GenericMapData map =
                (GenericMapData)
                        convert(
                                new MapType(VarCharType.STRING_TYPE, new IntType()),
                                "a",
                                "1",
                                "b",
                                "2");
        assertThat(map)
                .isEqualTo(
                        new GenericMapData(
                                Map.of(
                                        StringData.fromString("a"),
                                        1,
                                        StringData.fromString("b"),
                                        2)));
        final RowType row = RowType.of(new IntType(), VarCharType.STRING_TYPE);
        // The fields are converted positionally: "7" becomes an INT and "x" becomes a string.
        assertThat(convert(row, "7", "x"))
                .isEqualTo(GenericRowData.of(7, StringData.fromString("x")));
    }
}
