/*
 * Checks a table's options against a connector's declared options and formats, and returns the
 * format found for each set format option. validate first resolves each format option to a
 * supported format, then checks that required options are present. It then lets checkOptions walk
 * the table's options unprefixed and each found format's options under that format's prefix. These
 * walks fill two shared collections, the keys counted as supported and the keys whose values fail
 * to parse. Raw keys outside the first set are rejected before any parse failure is reported.
 */
package io.confluent.flink.catalog.validation.utils;

import io.confluent.flink.catalog.validation.format.PublicFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.DelegatingConfiguration;
import org.apache.flink.configuration.FallbackKey;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.factories.FactoryUtil;

/** Validates table options against the options and formats that a connector supports. */
public class TableOptionsValidator {

    /**
     * Each format option must name one of the supported formats, required options must be present,
     * every key must belong to a given option or, under a found format's prefix, to one of that
     * format's options, and every value must parse.
     *
     * @return the found format of each format option
     */
    public static Map<ConfigOption<String>, PublicFormat> validate(
            String tableName,
            ParsedOptions options,
            Set<ConfigOption<?>> requiredOptions,
            Set<ConfigOption<?>> optionalOptions,
            Set<ConfigOption<String>> formatOptions,
            List<PublicFormat> supportedFormats) {
        final Map<ConfigOption<String>, PublicFormat> formats = new HashMap<>();
        for (ConfigOption<String> formatOption : formatOptions) {
            // An unset format option with a default uses that default's options.
            final String identifier = options.get(formatOption);
            // A null identifier leaves this format option out of the result, so later no key under
            // its prefix counts as supported.
            if (identifier == null) {
                continue;
            }
            // The identifier must equal a factory identifier exactly and the first match wins; the
            // error lists every supported identifier in the given order.
            final PublicFormat format =
                    supportedFormats.stream()
                            .filter(f -> f.factoryIdentifier().equals(identifier))
                            .findFirst()
                            .orElseThrow(
                                    () ->
                                            new ValidationException(
                                                    String.format(
                                                            "Unsupported format '%s' for option"
                                                                + " '%s' of table '%s'. Supported"
                                                                + " formats are: %s",
                                                            identifier,
                                                            formatOption.key(),
                                                            tableName,
                                                            supportedFormats.stream()
                                                                    .map(
                                                                            PublicFormat
                                                                                    ::factoryIdentifier)
                                                                    .collect(
                                                                            Collectors.joining(
                                                                                    ", ")))));
            formats.put(formatOption, format);
        }

        // A TreeSet keeps the missing keys sorted, so the message is the same whatever the
        // iteration order of requiredOptions.
        final Set<String> missingKeys =
                requiredOptions.stream()
                        .filter(o -> !options.has(o))
                        .map(ConfigOption::key)
                        .collect(Collectors.toCollection(TreeSet::new));
        if (!missingKeys.isEmpty()) {
            throw new ValidationException(
                    String.format(
                            "Missing required options for table '%s': %s",
                            tableName, String.join(", ", missingKeys)));
        }

        // The raw option keys are the keys that must be accounted for. This one configuration is
        // read both directly and through a prefix view below.
        final Configuration configuration = Configuration.fromMap(options.toMap());
        final Set<String> supportedKeys = new HashSet<>();
        final List<String> invalidKeys = new ArrayList<>();
        // Required and optional table options are checked together with an empty prefix, so their
        // keys count as supported exactly as written.
        final Set<ConfigOption<?>> tableOptions = new HashSet<>(requiredOptions);
        tableOptions.addAll(optionalOptions);
        checkOptions(configuration, "", tableOptions, supportedKeys, invalidKeys);
        formats.forEach(
                (formatOption, format) -> {
                    // Flink derives the prefix from the format option's key and the format
                    // identifier. The delegating view reads each of the format's own options under
                    // it, and checkOptions records their keys with it prepended.
                    final String prefix =
                            FactoryUtil.getFormatPrefix(formatOption, format.factoryIdentifier());
                    final Set<ConfigOption<?>> formatOwnOptions =
                            new HashSet<>(format.requiredOptions());
                    formatOwnOptions.addAll(format.optionalOptions());
                    checkOptions(
                            new DelegatingConfiguration(configuration, prefix),
                            prefix,
                            formatOwnOptions,
                            supportedKeys,
                            invalidKeys);
                });

        // These are the keys no checked option or fallback key claimed: raw keys {connector, foo}
        // with only 'connector' supported leave 'foo'. Both listings in the message are sorted.
        final Set<String> unsupportedKeys = new TreeSet<>(configuration.keySet());
        unsupportedKeys.removeAll(supportedKeys);
        if (!unsupportedKeys.isEmpty()) {
            throw new ValidationException(
                    String.format(
                            "Unsupported options found for table '%s'.\n\n"
                                + "Unsupported options:\n\n"
                                + "%s\n\n"
                                + "Supported options:\n\n"
                                + "%s",
                            tableName,
                            String.join("\n", unsupportedKeys),
                            String.join("\n", new TreeSet<>(supportedKeys))));
        }
        // Parse failures are reported only once no unsupported key remains, so a table with both
        // problems first sees only the unsupported-key error.
        if (!invalidKeys.isEmpty()) {
            throw new ValidationException(
                    String.format(
                            "Invalid values for options %s of table '%s'.",
                            invalidKeys, tableName));
        }
        return formats;
    }

    /** Collects the keys of the options under the prefix and those whose values do not parse. */
    private static void checkOptions(
            ReadableConfig config,
            String prefix,
            Set<ConfigOption<?>> options,
            Set<String> supportedKeys,
            List<String> invalidKeys) {
        // Every option adds its key and each fallback key, prefixed, to the supported set whether
        // or not it is set. getOptional parses any set value, including one under a fallback key.
        // An exception records the prefixed primary key as invalid, and an unset option reads as
        // empty without error.
        for (ConfigOption<?> option : options) {
            supportedKeys.add(prefix + option.key());
            for (FallbackKey fallbackKey : option.fallbackKeys()) {
                supportedKeys.add(prefix + fallbackKey.getKey());
            }
            try {
                config.getOptional(option);
            } catch (Exception e) {
                invalidKeys.add(prefix + option.key());
            }
        }
    }

    private TableOptionsValidator() {
        // no instantiation
    }
}
