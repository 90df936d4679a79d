// Stand-in: part of a plain stand-in of the game host and its kahlua Lua VM (see zombie.Launcher).
package se.krka.kahlua.vm;

public class Platform {

    public KahluaTable newTable() {
        return new KahluaTable();
    }
}
