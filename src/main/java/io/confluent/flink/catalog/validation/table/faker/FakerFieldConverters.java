/*
 * Builds, for a Flink logical type, a serializable function that turns string values into Flink's
 * internal data objects. Each converter is built once by getConverter and captured in a lambda.
 * Nested types recurse while building, so an unsupported child type or timestamp precision fails
 * when the converter is built rather than per value. Scalar converters read only values[0]. ARRAY
 * and MULTISET treat every string as one element, MAP reads alternating key and value strings, and
 * ROW reads one string per field in order. Child converters each receive a one-element array.
 */
package io.confluent.flink.catalog.validation.table.faker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.apache.flink.shaded.guava33.com.google.common.base.Strings;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BinaryType;
import org.apache.flink.table.types.logical.CharType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.MultisetType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks;
import org.apache.flink.table.utils.DateTimeUtils;

/** Factory for {@link FieldConverter}. */
public class FakerFieldConverters {

    public static FieldConverter getConverter(LogicalType type, ZoneId zoneId) {
        switch (type.getTypeRoot()) {
            case CHAR:
                final int charLen = ((CharType) type).getLength();
                // Pads with spaces, then cuts to exactly the declared length: CHAR(5) turns 'ab'
                // into 'ab   ' and 'abcdefg' into 'abcde'.
                return values ->
                        StringData.fromString(
                                Strings.padEnd(values[0], charLen, ' ').substring(0, charLen));
            case VARCHAR:
                final int varcharLen = ((VarCharType) type).getLength();
                // Only truncates and never pads: VARCHAR(3) turns 'abcdef' into 'abc' and leaves
                // 'ab' unchanged.
                return values ->
                        StringData.fromString(
                                values[0].substring(0, Math.min(values[0].length(), varcharLen)));
            case BINARY:
                final int binLen = ((BinaryType) type).getLength();
                // Length is counted in UTF-8 bytes, not characters. Shorter input is zero-filled,
                // so BINARY(4) from 'ab' gives two data bytes followed by two zero bytes, and
                // longer input is cut after the fourth byte.
                return values -> {
                    final byte[] bytes = values[0].getBytes(StandardCharsets.UTF_8);
                    final byte[] fixed = new byte[binLen];
                    System.arraycopy(bytes, 0, fixed, 0, Math.min(binLen, bytes.length));
                    return fixed;
                };
            case VARBINARY:
                final int varBinLen = ((VarBinaryType) type).getLength();
                // Uses the same UTF-8 encoding as BINARY, but the result is only as long as the
                // input, capped at the declared length.
                return values -> {
                    final byte[] bytes = values[0].getBytes(StandardCharsets.UTF_8);
                    final byte[] out = new byte[Math.min(varBinLen, bytes.length)];
                    System.arraycopy(bytes, 0, out, 0, out.length);
                    return out;
                };
            case BOOLEAN:
                // Boolean.parseBoolean never fails: any text other than 'true', in any letter
                // case, yields false.
                return values -> Boolean.parseBoolean(values[0]);
            case TINYINT:
                // The numeric parsers throw NumberFormatException on malformed text, and the
                // integer types also throw it on out-of-range values such as '300' for TINYINT.
                return values -> Byte.parseByte(values[0]);
            case SMALLINT:
                return values -> Short.parseShort(values[0]);
            case INTEGER:
                return values -> Integer.parseInt(values[0]);
            case BIGINT:
                return values -> Long.parseLong(values[0]);
            case FLOAT:
                return values -> Float.parseFloat(values[0]);
            case DOUBLE:
                return values -> Double.parseDouble(values[0]);
            case DECIMAL:
                final DecimalType decimal = (DecimalType) type;
                return values ->
                        DecimalData.fromBigDecimal(
                                new BigDecimal(values[0]), decimal.getPrecision(), decimal.getScale());
            case DATE:
                return values -> {
                    // Timestamp.valueOf needs the 'yyyy-[m]m-[d]d hh:mm:ss[.f...]' form even for a
                    // date and reads it in the JVM default time zone. The instant is then viewed
                    // in zoneId, so the day can differ from the text when the two zones differ.
                    final Instant instant = Timestamp.valueOf(values[0]).toInstant();
                    final LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                    // DateTimeUtils.toInternal turns the date into Flink's internal count of days
                    // since the epoch.
                    return DateTimeUtils.toInternal(localDate);
                };
            case TIME_WITHOUT_TIME_ZONE:
                // The precision is checked while building, so an unsupported precision fails
                // before any value is converted.
                final int timePrecision = getInstantPrecision(type);
                return values -> {
                    // Truncation drops finer digits: at precision 3 a fraction of .123456789
                    // becomes .123, and at precision 0 the fraction is dropped entirely.
                    final Instant instant =
                            Timestamp.valueOf(values[0]).toInstant().truncatedTo(getChronoUnit(timePrecision));
                    // Only the time of day in zoneId is kept, and the date part is discarded.
                    final LocalTime time = instant.atZone(zoneId).toLocalTime();
                    return DateTimeUtils.toInternal(time);
                };
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                final int tsPrecision = getInstantPrecision(type);
                return values -> {
                    final Instant instant =
                            Timestamp.valueOf(values[0]).toInstant().truncatedTo(getChronoUnit(tsPrecision));
                    final LocalDateTime ldt = instant.atZone(zoneId).toLocalDateTime();
                    return TimestampData.fromLocalDateTime(ldt);
                };
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                final int ltzPrecision = getInstantPrecision(type);
                return values -> {
                    // The instant is stored directly, so the result depends on the JVM default
                    // zone applied by Timestamp.valueOf and not on zoneId.
                    final Instant instant =
                            Timestamp.valueOf(values[0]).toInstant().truncatedTo(getChronoUnit(ltzPrecision));
                    return TimestampData.fromInstant(instant);
                };

            case ARRAY:
                final ArrayType arrayType = (ArrayType) type;
                // Built once here and shared by every call of the returned lambda.
                final FieldConverter elementConverter =
                        getConverter(arrayType.getElementType(), zoneId);
                return values -> {
                    final Object[] arr = new Object[values.length];
                    for (int i = 0; i < values.length; i++) {
                        // Each string becomes one element, so ['1', '2'] for ARRAY<INT> gives
                        // elements 1 and 2, and a nested collection element receives a single
                        // string.
                        arr[i] = elementConverter.convert(new String[] {values[i]});
                    }
                    return new GenericArrayData(arr);
                };
            case MULTISET:
                final MultisetType multiType = (MultisetType) type;
                final FieldConverter multiElementConverter =
                        getConverter(multiType.getElementType(), zoneId);
                return values -> {
                    // Counts occurrences of each converted element, so ['a', 'b', 'a'] becomes a
                    // map from a to 2 and from b to 1. Equal elements are found through the
                    // converted objects' equals and hashCode.
                    final Map<Object, Integer> map = new HashMap<>();
                    for (String val : values) {
                        final Object key = multiElementConverter.convert(new String[] {val});
                        map.put(key, map.getOrDefault(key, 0) + 1);
                    }
                    return new GenericMapData(map);
                };
            case MAP:
                final MapType mapType = (MapType) type;
                final FieldConverter keyConverter = getConverter(mapType.getKeyType(), zoneId);
                final FieldConverter valueConverter = getConverter(mapType.getValueType(), zoneId);
                return values -> {
                    final Map<Object, Object> map = new HashMap<>();
                    // Expects key and value strings in alternation, such as ['k1', 'v1', 'k2',
                    // 'v2']. An odd count makes values[i + 1] throw
                    // ArrayIndexOutOfBoundsException, and a repeated key keeps its later value.
                    for (int i = 0; i < values.length; i += 2) {
                        final Object key = keyConverter.convert(new String[] {values[i]});
                        final Object value = valueConverter.convert(new String[] {values[i + 1]});
                        map.put(key, value);
                    }
                    return new GenericMapData(map);
                };
            case ROW:
                final RowType rowType = (RowType) type;
                final FieldConverter[] converters =
                        rowType.getChildren().stream()
                                .map(t -> getConverter(t, zoneId))
                                .toArray(FieldConverter[]::new);
                return values -> {
                    final GenericRowData row = new GenericRowData(converters.length);
                    // Field i takes values[i], so values must hold at least one string per field;
                    // extra strings are ignored.
                    for (int i = 0; i < converters.length; i++) {
                        row.setField(i, converters[i].convert(new String[] {values[i]}));
                    }
                    return row;
                };
            default:
                // Any other type root is rejected while building, and because of the recursion a
                // nested unsupported type also fails its enclosing ARRAY, MAP, MULTISET or ROW.
                throw new ValidationException("Unsupported data type: " + type);
        }
    }

    private static ChronoUnit getChronoUnit(int precision) {
        // Maps each permitted precision to the unit used by Instant.truncatedTo;
        // getInstantPrecision checks the precision before the converters call this.
        switch (precision) {
            case 0:
                return ChronoUnit.SECONDS;
            case 3:
                return ChronoUnit.MILLIS;
            case 9:
                return ChronoUnit.NANOS;
            default:
                throw new ValidationException("Unsupported precision. Use 0, 3, or 9.");
        }
    }

    private static int getInstantPrecision(LogicalType type) {
        // Only 0, 3 and 9 are accepted because getChronoUnit has a truncation unit only for these,
        // so TIMESTAMP(6) fails here.
        final int precision = LogicalTypeChecks.getPrecision(type);
        if (precision != 0 && precision != 3 && precision != 9) {
            throw new ValidationException("Unsupported precision. Only 0, 3, or 9 supported.");
        }
        return precision;
    }

    @FunctionalInterface
    public static interface FieldConverter extends Serializable {
        Object convert(String[] values);
    }

    // --------------------------------------------------------------------------------------------

    private FakerFieldConverters() {
        // no instantiation
    }
}
