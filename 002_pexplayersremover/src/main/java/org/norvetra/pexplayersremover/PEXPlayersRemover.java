/*
 * Removes players who have stayed offline too long from the configured PermissionsEx groups, and
 * can also clear their Essentials data, delete their world player data file and record them in a
 * database section. On enable it hooks PermissionsEx, which is required, and Essentials, which is
 * optional, then loads config and db and may schedule a startup check. The check walks each
 * configured group's users and skips online ones. It resolves each user to an offline player by
 * UUID identifier or through a cached name lookup, then compares whole days since last play with
 * the group's threshold. The commands either run the check or reload the plugin.
 */
package org.norvetra.pexplayersremover;

import com.earth2me.essentials.Essentials;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class PEXPlayersRemover extends JavaPlugin {

	/**
	 * Prefix put before messages sent to a command sender; console log lines don't get it.
	 */
	public String logo = ChatColor.AQUA + "[PPR] ";

	final Listeners cls_listeners = new Listeners(this);
	final ConfigAndDb cfg_db = new ConfigAndDb(this);
	/**
	 * Set only when setupPermissionsEx succeeds; check does nothing while this is null.
	 */
	public PermissionsEx pex = null;
	/**
	 * Stays null without Essentials, and then Essentials cleanup is skipped during removal.
	 */
	public Essentials ess = null;

	@Override
	public void onEnable() {

		PluginManager pm = getServer().getPluginManager();
		StringBuilder hook = new StringBuilder();

		// Without PermissionsEx, or if its setup fails, the plugin disables itself and returns
		// before listeners, config or db are touched.
		if (pm.getPlugin("PermissionsEx") != null) {
			if (setupPermissionsEx()) {
				hook.append("PermissionsEx,");
			} else {
				logi("No PermissionsEx found!");
				pm.disablePlugin(this);
				return;
			}
		} else {
			logi("No PermissionsEx found!");
			pm.disablePlugin(this);
			return;
		}

		if (pm.getPlugin("Essentials") != null) {
			if (setupEssentials()) {
				hook.append("Essentials");
			}
		}

		if (hook.length() > 0) {
			logi(hook.toString() + " Hooked!");
		}

		pm.registerEvents(cls_listeners, this);
		// conf() must run before conf_atstart is read below.
		cfg_db.conf();
		cfg_db.db();

		getLogger().info("Activated");

		if (cfg_db.conf_atstart) {
			// Runs on the main thread after 100 ticks, about 5 seconds at 20 ticks per second; the
			// null sender sends the check's messages to the log.
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				@Override
				public void run() {
					PEXPlayersRemover.this.check(null);
				}
			}, 100L);
		}
	}

	@Override
	public void onDisable() {
		// Cancelling first also drops a startup check that hasn't run yet.
		getServer().getScheduler().cancelTasks(this);
		if (cfg_db.Task_Savetofile > 0) {
			cfg_db.saveToFile(true);
			logi("Force db to save.");
		}
		getLogger().info("Deactivated");
	}

	public void logi(String text) {
		getLogger().info(text);
	}

	public void logw(String text) {
		getLogger().warning(text);
	}

	/**
	 * With a null sender the message goes to the console, otherwise to the sender with the logo
	 * prefix, so one check serves both startup and command runs.
	 */
	private void logw(String message, CommandSender sender) {
		if (sender == null) {
			logw(message);
		} else {
			sender.sendMessage(logo + message);
		}
	}

	private void logi(String message, CommandSender sender) {
		if (sender == null) {
			logi(message);
		} else {
			sender.sendMessage(logo + message);
		}
	}

	public void check(CommandSender sender) {
		int limitRemUserPerGrp = 25; // Maximum number of users removed per group in one check

		if (pex != null) {
			logi("Starting scan of groups... ", sender);

			StringBuilder grps = new StringBuilder();
			// Builds a summary such as "vip (30), member (60)", which always goes to the console.
			for (String grp : cfg_db.conf_groups) {
				grps.append((grps.length() != 0 ? ", " : "") + grp + " (" + cfg_db.getOptDays(grp) + ")");
			}
			logi(grps.toString() + ":");

			PermissionManager pm = PermissionsEx.getPermissionManager();
			int count = 0;
			StringBuilder invalidUsers = new StringBuilder();

			for (String group : cfg_db.conf_groups) {
				int exceeddays = cfg_db.getOptDays(group);
				Set<PermissionUser> su = pm.getUsers(group);

				// Taken once per group, so every user in the group is measured against the same
				// moment.
				long ta = System.currentTimeMillis();

				int limitRemUser = 0;

				for (PermissionUser u : su) {
					if (u != null) {
						String pn = u.getName();
						// Online players are never removed, however old their last play time.
						if (getServer().getPlayer(pn) == null) {

							String id = u.getIdentifier();
							UUID uuid = null;
							OfflinePlayer offplayer = null;

							try {
								// UUID.fromString throws for identifiers that are not UUIDs, which
								// switches to the name lookup below.
								uuid = UUID.fromString(id);
								offplayer = getServer().getOfflinePlayer(uuid);
							} catch (Exception e) {
								// Identifier is not a UUID, look the player up by name instead
								try {
									// If the name isn't cached this returns null, getUniqueId
									// throws, and the user is listed as invalid and skipped.
									offplayer = findplayerofflinebyname(pn);
									uuid = offplayer.getUniqueId();
									id = uuid.toString();
								} catch (Exception ee) {
									invalidUsers.append(pn + " ");
									continue;
								}
							}
							if (offplayer != null) {
								try {
									long lt = offplayer.getLastPlayed();
									long difference = ta - lt;

									// 86,400,000 ms per day. Integer division truncates, so 47
									// hours since last play counts as 1 day. A user is removed
									// once the count reaches the group's threshold. A last play of
									// 0 means the player never joined here, so the user is kept.
									int days = (int) (difference / (1000 * 60 * 60 * 24));
									if (lt > 0 && days >= exceeddays) {
										boolean datrem = false;

										// Counted before the removal steps, so failed removals
										// still count toward the per-group cap.
										limitRemUser++;

										// Each cleanup step has its own try, so one failing step
										// does not stop the next.
										try {
											u.remove();
										} catch (Exception e) {
											logw("Cant delete " + pn + " (" + id + ") " + days + " days from PEX.");
										}

										try {
											if (cfg_db.getOptRemEss(group) && ess != null) {
												if (uuid != null) {
													ess.getUser(uuid).cleanup();
												} else {
													ess.getUser(id).cleanup();
												}
											}
										} catch (Exception e) {
											logw("Error to remove " + pn + " (" + id + ") from Essentials.");
										}

										try {
											if (cfg_db.getOptRemWorld(group)) {
												// The world comes from conf_remfromworld_def for
												// every group; datrem becomes true only when
												// playerdata/<uuid>.dat existed and was deleted.
												File mapfolder = Bukkit.getServer().getWorld(cfg_db.conf_remfromworld_def)
														.getWorldFolder();

												if (mapfolder.exists()) {
													File fd = new File(mapfolder + "/playerdata/" + uuid.toString()
															+ ".dat");
													if (fd.exists()) {
														if (fd.delete()) {
															datrem = true;
														}
													}
												} else {
													logw("Can't find this map (" + cfg_db.conf_remfromworld_def
															+ ") check your config!");
												}
											}
										} catch (Exception e) {
											logw("Cant delete from world " + cfg_db.conf_remfromworld_def
													+ ", pls check your config :P");
											// An exception here ends this group's user loop; later
											// groups are still scanned.
											break;
										}

										try {
											if (cfg_db.getOptAddtoDb(group)) {
												// stock returns false when the id is already
												// recorded, which prints "[Already in DB]".
												logi("Remove " + pn + " (" + id + ") " + days + " days from " + group
														+ ". "
														+ (stock(id, group, exceeddays, pn, false) ? "[Stocked] "
																: "[Already in DB] ") + (datrem ? "(Data removed)" : ""));
											} else {
												logi("Remove " + pn + " (" + id + ") " + days + " days from " + group
														+ ". " + (datrem ? "(Data removed)" : ""));
											}

											// Reached only if logging and stock did not throw, so
											// count is the number of users reported as removed.
											count++;
										} catch (Exception e) {
											logw("Cant add to db " + pn + " (" + id + ")");
										}

										// After 25 removals in one group the rest of that group
										// waits for a later check.
										if (limitRemUser >= limitRemUserPerGrp) {
											logw("Limit reached! (" + limitRemUserPerGrp
													+ " per group, per check)");
											break;
										}
									}
								} catch (Exception e) {
									invalidUsers.append(pn + " ");
								}
							} else {
								invalidUsers.append(pn + " ");
							}
						}
					}
				}
			}
			// Invalid users from all groups are gathered and logged to the console once.
			if (invalidUsers.length() > 0) {
				logi("Little error with your permissions file, invalid user(s): " + invalidUsers.toString());
			}

			logi("Removed " + count + " players. Scan Finished, have a nice day ;)", sender);
		}
	}

	/**
	 * Time in milliseconds at which the name cache is due to be refreshed.
	 */
	long lastSearchPlayerOff = 0;
	HashMap<String, OfflinePlayer> offlist = new HashMap<String,OfflinePlayer>();
	/**
	 * Case-insensitive lookup by name; entries are only added or overwritten, never cleared, and
	 * unknown names give null.
	 */
	private OfflinePlayer findplayerofflinebyname(String name) {
		long time = System.currentTimeMillis();
		
		// Rebuild the name cache at most once every 5 seconds
		if (lastSearchPlayerOff == 0 || time >= lastSearchPlayerOff) {
			lastSearchPlayerOff = time + 5000;
			for (OfflinePlayer off: getServer().getOfflinePlayers()) {
				if (off.getName() != null) offlist.put(off.getName().toLowerCase(), off);
			}
		}
		return offlist.get(name.toLowerCase());
	}

	/**
	 * Writes one record under StockOfRemovedPlayers.<id> and saves at once; dbvar blocks duplicate
	 * ids, and force ignores the group's add-to-db option. Returns true only when a record was
	 * written.
	 */
	boolean stock(String id, String group, int exceeddays, String pn, boolean force) {
		if (cfg_db.dbvar.contains(id)) {
			return false;
		}

		if (cfg_db.getOptAddtoDb(group) || force) {
			String sec = "StockOfRemovedPlayers." + id;
			cfg_db.db.createSection(sec);
			cfg_db.db.set(sec + ".fromgroup", group);
			cfg_db.db.set(sec + ".dayslimit", exceeddays);
			cfg_db.db.set(sec + ".name", pn);
			cfg_db.db.set(sec + ".alreadySendMsg", false);
			cfg_db.db.set(sec + ".removetime",
					(new SimpleDateFormat("dd/MM/yyyy HH:mm")).format(System.currentTimeMillis()));
			cfg_db.dbvar.add(id);
			cfg_db.saveToFile();

			return true;
		}
		return false;
	}

	/**
	 * True only if the text parses as an int, so "12" passes while "1.5" or a number above
	 * Integer.MAX_VALUE fails.
	 */
	boolean isnumber(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
		if (args.length == 0) {
			sender.sendMessage(ChatColor.DARK_AQUA + "PEX Players Remover " + ChatColor.AQUA + getDescription().getVersion() + ChatColor.DARK_AQUA + " by PluginAuthor");
			sender.sendMessage(ChatColor.DARK_GREEN + " Commands: check || reload");
			return true;
		} else if (args.length == 1) {
			if (args[0].equalsIgnoreCase("check")) {
				check(sender);
				return true;
			} else if (args[0].equalsIgnoreCase("reload")) {
				sender.sendMessage(logo + "Reloading...");
				// Disabling then enabling runs onDisable, which cancels tasks and forces a save,
				// and then onEnable, which re-hooks and reloads config and db.
				getServer().getPluginManager().disablePlugin(this);
				getServer().getPluginManager().enablePlugin(this);
				sender.sendMessage(logo + "Reloaded.");
				return true;
			}
		}
		// Returning false makes Bukkit show the command's usage message.
		return false;
	}

	private boolean setupEssentials() {
		Plugin essentialsPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
		// A failed lookup leaves ess null and returns false.
		ess = (Essentials) essentialsPlugin;
		if (ess != null) {
			return true;
		}
		return false;
	}

	private boolean setupPermissionsEx() {
		Plugin pePlugin = Bukkit.getPluginManager().getPlugin("PermissionsEx");
		pex = (PermissionsEx) pePlugin;
		if (pex != null) {
			return true;
		}
		return false;
	}

	public String transformcolor(String text) {
		// Turns & codes into color codes, so "&aHi" becomes green "Hi".
		return ChatColor.translateAlternateColorCodes('&', text);
	}

}
