package com.app.my.aniconnex;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the Backendless stand-in of stubs/server for the tests, at the address of the app's
 * backendless_url setting. It gets a class loader of its own, so weborb's static registries that
 * the app fills are not shared with it.
 */
public class StandIn {

    private static Object server;
    private static URLClassLoader loader;

    /** Stops a running stand-in and starts a fresh one with no users and the rows of dataFile (or none). */
    public static synchronized void restart(String dataFile) {
        try {
            if (server != null) {
                server.getClass().getMethod("stop").invoke(server);
                loader.close();
                server = null;
            }
            String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), "UTF-8");
            Matcher url = Pattern.compile("name=\"backendless_url\">([^<]*)<").matcher(strings);
            url.find();
            loader = new URLClassLoader(new URL[]{location("standin/backendless/Server.class"),
                    location("weborb/util/io/Serializer.class")}, ClassLoader.getPlatformClassLoader());
            server = loader.loadClass("standin.backendless.Server").getMethod("start", int.class, String.class, String.class)
                    .invoke(null, URI.create(url.group(1)).getPort(), "src/main/backendless/schema.txt",
                            dataFile);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the Backendless stand-in", e);
        }
    }

    /** The class folder or jar that holds a class file of the test class path. */
    private static URL location(String resource) throws Exception {
        String url = StandIn.class.getClassLoader().getResource(resource).toString();
        url = url.substring(0, url.length() - resource.length());
        return new URL(url.startsWith("jar:") ? url.substring(4, url.length() - 2) : url);
    }
}
