/*
 * Runs the PEXPlayersRemover plug-in end to end on the stub server. Each test builds a server
 * folder in a JUnit temp directory, starts a Server on it, and feeds it console lines: commands,
 * join or quit of a player, and tick N to advance the scheduler. It then checks the captured
 * console text and the YAML and data files left behind. Everything the server prints goes to out,
 * and output and count read it back across every start and stop of one test. Call start before
 * console, and stop before starting again so the earlier plug-in instance is disabled and its
 * tasks are cancelled.
 */
package org.norvetra.pexplayersremover;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job run as the stand-in server's console runs it, on a server folder made here. */
class PEXPlayersRemoverTest {
	/**
	 * Fixed UUID strings, so the same player keys usercache.json, the playerdata and userdata file
	 * names, PermissionsEx users and db.yml.
	 */
	static final String ALICE = "11111111-1111-4111-8111-111111111111";
	static final String BOB = "22222222-2222-4222-8222-222222222222";
	static final String CAROL = "33333333-3333-4333-8333-333333333333";
	/**
	 * Paths are relative to the temp server folder; the stub PluginManager gives each plug-in
	 * plugins/<name from plugin.yml>, so these lie in PEXPlayersRemover's data folder.
	 */
	static final String CONFIG = "plugins/PEXPlayersRemover/config.yml";
	static final String DB = "plugins/PEXPlayersRemover/db.yml";
	static final String PEX = "plugins/PermissionsEx/permissions.yml";
	/**
	 * Every per-group switch is on; tests turn single ones off with replace.
	 */
	static final String ALL_FLAGS = "AddtoDB: true, SendMsgIfPlayerReconnect: true, RemoveFromEssentials: true, RemovePlayerFromWorld: true, DeleteFromDbOnReconnect: true";
	/**
	 * An AutoCheck flow map with the timer and the start-up scan off, so only an explicit ppr
	 * check scans.
	 */
	static final String NO_TIMER = "{CheckOnStart: false, Enable: false, Time: 86400}";

	@TempDir
	File dir;
	/**
	 * Kept for the whole test, so text from an earlier start is still counted after a restart.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	/**
	 * The Server constructor sets Bukkit's static server, so the latest Server is the one the
	 * plug-in reaches; the loader decides which plugin.yml files are found.
	 */
	void start(ClassLoader loader) throws Exception {
		server = new Server(dir, new PrintStream(out, true, UTF_8));
		server.start(loader);
	}

	void start() throws Exception {
		start(getClass().getClassLoader());
	}

	String output() {
		return out.toString(UTF_8);
	}

	/**
	 * Limit -1 keeps trailing empty strings, so a match at the very end still counts: "ab" split
	 * on "b" gives ["a", ""], which is 1. Pattern.quote makes the brackets in "[to Bob]" literal.
	 */
	long count(String text) {
		return output().split(Pattern.quote(text), -1).length - 1;
	}

	void write(String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	File file(String path) {
		return new File(dir, path);
	}

	YamlConfiguration yaml(String path) {
		return YamlConfiguration.loadConfiguration(file(path));
	}

	/**
	 * The vip group allows 30 days, so players whose playerdata is 40 days old are over the limit;
	 * the message uses &4 and the <days>, <group> and <date> placeholders.
	 */
	void config(String autoCheck, String flags) throws IOException {
		write(CONFIG, "Config_version: 1.61\nAutoCheck: " + autoCheck + "\nStockRemovedPlayer: {Msg: '&4<days> days in <group> till <date>'}\n"
				+ "RemovePlayerFromWorld: {Default_World: world}\nGroupsToScanV2: {vip: {Days: 30, " + flags + "}}\n");
	}

	/**
	 * One two-space-indented entry under users:, in group vip; a null name leaves out options.
	 */
	static String user(String id, String name) {
		return "  " + id + ": {group: [vip]" + (name == null ? "" : ", options: {name: " + name + "}") + "}\n";
	}

	/** Alice and Carol last played 40 days ago, Bob now; each has userdata. Bob has a record in db.yml. */
	void prepare(String flags, String users) throws IOException {
		// The stub server reads this JSON as YAML to name offline players and to give joining
		// players their UUID.
		write("usercache.json", "[{\"name\": \"Alice\", \"uuid\": \"" + ALICE + "\"}, {\"name\": \"Bob\", \"uuid\": \"" + BOB
				+ "\"}, {\"name\": \"Carol\", \"uuid\": \"" + CAROL + "\"}]");
		for (String uuid : List.of(ALICE, BOB, CAROL)) {
			write("world/playerdata/" + uuid + ".dat", "");
			write("plugins/Essentials/userdata/" + uuid + ".yml", "");
		}
		// 40 * 86400000L is 3,456,000,000 ms, beyond int range, hence the long literal; Bob's file
		// keeps the current time, so he counts as recently played.
		file("world/playerdata/" + ALICE + ".dat").setLastModified(System.currentTimeMillis() - 40 * 86400000L);
		file("world/playerdata/" + CAROL + ".dat").setLastModified(System.currentTimeMillis() - 40 * 86400000L);
		config(NO_TIMER, flags);
		write(PEX, "users:\n" + users);
		// alreadySendMsg false makes Bob's next join produce the message.
		write(DB, "StockOfRemovedPlayers:\n  " + BOB + ": {fromgroup: vip, dayslimit: 30, name: Bob, alreadySendMsg: false, removetime: 01/02/2026 10:00}\n");
	}

	@Test
	void enableWritesConfigAndDbAndStartsTheTimer() throws Exception {
		start();
		YamlConfiguration config = yaml(CONFIG);
		assertTrue(Files.readString(file(CONFIG).toPath()).startsWith("# PEX Players Remover by Sam Sample\n"));
		assertEquals(1.61, config.getDouble("Config_version"));
		assertEquals("world", config.getString("RemovePlayerFromWorld.Default_World"));
		assertEquals(86400, config.getInt("AutoCheck.Time"));
		assertEquals(90, config.getInt("GroupsToScanV2.exemple1.Days"));
		assertEquals("SamplePlayer", yaml(DB).getString("StockOfRemovedPlayers.00000000-0000-4000-8000-000000000001.name"));
		assertTrue(output().contains("PermissionsEx,Essentials Hooked!"));
		assertTrue(output().contains("Timer #1 started and repeated all 86400 seconds."));
		assertTrue(output().contains("Activated"));

		// A second start on the written config must leave the file byte for byte unchanged.
		String written = Files.readString(file(CONFIG).toPath());
		server.stop();
		start();
		assertEquals(written, Files.readString(file(CONFIG).toPath()));
	}

	@Test
	void enableWithoutPermissionsExDisablesThePlugin() throws Exception {
		ClassLoader parent = getClass().getClassLoader();
		// Hides every resource under stubs/permissionsex, so the plug-in manager finds no
		// PermissionsEx plugin.yml.
		start(new ClassLoader(parent) {
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				List<URL> urls = Collections.list(parent.getResources(name));
				urls.removeIf(url -> url.toString().contains("stubs/permissionsex"));
				return Collections.enumeration(urls);
			}
		});
		assertTrue(output().contains("No PermissionsEx found!"));
		assertFalse(server.getPluginManager().getPlugin("PEXPlayersRemover").isEnabled());
		// A failed enable must create no data folder.
		assertFalse(file("plugins/PEXPlayersRemover").exists());
	}

	@Test
	void oldConfigIsUpgraded() throws Exception {
		// Old format of group:days entries; broken has no days, so it is dropped with an error.
		write(CONFIG, "GroupsToScan: [vip:30, broken]\nAutoCheck: {Auto: false}\nCheckOnStart: false\n");
		start();
		YamlConfiguration config = yaml(CONFIG);
		assertEquals(1.61, config.getDouble("Config_version"));
		assertEquals(30, config.getInt("GroupsToScanV2.vip.Days"));
		assertTrue(config.getBoolean("GroupsToScanV2.vip.AddtoDB"));
		assertFalse(config.contains("GroupsToScanV2.broken"));
		assertTrue(output().contains("Convert: Error with group broken"));
		assertTrue(config.contains("AutoCheck.Enable") && !config.getBoolean("AutoCheck.Enable"));
		assertTrue(config.contains("AutoCheck.CheckOnStart") && !config.getBoolean("AutoCheck.CheckOnStart"));
		assertFalse(config.contains("GroupsToScan") || config.contains("AutoCheck.Auto") || config.contains("CheckOnStart"));

		server.stop();
		write(CONFIG, "GroupsToScan: [broken]\n");
		start();
		// out spans both starts, so 2 shows the second start, whose only entry is broken, still
		// finished loading.
		assertEquals(2, count("Config loaded!"));
	}

	@Test
	void pprShowsVersionAndCommands() throws Exception {
		start();
		server.console("ppr");
		assertTrue(output().contains("PEX Players Remover \u00a7b1.0"));
		assertTrue(output().contains("Commands: check || reload"));
	}

	@Test
	void checkRemovesOldOfflineUsers() throws Exception {
		// This UUID has no playerdata file, so its last-played time is 0, and the test expects it
		// kept.
		String neverJoined = UUID.randomUUID().toString();
		prepare(ALL_FLAGS, user(ALICE, "Alice") + user(BOB, "Bob") + user(CAROL, "Carol") + user(neverJoined, "Dave"));
		start();
		// Carol is online, so her 40-day-old playerdata does not get her removed; only Alice goes.
		server.console("join Carol");
		server.console("ppr check");
		assertTrue(output().contains("Starting scan of groups..."));
		assertTrue(output().contains("Removed 1 players."));
		// The order of the remaining users is checked, as snakeyaml keeps key order.
		assertEquals(List.of(BOB, CAROL, neverJoined), List.copyOf(yaml(PEX).getConfigurationSection("users").getKeys(false)));
		assertFalse(file("plugins/Essentials/userdata/" + ALICE + ".yml").exists());
		assertFalse(file("world/playerdata/" + ALICE + ".dat").exists());
		assertTrue(file("plugins/Essentials/userdata/" + BOB + ".yml").exists());
		assertTrue(file("world/playerdata/" + CAROL + ".dat").exists());
		// db.yml is read only after ticks, since the stop test shows a save can stay pending until
		// then.
		server.console("tick 100");
		assertEquals("vip", yaml(DB).getString("StockOfRemovedPlayers." + ALICE + ".fromgroup"));
	}

	@Test
	void reloadRereadsConfigAndHandlesJoinOnce() throws Exception {
		prepare(ALL_FLAGS, "");
		start();
		// The config is edited after enable, so the message proves that reload re-read it.
		write(CONFIG, Files.readString(file(CONFIG).toPath()).replace("&4<days>", "&4reloaded <days>"));
		server.console("ppr reload");
		assertTrue(output().contains("Reloading...") && output().contains("Reloaded."));
		server.console("join Bob");
		server.console("tick 45");
		// Exactly one message means reloading left only one join handler active.
		assertEquals(1, count("[to Bob]"));
		assertTrue(output().contains("reloaded 30 days in vip"));
	}

	@Test
	void unknownArgumentGetsTheUsage() throws Exception {
		start();
		server.console("ppr foo");
		assertTrue(output().contains("/ppr [check|reload]"));
	}

	@Test
	void checkOnStartRuns100TicksAfterEnable() throws Exception {
		start();
		// The start-up scan runs on tick 100, not 99.
		server.console("tick 99");
		assertFalse(output().contains("Starting scan of groups"));
		server.console("tick 1");
		assertTrue(output().contains("Starting scan of groups"));
	}

	@Test
	void timerRepeatsTheCheck() throws Exception {
		config("{CheckOnStart: false, Enable: true, Time: 3600}", ALL_FLAGS);
		start();
		// 3600 seconds is 72000 ticks at 20 per second: nothing at 71999, the first scan at 72000,
		// the second at 144000.
		server.console("tick 71999");
		assertEquals(0, count("Starting scan of groups"));
		server.console("tick 1");
		assertEquals(1, count("Starting scan of groups"));
		server.console("tick 72000");
		assertEquals(2, count("Starting scan of groups"));
	}

	@Test
	void recordedPlayerIsToldOnJoinAndRecordDeleted() throws Exception {
		prepare(ALL_FLAGS, "");
		start();
		server.console("join Bob");
		// The message waits for the 45th tick after the join.
		server.console("tick 44");
		assertFalse(output().contains("[to Bob]"));
		server.console("tick 1");
		// &4 became §4 and the §b[PPR] prefix was added.
		assertTrue(output().contains("[to Bob] \u00a7b[PPR] \u00a7430 days in vip till 01/02/2026 10:00"));
		server.console("tick 100");
		assertFalse(yaml(DB).contains("StockOfRemovedPlayers." + BOB));
	}

	@Test
	void disableForcesPendingDbSave() throws Exception {
		prepare(ALL_FLAGS, "");
		start();
		server.console("join Bob");
		// Bob's record disappears with no tick run, so its deletion sat in memory until the
		// disable saved it.
		server.stop();
		assertTrue(output().contains("Force db to save."));
		assertFalse(yaml(DB).contains("StockOfRemovedPlayers." + BOB));
	}

	@Test
	void checkWithTheWorldNotLoadedWarnsAndStillRecords() throws Exception {
		prepare(ALL_FLAGS, user(ALICE, "Alice"));
		// Points Default_World at nether; the stub server's only world is named world.
		write(CONFIG, Files.readString(file(CONFIG).toPath()).replace("world}", "nether}"));
		start();
		server.console("ppr check");
		assertTrue(output().contains("Can't find this map (nether)"));
		assertTrue(output().contains("[Stocked]") && output().contains("Removed 1 players."));
	}

	@Test
	void namedUsersAreFoundAmongOfflinePlayersOrListedInvalid() throws Exception {
		// Users keyed by name: Alice is matched through usercache.json to her UUID, while Erin is
		// in no cache.
		prepare(ALL_FLAGS, user("Alice", null) + user("Erin", null));
		start();
		server.console("ppr check");
		assertFalse(yaml(PEX).contains("users.Alice"));
		assertFalse(file("world/playerdata/" + ALICE + ".dat").exists());
		assertTrue(output().contains("invalid user(s): Erin"));
		server.console("tick 100");
		assertEquals("Alice", yaml(DB).getString("StockOfRemovedPlayers." + ALICE + ".name"));
	}

	@Test
	void groupFlagsOffRemoveOnlyFromPermissionsEx() throws Exception {
		// SendMsgIfPlayerReconnect and DeleteFromDbOnReconnect are left out of this group.
		prepare("AddtoDB: false, RemoveFromEssentials: false, RemovePlayerFromWorld: false", user(ALICE, "Alice"));
		start();
		server.console("ppr check");
		// Stopping first writes any pending db.yml save before it is read.
		server.stop();
		assertFalse(yaml(PEX).contains("users." + ALICE));
		assertTrue(file("plugins/Essentials/userdata/" + ALICE + ".yml").exists());
		assertTrue(file("world/playerdata/" + ALICE + ".dat").exists());
		assertFalse(yaml(DB).contains("StockOfRemovedPlayers." + ALICE));
	}

	@Test
	void atMost25RemovalsPerGroup() throws Exception {
		StringBuilder users = new StringBuilder();
		for (int i = 0; i < 26; i++) {
			String uuid = UUID.randomUUID().toString();
			users.append(user(uuid, null));
			write("world/playerdata/" + uuid + ".dat", "");
			// A modification time of 1 ms after the epoch is far past 30 days for all 26.
			file("world/playerdata/" + uuid + ".dat").setLastModified(1);
		}
		prepare(ALL_FLAGS, users.toString());
		start();
		server.console("ppr check");
		assertTrue(output().contains("Limit reached! (25 per group)"));
		assertTrue(output().contains("Removed 25 players."));
		// Of 26 users, 25 are removed and one stays.
		assertEquals(1, yaml(PEX).getConfigurationSection("users").getKeys(false).size());
	}

	@Test
	void timeBelow3600WarnsAndStartsNoTimer() throws Exception {
		// 100 seconds is below the 3600 minimum that the warning enforces.
		config("{CheckOnStart: false, Enable: true, Time: 100}", ALL_FLAGS);
		start();
		assertTrue(output().contains("[WARNING] [PEXPlayersRemover] Your config is bad"));
		assertFalse(output().contains("Timer #"));
	}

	@Test
	void keptRecordIsMarkedAndToldOnce() throws Exception {
		// With the record kept, a second join must not resend the message.
		prepare(ALL_FLAGS.replace("DeleteFromDbOnReconnect: true", "DeleteFromDbOnReconnect: false"), "");
		start();
		server.console("join Bob");
		server.console("tick 45");
		server.console("quit Bob");
		server.console("join Bob");
		server.console("tick 100");
		assertEquals(1, count("[to Bob]"));
		assertTrue(yaml(DB).getBoolean("StockOfRemovedPlayers." + BOB + ".alreadySendMsg"));
	}
}
