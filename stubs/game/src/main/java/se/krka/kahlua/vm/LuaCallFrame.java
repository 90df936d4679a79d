// Stand-in: part of a plain stand-in of the game host and its kahlua Lua VM (see zombie.Launcher).
package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.List;

/** One call's arguments and the values it returns. */
public class LuaCallFrame {

    private final Object[] arguments;
    private final List<Object> results = new ArrayList<>();

    public LuaCallFrame(Object... arguments) {
        this.arguments = arguments;
    }

    /** The argument at that index, null past the end. */
    public Object get(int index) {
        return index < arguments.length ? arguments[index] : null;
    }

    public int push(Object value) {
        results.add(value);
        return 1;
    }

    public List<Object> results() {
        return results;
    }
}
