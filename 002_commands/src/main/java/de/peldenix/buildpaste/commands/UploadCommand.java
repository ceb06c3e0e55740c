package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.util.Debug;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class UploadCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {

            String buildname = "";

            if (args.length >= 1) {
                // Words are joined with "%20", so "my house" becomes "my%20house". With no
                // arguments the name stays empty.
                buildname = String.join("%20", args);
            }

            Player player = (Player) sender;

            if (Functions.checkPermissions(player, "upload")) {

                String uuid = player.getUniqueId().toString();

                World world = player.getWorld();

                Location pos1Location = Variables.GetPos1(uuid);
                Location pos2Location = Variables.GetPos2(uuid);

                // The checks run from both positions missing to one missing, so the message says
                // which position still has to be set.
                if (pos1Location == null && pos2Location == null) {
                    player.sendMessage("Select two positions before uploading. You can do this by either typing /pos1 or /pos2 or by using the position selector item which you can obtain by typing /selector");
                    return false;
                } else if (pos1Location == null) {
                    player.sendMessage("Pos1 isn't selected");
                    return false;
                } else if (pos2Location == null) {
                    player.sendMessage("Pos2 isn't selected");
                    return false;
                } else if (pos1Location.equals(pos2Location)) {
                    player.sendMessage("Both positions are on the same spot. That's illegal!");
                    return false;
                }

                // Only the block coordinates are kept, so the fractional part of where a position
                // was set is dropped.
                Vector pos1 = new Vector(pos1Location.getBlockX(), pos1Location.getBlockY(), pos1Location.getBlockZ());
                Vector pos2 = new Vector(pos2Location.getBlockX(), pos2Location.getBlockY(), pos2Location.getBlockZ());

                List<Integer> size = new ArrayList<>();

                double xLarge;
                double xSmall;

                double yLarge;
                double ySmall;

                double zLarge;
                double zSmall;

                // Each axis is sorted into Large and Small. The loops below then work whichever
                // position was picked first.
                if (pos1.getBlockX() >= pos2.getBlockX()) {
                    xLarge = pos1.getBlockX();
                    xSmall = pos2.getBlockX();
                } else {
                    xLarge = pos2.getBlockX();
                    xSmall = pos1.getBlockX();
                }

                if (pos1.getBlockY() >= pos2.getBlockY()) {
                    yLarge = pos1.getBlockY();
                    ySmall = pos2.getBlockY();
                } else {
                    yLarge = pos2.getBlockY();
                    ySmall = pos1.getBlockY();
                }

                if (pos1.getBlockZ() >= pos2.getBlockZ()) {
                    zLarge = pos1.getBlockZ();
                    zSmall = pos2.getBlockZ();
                } else {
                    zLarge = pos2.getBlockZ();
                    zSmall = pos1.getBlockZ();
                }

                // Sizes are inclusive on both ends, in x, y, z order. For example, x from 3 to 5
                // gives 5 + 1 - 3 = 3 blocks.
                size.add((int)Math.round(xLarge + 1 - xSmall));
                size.add((int)Math.round(yLarge + 1 - ySmall));
                size.add((int)Math.round(zLarge + 1 - zSmall));

                // The blocks and blockData lists gain exactly one entry per block, in the same
                // loop order, so entry i of each describes the same block.
                List<Object> blocks = new ArrayList<>();
                List<String> blockData = new ArrayList<>();
                // Nothing is added between the braces, so the uploaded nbtData is always "{}".
                String nbtData = "{";

                String lookDirection = "south";

                // The look direction picks the corner the scan starts from. Y always runs bottom
                // to top, with x as the outer loop and z as the inner, fastest-changing loop.
                // North: x and z both descend. East: x ascends, z descends. South: both ascend.
                // West: x descends, z ascends. The direction is uploaded with the lists, so the
                // order and the direction stay tied together.
                lookDirection = Functions.getLookDirection(player.getLocation().getYaw());

                Integer index = 0;

                if (lookDirection.equals("north")) {
                    //north

                    for (double x = xLarge; x > xSmall - 1; x = (double) x - 1) {
                        for (double y = ySmall; y < yLarge + 1; y = (double) y + 1) {
                            for (double z = zLarge; z > zSmall - 1; z = (double) z - 1) {

                                Vector blockPos = new Vector(x, y, z);

                                Block block = world.getBlockAt(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ());

                                String blockname = block.getType().toString().toLowerCase();
                                Debug.Log(blockname);

                                Integer blockID = Functions.getBlockIdByName(blockname.replace("minecraft:", ""));

                                if (blockID != null) {
                                    blocks.add(blockID);
                                } else {
                                    // Names with no numeric id are stored wrapped in double
                                    // quotes. The list therefore mixes integers and quoted
                                    // strings.
                                    blocks.add("\"" + blockname + "\"");
                                }

                                String data = Functions.getData(world, new Vector(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ()));

                                if (data != null) {
                                    blockData.add("\"" + data + "\"");
                                } else {
                                    // Blocks without data keep a null slot, so blockData stays
                                    // aligned with blocks.
                                    blockData.add(null);
                                }

                                index++;

                            }
                        }
                    }

                } else if (lookDirection.equals("east")) {
                    //east

                    for (double x = xSmall; x < xLarge + 1; x = (double) x + 1) {
                        for (double y = ySmall; y < yLarge + 1; y = (double) y + 1) {
                            for (double z = zLarge; z > zSmall - 1; z = (double) z - 1) {

                                Vector blockPos = new Vector(x, y, z);

                                Block block = world.getBlockAt(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ());

                                String blockname = block.getType().toString().toLowerCase();

                                Debug.Log(blockname);

                                Integer blockID = Functions.getBlockIdByName(blockname.replace("minecraft:", ""));

                                if (blockID != null) {
                                    blocks.add(blockID);
                                } else {
                                    blocks.add("\"" + blockname + "\"");
                                }

                                String data = Functions.getData(world, new Vector(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ()));

                                if (data != null) {
                                    blockData.add("\"" + data + "\"");
                                } else {
                                    blockData.add(null);
                                }

                                index++;

                            }
                        }
                    }

                } else if (lookDirection.equals("south")) {
                    //south

                    for (double x = xSmall; x < xLarge + 1; x = (double) x + 1) {
                        for (double y = ySmall; y < yLarge + 1; y = (double) y + 1) {
                            for (double z = zSmall; z < zLarge + 1; z = (double) z + 1) {

                                Vector blockPos = new Vector(x, y, z);

                                Block block = world.getBlockAt(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ());

                                String blockname = block.getType().toString().toLowerCase();

                                Debug.Log(blockname);

                                Integer blockID = Functions.getBlockIdByName(blockname.replace("minecraft:", ""));

                                if (blockID != null) {
                                    blocks.add(blockID);
                                } else {
                                    blocks.add("\"" + blockname + "\"");
                                }

                                String data = Functions.getData(world, new Vector(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ()));

                                if (data != null) {
                                    blockData.add("\"" + data + "\"");
                                } else {
                                    blockData.add(null);
                                }

                                index++;

                            }
                        }
                    }

                } else if (lookDirection.equals("west")) {
                    //west

                    for (double x = xLarge; x > xSmall - 1; x = (double) x - 1) {
                        for (double y = ySmall; y < yLarge + 1; y = (double) y + 1) {
                            for (double z = zSmall; z < zLarge + 1; z = (double) z + 1) {

                                Vector blockPos = new Vector(x, y, z);

                                Block block = world.getBlockAt(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ());

                                String blockname = block.getType().toString().toLowerCase();

                                Debug.Log(blockname);

                                Integer blockID = Functions.getBlockIdByName(blockname.replace("minecraft:", ""));

                                if (blockID != null) {
                                    blocks.add(blockID);
                                } else {
                                    blocks.add("\"" + blockname + "\"");
                                }

                                String data = Functions.getData(world, new Vector(blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ()));

                                if (data != null) {
                                    blockData.add("\"" + data + "\"");
                                } else {
                                    blockData.add(null);
                                }

                                index++;

                            }
                        }
                    }

                } else {
                    // This branch is taken when getLookDirection returns none of the four
                    // directions. Nothing is uploaded then.
                    player.sendMessage("An error occurred");
                    return false;
                }

                nbtData += "}";

                // Slashes in the name are turned into spaces before it is sent.
                String buildname_ = buildname.replaceAll("/"," ");

                Debug.Log(buildname_.toString());

                String buildID = "-";
                // If the upload throws, buildID keeps its initial "-".
                try {
                    buildID =  Firebase.sendStructureData(uuid,blocks,blockData,nbtData,size,lookDirection,buildname_);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // "-" is the failure sentinel. It is reported as too many blocks, including when
                // it was kept because the upload threw.
                if (buildID == "-") {
                    player.sendMessage(ChatColor.RED + "You selected too many blocks");
                } else {

                    // After a successful upload the id is stored and both positions are cleared,
                    // so the next upload needs a fresh selection.
                    Variables.SetUploadedBuildID(uuid,buildID);

                    Variables.SetPos1(uuid,null);
                    Variables.SetPos2(uuid,null);

                    String url = Variables.url+"/upload" + "?build="+buildID;


                    TextComponent message = new TextComponent("Your upload was successful!\n");
                    TextComponent finishUpload = new TextComponent("Publish");
                    finishUpload.setColor(ChatColor.GREEN);
                    finishUpload.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL,url));
                    finishUpload.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text("Make your build available for everyone!")}));

                    TextComponent copyBuild = new TextComponent("Copy");
                    copyBuild.setColor(ChatColor.AQUA);
                    // Copy and Share run commands carrying the new build id when clicked. Publish
                    // opens the upload page for the same id.
                    copyBuild.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/setbuild "+buildID));
                    copyBuild.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text("Copy your build")}));

                    TextComponent shareBuild = new TextComponent("Share");
                    shareBuild.setColor(ChatColor.LIGHT_PURPLE);
                    shareBuild.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/sharebuild "+buildID));
                    shareBuild.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text("Share your build with the server")}));

                    // This builds a line reading "[Publish] [Copy] [Share]" below the success
                    // text.
                    message.addExtra("[");message.addExtra(finishUpload);message.addExtra("] [");message.addExtra(copyBuild);message.addExtra("] [");message.addExtra(shareBuild);message.addExtra("]");

                    player.spigot().sendMessage(message);
                }

            }

        }
        return false;
    }
}
