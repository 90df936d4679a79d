// Stand-in: part of a plain stand-in of the game host and its kahlua Lua VM (see zombie.Launcher).
package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.Platform;

public class LuaManager {

    /** The Lua globals; the game swaps in a fresh table when it reloads Lua. */
    public static volatile KahluaTable env;
    public static volatile Platform platform;
}
