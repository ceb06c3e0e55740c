// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector(int x, int y, int z) {
        this((double) x, y, z);
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public double length() { return Math.sqrt(dot(this)); }
    public Vector normalize() { return multiply(1 / length()); }

    public Vector crossProduct(Vector o) {
        double nx = y * o.z - o.y * z, ny = z * o.x - o.z * x, nz = x * o.y - o.x * y;
        x = nx;
        y = ny;
        z = nz;
        return this;
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector v && Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }

    @Override
    public int hashCode() {
        // Hashes each coordinate rounded to five decimal places, while Bukkit hashes the exact
        // bits of each coordinate.
        return Double.hashCode(Math.round(x * 1e5)) * 31 * 31 + Double.hashCode(Math.round(y * 1e5)) * 31 + Double.hashCode(Math.round(z * 1e5));
    }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
