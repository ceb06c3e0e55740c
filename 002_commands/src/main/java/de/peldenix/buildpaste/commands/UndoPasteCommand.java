package de.peldenix.buildpaste.commands;

import com.google.gson.JsonObject;

import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UndoPasteCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {


        if (sender instanceof Player) {


            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            if (Functions.checkPermissions(player, "paste")) {

                // Undo only works once a last paste position is stored for this player. Otherwise
                // the player is told there is nothing to undo.
                if (Variables.GetLastPos(uuid) != null) {

                    // Replays the recorded last paste with its stored position, size, direction
                    // and block and data lists, an empty JSON object and the no-modifier option.
                    Functions.pasteCurrentBuilding(uuid,Variables.GetLastPos(uuid),Variables.GetLastBlockSize(uuid),Variables.GetBuildDirection(uuid),Variables.GetLastBlockIDs(uuid),Variables.GetLastBlockData(uuid),new JsonObject(),Variables.GetLastPasteDirection(uuid),"nopastemodifier",true,false);

                } else {
                    player.sendMessage("You can't undo what hasn't been done");
                }
            }
        }
        return false;
    }
}
