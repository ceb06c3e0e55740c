package de.peldenix.buildpaste.placer;

import org.bukkit.util.Vector;

/**
 * Pure geometry of a build preview: where each block of a build lands for a given pasted origin and player
 * facing.
 *
 * <p>The build is rotated and mirrored from its upload direction into the direction the player faces.
 */
public final class PreviewGeometry {

    private PreviewGeometry() {
    }

    /**
     * Index into flat block arrays.
     * Blocks are ordered x-major, then y, then z.
     */
    public static int index(int x, int y, int z, int sizeY, int sizeZ) {
        // Example: with sizeY 3 and sizeZ 4, block (1, 2, 3) lands at 1*12 + 2*4 + 3 = 23.
        return x * sizeY * sizeZ + y * sizeZ + z;
    }

    /**
     * The world position of a block in a build.
     *
     * @param pos the position the build is placed at
     * @param size the build's size
     * @param uploadDirection the direction the build was uploaded facing
     * @param direction the direction the player faces
     * @param x is in [0, size x)
     * @param y is in [0, size y)
     * @param z is in [0, size z)
     */
    public static Vector localToWorld(
            final Vector pos,
            final Vector size,
            final String uploadDirection,
            final String direction,
            final int x,
            final int y,
            final int z) {
        final int posX = pos.getBlockX();
        // Height is never turned; only the horizontal plane is rotated or mirrored.
        final int posY = pos.getBlockY() + y;
        final int posZ = pos.getBlockZ();
        final int sizeX = size.getBlockX();
        final int sizeZ = size.getBlockZ();

        // Any other upload direction, including null or an unknown name, takes the east/west
        // branch.
        final boolean uploadNS = "north".equals(uploadDirection) || "south".equals(uploadDirection);

        if (uploadNS) {
            if ("north".equals(direction)) {
                // The far side is posX + sizeX, not sizeX - 1: with sizeX 5, x 0 lands at posX + 5
                // and x 4 at posX + 1.
                return new Vector(posX + sizeX - x, posY, posZ - z);
            } else if ("south".equals(direction)) {
                return new Vector(posX + x - sizeX, posY, posZ + z);
            } else if ("east".equals(direction)) {
                return new Vector(posX + z, posY, posZ + sizeX - x);
            } else if ("west".equals(direction)) {
                return new Vector(posX - z, posY, posZ + x - sizeX);
            }
        } else {
            if ("north".equals(direction)) {
                return new Vector(posX + sizeZ - z, posY, posZ - x);
            } else if ("south".equals(direction)) {
                return new Vector(posX + z - sizeZ, posY, posZ + x);
            } else if ("east".equals(direction)) {
                return new Vector(posX + x, posY, posZ + sizeZ - z);
            } else if ("west".equals(direction)) {
                return new Vector(posX - x, posY, posZ + z - sizeZ);
            }
        }
        // With an unknown or null direction, every block of a column collapses onto posX, posZ and
        // only y varies.
        return new Vector(posX, posY, posZ);
    }

    /**
     * The axis aligned box a whole rotated build occupies, computed from its eight corners.
     *
     * @return {@code [minX, minY, minZ, maxX, maxY, maxZ]}
     */
    public static int[] bounds(final Vector pos, final Vector size, final String uploadDirection,
            final String direction) {
        // The first corner always replaces these start values, because all eight corners are
        // visited.
        final int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        // Each branch of localToWorld is linear in x, y and z, so the extremes lie at the first
        // and last indices and the corners suffice.
        final int[] xs = {0, size.getBlockX() - 1};
        final int[] ys = {0, size.getBlockY() - 1};
        final int[] zs = {0, size.getBlockZ() - 1};
        for (final int x : xs) {
            for (final int y : ys) {
                for (final int z : zs) {
                    final Vector w = localToWorld(pos, size, uploadDirection, direction, x, y, z);
                    box[0] = Math.min(box[0], w.getBlockX());
                    box[1] = Math.min(box[1], w.getBlockY());
                    box[2] = Math.min(box[2], w.getBlockZ());
                    box[3] = Math.max(box[3], w.getBlockX());
                    box[4] = Math.max(box[4], w.getBlockY());
                    box[5] = Math.max(box[5], w.getBlockZ());
                }
            }
        }
        return box;
    }
}
