// Stand-in for Active Objects (net.java.ao), which can't be had here: the entity base type.
package net.java.ao;

public interface RawEntity<T> {
    /** Writes the values set since the last save to the entity's row. */
    void save();
}
