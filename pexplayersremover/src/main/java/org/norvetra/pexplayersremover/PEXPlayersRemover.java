/*
 * Removes players from the configured PermissionsEx groups once they have been offline for at
 * least a per-group number of whole days. Optionally it also cleans up their Essentials data,
 * deletes their world playerdata file and records them in a database section. onEnable hooks
 * PermissionsEx, and Essentials if present, registers the listeners, loads config and db, and may
 * schedule a scan. check performs the scan, falls back to findplayerofflinebyname when a user's
 * identifier is not a UUID, and calls stock to record removals. onCommand exposes check and
 * reload, while onDisable cancels tasks and may force a save; pex, ess, cfg_db and the
 * offline-name cache are shared across these calls.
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
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

/**
 * pex and ess stay null until the matching setup method succeeds, and the rest of the class uses
 * null to mean that plugin is not hooked.
 */
public class PEXPlayersRemover extends JavaPlugin {

    /**
     * Prefix added to chat messages sent to a command sender, both by the private logi/logw
     * overloads and by the reload replies.
     */
    public String logo = ChatColor.AQUA +"[PPR] ";
    /**
     * Both helpers are built with this plugin at construction; the same instances are kept across
     * a disable and enable from the reload command.
     */
    final Listeners cls_listeners = new Listeners(this);
    final ConfigAndDb cfg_db = new ConfigAndDb(this);

    /**
     * check does nothing when pex is null, and Essentials cleanup is skipped when ess is null.
     */
    public PermissionsEx pex = null;	
    public Essentials ess = null;

    @Override
    public void onEnable() {

            // Set up
            PluginManager pm = this.getServer().getPluginManager();


            // Prevent plugin to run without Permissionsex
            StringBuilder hook = new StringBuilder();
            // PermissionsEx is mandatory: if it is absent or the hook fails, the plugin disables
            // itself and skips listener, config and db setup.
            if (pm.getPlugin("PermissionsEx") != null) {
                    if (this.setupPermissionsEx()) {
                            hook.append("PermissionsEx,");
                            // Essentials is optional; failing to hook it still lets the plugin
                            // enable.
                            if (pm.getPlugin("Essentials") != null) {
                                    if (this.setupEssentials()) {
                                            hook.append("Essentials");
                                    }
                            }
                            // At this point hook already holds "PermissionsEx,", so the message is
                            // always logged, for example "PermissionsEx,Essentials Hooked!".
                            if (hook.length() > 0) {
                                    this.logi(hook.toString()+" Hooked!");
                            }

                            // Register events
                            pm.registerEvents(cls_listeners, this);

                            // Set up config & db
                            cfg_db.conf();
                            cfg_db.db();

                            // All done =) 
                            this.getLogger().info("Activated");  

                            // conf_atstart is read only after conf() and db() have run above.
                            if (cfg_db.conf_atstart) {
                                    // Check players 5 seconds (100 ticks) after the plugin is enabled
                                    this.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                                            @Override 
                                            public void run() {				                
                                                    // A null sender routes the scan's messages to the
                                                    // server log instead of to a player or console
                                                    // sender.
                                                    check(null);
                                            }
                                    }, 100L);
                            }
                    } else {
                            // Disabling from inside onEnable still runs onDisable.
                            this.logi("No PermissionsEx found!");
                            pm.disablePlugin(this);
                    }
            } else {
                    this.logi("No PermissionsEx found!");
                    pm.disablePlugin(this);
            }

    }

    public void onDisable() {


            // Cancels any pending startup scan, so a reload or shutdown within the 100 ticks does
            // not leave one queued.
            this.getServer().getScheduler().cancelTasks(this);

            // The forced save only happens when Task_Savetofile is positive; stock calls the
            // no-argument saveToFile instead.
            if ((cfg_db.Task_Savetofile > 0)) {
                    cfg_db.saveToFile(true);
                    this.logi("Force db to save.");
            }

            this.getLogger().info("Deactivated"); 
    }


    public void logi(String text) {
            this.getLogger().info(text);
    }

    public void logw(String text) {
            this.getLogger().warning(text);
    }

    /**
     * A null sender logs to the server log; otherwise the text goes to the sender with the logo
     * prefix.
     */
    private void logw(String string, CommandSender sender) {
            if (sender == null) {
                    this.logw(string);
            } else {
                    sender.sendMessage(logo+string);
            }
    }

    private void logi(String string, CommandSender sender) {
            if (sender == null) {
                    this.logi(string);
            } else {
                    sender.sendMessage(logo + string);
            }
    }

    // #####
    // MAIN | USE WITH CAUTIOUS
    // #####
    public void check(CommandSender sender) {
            // Per-group cap for each scan. It counts users chosen for removal, including those
            // whose removal threw, so with 30 eligible users the loop stops after the 25th.
            int limitRemUserPerGrp = 25; 

            if (pex != null) {
                    // Start task
                    this.logi("Starting scan of groups... ", sender);
                    // Informe what groups to be scanned
                    StringBuilder grps = new StringBuilder();
                    for (String grp : cfg_db.conf_groups) {
                            // Builds a list such as "vip (30), default (60)" of each group with
                            // its day threshold.
                            grps.append((grps.length() == 0 ? "": ", ")+grp+" ("+cfg_db.getOptDays(grp)+")");	     
                    }
                    // This list and the invalid-user report go to the server log even when a
                    // sender started the scan.
                    this.logi(grps.toString()+":");

                    PermissionManager pm = PermissionsEx.getPermissionManager();
                    int count = 0;

                    // Scan group by group
                    StringBuilder invalidUsers = new StringBuilder();
                    for (String group : cfg_db.conf_groups) {
                            // A user is removed when whole days offline is at least this value. A
                            // value of 0 matches every offline user who has played, up to the cap.
                            int exceeddays = cfg_db.getOptDays(group); 
                            // Users are taken from PermissionsEx group by group, so a user in two
                            // configured groups can be handled once per group.
                            Set<PermissionUser> su = pm.getUsers(group);

                            // Start scanning users
                            long ta = System.currentTimeMillis();
                            // Reset for each group, so the cap applies per group rather than to
                            // the whole scan.
                            int limitRemUser = 0;
                            for (PermissionUser u : su) {

                                    // Null entries are skipped without being reported as invalid.
                                    if (u != null) {

                                            // Acquire some information about the player
                                            String pn = u.getName();

                                            //This name cannot be currently online to be removed
                                            if (this.getServer().getPlayer(pn) == null) {
                                                    // Get uuid
                                                    String id = u.getIdentifier();
                                                    UUID uuid = null; 
                                                    OfflinePlayer offplayer = null;
                                                    // UUID.fromString throws for a non-UUID identifier,
                                                    // so the name lookup is tried instead. If the name
                                                    // is not cached, offplayer is null and getUniqueId
                                                    // throws, which adds the name to the invalid list
                                                    // and skips the user.
                                                    try {

                                                            // Identifier may be a name instead of a uuid
                                                            uuid = UUID.fromString(id);

                                                            // Get offline player
                                                            offplayer = this.getServer().getOfflinePlayer(uuid);
                                                    } catch (Exception e) {
                                                            try {

                                                                    offplayer = this.findplayerofflinebyname(pn); 
                                                                    uuid = offplayer.getUniqueId();
                                                                    id = uuid.toString();

                                                            } catch(Exception ee) {
                                                                    invalidUsers.append(pn+" ");
                                                                    continue;
                                                            }	
                                                    }

                                                    // A null offline player is treated like an
                                                    // unresolvable user and reported as invalid.
                                                    if (offplayer != null) {
                                                            try {
                                                                    // Get the date last login
                                                                    long lt = offplayer.getLastPlayed();

                                                                    // Time elapsed
                                                                    long difference = ta-lt;
                                                                    // Integer division truncates to whole days:
                                                                    // 250,000,000 ms divided by 86,400,000 gives 2, so a
                                                                    // threshold of 3 keeps that user.
                                                                    int days = (int) (difference / (1000*60*60*24));

                                                                    // A last play of 0 means the player never joined
                                                                    // this server, so the user is kept.
                                                                    if ((lt > 0) && (days >= exceeddays)) {
                                                                            // Incremented before the removal attempt, so failed
                                                                            // removals also use up the cap.
                                                                            limitRemUser++;

                                                                            try {
                                                                                    // Remove permissions
                                                                                    u.remove();

                                                                                    boolean datrem = false; // Nice console information tag
                                                                                    // Try to remove Essentials user data
                                                                                    if ((cfg_db.getOptRemEss(group))&&(ess != null)) {
                                                                                            // Essentials is asked by UUID when one is known, and
                                                                                            // otherwise by the raw identifier string.
                                                                                            if (uuid != null) {
                                                                                                    ess.getUser(uuid).cleanup();
                                                                                            } else {
                                                                                                    ess.getUser(id).cleanup();
                                                                                            }
                                                                                    }

                                                                                    // Try to remove from world save
                                                                                    if (cfg_db.getOptRemWorld(group)) {
                                                                                            // The same world, named by conf_remfromworld_def, is
                                                                                            // used for every group.
                                                                                            World world = Bukkit.getServer().getWorld(cfg_db.conf_remfromworld_def);
                                                                                            File mapfolder = (world != null) ? world.getWorldFolder() : null;
                                                                                            if ((mapfolder != null) && mapfolder.exists()) {
                                                                                                    // The file path is the world folder plus
                                                                                                    // playerdata/<uuid>.dat. A missing file or a failed
                                                                                                    // delete just leaves datrem false without any
                                                                                                    // warning.
                                                                                                    File fd = new File(mapfolder+"/playerdata/"+uuid.toString()+".dat"); 
                                                                                                    if (fd.exists()) {
                                                                                                            if (fd.delete()) {
                                                                                                                    datrem = true;
                                                                                                            }
                                                                                                    }
                                                                                            } else {
                                                                                                    // This warning is logged once for every removed user
                                                                                                    // while the configured world is missing.
                                                                                                    logw("Can't find this map ("+cfg_db.conf_remfromworld_def+") check your config!");
                                                                                            }
                                                                                    }

                                                                                    // stock returns false when the identifier is already
                                                                                    // in dbvar, which shows up in the log as [Already in
                                                                                    // DB].
                                                                                    if (cfg_db.getOptAddtoDb(group)) {
                                                                                            this.logi("Remove "+pn+" ("+id+") "+days+" days from "+group+". "+(stock(id,group,exceeddays,pn,false) ? "[Stocked] " : "[Already in DB] ")+(datrem ? "(Data rem.)" : ""));
                                                                                    } else {
                                                                                            this.logi("Remove "+pn+" ("+id+") "+days+" days from "+group+". "+(datrem ? "(data rem.)" : ""));
                                                                                    }
                                                                                    count++;
                                                                            } catch (Exception e) {
                                                                                    // Any exception from the removal, the Essentials
                                                                                    // cleanup, the file deletion or stocking ends up
                                                                                    // here, so count is not incremented for this user.
                                                                                    logw("Cant delete "+pn+" ("+id+") "+days+" days.");
                                                                            }

                                                                            // Prevent to remove all perms from one group. 
                                                                            if (limitRemUser >= limitRemUserPerGrp) {
                                                                                    logw("Limit reached! ("+limitRemUserPerGrp+" per group)");
                                                                                    break;
                                                                            }
                                                                    }
                                                            } catch (Exception e) { 
                                                                    // An exception from reading the last-played time
                                                                    // marks the user invalid.
                                                                    invalidUsers.append(pn+" ");
                                                                    continue;
                                                            }
                                                    } else {
                                                            invalidUsers.append(pn+" ");
                                                            continue;
                                                    }
                                            }
                                    }
                            }
                    }
            
                // Invalid names are collected across all groups and reported once, separated by
                // spaces.
                if (invalidUsers.length() > 0) {
                        this.logi("Little error with your permissions file, invalid user(s): "+invalidUsers.toString());
                }
            // count only includes users whose whole removal step finished without an exception.
            this.logi("Removed "+count+" players. Scan Finished, have a nice day ;)",sender);

    }
    }

    /**
     * Earliest time at which the name cache may be rebuilt; 0 means it has never been built.
     */
    long lastSearchPlayerOff = 0;
    /**
     * Maps lower-cased player names to offline players and is filled by findplayerofflinebyname.
     */
    HashMap<String,OfflinePlayer> offlist = new HashMap<String,OfflinePlayer>();

    private OfflinePlayer findplayerofflinebyname(String name) {
            long time = System.currentTimeMillis();
            // The cache is rebuilt at most once every 5 seconds. A call at time t sets the next
            // rebuild to t+5000, and lookups before then use the existing map, so players added in
            // between are not found yet.
            if ((lastSearchPlayerOff == 0) || (time >= lastSearchPlayerOff)) {
                    lastSearchPlayerOff = time+(5*1000);
                    for (OfflinePlayer off : this.getServer().getOfflinePlayers()) {
                            // Keys are lower-cased so the lookup ignores case. Entries are only
                            // added or overwritten, never removed. Players without a name are left out.
                            if (off.getName() != null) offlist.put(off.getName().toLowerCase(), off);
                    }
            }
            // Returns null for an unknown name; check turns that into an invalid-user entry.
            return offlist.get(name.toLowerCase());
    }

    /**
     * Writes one section per identifier under StockOfRemovedPlayers and returns true only when it
     * writes one. force bypasses the group's add-to-db option, and an identifier already in dbvar
     * is never rewritten.
     */
    boolean stock(String id, String group, int exceeddays , String pn,boolean force) {
            if (!cfg_db.dbvar.contains(id)) {
                    if ((cfg_db.getOptAddtoDb(group)) || (force)) {
                            // Prepare database stocking
                            String sec = "StockOfRemovedPlayers."+id;
                            cfg_db.db.createSection(sec);
                            cfg_db.db.set(sec+".fromgroup", group);
                            cfg_db.db.set(sec+".dayslimit", exceeddays);
                            cfg_db.db.set(sec+".name", pn);
                            cfg_db.db.set(sec+".alreadySendMsg", false);
                            // The removal time is stored as day/month/year hour:minute in the
                            // JVM's default time zone.
                            cfg_db.db.set(sec+".removetime", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(System.currentTimeMillis()));
                            // Keeps the in-memory id set in step with the db, so the next scan
                            // sees the entry without reloading.
                            cfg_db.dbvar.add(id); // Prevent duplicate
                            // The db is saved after every newly stocked player, not just once per
                            // scan.
                            cfg_db.saveToFile(); 
                            return true;
                    }
            }
            return false;
    }


    // TOOLS =)

    boolean isnumber(String t) {
            // Returns true only for text Integer.parseInt accepts, such as "-12". It returns false
            // for "1.5", an empty string, null or "3000000000", which is out of int range.
            try {
                    Integer.parseInt(t);
                    return true;
            } catch (Exception e) {
                    return false;
            }

    }

    /**
     * No arguments prints the info text. Exactly one argument of check or reload is handled
     * case-insensitively, and anything else returns false so Bukkit shows the command's usage.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
            if (args.length == 0) {
                    sender.sendMessage(ChatColor.DARK_AQUA+"PEX Players Remover "+ChatColor.AQUA+this.getDescription().getVersion()+ChatColor.DARK_AQUA+" by ExampleDev");
                    sender.sendMessage(ChatColor.DARK_GREEN+" Commands: check || reload");
                    return true;
            } else {		           		           
                    if (args.length == 1) {
                            // Check
                            if (args[0].equalsIgnoreCase("check")) {
                                    // The scan runs immediately on the thread that dispatched the
                                    // command, not as a scheduled task.
                                    check(sender);
                                    return true;
                            } else {
                                    // Reload
                                    if (args[0].equalsIgnoreCase("reload")) {
                                            sender.sendMessage(logo+"Reloading...");
                                            // Reload goes through onDisable and then onEnable, so
                                            // tasks are cancelled, a save may be forced, and
                                            // config and db are loaded again. "Reloaded." is sent
                                            // even if the enable fails and disables the plugin
                                            // again.
                                            this.getServer().getPluginManager().disablePlugin(this);
                                            this.getServer().getPluginManager().enablePlugin(this);
                                            sender.sendMessage(logo+"Reloaded.");
                                            return true;
                                    }
                            }
                    }
            }
    return false;
    }

    // HOOK

    private boolean setupEssentials(){
            Plugin essentialsPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
            // The plugin lookup returns null when Essentials is absent, which leaves ess null and
            // makes this method return false.
            ess = (Essentials) essentialsPlugin;

            if (ess != null){
                    return true;
            } else {
                    return false;
            }
    }

    private boolean setupPermissionsEx() {
            Plugin pePlugin = Bukkit.getPluginManager().getPlugin("PermissionsEx");
            // Same pattern as setupEssentials: pex is null when PermissionsEx is not loaded.
            pex = (PermissionsEx) pePlugin;

    if(pex != null) {
            return true;
    } else {
            return false;
    }
    }


    public String transformcolor(String t) {
            // Converts & colour codes into Minecraft colour codes, so "&aHi" becomes green "Hi".
            return ChatColor.translateAlternateColorCodes('&', t);
    }

}
