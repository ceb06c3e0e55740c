package de.peldenix.buildpaste.commands;

/**
 * Like /paste, but a block is placed only while the player has its item. The used items are
 * removed once the paste is done.
 */
public class ConstructCommand extends PasteCommand {
  public ConstructCommand() {
    super(true);
  }
}
