/* Stand-in for the Paper server API (not the real server): the types a persistent value can be stored as. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<C> getComplexType();

    record Primitive<T>(Class<T> getComplexType) implements PersistentDataType<T, T> {
    }
}
