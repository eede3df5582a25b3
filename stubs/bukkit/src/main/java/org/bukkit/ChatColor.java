package org.bukkit;

/** Stand-in for Bukkit's chat colours, only those the plug-in uses (stubs/, not the real API). */
public enum ChatColor {
	DARK_GREEN('2'), DARK_AQUA('3'), AQUA('b');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	/** Turns altColorChar followed by a colour or format code into the \u00a7 code. */
	public static String translateAlternateColorCodes(char altColorChar, String text) {
		return text.replaceAll("\\Q" + altColorChar + "\\E(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
	}
}
