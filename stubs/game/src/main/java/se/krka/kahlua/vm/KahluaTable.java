// Stand-in: part of a plain stand-in of the game host and its kahlua Lua VM (see zombie.Launcher).
package se.krka.kahlua.vm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import zombie.Launcher;

/** A Lua table; integer indices are Lua numbers (Doubles), as in Lua. */
public class KahluaTable {

    private final Map<Object, Object> entries = new LinkedHashMap<>();

    public void rawset(Object key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public void rawset(int index, Object value) {
        rawset((Object) (double) index, value);
    }

    public Object rawget(Object key) {
        return entries.get(key);
    }

    public Object rawget(int index) {
        return entries.get((double) index);
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ", "{", "}");
        entries.forEach((key, value) -> out.add(Launcher.show(key) + "=" + Launcher.show(value)));
        return out.toString();
    }
}
