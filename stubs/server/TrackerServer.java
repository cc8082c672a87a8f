/*
 * Stand-in for the tracking servers the app talks to, which cannot be had here: the HTTPS API of
 * RequestTask (https://<sync_server_host>/v<protocol_version>/..., a JSON answer with error_text)
 * and the TCP data server of DataLogPollerService, HttpApiPoller and SosTask. One process keeps
 * the accounts, the confirmation codes it makes (written to its log in place of SMS and e-mail),
 * the device ids linked to accounts, and every data packet it accepts (also in its log).
 *
 * Run: java TrackerServer.java <keystore.jks> <storepass> <log file> <tele2 numbers file> [https port, 443] [data port, 5050]
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {

    static class Account {
        final String login;
        String password;
        String phone;
        String email;

        Account(String login) {
            this.login = login;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    /** Device id -> login of the account it is linked to. */
    private final Map<String, String> devices = new HashMap<>();
    /** Phone or e-mail -> the last code made for it. */
    private final Map<String, String> codes = new HashMap<>();
    /** Tele2 number -> tariff active. */
    private final Map<String, Boolean> tele2Numbers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final PrintWriter log;

    TrackerServer(String logFile, String numbersFile) throws IOException {
        log = new PrintWriter(new FileWriter(logFile), true);
        for (String line : Files.readAllLines(Paths.get(numbersFile))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                tele2Numbers.put(digits(parts[0]), "active".equals(parts[1]));
            }
        }
    }

    synchronized void log(String line) {
        log.println(line);
    }

    static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    /** The id the app gives a device activated by its phone (Application.formatPhoneId). */
    static String phoneDeviceId(String phone) {
        String number = phone.replaceAll("[()+\\- ]", "");
        if (number.length() < 11) {
            number = "7" + number;
        }
        return "ID" + number.substring(1);
    }

    // ---- HTTPS API ----

    /**
     * Answers one API path, already split after its v<version> segment.
     */
    synchronized String answer(List<String> p) {
        String path = String.join("/", p);
        if (path.startsWith("tele2/b2c/check_login/") && p.size() == 4) {
            return accounts.containsKey(p.get(3)) ? "Error: username not unique" : "OK";
        }
        if (path.startsWith("tele2/b2c/register_user_with_password/") && p.size() >= 8) {
            return register(p.get(3), p.get(4), p.get(5), null, p.get(6), p.get(7));
        }
        if (path.startsWith("tele2/b2c/register_tracker/") && p.size() >= 7) {
            if (!checkCode(p.get(4), p.get(5))) {
                return "Error: wrong code";
            }
            return link(p.get(3), p.get(6));
        }
        if ((path.startsWith("tele2/b2c/deactivate/") && p.size() == 4) || (path.startsWith("tele2/deactivate/") && p.size() == 3)
                || (path.startsWith("unlink_tracker/") && p.size() == 2)) {
            return devices.remove(p.get(p.size() - 1)) != null ? "OK" : "Error: invalid tracker id";
        }
        if (path.startsWith("tele2/check_phone/") && p.size() == 3) {
            return checkTele2Number(p.get(2));
        }
        if (path.startsWith("tele2/send_code/") && p.size() == 3) {
            return sendTele2Code(p.get(2));
        }
        if (path.startsWith("tele2/activate/") && p.size() == 4) {
            String phone = p.get(2);
            String error = checkTele2Number(phone);
            if (!"OK".equals(error)) {
                return error;
            }
            if (!checkCode(phone, p.get(3))) {
                return "Error: wrong code";
            }
            Account account = accounts.computeIfAbsent(digits(phone), Account::new);
            account.phone = phone;
            return link(account.login, phoneDeviceId(phone));
        }
        if (path.startsWith("check_email/") && p.size() == 2) {
            return checkEmail(p.get(1));
        }
        if (path.startsWith("confirm_email/") && p.size() == 2) {
            String error = checkEmail(p.get(1));
            return "OK".equals(error) ? makeCode(p.get(1)) : error;
        }
        if (path.startsWith("register_email/") && p.size() == 5) {
            String error = checkEmail(p.get(1));
            if (!"OK".equals(error)) {
                return error;
            }
            return register(p.get(1), p.get(3), null, p.get(1), p.get(2), p.get(4));
        }
        if (path.startsWith("register_tracker/") && p.size() >= 4) {
            Account account = accounts.get(p.get(1));
            if (account == null) {
                return "Error: login not found";
            }
            if (account.password == null || !account.password.equals(p.get(2))) {
                return "Error: auth failed";
            }
            return link(account.login, p.get(3));
        }
        return "Error: internal error";
    }

    String checkTele2Number(String phone) {
        Boolean active = tele2Numbers.get(digits(phone));
        if (active == null) {
            return "Error: tracker not found";
        }
        return active ? "OK" : "Error: tariff not active for tracker";
    }

    String sendTele2Code(String phone) {
        String error = checkTele2Number(phone);
        return "OK".equals(error) ? makeCode(phone) : error;
    }

    String checkEmail(String email) {
        if (email.length() < 5) {
            return "Error: email too short";
        }
        for (Account account : accounts.values()) {
            if (email.equals(account.email)) {
                return "Error: email in use";
            }
        }
        return "OK";
    }

    String makeCode(String to) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(to, code);
        log("CODE " + to + " " + code);
        return "OK";
    }

    boolean checkCode(String to, String code) {
        return code.equals(codes.get(to));
    }

    /**
     * A new account with its first device; the code was sent to the phone, or else to the e-mail.
     */
    String register(String login, String password, String phone, String email, String code, String deviceId) {
        if (login.isEmpty()) {
            return "Error: login too short";
        }
        if (password.length() < 4) {
            return "Error: password too short";
        }
        if (!checkCode(phone != null ? phone : email, code)) {
            return "Error: wrong code";
        }
        if (accounts.containsKey(login)) {
            return "Error: username not unique";
        }
        if (devices.containsKey(deviceId)) {
            return "Error: imei not unique";
        }
        Account account = new Account(login);
        account.password = password;
        account.phone = phone;
        account.email = email;
        accounts.put(login, account);
        return link(login, deviceId);
    }

    String link(String login, String deviceId) {
        if (!accounts.containsKey(login)) {
            return "Error: login not found";
        }
        String owner = devices.get(deviceId);
        if (owner != null && !owner.equals(login)) {
            return "Error: imei not unique";
        }
        devices.put(deviceId, login);
        log("LINK " + deviceId + " " + login);
        return "OK";
    }

    void startApi(int port, String keystore, char[] storepass) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            List<String> parts = new ArrayList<>();
            for (String part : exchange.getRequestURI().getRawPath().split("/", -1)) {
                parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
            // Everything up to the version segment is the host's path prefix (servers 1 and 2).
            int version = -1;
            for (int i = 0; i < parts.size() && version < 0; i++) {
                if (parts.get(i).matches("v\\d+")) {
                    version = i;
                }
            }
            String result = version < 0 ? "Error: internal error" : answer(parts.subList(version + 1, parts.size()));
            String path = exchange.getRequestURI().getPath();
            // Paths that carry a password are logged up to the login or e-mail after their endpoint.
            Matcher secret = Pattern.compile(".*/(register_email|register_tracker|register_user_with_password)/[^/]*").matcher(path);
            log("API " + (secret.lookingAt() ? secret.group() : path) + " -> " + result);
            byte[] body = ("{\"error_text\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ---- TCP data server ----

    /**
     * One packet: version|device id|type|record fields|END. OK for a linked device id.
     */
    synchronized String accept(String packet) {
        String[] fields = packet.split("\\|", -1);
        if (fields.length < 5 || !"END".equals(fields[fields.length - 1])) {
            log("DATA rejected: " + packet);
            return "ERROR|FORMAT";
        }
        String deviceId = fields[1];
        String type = fields[2];
        if (!devices.containsKey(deviceId)) {
            log(type + " " + deviceId + " -> ERROR|AUTH");
            return "ERROR|AUTH";
        }
        String record = String.join("|", Arrays.copyOfRange(fields, 3, fields.length - 1));
        log(type + " " + deviceId + " -> OK" + (record.isEmpty() ? "" : " " + record));
        return "OK";
    }

    void startData(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.write(accept(line) + "\n");
                out.flush();
            }
        } catch (IOException e) {
            log("DATA connection closed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        TrackerServer server = new TrackerServer(args[2], args[3]);
        int apiPort = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        int dataPort = args.length > 5 ? Integer.parseInt(args[5]) : 5050;
        server.startApi(apiPort, args[0], args[1].toCharArray());
        server.startData(dataPort);
        server.log("READY api=" + apiPort + " data=" + dataPort);
    }
}
