/*
 * Runs an interactive session: MainActivity inside Robolectric, driven through Host by line
 * commands read from standard input until end of input or quit. The session is a JUnit test so
 * that the Robolectric runner can set up Android first. main exits with 0 only when that test
 * passed.
 */
package com.torbera.ventoy_app;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: MainActivity inside Robolectric, with the host and the Dart screen played from the
 * commands on standard input.
 */
public class Console {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Bytes, or MiB and GiB with M and G after the number. */
    static long size(String text) {
        // Only upper-case M or G count as suffixes. "512M" gives 512 << 20 = 536870912, and "4096"
        // stays bytes. "512m" makes parseLong throw, and the loop prints that as an error.
        int shift = text.endsWith("M") ? 20 : text.endsWith("G") ? 30 : 0;
        return Long.parseLong(shift == 0 ? text : text.substring(0, text.length() - 1)) << shift;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Host host = new Host(System.out);
            host.start();
            System.out.println("commands: attach FILE [SIZE], grant, deny, detach, call METHOD [JSON], pick FILE, cancel, quit");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                // A limit of 3 keeps the JSON after METHOD whole, spaces included. A blank line
                // splits to one empty word and does nothing.
                String[] words = line.trim().split("\\s+", 3);
                try {
                    switch (words[0]) {
                        case "attach":
                            // Without SIZE the stick is 256 MiB. The size applies only when the
                            // image file does not exist yet.
                            host.attach(new File(words[1]), words.length > 2 ? size(words[2]) : 256L << 20);
                            break;
                        case "grant":
                        case "deny":
                            host.permit(words[0].equals("grant"));
                            break;
                        case "detach":
                            host.detach();
                            break;
                        case "call":
                            // Gson parses the JSON into plain maps, lists, strings, booleans and
                            // Double numbers.
                            host.call(words[1], words.length > 2 ? new Gson().fromJson(words[2], Object.class) : null);
                            break;
                        case "pick":
                            host.pick(new File(words[1]));
                            break;
                        case "cancel":
                            host.pick(null);
                            break;
                        case "":
                            break;
                        default:
                            System.out.println("unknown command: " + words[0]);
                    }
                } catch (Exception e) {
                    // Any failure, such as a command without its FILE or METHOD word, is printed,
                    // and the session goes on.
                    System.out.println("error: " + e);
                }
            }
        }
    }
}
