/*
 * Part of the stand-in for the app's own server (see StubServer): the accounts and sessions every
 * endpoint group shares, id and time sources, and the reading of the data files.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class Account {
        final String id;
        String email;
        String password;
        ObjectNode profile;
        boolean premium;
        long premiumSince;
        int credits;
        final List<ObjectNode> rewards = new ArrayList<>();
        final List<ObjectNode> receipts = new ArrayList<>();
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> following = new LinkedHashSet<>();
        final List<ObjectNode> notifications = new ArrayList<>();
        final Map<String, ObjectNode> connections = new HashMap<>();
        String pushToken;
        JsonNode lastPing;

        Account(String id) {
            this.id = id;
        }
    }

    final File dataDir;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Req.Part> photos = new HashMap<>();
    /** Friend requests and e-mail invitations: {id, from, to (null for invitations), token, status, created}. */
    final List<ObjectNode> friendRequests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long lastStamp;
    private int sequence;

    Store(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Current time in ms, strictly increasing, so "modified" values order every change. */
    long stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return lastStamp;
    }

    String newId(String prefix) {
        return prefix + (++sequence);
    }

    String secret() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return a;
            }
        }
        return null;
    }

    /** The account with this id or e-mail; 404 when there is none. */
    Account account(String idOrEmail) {
        Account a = idOrEmail == null ? null : accounts.get(idOrEmail);
        if (a == null) {
            a = accountByEmail(idOrEmail);
        }
        if (a == null) {
            throw new StubServer.ApiError(404, "No such user: " + idOrEmail);
        }
        return a;
    }

    Account createAccount(String email, String password) {
        Account a = new Account(newId("u"));
        a.email = email;
        a.password = password;
        // a new profile has the app's default units (UnitsType.DEFAULT), as the server gives them
        a.profile = StubServer.JSON.createObjectNode().put("id", a.id).put("units", "english");
        if (email != null) {
            a.profile.put("email", email);
        }
        accounts.put(a.id, a);
        return a;
    }

    String openSession(Account a) {
        String token = secret();
        sessions.put(token, a.id);
        return token;
    }

    /** The signed-in account of the request; 401 without a valid session. */
    Account user(Req r) {
        String id = r.token == null ? null : sessions.get(r.token);
        if (id == null) {
            throw new StubServer.ApiError(401, "Not signed in or session expired");
        }
        return accounts.get(id);
    }

    Account userOrNull(Req r) {
        String id = r.token == null ? null : sessions.get(r.token);
        return id == null ? null : accounts.get(id);
    }

    String name(Account a) {
        String name = a.profile.path("name").asText("");
        if (name.isEmpty()) {
            name = (a.profile.path("first_name").asText("") + " " + a.profile.path("last_name").asText("")).trim();
        }
        if (name.isEmpty() && a.email != null) {
            name = a.email.replaceAll("@.*", "");
        }
        return name;
    }

    ObjectNode pointer(Account a) {
        return StubServer.JSON.createObjectNode().put("id", a.id).put("name", name(a));
    }

    ArrayNode pointers(Iterable<String> ids) {
        ArrayNode list = StubServer.JSON.createArrayNode();
        for (String id : ids) {
            Account a = accounts.get(id);
            if (a != null) {
                list.add(pointer(a));
            }
        }
        return list;
    }

    String pictureUrl(Req r, Account a) {
        return r.base + "v2/users/" + a.id + "/picture";
    }

    /** A stored photo from an href this server gave out; null for any other address. */
    Req.Part photoOf(String href) {
        return href == null ? null : photos.get(href.replaceAll(".*/v2/photos/", ""));
    }

    /** Reads a data file as JSON; ${server} in it becomes the address the client used. */
    JsonNode data(Req r, String name) {
        File file = new File(dataDir, name);
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return StubServer.JSON.readTree(text.replace("${server}", r == null ? "" : r.base));
        } catch (IOException e) {
            throw new StubServer.ApiError(file.isFile() ? 500 : 404, "Data file " + name + ": " + e);
        }
    }

    /** Adds a social notification for a user, shaped as NotificationsRequest parses it. */
    void notify(Req r, Account to, Account from, String subtype, String alert, String url) {
        if (to == null || from == null || to == from) {
            return;
        }
        ObjectNode n = StubServer.JSON.createObjectNode().put("type", "social").put("subtype", subtype)
                .put("from", from.id).put("ts", stamp()).put("url", url).put("timeout", 0);
        n.putArray("tags");
        n.putArray("images");
        n.putObject("aps").put("alert", alert).put("img", pictureUrl(r, from)).put("url", url).put("timeout", 0);
        to.notifications.add(0, n);
    }

    /** A new object with the given fields: key, JsonNode value, key, value, ... */
    static ObjectNode with(Object... keysAndValues) {
        ObjectNode node = StubServer.JSON.createObjectNode();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            node.set((String) keysAndValues[i], (JsonNode) keysAndValues[i + 1]);
        }
        return node;
    }

    static ArrayNode array(Iterable<? extends JsonNode> items) {
        ArrayNode list = StubServer.JSON.createArrayNode();
        items.forEach(list::add);
        return list;
    }

    static String fill(String template, String... keysAndValues) {
        String s = template == null ? "" : template;
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            s = s.replace("{" + keysAndValues[i] + "}", keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return s;
    }
}
