/*
 * Starts ShuntApplication's main in a child JVM, the way a person would, and judges its exits by
 * the console text. After SIGTERM the signal line, the pool's shutdown line and the graceful-exit
 * line must appear in that order. On a schema without the rule table the process must exit with 1
 * and log the load failure. Each run gets its own Dubbo port, no QoS and a name server address on
 * port 1.
 */
package com.jalbefen.shunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The start, run as its own process on the test database, as a person runs it.
 */
public class ShuntApplicationTest {

    /**
     * Returns a reader on the child's output and hands the Process back through service[0]. Extra
     * settings are appended after the fixed ones.
     */
    private static BufferedReader start(Process[] service, String... settings) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.math=ALL-UNNAMED",
                "-Ddubbo.network.interface.ignored=.*", "-cp", System.getProperty("java.class.path"),
                ShuntApplication.class.getName(), "--spring.datasource.url=jdbc:mysql://127.0.0.1:3306/shunt_test",
                "--dubbo.protocol.port=20981", "--dubbo.application.qos-enable=false", "--rocketmq.namesrvAddr=127.0.0.1:1"));
        command.addAll(Arrays.asList(settings));
        // Merging stderr into stdout lets one reader see every log line, and it leaves no second
        // pipe that could fill and stall the child.
        service[0] = new ProcessBuilder(command).redirectErrorStream(true).start();
        return new BufferedReader(new InputStreamReader(service[0].getInputStream()));
    }

    private static String readToEnd(BufferedReader out) throws Exception {
        StringBuilder log = new StringBuilder();
        // A null line comes only once the child closes its output, which normally happens when it
        // exits.
        for (String line; (line = out.readLine()) != null; ) log.append(line).append('\n');
        return log.toString();
    }

    @Test(timeout = 120000)
    public void exitsGracefullyOnSigterm() throws Exception {
        Process[] service = new Process[1];
        BufferedReader out = start(service);
        // The signal is sent only after Spring Boot's started line, so it reaches a running
        // context. The loop also ends if the output closes first.
        for (String line; (line = out.readLine()) != null && !line.contains("Started ShuntApplication"); ) ;

        // Process.destroy would close the output too
        new ProcessBuilder("kill", "-TERM", String.valueOf(service[0].pid())).start().waitFor();
        String log = readToEnd(out);

        // indexOf gives -1 for a missing line. Because signal must be at least 0 and each index
        // must be greater than the last, a missing later line also fails.
        int signal = log.indexOf("caught signal, exiting");
        int contextClosed = log.indexOf("HikariPool-1 - Shutdown completed");
        int exited = log.indexOf("Program exited gracefully");
        assertTrue(log, signal >= 0 && signal < contextClosed && contextClosed < exited);
    }

    @Test(timeout = 120000)
    public void exitsWithOneWhenTheRulesFailToLoad() throws Exception {
        Process[] service = new Process[1];
        // a database without the rule table
        String log = readToEnd(start(service, "--spring.sql.init.mode=never",
                "--spring.datasource.url=jdbc:mysql://127.0.0.1:3306/information_schema"));

        // The output is already drained by readToEnd, so waitFor returns the exit code without the
        // child blocking on a full pipe.
        assertEquals(log, 1, service[0].waitFor());
        assertTrue(log, log.contains("load rules failed"));
    }
}
