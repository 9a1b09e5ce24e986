/*
 * Stand-in for the whois servers of the registers (ripe, arin, apnic, lacnic, afrinic), which
 * cannot be reached from here. It is not part of Tauron: it serves the Whois servlet in tries and
 * tests. Start it with `java stubs/WhoisServer.java [records file]` (port 43 needs root) and point
 * the register names at this machine with -Djdk.net.hosts.file=stubs/hosts.
 *
 * It listens on port 43 of the loopback address, reads one query line, answers with every record
 * of the records file (default stubs/whois-records.txt) whose "inetnum: first - last" range holds
 * the queried IPv4 address, or with a line saying that nothing was found, and closes.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class WhoisServer {

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/whois-records.txt";
        String[] records = new String(Files.readAllBytes(Paths.get(file)), "ISO-8859-1").split("\\r?\\n\\s*\\r?\\n");
        ServerSocket listen = new ServerSocket(43, 50, InetAddress.getLoopbackAddress());
        System.out.println("Whois stand-in listening on port 43 with " + records.length + " records");
        while (true) {
            try (Socket s = listen.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                String query = in.readLine();
                s.getOutputStream().write(answer(records, query == null ? "" : query.trim()).getBytes("ISO-8859-1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static String answer(String[] records, String query) {
        StringBuilder out = new StringBuilder();
        long ip = toNumber(query);
        for (String record : records) {
            for (String line : record.split("\\r?\\n")) {
                if (ip < 0 || !line.startsWith("inetnum:")) continue;
                String[] range = line.substring(8).split("-");
                if (range.length == 2 && toNumber(range[0].trim()) <= ip && ip <= toNumber(range[1].trim())) {
                    out.append(record.trim()).append("\r\n\r\n");
                }
            }
        }
        if (out.length() == 0) out.append("% No entries found for ").append(query).append("\r\n");
        return out.toString();
    }

    // An IPv4 address as a number, or -1 when the text is not one.
    static long toNumber(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) return -1;
        long n = 0;
        for (String part : parts) {
            try {
                int b = Integer.parseInt(part);
                if (b < 0 || b > 255) return -1;
                n = (n << 8) + b;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return n;
    }
}
