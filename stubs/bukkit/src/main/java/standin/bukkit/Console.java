// Stand-in for a Minecraft server: its console; reads lines from standard input, one a tick, 20 ticks a second.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public final class Console {
    private static final String EOF = new String("<eof>");

    private Console() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-standin.jar PLUGIN.jar");
            System.exit(2);
        }
        File jar = new File(args[0]);
        if (!jar.isFile()) {
            System.err.println("No plugin jar at " + jar);
            System.exit(2);
        }
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        StandInServer server = StandInServer.boot(null, StandInServer.jarUrl(jar), line -> {
            System.out.println(line);
            System.out.flush();
        });
        server.paced = true;
        while (!server.stopped) {
            long start = System.nanoTime();
            if (server.waitTicks > 0) {
                server.waitTicks--;
            } else {
                // Runs at most one input line a tick, and none while waitTicks counts down,
                // whereas a vanilla Minecraft server runs every pending console line each tick.
                String line = lines.poll();
                if (line == EOF) {
                    server.settle();
                    break;
                }
                if (line != null) server.run(line);
            }
            server.paced = false;
            server.tick(1);
            server.paced = true;
            StandInServer.sleepRest(start);
        }
        server.stop();
        System.exit(0);
    }
}
