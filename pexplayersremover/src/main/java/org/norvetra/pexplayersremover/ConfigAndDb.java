/*
 * Loads and upgrades the plugin's config.yml, copies its values into public fields, loads db.yml
 * of removed players, and schedules both a delayed db save and the repeating automatic check.
 * conf() must run before the per-group getters, since they read the config it fetches. It ends by
 * calling checktimer(), which uses the fields conf() just filled. db() loads the file into db and
 * copies its player keys into dbvar, which the join listener reads. Later edits to db go through
 * saveToFile(), which replaces any pending delayed save.
 */
package org.norvetra.pexplayersremover;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigAndDb {
	
	/**
	 * Version written into Config_version; an existing file with a lower value, or with none,
	 * takes the upgrade path in conf().
	 */
	double conf_Version = 1.61;
	private PEXPlayersRemover ppr;
	public ConfigAndDb(PEXPlayersRemover ppr){
		this.ppr = ppr;
	}

	/**
	 * Scheduler id of the pending delayed save, or 0 when none is pending; saveToFile() cancels it
	 * before scheduling another.
	 */
	int Task_Savetofile = 0;
	/**
	 * Id of the repeating check task, 0 when no timer is running.
	 */
	private int Task_Repeated = 0;
	private FileConfiguration config;
	public FileConfiguration db;
	private File custdb;
	String cfgpath_GrpScan = "GroupsToScan";
	String cfgpath_GrpScanV2 = "GroupsToScanV2";
	String cfgpath_remfromworld = "RemovePlayerFromWorld"; String cfgpath_remfromworld_DefWorld = cfgpath_remfromworld+".Default_World";
	String cfgpath_stock = "StockRemovedPlayer"; String cfgpath_stock_msg = cfgpath_stock+".Msg";
	String cfgpath_CheckStart = "AutoCheck.CheckOnStart";
	String cfgpath_timerOn = "AutoCheck.Enable";
	String cfgpath_timerTime = "AutoCheck.Time";
	String cfgpath_cfgver = "Config_version";
	String cfgpath_remfromess = "RemovePlayerFromEssentials";
	
    /**
     * Keys under StockOfRemovedPlayers in db, filled by db(); the join listener tests membership
     * here and removes a key when it deletes that player.
     */
    public Set<String> dbvar = new HashSet<>();
    public Set<String> conf_groups = new HashSet<>();
    
    boolean conf_atstart = false ;
    public String conf_srp_msg;
    public boolean conf_autocheck;
    public String conf_remfromworld_def;
    public int conf_autocheck_time;
    
	public void conf(){

		boolean needmaj = false;

		ppr.logi("Loading config...");
		ppr.reloadConfig();
		config = ppr.getConfig();
		File file = new File(ppr.getDataFolder(), "config.yml");
		// An existing file needs the upgrade when its version key is missing or lower, e.g. 1.5 <
		// 1.61; a missing file is created instead.
		if(file.exists() && (
				(!config.contains(cfgpath_cfgver))
				|| (config.getDouble(cfgpath_cfgver) < conf_Version)
				))
			needmaj = true;
		
		if(!file.exists() || needmaj){
			config.options().header("PEX Players Remover by Sam Sample");

			ppr.logi(needmaj ? " - Updating config file...":" - Creating config file...");
			config.set(cfgpath_cfgver, conf_Version);
			
			config.addDefault(cfgpath_CheckStart, true);
			config.addDefault(cfgpath_stock_msg, "&4Hello my friend, you have been too long before reconnecting (&5<days> days&4) we are retrograded you from group &6<group>&4 since &3<date>&4, sorry and have a nice day.");
			// One day in seconds, 86400, the default interval between automatic checks.
			int time = (3600 * 24);
			config.addDefault(cfgpath_timerTime, time);
			config.addDefault(cfgpath_timerOn, true);
			// The default world is the first world the server lists.
			String defworld = ppr.getServer().getWorlds().get(0).getName();
			config.addDefault(cfgpath_remfromworld_DefWorld, defworld);
			
			// Moves the older AutoCheck.Auto flag to AutoCheck.Enable and deletes the old key.
			if(config.contains("AutoCheck.Auto")){ // convert config.
				config.set(cfgpath_timerOn, config.getBoolean("AutoCheck.Auto"));
				config.set("AutoCheck.Auto", null);
			}
			if(config.contains(cfgpath_remfromworld+"Enable") || config.contains(cfgpath_remfromworld+"Default_World")){ // delete old config
				config.set(cfgpath_remfromworld+"Default_World", null);
				config.set(cfgpath_remfromworld+"Enable", null);
			}
			
			// Each old list entry has the form group:days; e.g. vip:30 becomes GroupsToScanV2.vip
			// with Days 30 and the other options at the values set below.
			if(config.contains(cfgpath_GrpScan)){ // convert to new system ! 
			
				boolean newsetting = false;
				
					for(String grp : config.getStringList(cfgpath_GrpScan)){
						
						String[] groupsp = grp.split(":");
						String group = groupsp[0];
						
						
						// A missing or non-numeric day count (e.g. vip or vip:x) throws; this is
						// logged and skips only that group.
						try{
							int days = Integer.parseInt(groupsp[1]);
							config.set(cfgpath_GrpScanV2+"."+group+".Days", days);
							config.set(cfgpath_GrpScanV2+"."+group+".AddtoDB", true);
							config.set(cfgpath_GrpScanV2+"."+group+".SendMsgIfPlayerReconnect", true);
							config.set(cfgpath_GrpScanV2+"."+group+".RemoveFromEssentials", true);
							config.set(cfgpath_GrpScanV2+"."+group+".RemovePlayerFromWorld", false);
							config.set(cfgpath_GrpScanV2+"."+group+".DeleteFromDbOnReconnect", true);
							newsetting = true;
						}catch(Exception ee){ ppr.logw("Convert: Error with group "+group); }
					}

					// Old keys are removed only when at least one group converted, so a list
					// holding only bad entries stays in the file.
					if(newsetting){
						config.set(cfgpath_GrpScan, null);
						config.set(cfgpath_remfromworld+".Enable", null);
						config.set(cfgpath_stock+".AddtoDB", null);
						config.set(cfgpath_stock+".FromGroups", null);
						config.set(cfgpath_stock+".SendMsgIfPlayerReconnect", null);
						config.set(cfgpath_stock+".DeleteFromDbOnReconnect", null);
						ppr.logw("Converting to new setting system ok! ;)");
					}
				
			}else if(!config.contains(cfgpath_GrpScanV2)){
				// With neither list present, an example group is added as defaults so the file
				// shows the expected layout.
				config.addDefault(cfgpath_GrpScanV2+".exemple1.Days", 90);
				config.addDefault(cfgpath_GrpScanV2+".exemple1.AddtoDB", true);
				config.addDefault(cfgpath_GrpScanV2+".exemple1.SendMsgIfPlayerReconnect", true);
				config.addDefault(cfgpath_GrpScanV2+".exemple1.RemoveFromEssentials", true);
				config.addDefault(cfgpath_GrpScanV2+".exemple1.RemovePlayerFromWorld", false);
				config.addDefault(cfgpath_GrpScanV2+".exemple1.DeleteFromDbOnReconnect", true);
			}

			// A top-level CheckOnStart from older files supplies the default for
			// AutoCheck.CheckOnStart; a value already stored at the new path still wins.
			if(config.contains("CheckOnStart")){ // convert config.
				config.addDefault(cfgpath_CheckStart, config.getBoolean("CheckOnStart")); 
				config.set("CheckOnStart", null);
			}
		}
		// Copying defaults writes each addDefault value whose key is still unset, so user values
		// survive; saveConfig then persists the result, conversions included.
		config.options().copyDefaults(true);
		ppr.saveConfig();
	
		// No group section (an upgrade that converted no old entry) means no group to scan.
		conf_groups = config.contains(cfgpath_GrpScanV2) ? config.getConfigurationSection(cfgpath_GrpScanV2).getKeys(false) : new HashSet<String>();
		conf_atstart = config.getBoolean(cfgpath_CheckStart);
		conf_srp_msg = config.getString(cfgpath_stock_msg);
		conf_autocheck_time = config.getInt(cfgpath_timerTime);
		conf_autocheck = config.getBoolean(cfgpath_timerOn);
		conf_remfromworld_def = config.getString(cfgpath_remfromworld_DefWorld);
		
		checktimer();
	
		ppr.logi("Config loaded!");
	}
	
	/**
	 * Per-group options are read from GroupsToScanV2.<group>; a missing key gives 90 days here and
	 * false in the boolean getters below.
	 */
	public int getOptDays(String group){
		String s = cfgpath_GrpScanV2+"."+group+".Days";
		if(config.contains(s)) return config.getInt(s);
		else return 90;
	}
	public boolean getOptAddtoDb(String group){
		String s = cfgpath_GrpScanV2+"."+group+".AddtoDB";
		if(config.contains(s)) return config.getBoolean(s);
		else return false;
	}
	public boolean getOptSendMsg(String group){
		String s = cfgpath_GrpScanV2+"."+group+".SendMsgIfPlayerReconnect";
		if(config.contains(s)) return config.getBoolean(s);
		else return false;
	}
	public boolean getOptRemEss(String group){
		String s = cfgpath_GrpScanV2+"."+group+".RemoveFromEssentials";
		if(config.contains(s)) return config.getBoolean(s);
		else return false;
	}
	public boolean getOptRemWorld(String group){
		String s = cfgpath_GrpScanV2+"."+group+".RemovePlayerFromWorld";
		if(config.contains(s)) return config.getBoolean(s);
		else return false;
	}
	public boolean getOptDelAfterSendMsg(String group){
		String s = cfgpath_GrpScanV2+"."+group+".DeleteFromDbOnReconnect";
		if(config.contains(s)) return config.getBoolean(s);
		else return false;
	}
	
	public void db(){
		ppr.logi("Loading db...");
		custdb = new File(ppr.getDataFolder()+"/db.yml");
		// Loading a file that does not exist gives an empty configuration, so the creation branch
		// starts from nothing.
		db = YamlConfiguration.loadConfiguration(custdb);
		if(!custdb.exists()){
			
			db.options().header("Database of removed players for send msg if they reconnects on the server.");
			ppr.logi(" - Creating db file...");
			// Seeds one example record through the plugin's stock method.
			ppr.stock("00000000-0000-4000-8000-000000000001", "Exemple1", 90, "SamplePlayer", true);
			
		}
		db.options().copyDefaults(true);

		// The save runs on every load, so a new file is written at once with its header.
		saveCustomYml(db, custdb);
		dbvar.clear();
		int count = 0;
		if(db.contains("StockOfRemovedPlayers")){
			// dbvar is replaced by the key set of the section; with no section it stays the
			// cleared, empty set, and the count is logged only when above 0.
			dbvar = db.getConfigurationSection("StockOfRemovedPlayers").getKeys(false);
			count = dbvar.size();
			if(count > 0) ppr.logi("DataBase loaded! ("+count+" players in the removed list.)");
		}
	}

	public void saveToFile(){ saveToFile(false); }
	/**
	 * Each call cancels any pending delayed save, then either saves at once (force) or waits 100
	 * ticks, about 5 seconds at 20 ticks per second, so many edits in a row lead to one write.
	 */
	public void saveToFile(boolean force) {
		if (Task_Savetofile > 0) {
			ppr.getServer().getScheduler().cancelTask(Task_Savetofile);
			Task_Savetofile = 0;
		}
		if (force) {
			saveCustomYml(db, custdb);
		} else {
			Task_Savetofile = ppr.getServer().getScheduler()
				.scheduleSyncDelayedTask(ppr, new Runnable() {
					@Override
					public void run() {
						saveCustomYml(db, custdb);
						// Clearing the id keeps the next call from cancelling a task that has
						// already run.
						Task_Savetofile = 0;
					}
				}, 100);
		}
	}
	/**
	 * Errors during save are caught here, logged and not rethrown.
	 */
	public void saveCustomYml(FileConfiguration ymlConfig, File ymlFile) {
		try {
			ymlConfig.save(ymlFile);
		} catch (Exception ex) { ppr.logw("Can't save "+ymlFile.getName()+": "+ex); }
	}
	
	public void checktimer(){
		
		// Cancelling first lets a config reload restart the timer without leaving the old one
		// running.
		if(Task_Repeated != 0){ ppr.getServer().getScheduler().cancelTask(Task_Repeated); Task_Repeated = 0; }
		if(conf_autocheck){
			
			// Intervals from 1 to 3599 seconds, and negative values, are refused with a warning; 0
			// starts nothing.
			if(conf_autocheck_time < 3600 && conf_autocheck_time != 0){ ppr.logw("Your config is bad, you set under 3600 secondes to check, so 3600 is 1h and 86400 is 24h. Please verify this! (the timer do not start)"); return; }

			// Seconds to ticks: the default 86400 s gives 1,728,000 ticks, used as both the first
			// delay and the period.
			long timer = (20L * conf_autocheck_time);
			if(conf_autocheck_time != 0){
				Task_Repeated = ppr.getServer()
						.getScheduler().scheduleSyncRepeatingTask(ppr, new Runnable() {
							@Override
							public void run() {
								ppr.check(null);
							}
					}, timer, timer);
				
				ppr.logi("Timer #"+Task_Repeated+" started and repeated all "+conf_autocheck_time+" seconds.");
			}
			
		}
	}
	
}
