package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for Bukkit's file configuration: values read and written by dotted paths (stubs/, not the real API). */
public abstract class FileConfiguration extends ConfigurationSection {
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final Options options = new Options();
	String header;

	public class Options {
		public Options header(String text) {
			header = text;
			return this;
		}

		/** true copies each default into a missing key. */
		public Options copyDefaults(boolean copy) {
			// Copies right away, and only defaults added so far; Bukkit just sets a flag, and
			// later defaults still get saved.
			if (copy) {
				defaults.forEach((path, value) -> {
					if (!contains(path)) {
						set(path, value);
					}
				});
			}
			return this;
		}
	}

	protected FileConfiguration(Map<String, Object> map) {
		super(map);
	}

	public Options options() {
		return options;
	}

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	/**
	 * Getters read only set values; unlike Bukkit's, they never fall back to a value from
	 * addDefault.
	 */
	@SuppressWarnings("unchecked")
	private Object get(String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	/** A null value removes the key. */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = map;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(section.get(keys[i]) instanceof Map)) {
				if (value == null) {
					return;
				}
				section.put(keys[i], new LinkedHashMap<String, Object>());
			}
			section = (Map<String, Object>) section.get(keys[i]);
		}
		if (value == null) {
			section.remove(keys[keys.length - 1]);
		} else {
			section.put(keys[keys.length - 1], value);
		}
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public int getInt(String path) {
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public double getDouble(String path) {
		return get(path) instanceof Number number ? number.doubleValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		// Every element is stringified, maps and nulls included; Bukkit's getStringList keeps only
		// strings and primitive wrappers.
		if (get(path) instanceof List<?> values) {
			for (Object value : values) {
				list.add(String.valueOf(value));
			}
		}
		return list;
	}

	public ConfigurationSection createSection(String path) {
		Map<String, Object> section = new LinkedHashMap<>();
		set(path, section);
		return new ConfigurationSection(section);
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
	}

	/** Writes the header as # lines, then the values; parent folders are created. */
	public void save(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(file.toPath(), (header == null ? "" : "# " + header.replace("\n", "\n# ") + "\n") + saveToString());
	}

	protected abstract String saveToString();
}
