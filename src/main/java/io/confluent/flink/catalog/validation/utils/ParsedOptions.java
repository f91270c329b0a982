package io.confluent.flink.catalog.validation.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.configuration.WritableConfig;
import org.apache.flink.shaded.guava33.com.google.common.collect.MapDifference;
import org.apache.flink.shaded.guava33.com.google.common.collect.Maps;

/**
 * It handles the manipulation, add/delete/update, on a configuration map coming from a sql
 * statement. It offers APIs to fill default values, check values and remove or merge options.
 */
public class ParsedOptions implements Cloneable, ReadableConfig, WritableConfig {
    private final Configuration configuration;

    private ParsedOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public static ParsedOptions of(Map<String, String> properties) {
        return new ParsedOptions(Configuration.fromMap(properties));
    }

    public static ParsedOptions of(Map.Entry<String, String>... entries) {
        return ParsedOptions.of(Map.ofEntries(entries));
    }

    public static ParsedOptions empty() {
        return new ParsedOptions(new Configuration());
    }

    /**
     * It checks whether the key-value pair exists in the map.
     *
     * @param option non-null option to be checked.
     * @param value non-null value
     * @return true if this configuration contains the key key with explicitly the same value,
     *     otherwise false.
     */
    public <T> boolean has(ConfigOption<T> option, T value) {
        try {
            // Any failure while reading, such as a value that cannot be parsed into the option's
            // type, counts as a mismatch rather than an error. A missing key with no default also
            // fails the equals call, so it reports false as well.
            return configuration.get(option).equals(value);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Like has(option, value), any read failure gives false. A key that is absent but has a
     * default is checked using that default value.
     */
    public <T> boolean hasAnyOf(ConfigOption<T> option, Set<T> values) {
        try {
            return values.contains(configuration.get(option));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * It checks whether the key exists in the map.
     *
     * @param option non-null option to be checked.
     * @throws NullPointerException if the passed option is null.
     * @return true if this configuration contains the key key, otherwise false.
     */
    public boolean has(ConfigOption<?> option) {
        // Only explicitly set keys, including fallback keys, count here. A default value alone
        // does not make the option present.
        return configuration.getOptional(option).isPresent();
    }

    public void applyDefaults(Set<ConfigOption<?>> options) {
        options.forEach(this::applyDefault);
    }

    /**
     * Options without a default are left untouched. If a present value fails to parse, it is
     * silently replaced by the default, so callers never see that parse error afterwards.
     */
    public <T> void applyDefault(ConfigOption<T> option) {
        if (option.hasDefaultValue()) {
            if (configuration.contains(option)) {
                try {
                    // Trigger a parsing
                    configuration.get(option);
                } catch (Exception e) {
                    // In case of parsing error, overwrite with the default value
                    configuration.set(option, option.defaultValue());
                }
            } else {
                configuration.set(option, option.defaultValue());
            }
        }
    }

    public <T> void remove(ConfigOption<T> option) {
        configuration.removeConfig(option);
    }

    public void remove(Set<ConfigOption<?>> options) {
        options.forEach(this::remove);
    }

    /**
     * An empty prefix list removes nothing. An empty string prefix matches, and so removes, every
     * key.
     */
    public void removeByPrefixes(List<String> prefixes) {
        configuration.keySet().stream()
                .filter(k -> prefixes.stream().anyMatch(k::startsWith))
                .forEach(configuration::removeKey);
    }

    public void removeByPrefix(String prefix) {
        configuration.keySet().stream().filter(k -> k.startsWith(prefix)).forEach(configuration::removeKey);
    }

    public void removeBySuffix(String suffix) {
        configuration.keySet().stream().filter(k -> k.endsWith(suffix)).forEach(configuration::removeKey);
    }

    /**
     * The predicate selects the keys to keep. Every key it rejects is removed.
     */
    public void removeAllExcept(Predicate<String> predicate) {
        configuration.keySet().stream()
                .filter(predicate.negate())
                .forEach(configuration::removeKey);
    }

    /**
     * Fallback keys of each option are kept too, so deprecated spellings of a kept option survive.
     */
    public void removeAllExcept(List<ConfigOption<?>> options) {
        final Set<String> keys = getKeys(options);
        configuration.keySet().stream()
                .filter(k -> !keys.contains(k))
                .forEach(configuration::removeKey);
    }

    /**
     * The result is symmetric. It holds keys whose values changed, keys dropped since
     * originalOptions, and keys newly added, all compared as raw strings. For example, original
     * {a=1,b=2} and this {a=3,c=4} give {a,b,c}; with exceptKeys {c} the result is {a,b}.
     */
    public Set<String> getDiffKeys(ParsedOptions originalOptions, Set<String> exceptKeys) {
        final Map<String, String> optionsMap = toMap();
        final Map<String, String> originalOptionsMap = originalOptions.toMap();
        final MapDifference<String, String> diff =
                Maps.difference(originalOptionsMap, optionsMap);

        final Set<String> result = new HashSet<>(diff.entriesDiffering().keySet());
        result.addAll(diff.entriesOnlyOnLeft().keySet());
        result.addAll(diff.entriesOnlyOnRight().keySet());

        result.removeAll(exceptKeys);
        return result;
    }

    public Map<String, String> toMap() {
        return configuration.toMap();
    }

    /** Clears the provided map and copies all the options of this object into it. */
    public void replaceMap(Map<String, String> map) {
        // Clearing comes first, so keys in the map that are not in this object are dropped. The
        // caller's map instance is mutated in place rather than replaced.
        map.clear();
        map.putAll(toMap());
    }

    @Override
    public <T> T get(ConfigOption<T> option) {
        return configuration.get(option);
    }

    /**
     * Ignores any exception raised while reading the option and falls back to its default value.
     * Only use this method when the deserialization is well-known.
     */
    public <T> T getIgnoreError(ConfigOption<T> option) {
        // If the option has no default, this returns null on absence or on a read failure.
        return getOptionalIgnoreError(option).orElse(option.defaultValue());
    }

    @Override
    public <T> Optional<T> getOptional(ConfigOption<T> option) {
        return configuration.getOptional(option);
    }

    /**
     * It never throws exception. Only use this method when the deserialization is well-known.
     */
    public <T> Optional<T> getOptionalIgnoreError(ConfigOption<T> option) {
        try {
            return configuration.getOptional(option);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public <T> WritableConfig set(ConfigOption<T> option, T value) {
        return configuration.set(option, value);
    }

    public void setString(String key, String value) {
        configuration.setString(key, value);
    }

    public void putAll(ParsedOptions options) {
        // Incoming values overwrite existing keys with the same name.
        configuration.addAll(options.configuration);
    }

    /** It merges existing options with the provided options, where provided options have low priority. */
    public void putAllIfNotExists(ParsedOptions options) {
        // The argument is cloned so that stripping keys does not change the caller's options.
        // Existing keys are removed from the copy before adding, so current values always win. For
        // example, this {a=1} merged with {a=2,b=3} gives {a=1,b=3}.
        final Configuration configurationToMerge = options.configuration.clone();
        configuration.keySet().forEach(configurationToMerge::removeKey);
        configuration.addAll(configurationToMerge);
    }

    private Set<String> getKeys(Collection<ConfigOption<?>> options) {
        // The result is flattened into one set, so a key shared by several options appears once.
        return options.stream()
                .flatMap(
                        (option) -> {
                            final List<String> perOptionKeys = new ArrayList<>();
                            perOptionKeys.add(option.key());
                            option.fallbackKeys().forEach(k -> perOptionKeys.add(k.getKey()));
                            return perOptionKeys.stream();
                        })
                .collect(Collectors.toSet());
    }

    @Override
    public ParsedOptions clone() {
        return new ParsedOptions(configuration.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParsedOptions that = (ParsedOptions) o;
        return Objects.equals(configuration, that.configuration);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(configuration);
    }
}
