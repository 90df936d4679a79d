// Stand-in: a plain stand-in of the game host, not a rebuild of the game. It sets up the Lua
// environment, then reads lines from standard input: "<GlobalName> [args...]" calls that global as
// a Lua script would and prints what it returned; "reload" swaps in a fresh environment. At the end
// of input it exits the JVM, as the game does on quit.
package zombie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.Platform;
import zombie.Lua.LuaManager;

public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws IOException {
        LuaManager.platform = new Platform();
        LuaManager.env = LuaManager.platform.newTable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" +");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("reload")) {
                LuaManager.env = LuaManager.platform.newTable();
                System.out.println("Lua reloaded");
                continue;
            }
            if (!(LuaManager.env.rawget((Object) words[0]) instanceof JavaFunction function)) {
                System.out.println("unknown global " + words[0]);
                continue;
            }
            List<Object> arguments = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                arguments.add(argument(words[i]));
            }
            LuaCallFrame frame = new LuaCallFrame(arguments.toArray());
            function.call(frame, arguments.size());
            StringJoiner out = new StringJoiner(", ");
            frame.results().forEach(value -> out.add(show(value)));
            System.out.println(frame.results().isEmpty() ? "nil" : out.toString());
        }
        System.exit(0);
    }

    /** A number becomes a Double, {a,b,c} an array table, anything else a string. */
    private static Object argument(String word) {
        if (word.startsWith("{") && word.endsWith("}")) {
            KahluaTable table = LuaManager.platform.newTable();
            String[] items = word.substring(1, word.length() - 1).split(",");
            for (int i = 0; i < items.length; i++) {
                table.rawset(i + 1, items[i]);
            }
            return table;
        }
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    /** A value as Lua prints it: nil, whole numbers without ".0", tables as {key=value, ...}. */
    public static String show(Object value) {
        if (value instanceof Double number && number == Math.rint(number) && !number.isInfinite()) {
            return String.valueOf(number.longValue());
        }
        return String.valueOf(value == null ? "nil" : value);
    }
}
