/*
 * On join, looks the player's UUID up in the removed-players db and, following the options of the
 * group they were removed from, sends the configured message and then marks or deletes their
 * record.
 */
package org.norvetra.pexplayersremover;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class Listeners implements Listener {
	private PEXPlayersRemover ppr;

	public Listeners(PEXPlayersRemover ppr) {
		this.ppr = ppr;
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onPlayerJoin(PlayerJoinEvent event) {
		final Player pl = event.getPlayer();
		String uuid = pl.getUniqueId().toString();
		// Membership is tested in dbvar rather than db, so a record counts only once its key is in
		// that set.
		if (ppr.cfg_db.dbvar.contains(uuid)) {

			final String sect = "StockOfRemovedPlayers." + uuid;
			final String grp = ppr.cfg_db.db.getString(sect + ".fromgroup");

			if (ppr.cfg_db.getOptAddtoDb(grp)) {

				String pat_already = sect + ".alreadySendMsg";

				boolean alreadysend = false;

				if (ppr.cfg_db.db.contains(pat_already))
					alreadysend = ppr.cfg_db.db.getBoolean(pat_already);

				// Without delete-on-reconnect, the record is marked as sent before the message
				// goes out, so later joins skip the message.
				if (ppr.cfg_db.getOptSendMsg(grp) && !alreadysend) {

					final int days = ppr.cfg_db.db.getInt(sect + ".dayslimit");
					final String date = ppr.cfg_db.db.getString(sect + ".removetime");

					if (!ppr.cfg_db.getOptDelAfterSendMsg(grp)) {
						ppr.cfg_db.db.set(pat_already, true);
						ppr.cfg_db.saveToFile();
					}

					// The message goes out 45 ticks after the join and only if the player is still
					// online; placeholders are filled from the record, e.g. <days> with dayslimit.
					ppr.getServer()
							.getScheduler()
							.scheduleSyncDelayedTask(ppr,
									new Runnable() {
										@Override
										public void run() {
											if (pl.isOnline())
												pl.sendMessage(ppr.logo + ppr
														.transformcolor(ppr.cfg_db.conf_srp_msg)
														.replace("<date>", date).replace("<group>", grp)
														.replace("<days>", days + ""));
									}

								}, 45);

				}

				// Deletion drops the key from both dbvar and db, so the next join finds nothing;
				// it runs even when no message was sent.
				if (ppr.cfg_db.getOptDelAfterSendMsg(grp)) {
					ppr.cfg_db.dbvar.remove(uuid);
					ppr.cfg_db.db.set(sect, null);
					ppr.cfg_db.saveToFile();
				}
			}

		}
	}
}
