// Stand-in: part of a plain stand-in of the game host and its kahlua Lua VM (see zombie.Launcher).
package se.krka.kahlua.vm;

/** A Java function that Lua can call. */
public interface JavaFunction {

    /** Returns how many values it pushed onto the frame. */
    int call(LuaCallFrame frame, int nArguments);
}
