/*
 * Checks that Functions.rotateBlock turns a block-state string by the turn from the upload facing
 * to the paste facing, and that Functions.getLookDirection maps a yaw to a facing.
 */
package de.peldenix.buildpaste.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class RotationTest {

    /**
     * Strips the brackets, splits on commas and then at the first '=', into a sorted map so
     * comparisons ignore property order; it needs at least one state.
     */
    private static Map<String, String> props(String data) {
        Map<String, String> map = new TreeMap<>();
        for (String p : data.substring(1, data.length() - 1).split(",")) {
            map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        return map;
    }

    private static Map<String, String> rotated(String data, String upload, String paste) {
        return props(Functions.rotateBlock(data, upload, paste));
    }

    @Test
    void facingTurnsAndOtherStatesStay() {
        // North to east is a quarter turn clockwise: facing north becomes east and the stair shape
        // stays.
        assertEquals(props("[facing=east,half=bottom,shape=inner_left,waterlogged=false]"),
                rotated("[facing=north,half=bottom,shape=inner_left,waterlogged=false]", "north", "east"));
        assertEquals(props("[facing=up,powered=false]"), rotated("[facing=up,powered=false]", "north", "south"));
    }

    @Test
    void sideConnectionsTurnWithTheBuild() {
        // Clockwise, the old east side becomes south and the old west side becomes north.
        assertEquals(props("[east=false,north=true,south=true,waterlogged=false,west=false]"),
                rotated("[east=true,north=false,south=false,waterlogged=false,west=true]", "north", "east"));
        // North to west turns counter-clockwise: old east goes to north, old south to east, old
        // north to west and old west to south, and up stays.
        assertEquals(props("[east=tall,north=low,south=none,up=true,waterlogged=false,west=none]"),
                rotated("[east=low,north=none,south=tall,up=true,waterlogged=false,west=none]", "north", "west"));
        String fence = "[east=true,north=false,south=true,waterlogged=false,west=false]";
        assertEquals(props(fence), rotated(fence, "south", "south"));
        // Wire sides turn the same way: old north "side" becomes east and old west "up" becomes
        // north, and power stays.
        assertEquals(props("[east=side,north=up,power=3,south=none,west=none]"),
                rotated("[east=none,north=side,power=3,south=none,west=up]", "north", "east"));
    }

    @Test
    void horizontalAxisSwapsOnlyOnQuarterTurns() {
        // A quarter turn swaps axis x and z, a half turn keeps them, and axis y never changes.
        assertEquals(props("[axis=z]"), rotated("[axis=x]", "east", "north"));
        assertEquals(props("[axis=x]"), rotated("[axis=z]", "north", "west"));
        assertEquals(props("[axis=x]"), rotated("[axis=x]", "north", "south"));
        assertEquals(props("[axis=y]"), rotated("[axis=y]", "north", "east"));
    }

    @Test
    void signRotationRailShapeAndOrientationTurn() {
        // East to west is a half turn, which adds 8 of 16 steps: 8 + 8 wraps to 0.
        assertEquals(props("[rotation=0,waterlogged=false]"), rotated("[rotation=8,waterlogged=false]", "east", "west"));
        // Clockwise, north_east becomes east_south, which is written south_east.
        assertEquals(props("[shape=south_east]"), rotated("[shape=north_east]", "north", "east"));
        assertEquals(props("[shape=ascending_south]"), rotated("[shape=ascending_east]", "north", "east"));
        // North to west turns the horizontal part of the orientation from north to west and keeps
        // up.
        assertEquals(props("[orientation=up_west]"), rotated("[orientation=up_north]", "north", "west"));
    }

    @Test
    void dataWithoutStatesIsLeftAlone() {
        // Data without states comes back as it was given, and null comes back as null.
        assertNull(Functions.rotateBlock(null, "north", "east"));
        assertEquals("", Functions.rotateBlock("", "north", "east"));
        assertEquals("[]", Functions.rotateBlock("[]", "north", "east"));
        assertEquals("null", Functions.rotateBlock("null", "north", "east"));
    }

    @Test
    void lookDirectionFollowsBukkitYaw() {
        // Each pair sits one degree either side of 45, 135, 225 and 315, where the facing changes.
        float[] edges = {44, 46, 134, 136, 224, 226, 314, 316};
        String[] dirs = {"south", "west", "west", "north", "north", "east", "east", "south"};
        for (int i = 0; i < edges.length; i++) {
            assertEquals(dirs[i], Functions.getLookDirection(edges[i]), "yaw " + edges[i]);
        }
        // -100 is the same angle as 260, which falls between 225 and 315 and gives east.
        assertEquals("east", Functions.getLookDirection(-100f));
    }
}
