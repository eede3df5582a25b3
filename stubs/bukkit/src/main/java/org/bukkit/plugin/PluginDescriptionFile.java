package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's plugin.yml reader: name, main, version and commands (stubs/, not the real API). */
public class PluginDescriptionFile {
	private final Map<String, Object> data;

	PluginDescriptionFile(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			data = new Yaml().load(in);
		}
	}

	/**
	 * Missing keys give "null" here; Bukkit rejects plugin.yml without name, main or version.
	 */
	public String getName() {
		return String.valueOf(data.get("name"));
	}

	public String getMain() {
		return String.valueOf(data.get("main"));
	}

	public String getVersion() {
		return String.valueOf(data.get("version"));
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) data.getOrDefault("commands", Map.of());
	}
}
