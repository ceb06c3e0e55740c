/*
 * Handles the plugin's main command. With one argument an operator turns pasting for everyone on
 * or off. With three arguments an operator grants or revokes per-player paste, upload and
 * construct permissions. Other argument counts, and non-operators, get a help banner. Permission
 * changes edit the shared lists in Variables and the static flag Functions.everyoneAllowed. The
 * lists hold Player objects, so only online players can be named. Players see a clickable banner
 * built from TextComponents, other senders a plain line. Every path that reaches the end returns
 * false; true comes only from a toggle or a permission change that was applied.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BuildpasteCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Marks the paths that end with the help banner; it stays false on the three-argument
        // path, so that path never shows the banner.
        boolean sendCommands = false;

        // Only an operator with exactly "allowall" or "disallowall" changes state; the match is
        // case-sensitive, so "AllowAll" or any other word falls through to the banner.
        if (args.length == 1) {
            if (sender.isOp()) {
                if (args[0].equals("allowall")) {
                    Functions.everyoneAllowed = true;
                    sender.sendMessage("Allowed pasting for everyone");
                    return true;
                }
                if (args[0].equals("disallowall")) {
                    Functions.everyoneAllowed = false;
                    sender.sendMessage("Disallowed pasting for everyone");
                    return true;
                }
                sendCommands = true;
            } else {
                //Show Help command banner
                sendCommands = true;
            }
        } else if (args.length == 3) {
            // The three arguments are read as permission name, player name and action, e.g.
            // "pastePermission <player> allow" adds that online player to permissions_paste.
            if (sender.isOp()) {
                String removePlayerPermissionMessage = "Successfully removed permission(s) from player";
                String addPlayerPermissionMessage = "Successfully added permission(s) to player";
                String playerNotFoundMessage = "We couldn't find the player you are looking for. You can only add and remove permissions from online players";
                String permission = args[0];
                String playerName = args[1];
                String action = args[2];
                // The player is looked up inside each permission branch, so an unrecognised
                // permission name never queries Bukkit and ends with no message.
                Player player = null;
                if (permission.equals("pastePermission")) {
                    // Bukkit.getPlayer finds only online players, so an offline name ends here
                    // with the not-found message and a false return.
                    player = Bukkit.getPlayer(playerName);
                    if (player == null) {
                        sender.sendMessage(playerNotFoundMessage);
                        return false;
                    }
                    if (action.equals("allow")) {
                        // The contains check keeps each list free of duplicates; a player who is
                        // already listed gets no message and falls through to the final return of
                        // false.
                        if (!Variables.permissions_paste.contains(player)) {
                            Variables.permissions_paste.add(player);
                            sender.sendMessage(addPlayerPermissionMessage);
                            return true;
                        }
                    } else if (action.equals("disallow")) {
                        // Removal happens only when the player is listed; an unlisted player falls
                        // through silently in the same way, as does an action other than allow or
                        // disallow.
                        if (Variables.permissions_paste.contains(player)) {
                            Variables.permissions_paste.remove(player);
                            sender.sendMessage(removePlayerPermissionMessage);
                            return true;
                        }
                    }
                }
                // These are separate ifs rather than else-if. They still never overlap, because
                // permission equals at most one of the names.
                if (permission.equals("uploadPermission")) {
                    // Same steps as the paste branch, applied to permissions_upload.
                    player = Bukkit.getPlayer(playerName);
                    if (player == null) {
                        sender.sendMessage(playerNotFoundMessage);
                        return false;
                    }
                    if (action.equals("allow")) {
                        if (!Variables.permissions_upload.contains(player)) {
                            Variables.permissions_upload.add(player);
                            sender.sendMessage(addPlayerPermissionMessage);
                            return true;
                        }
                    } else if (action.equals("disallow")) {
                        if (Variables.permissions_upload.contains(player)) {
                            Variables.permissions_upload.remove(player);
                            sender.sendMessage(removePlayerPermissionMessage);
                            return true;
                        }
                    }
                }
                if (permission.equals("constructPermission")) {
                    // Same steps again, applied to permissions_construct.
                    player = Bukkit.getPlayer(playerName);
                    if (player == null) {
                        sender.sendMessage(playerNotFoundMessage);
                        return false;
                    }
                    if (action.equals("allow")) {
                        if (!Variables.permissions_construct.contains(player)) {
                            Variables.permissions_construct.add(player);
                            sender.sendMessage(addPlayerPermissionMessage);
                            return true;
                        }
                    } else if (action.equals("disallow")) {
                        if (Variables.permissions_construct.contains(player)) {
                            Variables.permissions_construct.remove(player);
                            sender.sendMessage(removePlayerPermissionMessage);
                            return true;
                        }
                    }
                }
                // Applies the action to all three lists at once; unlike the single branches it
                // always reports success for allow or disallow, e.g. allowing a player who already
                // holds all three permissions still prints the added message.
                if (permission.equals("allPermissions")) {
                    player = Bukkit.getPlayer(playerName);
                    if (player == null) {
                        sender.sendMessage(playerNotFoundMessage);
                        return false;
                    }
                    if (action.equals("allow")) {
                        if (!Variables.permissions_construct.contains(player)) {
                            Variables.permissions_construct.add(player);
                        }
                        if (!Variables.permissions_paste.contains(player)) {
                            Variables.permissions_paste.add(player);
                        }
                        if (!Variables.permissions_upload.contains(player)) {
                            Variables.permissions_upload.add(player);
                        }
                        sender.sendMessage(addPlayerPermissionMessage);
                        return true;
                    } else if (action.equals("disallow")) {
                        if (Variables.permissions_construct.contains(player)) {
                            Variables.permissions_construct.remove(player);
                        }
                        if (Variables.permissions_upload.contains(player)) {
                            Variables.permissions_upload.remove(player);
                        }
                        if (Variables.permissions_paste.contains(player)) {
                            Variables.permissions_paste.remove(player);
                        }
                        sender.sendMessage(removePlayerPermissionMessage);
                        return true;
                    }
                }
            }
        } else {
            //Show Help command banner
            sendCommands = true;
        }
        // Reached on the banner paths and on three-argument paths where no change was applied;
        // only the banner paths set the flag.
        if (sendCommands) {
            // Clickable components need the Spigot chat API of a Player, so the console gets a
            // single plain sentence instead.
            if (sender instanceof Player) {
                // The parent component holds the intro line; the addExtra calls below append
                // literal brackets and the three clickable parts in order, giving "[site] [paste]
                // [placer]" on the next line.
                TextComponent message = new TextComponent("Buildpaste is a plugin which makes it easy to paste any type of build into your server!\n");
                TextComponent visitSite = new TextComponent("Visit blockshare.example");
                visitSite.setColor(ChatColor.AQUA);
                visitSite.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://blockshare.example"));
                visitSite.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Open blockshare.example to start")));
                TextComponent paste = new TextComponent("Paste an Example");
                paste.setColor(ChatColor.GREEN);
                // RUN_COMMAND makes the client send this command as if the player typed it, so it
                // passes through the paste command's own permission and busy checks.
                paste.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/paste qRi3mpfl4inn4juICRJO"));
                paste.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Paste an Example Build")));
                TextComponent placer = new TextComponent("Get Build Placer");
                placer.setColor(ChatColor.GOLD);
                // Clicking runs /buildplacer, the same command the bind message points players to
                // for getting the item.
                placer.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/buildplacer"));
                placer.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Text("Get the Build Placer item to preview and place builds")));
                message.addExtra("[");
                message.addExtra(visitSite);
                message.addExtra("] [");
                message.addExtra(paste);
                message.addExtra("] [");
                message.addExtra(placer);
                message.addExtra("]");
                ((Player) sender).spigot().sendMessage(message);
            } else {
                sender.sendMessage("Buildpaste is a plugin which makes it easy to paste any type of build into your server");
            }
        }
        // Returning false makes Bukkit also print the command's usage text from the plugin
        // description after whatever was sent above.
        return false;
    }

}
