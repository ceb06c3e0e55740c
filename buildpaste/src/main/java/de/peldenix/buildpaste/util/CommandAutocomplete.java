/*
 * Builds tab suggestions from the number of arguments typed. For buildpaste, operators get the
 * subcommands, then online player names, then allow or disallow; paste gets the single value from
 * Variables.
 */
package de.peldenix.buildpaste.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the autocompletion of the buildpaste and paste command
 */
public class CommandAutocomplete implements TabCompleter {

    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        final String command = cmd.getName();
        final List<String> list = new ArrayList<>();
        if (command.equals("buildpaste")) {
            // Non-operators get an empty list, so nothing is suggested to them.
            if (!sender.isOp()) {
                return list;
            }
            
            final String[] permissions = {"pastePermission", "uploadPermission", "constructPermission", "allPermissions"};
            final List<String> permissionsList = Arrays.asList(permissions);

            if (args.length == 1) {
                list.add("allowall");
                list.add("disallowall");
                for (int i = 0; i < permissions.length; i++) {
                    list.add(permissions[i]);
                }
            }

            // Player names follow only the four permission names; allowall and disallowall get
            // nothing more here.
            if (args.length == 2 && permissionsList.contains(args[0])) {
                final Collection<? extends Player> players = Bukkit.getServer().getOnlinePlayers();
                for (final Player player : players) {
                    list.add(player.getName());
                }
            }

            if (args.length == 3 && permissionsList.contains(args[0])) {
                list.add("allow");
                list.add("disallow");
            }

        } else if (command.equals("paste")) {
            // Offered at every argument position, since args is never checked for paste.
            list.add(Variables.suggestion);
        }

        return list;
    }

}
