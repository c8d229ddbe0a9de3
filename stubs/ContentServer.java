/*
 * Stand-in for the game's content server, which is not rebuilt: a small HTTP server on loopback
 * that serves the episode list and the episodes in a folder. The game reaches it as its HTTP
 * proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT on MicroEmulator's JVM), whatever host
 * its URLs name.
 *
 *   java stubs/ContentServer.java PORT [FOLDER]     (FOLDER defaults to stubs/episodes)
 *
 * do_action=list answers the tagged stream GameController.parseMotd reads: motd, info, list (the
 * count, then each episode's name and URL), end. An episode's name is the first line of its
 * stream 1. do_action=dl&pack=URL answers the bytes of the episode the URL names, or 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class ContentServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : "stubs/episodes");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (IOException e) {
                send(exchange, 500, new byte[0]);
            }
        });
        server.start();
        System.out.println("content server on 127.0.0.1:" + port + " serving " + folder);
    }

    static void answer(HttpExchange exchange, File folder) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String action = parameter(query, "do_action");
        if ("list".equals(action)) {
            File[] episodes = folder.listFiles(File::isFile);
            if (episodes == null) episodes = new File[0];
            Arrays.sort(episodes);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("motd");
            out.writeUTF("New episodes every week.");
            out.writeUTF("info");
            out.writeUTF("Demo Version - " + episodes.length + " episodes on the server");
            out.writeUTF("list");
            out.writeInt(episodes.length);
            for (File e : episodes) {
                out.writeUTF(name(Files.readAllBytes(e.toPath())));
                out.writeUTF("http://packs.example/packs/" + e.getName());
            }
            out.writeUTF("end");
            send(exchange, 200, bytes.toByteArray());
        } else if ("dl".equals(action)) {
            String pack = parameter(query, "pack");
            File episode = pack == null ? null : new File(folder, pack.substring(pack.lastIndexOf('/') + 1));
            if (episode != null && episode.isFile()) send(exchange, 200, Files.readAllBytes(episode.toPath()));
            else send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 400, new byte[0]);
        }
    }

    /** The first line of block 1 of an episode (stored, as SpriteArchive.readRaw reads it). */
    static String name(byte[] episode) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(episode));
        in.skipBytes(5);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            short id = in.readShort();
            int offset = in.readInt();
            if (id == 1) {
                int size = ((episode[offset] & 255) << 24) | ((episode[offset + 1] & 255) << 16)
                        | ((episode[offset + 2] & 255) << 8) | (episode[offset + 3] & 255);
                String text = new String(episode, offset + 12, size, "ISO-8859-1");
                int end = text.indexOf('\n');
                return end < 0 ? text : text.substring(0, end);
            }
        }
        return "";
    }

    /** A parameter's value, up to the next '&' (the game sends the pack URL unencoded). */
    static String parameter(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
