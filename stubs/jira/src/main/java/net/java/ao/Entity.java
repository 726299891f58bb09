// Stand-in for Active Objects (net.java.ao): an entity with an integer ID primary key.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
