// Stand-in for the app's web service: the in-memory store (seeded from /stub-data.txt) and the rules
// behind every ?action= reply of app.php, the details question XML and the club offers.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All state of the stand-in; every public method is synchronized. Tests may read and seed it. */
public class Store {

    public static class User {
        public int id, height, weight, likesLeft;
        public String email = "", password = "", nickname = "", firstName = "", lastName = "", gender = "",
                birthday = "", interestedIn = "", city = "", region = "", country = "", description = "",
                language = "en", deviceToken = "", facebookId = "", profilePhoto = "";
        public Double lat, lon;
        public boolean online;
        public long registered, lastAction;
        public final List<String> photos = new ArrayList<>();
        public final Map<String, String> details = new TreeMap<>(Comparator.comparingInt((String k) -> Integer.parseInt(k.replaceAll("\\D", ""))));
    }

    public static class Club {
        public int id;
        public String name, address, image;
        public double lat, lon;
        public long added;
    }

    public static class Event {
        public int id;
        public Club club;
        public String name, image;
        public long start, stop;
    }

    public static class Drink {
        public int id, eventId, quantity;
        public String title, type;
        public double price, discount;
    }

    public static class Attendance {
        public int userId, eventId, addedBy, appFriends;
        public long time;
        /** Facebook friends brought along: {name, picture URL}. */
        public final List<String[]> fbFriends = new ArrayList<>();
    }

    public static class Message {
        public int id, from, to;
        public String text;
        public long time;
        public boolean read;
    }

    public static class Purchase {
        public int id, userId, eventId, clubId;
        public String code;
        public long validUntil;
        public String total;
        /** {drink id, title, price, count} as sent in `items`. */
        public final List<String[]> items = new ArrayList<>();
    }

    public static class PhotoNews {
        public int who;
        public String event, photo;
        public long time;
    }

    static final int DEFAULT_LIKES = 10;
    static final Pattern DETAIL = Pattern.compile("\\[id-(\\d+)\\]");

    final String base;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Club> clubs = new LinkedHashMap<>();
    public final Map<Integer, Event> events = new LinkedHashMap<>();
    public final Map<Integer, List<Drink>> drinks = new HashMap<>();
    public final Map<Integer, List<Map<String, Object>>> offers = new HashMap<>();
    /** Relations keyed "from>to", valued with the time (unix seconds). */
    public final Map<String, Long> likes = new HashMap<>(), favs = new HashMap<>(), blocks = new HashMap<>(), visits = new HashMap<>();
    /** The user's one attended event, by user id. */
    public final Map<Integer, Attendance> attendance = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Purchase> purchases = new ArrayList<>();
    public final List<PhotoNews> photoNews = new ArrayList<>();
    /** Requests kept as sent (report, report_club, organize_party, register_club), each with "_action". */
    public final List<Map<String, String>> records = new ArrayList<>();
    /** Badge counters by user: {like, match, visit}. */
    final Map<Integer, int[]> badges = new HashMap<>();
    /** "user>other": chat hidden up to this time (ms); "user>other" in matchSeen: the match was opened. */
    final Map<String, Long> chatCleared = new HashMap<>();
    final Set<String> matchSeen = new HashSet<>();
    final Map<Integer, Integer> connections = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<String[]> groups = new ArrayList<>(), questions = new ArrayList<>(), items = new ArrayList<>();
    final Random random = new Random();
    String gps = "46.0569,14.5058";
    int nextUserId = 1, nextMessageId = 1, nextPurchaseId = 1;

    public Store(String baseUrl) {
        base = baseUrl;
        try (InputStream in = Store.class.getResourceAsStream("/stub-data.txt")) {
            if (in == null) throw new IllegalStateException("stub-data.txt is not on the class path");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) seed(line.split(";", -1));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void seed(String[] f) {
        long now = now();
        switch (f[0]) {
            case "gps": gps = f[1] + "," + f[2]; break;
            case "club": {
                Club c = new Club();
                c.id = num(f[1]); c.name = f[2]; c.address = f[3]; c.lat = dbl(f[4]); c.lon = dbl(f[5]);
                c.image = f[6]; c.added = now - num(f[7]) * 86400L;
                clubs.put(c.id, c);
                break;
            }
            case "event": {
                Event e = new Event();
                e.id = num(f[1]); e.club = clubs.get(num(f[2])); e.name = f[3]; e.image = f[7];
                // The app's day starts 6 h late: day 0 is the date of (now - 6 h).
                LocalDate day0 = LocalDateTime.now().minusHours(6).toLocalDate();
                e.start = day0.plusDays(num(f[4])).atTime(LocalTime.parse(f[5])).atZone(ZoneId.systemDefault()).toEpochSecond();
                e.stop = e.start + num(f[6]) * 3600L;
                events.put(e.id, e);
                break;
            }
            case "drink":
                for (Event e : events.values()) {
                    if (e.club.id != num(f[1])) continue;
                    Drink d = new Drink();
                    d.id = e.id * 100 + num(f[2]); d.eventId = e.id; d.title = f[3]; d.price = dbl(f[4]);
                    d.discount = dbl(f[5]); d.type = f[6]; d.quantity = num(f[7]);
                    drinks.computeIfAbsent(e.id, k -> new ArrayList<>()).add(d);
                }
                break;
            case "offer":
                offers.computeIfAbsent(num(f[1]), k -> new ArrayList<>())
                        .add(Json.obj("id", f[2], "from", f[3], "to", f[4], "pcs", f[5], "boys", f[6], "girls", f[7]));
                break;
            case "user": {
                User u = new User();
                u.id = num(f[1]); u.email = f[2]; u.password = f[3]; u.nickname = f[4]; u.firstName = f[5];
                u.lastName = f[6]; u.gender = f[7]; u.birthday = f[8]; u.interestedIn = f[9]; u.city = f[10];
                u.region = f[11]; u.country = f[12]; u.lat = dbl(f[13]); u.lon = dbl(f[14]); u.height = num(f[15]);
                u.weight = num(f[16]); u.likesLeft = num(f[17]); u.online = Boolean.parseBoolean(f[18]);
                if (!f[19].isEmpty()) u.photos.addAll(Arrays.asList(f[19].split(",")));
                u.profilePhoto = u.photos.isEmpty() ? "" : u.photos.get(0);
                u.description = f[20];
                u.registered = now - 30 * 86400L;
                u.lastAction = now - u.id * 1800L;
                users.put(u.id, u);
                nextUserId = Math.max(nextUserId, u.id + 1);
                break;
            }
            case "answer": users.get(num(f[1])).details.put("id-" + f[2], f[3]); break;
            case "attend": attend(num(f[1]), num(f[2]), num(f[1]), now - num(f[3]) * 3600L); break;
            case "like": like(num(f[1]), num(f[2]), now - num(f[3]) * 3600L); break;
            case "fav": favs.put(key(num(f[1]), num(f[2])), now - num(f[3]) * 3600L); break;
            case "visit": visit(num(f[1]), num(f[2]), now - num(f[3]) * 3600L); break;
            case "msg": addMessage(num(f[1]), num(f[2]), f[5], System.currentTimeMillis() - num(f[3]) * 60000L).read = f[4].equals("1"); break;
            case "group": groups.add(f); break;
            case "question": questions.add(f); break;
            case "item": items.add(f); break;
            default: throw new IllegalStateException("unknown seed record " + f[0]);
        }
    }

    // ------------------------------------------------------------------ dispatch

    /** The reply to `app.php?action=<action>` with the request's fields `p`. */
    public synchronized String handle(String action, Map<String, String> p) {
        User me = users.get(num(p.get("user_id")));
        if (me != null) me.lastAction = now();
        switch (action) {
            case "signup_user": return "update_fb_id".equals(p.get("type")) ? updateFbId(me, p) : signUp(p);
            case "login_user": return login(p);
            case "forgotten_password":
                return userByEmail(s(p, "email")) != null ? "ok" : "No user is registered with this e-mail address.";
            default: break;
        }
        if (me == null) return "";
        switch (action) {
            case "get_badge": return badge(me);
            case "get_chat": return chatList(me);
            case "set_chat": return setChatRead(num(p.get("user_id_from")), p.containsKey("user_id_to") ? num(p.get("user_id_to")) : me.id);
            case "delete_chat": return deleteChat(me, num(p.get("other_user_id")));
            case "update_device_token": me.deviceToken = s(p, "device_token"); return "1";
            case "update_user_location": return location(me, s(p, "location"));
            case "get_gps_by_ip": return gps;
            case "update_language": me.language = s(p, "language"); return "1";
            case "update_birthday": return updateBirthday(me, p);
            case "update_badge": return resetBadge(me, p);
            case "get_likes": return likesList(me, p);
            case "change_password": return changePassword(me, p);
            case "update_signup_user": return updateProfile(me, p);
            case "get_photo": return getPhotos(p.containsKey("user_id_from") ? users.get(num(p.get("user_id_from"))) : me);
            case "upload_photo": return uploadPhoto(me, s(p, "photo"));
            case "set_profile_photo": return setProfilePhoto(me, s(p, "photo"));
            case "get_nearby": case "get_fav": case "get_visits": case "get_blocked": case "get_matches":
                return people(me, action, p);
            case "get_attendances": return attendees(me, p);
            case "get_user_info": return userInfo(me, users.get(num(p.get("other_user_id"))), unit(p));
            case "send_push": return "view".equals(p.get("method")) ? visit(me.id, num(p.get("user_id_to")), now()) : "1";
            case "set_user_event": return userEvent(me, users.get(num(p.get("other_user_id"))), s(p, "method"));
            case "get_user_likes": return me.likesLeft < 0 ? "infinite" : String.valueOf(me.likesLeft);
            case "set_purchased_likes": me.likesLeft += num(p.get("likes_num")); return "1";
            case "get_user_fb_friends": return fbFriends(p);
            case "get_user_attendances": return userAttendances(num(p.get("other_user_id")), num(p.get("event_id")));
            case "get_club_events": return clubEvents(me, p);
            case "get_drinks": return drinksOf(num(p.get("event_id")), p);
            case "purchase_finish": return purchase(me, p);
            case "get_user_purchases": return purchasesOf(me);
            case "attend": return attendRequest(me, num(p.get("event_id")));
            case "unattend": return unattend(me, num(p.get("event_id")), p.get("attend_event_id"));
            case "already_attend": return conflict(me, num(p.get("event_id")));
            case "get_feelink_friends": return appFriends(me, num(p.get("event_id")));
            case "add_attendances": return addAttendances(me, p);
            case "get_news": return news(me, p);
            case "report": case "report_club": case "organize_party": case "register_club": {
                Map<String, String> r = new LinkedHashMap<>(p);
                r.put("_action", action);
                records.add(r);
                return "1";
            }
            default:
                System.err.println("[stub] unknown action " + action);
                return "";
        }
    }

    // ------------------------------------------------------------------ account

    private String signUp(Map<String, String> p) {
        String email = s(p, "email").trim();
        if (email.isEmpty() || s(p, "password").isEmpty() || s(p, "nickname").isEmpty()) return "Please fill in all fields.";
        if (userByEmail(email) != null) return "This e-mail address is already registered.";
        User u = new User();
        u.id = nextUserId++;
        u.email = email; u.password = s(p, "password"); u.nickname = s(p, "nickname");
        u.firstName = s(p, "first_name"); u.lastName = s(p, "last_name");
        u.gender = s(p, "gender").toLowerCase(Locale.ROOT); u.birthday = s(p, "birthday");
        u.likesLeft = DEFAULT_LIKES;
        u.registered = u.lastAction = now();
        users.put(u.id, u);
        return Json.write(userJson(u));
    }

    private String login(Map<String, String> p) {
        User u = userByEmail(s(p, "email").trim());
        if (u == null || !u.password.equals(s(p, "password"))) return "Wrong e-mail or password.";
        u.lastAction = now();
        return Json.write(userJson(u));
    }

    private Map<String, Object> userJson(User u) {
        return Json.obj("user_id", u.id, "nickname", u.nickname, "first_name", u.firstName, "last_name", u.lastName,
                "gender", u.gender, "birthday", u.birthday, "email", u.email, "profile_photo", url(u.profilePhoto),
                "city", u.city, "height", u.height, "weight", u.weight, "description", u.description);
    }

    private String updateFbId(User me, Map<String, String> p) {
        if (me == null) return "0";
        me.facebookId = s(p, "facebook_id");
        return "1";
    }

    /** update_birthday: the Facebook birthday ("d/M/yyyy") and names of the signed-in user. */
    private String updateBirthday(User me, Map<String, String> p) {
        if (!s(p, "user_birthday").isEmpty()) me.birthday = isoDate(p.get("user_birthday"));
        if (!s(p, "first_name").isEmpty()) me.firstName = p.get("first_name");
        if (!s(p, "last_name").isEmpty()) me.lastName = p.get("last_name");
        return "1";
    }

    private String changePassword(User me, Map<String, String> p) {
        if (!me.password.equals(s(p, "old_pass"))) return "The old password is not correct.";
        if (s(p, "new_pass").isEmpty()) return "The new password is empty.";
        me.password = s(p, "new_pass");
        return "ok";
    }

    private String location(User me, String loc) {
        String[] ll = loc.split(",");
        try {
            me.lat = Double.parseDouble(ll[0].trim());
            me.lon = Double.parseDouble(ll[1].trim());
            return "1";
        } catch (RuntimeException e) {
            return "0";
        }
    }

    /** update_signup_user: stores the sent fields and merges the `[id-Q]value…` answers. */
    private String updateProfile(User me, Map<String, String> p) {
        if (!s(p, "nickname").isEmpty()) me.nickname = p.get("nickname");
        if (!s(p, "date_of_birth").isEmpty()) me.birthday = isoDate(p.get("date_of_birth"));
        if (p.containsKey("height")) me.height = num(p.get("height"));
        if (p.containsKey("weight")) me.weight = num(p.get("weight"));
        if (p.containsKey("description")) me.description = p.get("description");
        if (p.containsKey("city")) me.city = p.get("city").trim();
        Matcher m = DETAIL.matcher(s(p, "details"));
        int at = -1;
        String id = null;
        while (m.find()) {
            if (id != null) me.details.put("id-" + id, p.get("details").substring(at, m.start()));
            id = m.group(1);
            at = m.end();
        }
        if (id != null) me.details.put("id-" + id, p.get("details").substring(at));
        return "1";
    }

    // ------------------------------------------------------------------ photos

    private String getPhotos(User u) {
        return u == null ? "" : String.join("|", u.photos);
    }

    private String uploadPhoto(User me, String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return "0";
        }
        if (bytes.length == 0) return "0";
        int n = me.photos.size() + 1;
        while (me.photos.contains("u" + me.id + "_" + n + ".jpg") || uploads.containsKey("u" + me.id + "_" + n + ".jpg")) n++;
        String name = "u" + me.id + "_" + n + ".jpg";
        uploads.put(name, bytes);
        me.photos.add(name);
        addPhotoNews(me, "upload_photo", name);
        return name;
    }

    private String setProfilePhoto(User me, String photo) {
        String name = photo.substring(photo.lastIndexOf('/') + 1);
        if (!me.photos.contains(name)) return "0";
        me.profilePhoto = name;
        addPhotoNews(me, "set_photo", name);
        return url(name);
    }

    private void addPhotoNews(User me, String event, String photo) {
        PhotoNews n = new PhotoNews();
        n.who = me.id; n.event = event; n.photo = photo; n.time = now();
        photoNews.add(n);
    }

    /** The bytes of an uploaded photo, or null (then a placeholder is served). */
    public synchronized byte[] image(String name) {
        return uploads.get(name);
    }

    // ------------------------------------------------------------------ people

    private String people(User me, String action, Map<String, String> p) {
        if (me.city.trim().isEmpty()) return "no_city";
        int eventId = num(p.get("event_id"));
        List<Object> out = Json.list();
        for (User o : users.values()) {
            if (o == me) continue;
            boolean blocked = blocked(me.id, o.id) || blocked(o.id, me.id);
            boolean in;
            switch (action) {
                case "get_fav": in = favs.containsKey(key(me.id, o.id)) && !blocked; break;
                case "get_visits": in = visits.containsKey(key(o.id, me.id)) && !blocked; break;
                case "get_blocked": in = blocks.containsKey(key(me.id, o.id)); break;
                case "get_matches": in = isMatch(me.id, o.id) && !blocked; break;
                default: in = !blocked;
            }
            if (in && eventId != 0) in = attendance.containsKey(o.id) && attendance.get(o.id).eventId == eventId;
            if (in && passes(me, o, p)) out.add(person(me, o, unit(p)));
        }
        return Json.write(out);
    }

    private boolean passes(User me, User o, Map<String, String> p) {
        if (!s(p, "gender").isEmpty() && !p.get("gender").equalsIgnoreCase(o.gender)) return false;
        // interested_in filters on whom the other person is interested in (an empty interest means both).
        String in = s(p, "interested_in");
        if (!in.isEmpty() && !o.interestedIn.isEmpty() && !in.equalsIgnoreCase(o.interestedIn)) return false;
        if (!inRange(p.get("age"), ageOf(o))) return false;
        if (!inRange(p.get("height"), o.height > 0 ? o.height : -1)) return false;
        if (!inRange(p.get("weight"), o.weight > 0 ? o.weight : -1)) return false;
        if ("true".equals(p.get("online")) && !isOnline(o)) return false;
        double d = distance(me.lat, me.lon, o.lat, o.lon, unit(p));
        String max = s(p, "distance").replaceAll("\\D", "");
        return d < 0 || max.isEmpty() || d <= Double.parseDouble(max);
    }

    /** "a-b" holds v (a single number is a maximum); an unknown value (-1) or an empty spec passes. */
    static boolean inRange(String spec, int v) {
        if (spec == null || v < 0) return true;
        Matcher m = Pattern.compile("\\d+").matcher(spec);
        List<Integer> n = new ArrayList<>();
        while (m.find()) n.add(Integer.parseInt(m.group()));
        if (n.isEmpty()) return true;
        return n.size() == 1 ? v <= n.get(0) : v >= n.get(0) && v <= n.get(1);
    }

    private String attendees(User me, Map<String, String> p) {
        int eventId = num(p.get("event_id")), max = p.containsKey("num_attendees") ? num(p.get("num_attendees")) : Integer.MAX_VALUE;
        List<Object> out = Json.list();
        for (User o : attendeesOf(eventId)) {
            if (out.size() < max && !blocked(me.id, o.id) && !blocked(o.id, me.id)) out.add(person(me, o, unit(p)));
        }
        return Json.write(out);
    }

    /** get_likes: who liked the user and is not liked back yet. */
    private String likesList(User me, Map<String, String> p) {
        List<Object> out = Json.list();
        for (User o : users.values()) {
            if (likes.containsKey(key(o.id, me.id)) && !likes.containsKey(key(me.id, o.id))
                    && !blocked(me.id, o.id) && !blocked(o.id, me.id)) out.add(person(me, o, unit(p)));
        }
        return Json.write(out);
    }

    /** PERSON as PersonListFragment parses it, seen by `me`. */
    private Map<String, Object> person(User me, User o, String unit) {
        Map<String, Object> m = Json.obj("user_id", o.id, "online", isOnline(o), "city", o.city, "region", o.region,
                "country", o.country, "profile_photo", url(o.profilePhoto), "profile_photo_src", url(o.profilePhoto),
                "profile_photo_large", url(o.profilePhoto), "nickname", o.nickname, "gender", o.gender,
                "age", ageString(o), "fav_time", time(favs, me.id, o.id), "last_action", String.valueOf(o.lastAction),
                "like_time", time(likes, me.id, o.id), "like_type", likeType(me.id, o.id),
                "block_time", time(blocks, me.id, o.id), "dist", dist(me.lat, me.lon, o.lat, o.lon, unit),
                "name", o.firstName + " " + o.lastName);
        if (o.height > 0) m.put("height", String.valueOf(o.height));
        if (o.weight > 0) m.put("weight", String.valueOf(o.weight));
        m.put("photos", String.join("|", o.photos));
        m.put("description", o.description);
        m.put("details", Json.write(o.details));
        return m;
    }

    private String userInfo(User me, User o, String unit) {
        if (o == null) return "";
        Map<String, Object> zero = Json.obj("first_name", o.firstName, "last_name", o.lastName, "user_id", o.id,
                "nickname", o.nickname, "profile_photo", url(o.profilePhoto), "age", ageString(o), "country", o.country,
                "region", o.region, "city", o.city, "description", o.description, "last_action", String.valueOf(o.lastAction),
                "gender", o.gender);
        if (o.height > 0) zero.put("height", String.valueOf(o.height));
        if (o.weight > 0) zero.put("weight", String.valueOf(o.weight));
        zero.putAll(o.details);
        return Json.write(Json.obj("0", zero, "profile_photo_path", url(o.profilePhoto),
                "distance", dist(me.lat, me.lon, o.lat, o.lon, unit), "fav_time", time(favs, me.id, o.id),
                "like_time", time(likes, me.id, o.id), "block_time", time(blocks, me.id, o.id),
                "like_type", likeType(me.id, o.id), "online", isOnline(o), "photos", String.join("|", o.photos),
                "details", Json.write(o.details)));
    }

    private String userEvent(User me, User o, String method) {
        if (o == null || o == me) return "0";
        String k = key(me.id, o.id);
        switch (method) {
            case "like":
                if (likes.containsKey(k)) return "1";
                if (me.likesLeft == 0) return "0";
                if (me.likesLeft > 0) me.likesLeft--;
                like(me.id, o.id, now());
                return "1";
            case "unlike": likes.remove(k); return "1";
            case "fav": favs.putIfAbsent(k, now()); return "1";
            case "unfav": favs.remove(k); return "1";
            case "block": blocks.putIfAbsent(k, now()); return "1";
            case "unblock": blocks.remove(k); return "1";
            default: return "0";
        }
    }

    /**
     * Records a like; a like both ways is a match (match badge for both, and the like `from` had pending
     * from `to` no longer counts), else a like badge for `to`.
     */
    public synchronized void like(int from, int to, long time) {
        likes.put(key(from, to), time);
        if (likes.containsKey(key(to, from))) {
            badge(from)[1]++;
            badge(to)[1]++;
            if (badge(from)[0] > 0) badge(from)[0]--;
        } else {
            badge(to)[0]++;
        }
    }

    private String visit(int from, int to, long time) {
        if (from == to || !users.containsKey(to) || blocked(to, from)) return "1";
        visits.put(key(from, to), time);
        badge(to)[2]++;
        return "1";
    }

    private String fbFriends(Map<String, String> p) {
        Set<String> ids = new HashSet<>(Arrays.asList(s(p, "fb_ids").split("[,|]")));
        List<Object> out = Json.list();
        for (User u : users.values()) {
            if (!u.facebookId.isEmpty() && ids.contains(u.facebookId))
                out.add(Json.obj("user_id", u.id, "nickname", u.nickname, "profile_photo", url(u.profilePhoto), "gender", u.gender));
        }
        return Json.write(out);
    }

    // ------------------------------------------------------------------ badges and chat

    private String badge(User me) {
        int[] b = badge(me.id);
        Map<String, Object> chat = new LinkedHashMap<>();
        int total = 0;
        for (User o : users.values()) {
            int n = unread(me.id, o.id);
            if (n > 0) chat.put(String.valueOf(o.id), n);
            total += n;
        }
        return Json.write(List.of(Json.obj("like", b[0], "match", b[1], "visit", b[2], "chat_num", total,
                "chat", chat.isEmpty() ? Json.list() : chat)));
    }

    private String resetBadge(User me, Map<String, String> p) {
        if (!"reset".equals(p.get("type"))) return "1";
        int i = Arrays.asList("like", "match", "visit").indexOf(s(p, "method"));
        if (i >= 0) badge(me.id)[i] = 0;
        return "1";
    }

    private int[] badge(int uid) {
        return badges.computeIfAbsent(uid, k -> new int[3]);
    }

    /** Records a chat message (the relay calls this for every `msg`). */
    public synchronized Message addMessage(int from, int to, String text) {
        return addMessage(from, to, text, System.currentTimeMillis());
    }

    private Message addMessage(int from, int to, String text, long timeMs) {
        Message m = new Message();
        m.id = nextMessageId++; m.from = from; m.to = to; m.text = text; m.time = timeMs;
        messages.add(m);
        return m;
    }

    private boolean visible(Message m, int u, int o) {
        return ((m.from == u && m.to == o) || (m.from == o && m.to == u)) && m.time > chatCleared.getOrDefault(key(u, o), -1L);
    }

    private int unread(int u, int o) {
        int n = 0;
        for (Message m : messages) if (m.from == o && !m.read && visible(m, u, o)) n++;
        return n;
    }

    /** get_chat: one row per conversation (its last message) and per match; `null` when none. */
    private String chatList(User me) {
        List<Object> out = Json.list();
        for (User o : users.values()) {
            if (o == me || blocked(me.id, o.id)) continue;
            Message last = null;
            for (Message m : messages) if (visible(m, me.id, o.id)) last = m;
            long matched = isMatch(me.id, o.id) ? Math.max(likes.get(key(me.id, o.id)), likes.get(key(o.id, me.id))) * 1000 : -1;
            boolean match = matched > chatCleared.getOrDefault(key(me.id, o.id), -1L);
            if (last == null && !match) continue;
            boolean newMatch = last == null && !matchSeen.contains(key(me.id, o.id));
            String read = last == null ? (newMatch ? "0" : "1") : (last.from == me.id || last.read ? "1" : "0");
            out.add(Json.obj("id", last != null ? last.id : o.id, "online", isOnline(o) ? "true" : "false", "is_read", read,
                    "message", last != null ? last.text : "", "name", o.nickname, "profile_photo", url(o.profilePhoto),
                    "time", last != null ? last.time : matched, "user_id", o.id, "type", newMatch ? 1 : 0,
                    "unread", unread(me.id, o.id)));
        }
        return out.isEmpty() ? "null" : Json.write(out);
    }

    private String setChatRead(int from, int to) {
        for (Message m : messages) if (m.from == from && m.to == to) m.read = true;
        matchSeen.add(key(to, from));
        return "1";
    }

    private String deleteChat(User me, int other) {
        setChatRead(other, me.id);
        chatCleared.put(key(me.id, other), System.currentTimeMillis());
        return "1";
    }

    /** The relay reports each user's open sockets; an open socket means online. */
    public synchronized void connected(int uid, boolean up) {
        connections.merge(uid, up ? 1 : -1, Integer::sum);
    }

    public synchronized boolean isOnline(User u) {
        return u.online || connections.getOrDefault(u.id, 0) > 0;
    }

    // ------------------------------------------------------------------ nightlife

    private String clubEvents(User me, Map<String, String> p) {
        boolean filtered = p.containsKey("distance"), oneClub = p.containsKey("club_id");
        List<Object> out = Json.list();
        List<Event> list = new ArrayList<>(events.values());
        list.sort(Comparator.comparingLong(e -> e.start));
        for (Event e : list) {
            if (oneClub && e.club.id != num(p.get("club_id"))) continue;
            if (filtered && !eventPasses(me, e, p)) continue;
            Map<String, Object> j = eventJson(me, e, unit(p));
            if (oneClub) {
                j.put("id", e.id); j.put("name", e.name);
                j.put("start_date", String.valueOf(e.start)); j.put("stop_date", String.valueOf(e.stop));
            }
            out.add(j);
        }
        return Json.write(out);
    }

    private boolean eventPasses(User me, Event e, Map<String, String> p) {
        double d = distance(me.lat, me.lon, e.club.lat, e.club.lon, unit(p));
        String max = s(p, "distance").replaceAll("[^\\d.]", "");
        if (d >= 0 && !max.isEmpty() && d > dbl(max)) return false;
        if ("true".equals(p.get("show_offers")) && drinks.getOrDefault(e.id, List.of()).stream().noneMatch(x -> drinkPasses(x, p))) return false;
        if ("true".equals(p.get("list_offers")) && !offers.containsKey(e.id)) return false;
        return !"true".equals(p.get("attend_only")) || attends(me.id, e.id);
    }

    /** Offers filter: discount (in % of the price) at least min_discount, net price within the type's maximum. */
    static boolean drinkPasses(Drink d, Map<String, String> p) {
        double pct = d.price > 0 ? d.discount * 100 / d.price : 0;
        String limit = s(p, d.type.equals("glass") ? "max_drink_price" : "max_bottle_price");
        return pct + 1e-9 >= dbl(s(p, "min_discount")) && (limit.isEmpty() || d.price - d.discount <= dbl(limit) + 1e-9);
    }

    private Map<String, Object> eventJson(User me, Event e, String unit) {
        List<String> imgs = new ArrayList<>();
        for (User a : attendeesOf(e.id)) if (imgs.size() < 3 && !a.profilePhoto.isEmpty()) imgs.add(url(a.profilePhoto));
        Club c = e.club;
        Map<String, Object> j = Json.obj("event_id", e.id, "event_name", e.name, "event_start", String.valueOf(e.start),
                "event_stop", String.valueOf(e.stop), "attendancesNum", attendeesOf(e.id).size(),
                "is_attending", attends(me.id, e.id) ? "1" : "0", "club_id", c.id, "club_name", c.name,
                "club_address", c.address, "club_image_link", url(c.image), "club_latitude", c.lat,
                "club_longitude", c.lon, "dist", dist(me.lat, me.lon, c.lat, c.lon, unit),
                "event_image_link", url(e.image), "attendees_images", String.join("||", imgs));
        // attendees_images is optional: sent only when someone with a photo attends.
        if (imgs.isEmpty()) j.remove("attendees_images");
        return j;
    }

    private String drinksOf(int eventId, Map<String, String> p) {
        List<Object> out = Json.list();
        Event e = events.get(eventId);
        for (Drink d : drinks.getOrDefault(eventId, List.of())) {
            if ("true".equals(p.get("show_offers")) && !drinkPasses(d, p)) continue;
            out.add(Json.obj("id", d.id, "club_id", e.club.id, "event_id", d.eventId, "title", d.title,
                    "price", money(d.price), "discount", money(d.discount), "type", d.type, "quantity", d.quantity));
        }
        return Json.write(out);
    }

    /** GET offers.php?event_id=N */
    public synchronized String offersOf(int eventId) {
        return Json.write(offers.getOrDefault(eventId, List.of()));
    }

    private String purchase(User me, Map<String, String> p) {
        Purchase pu = new Purchase();
        for (String item : s(p, "items").split("\\|")) {
            String[] f = item.split("::");
            if (f.length == 4 && num(f[3]) > 0) pu.items.add(new String[]{f[0], f[1], f[2].replace(',', '.'), f[3]});
        }
        if (pu.items.isEmpty()) return "error";
        Event e = events.get(num(p.get("event_id")));
        pu.id = nextPurchaseId++; pu.userId = me.id; pu.eventId = num(p.get("event_id"));
        pu.clubId = e != null ? e.club.id : num(p.get("club_id"));
        pu.validUntil = e != null ? e.stop : now() + 86400;
        pu.total = s(p, "total_price");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        pu.code = code.toString();
        purchases.add(pu);
        return "success";
    }

    private String purchasesOf(User me) {
        List<Object> out = Json.list();
        for (Purchase pu : purchases) {
            if (pu.userId != me.id) continue;
            Event e = events.get(pu.eventId);
            Club c = clubs.get(pu.clubId);
            List<Object> ds = Json.list();
            for (String[] d : pu.items) ds.add(Json.obj("id", num(d[0]), "title", d[1], "price", d[2], "num_items", num(d[3])));
            out.add(Json.obj("id", pu.id, "code", pu.code, "avaliable_to", pu.validUntil, "club_id", pu.clubId,
                    "event_id", pu.eventId, "event_name", e != null ? e.name : "", "club_name", c != null ? c.name : "",
                    "club_address", c != null ? c.address : "", "club_image", c != null ? url(c.image) : "", "drinks", ds));
        }
        return Json.write(out);
    }

    // ------------------------------------------------------------------ attendance

    /** Marks `uid` as attending (one event per user: any other attendance moves). */
    public synchronized Attendance attend(int uid, int eventId, int addedBy, long time) {
        Attendance a = new Attendance();
        a.userId = uid; a.eventId = eventId; a.addedBy = addedBy; a.time = time;
        attendance.remove(uid);
        attendance.put(uid, a);
        return a;
    }

    public synchronized boolean attends(int uid, int eventId) {
        Attendance a = attendance.get(uid);
        return a != null && a.eventId == eventId;
    }

    public synchronized List<User> attendeesOf(int eventId) {
        List<User> out = new ArrayList<>();
        for (Attendance a : attendance.values()) if (a.eventId == eventId && users.containsKey(a.userId)) out.add(users.get(a.userId));
        return out;
    }

    /** `f0|f1|<otherEventId>|f3|<otherEventName>` = `userId|clubId|eventId|start|name` of the other event, or "". */
    private String conflict(User me, int eventId) {
        Attendance a = attendance.get(me.id);
        if (a == null || a.eventId == eventId || !events.containsKey(a.eventId)) return "";
        Event o = events.get(a.eventId);
        return me.id + "|" + o.club.id + "|" + o.id + "|" + o.start + "|" + o.name;
    }

    private String attendRequest(User me, int eventId) {
        if (!events.containsKey(eventId)) return "0";
        String c = conflict(me, eventId);
        if (!c.isEmpty()) return c;
        if (!attends(me.id, eventId)) attend(me.id, eventId, me.id, now());
        return "1";
    }

    private String unattend(User me, int eventId, String attendEventId) {
        if (attends(me.id, eventId)) attendance.remove(me.id);
        if (attendEventId == null) return "1";
        if (!events.containsKey(num(attendEventId))) return "0";
        attend(me.id, num(attendEventId), me.id, now());
        return "1";
    }

    /** The app friends (the user's matches not yet going to the event) and, last, {already_attend: "name|name"}. */
    private String appFriends(User me, int eventId) {
        List<Object> out = Json.list();
        for (User o : users.values()) {
            if (isMatch(me.id, o.id) && !attends(o.id, eventId) && !blocked(me.id, o.id) && !blocked(o.id, me.id))
                out.add(Json.obj("name", o.firstName + " " + o.lastName, "user_id", o.id, "nickname", o.nickname,
                        "profile_photo_large", url(o.profilePhoto)));
        }
        List<String> names = new ArrayList<>();
        for (Attendance a : attendance.values()) {
            if (a.eventId != eventId) continue;
            names.add(users.get(a.userId).nickname);
            for (String[] f : a.fbFriends) names.add(f[0]);
        }
        out.add(Json.obj("already_attend", String.join("|", names)));
        return Json.write(out);
    }

    private String addAttendances(User me, Map<String, String> p) {
        Event e = events.get(num(p.get("event_id")));
        if (e == null) return "0";
        Attendance mine = attend(me.id, e.id, me.id, now());
        Set<Integer> added = new HashSet<>();
        for (String id : s(p, "feelink_friends").split("\\|")) {
            int fid = num(id);
            if (fid != me.id && users.containsKey(fid) && added.add(fid)) attend(fid, e.id, me.id, now());
        }
        for (String f : s(p, "facebook_friends").split("\\|")) {
            String[] nu = f.split("::", 2);
            if (!nu[0].isEmpty()) mine.fbFriends.add(new String[]{nu[0], nu.length > 1 ? nu[1] : ""});
        }
        mine.appFriends = added.size();
        return String.valueOf(1 + added.size());
    }

    /** get_user_attendances: whom `other` brought to the event (app users and Facebook friends). */
    private String userAttendances(int other, int eventId) {
        List<Object> out = Json.list();
        for (Attendance a : attendance.values()) {
            if (a.eventId != eventId) continue;
            User u = users.get(a.userId);
            if (a.addedBy == other && a.userId != other)
                out.add(Json.obj("user_id", u.id, "is_facebook", "0", "gender", u.gender, "nickname", u.nickname, "profile_photo", url(u.profilePhoto)));
            if (a.userId == other)
                for (String[] f : a.fbFriends) out.add(Json.obj("is_facebook", "1", "nickname", f[0], "profile_photo", f[1]));
        }
        return Json.write(out);
    }

    // ------------------------------------------------------------------ news

    private String news(User me, Map<String, String> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Attendance a : attendance.values()) {
            User u = users.get(a.userId);
            Event e = events.get(a.eventId);
            if (u == me || e == null || blocked(me.id, u.id) || blocked(u.id, me.id)) continue;
            out.add(Json.obj("event", "attend", "facebook_friends", a.fbFriends.size(), "feelink_friends", a.appFriends,
                    "user_id", u.id, "event_id", String.valueOf(e.id), "event_name", e.name, "club_name", e.club.name,
                    "nickname", u.nickname, "additional", url(u.profilePhoto), "time", a.time, "like_type", likeType(me.id, u.id)));
        }
        Set<String> fb = new HashSet<>(Arrays.asList(s(p, "fb_ids").split("[,|]")));
        for (User u : users.values()) {
            if (u != me && !u.facebookId.isEmpty() && fb.contains(u.facebookId))
                out.add(Json.obj("event", "fb_join", "user_id", u.id, "nickname", u.nickname, "additional", url(u.profilePhoto),
                        "registration_date", u.registered));
        }
        // A user who linked Facebook gets the item that opens the list of Facebook friends on the app.
        if (!me.facebookId.isEmpty())
            out.add(Json.obj("event", "fb_users", "who", me.id, "name", me.firstName + " " + me.lastName, "nickname", me.nickname,
                    "additional", url(me.profilePhoto), "time", me.registered));
        for (Club c : clubs.values())
            out.add(Json.obj("event", "club", "id", c.id, "name", c.name, "time", c.added, "additional", url(c.image)));
        for (PhotoNews n : photoNews) {
            User u = users.get(n.who);
            if (u == me || blocked(me.id, u.id) || blocked(u.id, me.id)) continue;
            out.add(Json.obj("event", n.event, "who", u.id, "name", u.firstName + " " + u.lastName, "nickname", u.nickname,
                    "additional", url(n.photo), "time", n.time, "like_type", likeType(me.id, u.id)));
        }
        out.sort((a, b) -> Long.compare(newsTime(b), newsTime(a)));
        return Json.write(out);
    }

    private static long newsTime(Map<String, Object> m) {
        return (Long) (m.containsKey("time") ? m.get("time") : m.get("registration_date"));
    }

    // ------------------------------------------------------------------ details question XML

    /** GET details/groups.xml */
    public synchronized String groupsXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><groups>");
        for (String[] g : groups) sb.append("<group id=\"").append(g[1]).append("\" order=\"").append(g[2]).append("\"><name>")
                .append(langs(g, 3)).append("</name></group>");
        return sb.append("</groups>").toString();
    }

    /** GET details/questions.xml: text questions have an empty &lt;a/&gt;, choice questions their items. */
    public synchronized String questionsXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><questions>");
        for (String[] q : questions) {
            sb.append("<question id=\"").append(q[1]).append("\" type=\"").append(q[2]).append("\" group_id=\"").append(q[3])
                    .append("\" order=\"").append(q[4]).append("\"><q>").append(langs(q, 5)).append("</q>");
            if (q[2].equals("text")) {
                sb.append("<a/>");
            } else {
                sb.append("<a>");
                for (String[] it : items) if (it[1].equals(q[1])) sb.append("<item id=\"").append(it[2]).append("\" order=\"")
                        .append(it[3]).append("\">").append(langs(it, 4)).append("</item>");
                sb.append("</a>");
            }
            sb.append("</question>");
        }
        return sb.append("</questions>").toString();
    }

    private static String langs(String[] f, int from) {
        String[] tags = {"en", "si", "es", "cat"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append('<').append(tags[i]).append('>').append(xml(f[from + i])).append("</").append(tags[i]).append('>');
        return sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    // ------------------------------------------------------------------ queries for tests

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public synchronized boolean isMatch(int a, int b) {
        return likes.containsKey(key(a, b)) && likes.containsKey(key(b, a));
    }

    public synchronized boolean blocked(int by, int whom) {
        return blocks.containsKey(key(by, whom));
    }

    /** The messages between two users, oldest first. */
    public synchronized List<Message> messages(int a, int b) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) out.add(m);
        return out;
    }

    public synchronized List<Map<String, String>> records(String action) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : records) if (r.get("_action").equals(action)) out.add(r);
        return out;
    }

    public synchronized List<Purchase> purchases(int uid) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase pu : purchases) if (pu.userId == uid) out.add(pu);
        return out;
    }

    /** {like, match, visit} badge counters. */
    public synchronized int[] badges(int uid) {
        return badge(uid).clone();
    }

    // ------------------------------------------------------------------ helpers

    String url(String name) {
        return name == null || name.isEmpty() ? "" : base + "/images/" + name;
    }

    private String likeType(int me, int o) {
        return likes.containsKey(key(o, me)) ? "2" : likes.containsKey(key(me, o)) ? "1" : "false";
    }

    private static String time(Map<String, Long> m, int a, int b) {
        Long t = m.get(key(a, b));
        return t == null ? "false" : String.valueOf(t);
    }

    static String key(int a, int b) {
        return a + ">" + b;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String unit(Map<String, String> p) {
        return "mi".equals(p.get("distance_unit")) ? "mi" : "km";
    }

    /** Great-circle distance in the unit, or -1 when a position is unknown. */
    static double distance(Double lat1, Double lon1, Double lat2, Double lon2, String unit) {
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) return -1;
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        return "mi".equals(unit) ? km * 0.621371 : km;
    }

    private static String dist(Double lat1, Double lon1, Double lat2, Double lon2, String unit) {
        double d = distance(lat1, lon1, lat2, lon2, unit);
        return d < 0 ? "nan" : String.format(Locale.US, "%.1f", d);
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static int ageOf(User u) {
        try {
            return Period.between(LocalDate.parse(isoDate(u.birthday)), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String ageString(User u) {
        int a = ageOf(u);
        return a < 0 ? "" : String.valueOf(a);
    }

    /** "d/M/yyyy" (as EditProfileActivity shows it) to "yyyy-MM-dd"; other text is kept. */
    static String isoDate(String s) {
        try {
            return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("d/M/yyyy")).toString();
        } catch (RuntimeException e) {
            return s.trim();
        }
    }

    static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    static int num(String s) {
        if (s == null) return 0;
        String d = s.replaceAll("[^\\d-]", "");
        try {
            return d.isEmpty() ? 0 : Integer.parseInt(d);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double dbl(String s) {
        try {
            return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
