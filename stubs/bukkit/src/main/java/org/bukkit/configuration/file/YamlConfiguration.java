package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's YAML configuration, read and written through snakeyaml (stubs/, not the real API). */
public class YamlConfiguration extends FileConfiguration {
	private YamlConfiguration(Map<String, Object> map) {
		super(map);
	}

	/** Empty when the file is missing; leading # lines become the header. */
	@SuppressWarnings("unchecked")
	public static YamlConfiguration loadConfiguration(File file) {
		String text = "";
		try {
			text = Files.readString(file.toPath());
		} catch (NoSuchFileException e) {
			// missing: empty
		} catch (IOException e) {
			// Other read errors throw here, whereas Bukkit's loadConfiguration logs them and
			// returns an empty configuration.
			throw new UncheckedIOException(e);
		}
		Object data = new Yaml().load(text);
		YamlConfiguration config = new YamlConfiguration(data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>());
		StringBuilder header = new StringBuilder();
		for (String line : text.split("\n")) {
			if (!line.startsWith("#")) {
				break;
			}
			header.append(header.length() > 0 ? "\n" : "").append(line.replaceFirst("^# ?", ""));
		}
		config.header = header.length() > 0 ? header.toString() : null;
		return config;
	}

	@Override
	protected String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options).dump(map);
	}
}
