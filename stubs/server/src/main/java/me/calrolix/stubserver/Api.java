// Stand-in for the app's REST server (the real server can't be had here): the state and the
// answers to the app's calls under /{lang}/api/v4/, plus the plain files and pages it hands out.
// Not thread-safe by itself: StubServer holds its lock around every call.
package me.calrolix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.calrolix.stubserver.Http.Fail;
import me.calrolix.stubserver.Http.Req;
import me.calrolix.stubserver.Http.Res;
import me.calrolix.stubserver.Model.Assignment;
import me.calrolix.stubserver.Model.Claim;
import me.calrolix.stubserver.Model.Photo;
import me.calrolix.stubserver.Model.User;

final class Api {
    private static final String CODE_ALPHABET = "BCDFGHJKLMNPQRSTVWXZ123456789";
    private static final String ANY_CLIENT = "*";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    final String base;

    Model.Seed seed;
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final List<String> outbox = new ArrayList<>();
    final List<Map<String, String>> userLogs = new ArrayList<>();
    /** Client (remote address, or "*" for any) to a deferred activation code. */
    final Map<String, String> pendingActivation = new HashMap<>();
    private int nextPhotoId, nextClaimId;
    private long nextUserId;
    private Matcher match;

    Api(String base) {
        this.base = base;
        reset();
    }

    void reset() {
        seed = Model.load();
        tokens.clear();
        photos.clear();
        outbox.clear();
        userLogs.clear();
        pendingActivation.clear();
        nextPhotoId = 1;
        nextClaimId = 1;
        nextUserId = 1;
        for (User u : seed.users) nextUserId = Math.max(nextUserId, u.id + 1);
        for (Assignment a : seed.assignments) {
            if (a.claim != null) {
                nextClaimId = Math.max(nextClaimId, a.claim.id + 1);
                if (a.claim.estimate != null) a.claim.estimate.pdf_raw_url = pdfUrl(a.claim.estimate.id);
            }
            if (a.activation_code != null && a.user_id == 0) {
                send("SMS to " + a.owner_phone, seed.provider.name + ": send photos of your vehicle for claim "
                        + a.claim_number + ": " + base + "/activate?code=" + a.activation_code);
            }
        }
    }

    /**
     * Messages are only kept in outbox and printed to standard output; no SMS or email is actually
     * delivered.
     */
    void send(String to, String text) {
        String message = to + ": " + text;
        outbox.add(message);
        System.out.println("[outbox] " + message);
    }

    String secretFor(String key) {
        for (Model.KeyPair k : seed.provider_keys) if (k.key.equals(key)) return k.secret;
        return null;
    }

    private boolean on(Req r, String path, String method, String regex) {
        match = Pattern.compile(regex).matcher(path);
        return r.method.equals(method) && match.matches();
    }

    private long id(int group) {
        return Long.parseLong(match.group(group));
    }

    /** path is the part after /{lang}/api/v4/. */
    Res api(Req r, String p) {
        if (on(r, p, "GET", "providers")) return json(obj("provider", seed.provider));
        if (on(r, p, "GET", "activation/device_activation_code")) return deviceActivationCode(r);
        if (on(r, p, "PUT", "activation/([^/]+)")) return checkActivation(match.group(1));
        if (on(r, p, "PUT", "link/([^/]+)")) return link(r, match.group(1));
        if (on(r, p, "POST", "customer_users")) return createUser(r);
        if (on(r, p, "POST", "customer_users/login")) return login(r);
        if (on(r, p, "PUT", "customer_users/secure_update")) return secureUpdate(r);
        if (on(r, p, "POST", "customer_users/recover_password")) return recoverPassword(r);
        if (on(r, p, "PUT", "customer_users")) return updateUser(r);
        if (on(r, p, "GET", "assignments")) return assignments(r);
        if (on(r, p, "GET", "assignments/(\\d+)")) return json(List.of(wrap(owned(user(r), id(1)))));
        if (on(r, p, "GET", "vin/([^/]+)")) return vin(r, match.group(1));
        if (on(r, p, "POST", "claims")) return createClaim(r);
        if (on(r, p, "POST", "user_logs")) return userLog(r);
        if (on(r, p, "POST", "assignments/(\\d+)/faq_ratings")) return initFaqRatings(r, id(1));
        if (on(r, p, "PUT", "assignments/(\\d+)/faq_ratings")) return updateFaqRatings(r, id(1));
        if (on(r, p, "GET", "estimates/(\\d+)/email")) return emailEstimate(r, (int) id(1));
        if (on(r, p, "POST", "claims/(\\d+)/rating")) return rate(r, (int) id(1));
        if (on(r, p, "POST", "claims/(\\d+)/photos")) return createPhoto(r, (int) id(1));
        if (on(r, p, "PUT", "photos/(\\d+)")) return confirmPhoto(r, (int) id(1));
        throw new Fail(404, "no such endpoint: " + r.method + " " + p);
    }

    /** Everything outside the API: the upload target, files and pages. */
    Res files(Req r) {
        String p = r.rawPath;
        if (on(r, p, "POST", "/")) return upload(r);
        if (on(r, p, "GET", "/public/([A-Za-z0-9_./-]+)") && !p.contains("..")) return resource(match.group(1));
        if (on(r, p, "GET", "/terms/[^/]*")) return resource("terms.html");
        if (on(r, p, "GET", "/uploads/photos/(\\d+)\\.jpg")) {
            Photo photo = photos.get((int) id(1));
            if (photo == null || photo.bytes == null) throw new Fail(404, "no such photo");
            return new Res(200, "image/jpeg", photo.bytes);
        }
        if (on(r, p, "GET", "/estimates/(\\d+)\\.pdf")) {
            Assignment a = byEstimate((int) id(1));
            if (!a.claim.can_view_estimate) throw new Fail(403, "estimate not released");
            return new Res(200, "application/pdf", EstimatePdf.make(seed.provider.name, a));
        }
        if (on(r, p, "GET", "/activate")) {
            Assignment a = byCode(r.param("code"));
            pendingActivation.put(r.remote, a.activation_code);
            return page("Your code is " + a.activation_code + ". Open the " + seed.provider.name
                    + " app to continue; it will fill in the code.");
        }
        throw new Fail(404, "not found: " + p);
    }

    private Res deviceActivationCode(Req r) {
        String code = pendingActivation.remove(r.remote);
        if (code == null) code = pendingActivation.remove(ANY_CLIENT);
        return json(obj("activation_code", code == null ? "" : code));
    }

    void recordDeferredActivationCode(String code) {
        pendingActivation.put(ANY_CLIENT, code);
    }

    private Res checkActivation(String code) {
        Assignment a = byCode(code);
        return json(obj("owner_name", a.owner_name, "owner_phone", a.owner_phone,
                "account_exists", userByPhone(a.owner_phone) != null));
    }

    private Res link(Req r, String code) {
        User u = user(r);
        Assignment a = byCode(code);
        linkTo(a, u);
        return json(List.of(wrap(a)));
    }

    private void linkTo(Assignment a, User u) {
        if (a.user_id != 0 && a.user_id != u.id) throw new Fail(403, "assignment belongs to another user");
        a.user_id = u.id;
    }

    private Res createUser(Req r) {
        String phone = r.param("customer_user[phone]");
        String password = newPassword(r);
        String code = r.param("activation_code");
        if (phone == null || !phone.matches("\\d{10}")) throw new Fail(422, "phone must be 10 digits");
        if (userByPhone(phone) != null) throw new Fail(422, "phone already has an account");
        Assignment a = code == null || code.isEmpty() ? null : byCode(code);
        if (a != null && a.user_id != 0) throw new Fail(403, "assignment belongs to another user");
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.password = password;
        u.device_token = orEmpty(r.param("customer_user[device_token]"));
        seed.users.add(u);
        if (a != null) linkTo(a, u);
        issueToken(u);
        return json(obj("customer_user", userJson(u, a)));
    }

    private static String newPassword(Req r) {
        String password = r.param("customer_user[password]");
        if (password == null || password.isEmpty() || !password.equals(r.param("customer_user[password_confirmation]"))) {
            throw new Fail(422, "password missing or not confirmed");
        }
        return password;
    }

    private Res login(Req r) {
        String header = r.headers.getFirst("HTTP_AUTHORIZATION");
        if (header == null || !header.startsWith("Basic ")) throw new Fail(401, "no credentials");
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(401, "bad credentials");
        }
        int colon = pair.indexOf(':');
        User u = colon < 0 ? null : userByPhone(pair.substring(0, colon));
        String password = colon < 0 ? "" : pair.substring(colon + 1);
        if (u == null || password.isEmpty()) throw new Fail(401, "wrong phone or password");
        if (!password.equals(u.password)) {
            if (!password.equals(u.reset_password_token)) {
                throw new Fail(401, "wrong phone or password");
            }
            u.reset_used_at_login = true;
        }
        issueToken(u);
        return json(obj("customer_user", userJson(u, null)));
    }

    private Res secureUpdate(Req r) {
        User u = user(r);
        String current = orEmpty(r.param("current_password"));
        String password = newPassword(r);
        boolean byReset = !u.reset_password_token.isEmpty() && current.equals(u.reset_password_token);
        if (!byReset && (current.isEmpty() || !current.equals(u.password))) throw new Fail(401, "wrong current password");
        u.password = password;
        u.reset_password_token = "";
        u.reset_used_at_login = false;
        return ok();
    }

    private Res recoverPassword(Req r) {
        User u = userByPhone(r.param("customer_user[phone]"));
        if (u == null) throw new Fail(404, "no account for that phone");
        u.reset_password_token = randomCode(8);
        u.reset_used_at_login = false;
        send("SMS to " + u.phone, seed.provider.name + ": reset your password: "
                + base + "/reset_password?token=" + u.reset_password_token);
        return ok();
    }

    private Res updateUser(Req r) {
        User u = user(r);
        String v;
        if ((v = r.param("customer_user[email]")) != null) u.email = v;
        if ((v = r.param("customer_user[device_token]")) != null) u.device_token = v;
        if ((v = r.param("customer_user[push_notification_token]")) != null) u.push_notification_token = v;
        if ((v = r.param("customer_user[send_text_message]")) != null) u.send_text_message = Boolean.parseBoolean(v);
        if ((v = r.param("customer_user[send_email]")) != null) u.send_email = Boolean.parseBoolean(v);
        if ((v = r.param("customer_user[send_push_notification]")) != null) u.send_push_notification = Boolean.parseBoolean(v);
        return json(obj("customer_user", userJson(u, null)));
    }

    private Res assignments(Req r) {
        User u = user(r);
        List<Object> list = new ArrayList<>();
        for (Assignment a : seed.assignments) if (a.user_id == u.id) list.add(wrap(a));
        return json(list);
    }

    private Res vin(Req r, String vin) {
        Assignment a = assignment(parseLong(r.param("assignment_id")));
        vin = vin.toUpperCase();
        if (a.vin_not_required) return json(obj("status", "vin_not_required", "vehicle", null));
        if (!Vin.wellFormed(vin)) return json(obj("status", "invalid_vin", "vehicle", null));
        Model.Vehicle v = Vin.decode(vin);
        return json(obj("status", v == null ? "allow_photo" : "valid_vin", "vehicle", v));
    }

    private Res createClaim(Req r) {
        User u = user(r);
        String number = r.param("claim[claim_number]");
        Assignment a = null;
        for (Assignment x : seed.assignments) if (x.user_id == u.id && x.claim_number.equals(number)) a = x;
        if (a == null) throw new Fail(404, "no such assignment");
        Model.Vehicle v = new Model.Vehicle();
        v.vin = r.param("claim[vehicle_attributes][vin]");
        v.year = (int) parseLong(r.param("claim[vehicle_attributes][year]"));
        v.make = r.param("claim[vehicle_attributes][make]");
        v.model = r.param("claim[vehicle_attributes][model]");
        v.trim = r.param("claim[vehicle_attributes][trim]");
        if (a.claim == null) {
            a.claim = new Claim();
            a.claim.id = nextClaimId++;
            a.claim.claim_number = a.claim_number;
            a.claim.status = "open";
            a.claim.provider_id = seed.provider.id;
            a.claim.created_at = now();
        }
        String type = r.param("claim[vehicle_type_id]");
        a.claim.vehicle_type_id = type == null ? 0 : (int) parseLong(type);
        a.claim.vehicle = v;
        a.claim.updated_at = now();
        a.full_vehicle = String.join(" ", String.valueOf(v.year), orEmpty(v.make), orEmpty(v.model), orEmpty(v.trim)).trim();
        if ("submit_vin".equals(a.current_status_code)) moveTo(a, "submit_photos");
        return json(obj("claim", a.claim));
    }

    private Res userLog(Req r) {
        Map<String, String> log = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.form.entrySet()) log.put(e.getKey(), e.getValue().get(0));
        userLogs.add(log);
        return ok();
    }

    private Res initFaqRatings(Req r, long assignmentId) {
        Assignment a = owned(user(r), assignmentId);
        for (String id : r.all("faq_ids[]")) {
            int faqId = (int) parseLong(id);
            if (faq(faqId) != null) a.faq_ratings.putIfAbsent(faqId, null);
        }
        return ok();
    }

    private Res updateFaqRatings(Req r, long assignmentId) {
        Assignment a = owned(user(r), assignmentId);
        JsonObject body = jsonBody(r);
        if (!body.has("ratings") || !body.get("ratings").isJsonArray()) throw new Fail(422, "ratings missing");
        for (JsonElement e : body.getAsJsonArray("ratings")) {
            JsonObject o = e.getAsJsonObject();
            int faqId = o.get("faq_id").getAsInt();
            if (faq(faqId) == null) continue;
            JsonElement rating = o.get("rating");
            a.faq_ratings.put(faqId, rating == null || rating.isJsonNull() ? null : rating.getAsBoolean());
        }
        return ok();
    }

    private Res emailEstimate(Req r, int estimateId) {
        User u = user(r);
        Assignment a = byEstimate(estimateId);
        if (a.user_id != u.id) throw new Fail(404, "no such estimate");
        if (!a.claim.can_view_estimate) throw new Fail(403, "estimate not released");
        String email = r.param("email");
        if (email == null || !email.contains("@")) throw new Fail(422, "email address needed");
        send("EMAIL to " + email, "Your estimate for claim " + a.claim_number + " (" + a.full_vehicle + "): "
                + String.format(java.util.Locale.US, "$%,.2f", a.claim.estimate.amount) + ". PDF: " + pdfUrl(estimateId));
        return ok();
    }

    /** Takes the JSON body {"rating":{...}} or the form fields rating[...]. */
    private Res rate(Req r, int claimId) {
        Assignment a = ownedByClaim(user(r), claimId);
        Map<String, String> in = new HashMap<>();
        if (r.isJson()) {
            JsonElement o = jsonBody(r).get("rating");
            if (o != null && o.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject().entrySet()) {
                    if (!e.getValue().isJsonNull()) in.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } else {
            for (String name : List.of("rating", "calrolix_rating", "comments", "photos_rating", "nps_rating")) {
                if (r.param("rating[" + name + "]") != null) in.put(name, r.param("rating[" + name + "]"));
            }
        }
        Model.Rating rating = a.claim.rating == null ? new Model.Rating() : a.claim.rating;
        if (in.containsKey("rating")) rating.rating = (int) parseLong(in.get("rating"));
        if (in.containsKey("calrolix_rating")) rating.calrolix_rating = (int) parseLong(in.get("calrolix_rating"));
        if (in.containsKey("comments")) rating.comments = in.get("comments");
        if (in.containsKey("nps_rating")) rating.nps_rating = Boolean.parseBoolean(in.get("nps_rating"));
        if (in.containsKey("photos_rating")) {
            rating.photos_rating = (int) parseLong(in.get("photos_rating"));
            a.photos_rating = false;
        }
        rating.updated_at = now();
        a.claim.rating = rating;
        return ok();
    }

    private Res createPhoto(Req r, int claimId) {
        Assignment a = ownedByClaim(user(r), claimId);
        int setId = (int) parseLong(r.param("set_id"));
        long overlayId = parseLong(r.param("overlay_id"));
        if (setId != 0 && !hasOverlay(a, setId, overlayId)) throw new Fail(422, "no such photo set/overlay");
        Photo p = new Photo();
        p.id = nextPhotoId++;
        p.claimId = claimId;
        p.setId = setId;
        p.overlayId = setId == 0 ? 0 : overlayId;
        p.key = "photos/" + p.id + ".jpg";
        photos.put(p.id, p);
        return json(obj("photo_id", p.id, "aws_photo_url", base + "/", "fields", obj("key", p.key)));
    }

    private Res upload(Req r) {
        if (r.contentType == null || !r.contentType.startsWith("multipart/form-data")) throw new Fail(400, "multipart expected");
        Map<String, byte[]> parts = Http.parseMultipart(r.body, r.contentType);
        byte[] key = parts.get("key"), file = parts.get("file");
        if (key == null || file == null) throw new Fail(400, "key and file parts needed");
        String k = new String(key, StandardCharsets.UTF_8);
        for (Photo p : photos.values()) {
            if (p.key.equals(k)) {
                p.bytes = file;
                if (!"confirmed".equals(p.state)) p.state = "uploaded";
                return new Res(204, null, new byte[0]);
            }
        }
        throw new Fail(403, "unknown upload key");
    }

    private Res confirmPhoto(Req r, int photoId) {
        User u = user(r);
        Photo p = photos.get(photoId);
        if (p == null) throw new Fail(404, "no such photo");
        Assignment a = ownedByClaim(u, p.claimId);
        if (!"success".equals(r.param("photo_upload"))) throw new Fail(422, "photo_upload=success expected");
        if (p.bytes == null) throw new Fail(422, "nothing uploaded for this photo");
        p.state = "confirmed";
        if ("submit_photos".equals(a.current_status_code) && allPhotosIn(a)) moveTo(a, "photos_received");
        return ok();
    }

    private boolean allPhotosIn(Assignment a) {
        List<Integer> setIds = new ArrayList<>(a.initial_photo_sets);
        setIds.addAll(a.requested_photo_sets);
        for (int setId : setIds) {
            for (Model.Overlay o : photoSet(setId).overlays) {
                if (confirmedPhoto(a.claim.id, setId, o.id) == null) return false;
            }
        }
        return true;
    }

    private Photo confirmedPhoto(int claimId, int setId, long overlayId) {
        Photo latest = null;
        for (Photo p : photos.values()) {
            if (p.claimId == claimId && p.setId == setId && p.overlayId == overlayId && "confirmed".equals(p.state)) latest = p;
        }
        return latest;
    }

    private boolean hasOverlay(Assignment a, int setId, long overlayId) {
        List<Integer> ids = new ArrayList<>(a.initial_photo_sets);
        ids.addAll(a.requested_photo_sets);
        ids.addAll(a.special_photo_sets);
        if (!ids.contains(setId)) return false;
        for (Model.Overlay o : photoSet(setId).overlays) if (o.id == overlayId) return true;
        return false;
    }

    private Map<String, Object> wrap(Assignment a) {
        return obj("assignment", assignmentJson(a));
    }

    private Map<String, Object> assignmentJson(Assignment a) {
        List<Object> statuses = new ArrayList<>();
        for (String code : a.statuses) {
            statuses.add(obj("code", code, "title", "status_" + code + "_title", "description", "status_" + code + "_description"));
        }
        List<Object> faqs = new ArrayList<>();
        for (Model.Faq f : seed.faqs) {
            faqs.add(obj("id", f.id, "title", f.title, "description", f.description, "rating", "NOT_YET_RATED"));
        }
        List<Object> ratings = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> e : a.faq_ratings.entrySet()) ratings.add(obj("faq_id", e.getKey(), "rating", e.getValue()));
        return obj("id", a.id, "created_at", a.created_at, "full_vehicle", a.full_vehicle,
                "current_status_code", a.current_status_code, "statuses", statuses, "claim", a.claim,
                "photos_rating", a.photos_rating, "claim_number", a.claim_number,
                "initial_photo_sets", setsJson(a, a.initial_photo_sets),
                "requested_photo_sets", setsJson(a, a.requested_photo_sets),
                "special_photo_sets", setsJson(a, a.special_photo_sets),
                "faqs", faqs, "faq_ratings", ratings);
    }

    private List<Object> setsJson(Assignment a, List<Integer> ids) {
        List<Object> sets = new ArrayList<>();
        for (int id : ids) {
            Model.PhotoSet s = photoSet(id);
            List<Object> overlays = new ArrayList<>();
            for (Model.Overlay o : s.overlays) {
                Photo p = a.claim == null ? null : confirmedPhoto(a.claim.id, s.id, o.id);
                overlays.add(obj("id", o.id, "title", o.title, "description", o.description,
                        "remote_image_url", base + "/public/overlays/" + o.image,
                        "cloudfront_url", p == null ? null : base + "/uploads/" + p.key));
            }
            sets.add(obj("sequence", s.sequence, "id", s.id, "category", s.category, "title", s.title,
                    "description", s.description, "overlays", overlays));
        }
        return sets;
    }

    private Map<String, Object> userJson(User u, Assignment a) {
        Map<String, Object> m = userFields(u);
        m.put("reset_password_token", u.reset_used_at_login ? u.reset_password_token : "");
        m.put("assignment", a == null ? null : assignmentJson(a));
        return m;
    }

    /** Every stored field of the user except the password and the push token. */
    static Map<String, Object> userFields(User u) {
        return obj("id", u.id, "username", u.username, "email", u.email, "phone", u.phone,
                "reset_password_token", u.reset_password_token, "device_token", u.device_token,
                "authentication_token", u.authentication_token, "send_text_message", u.send_text_message,
                "send_push_notification", u.send_push_notification, "send_email", u.send_email);
    }

    private User user(Req r) {
        String token = r.param("access_token");
        Long id = token == null ? null : tokens.get(token);
        if (id == null) throw new Fail(440, "session expired");
        for (User u : seed.users) if (u.id == id) return u;
        throw new Fail(440, "session expired");
    }

    User userByPhone(String phone) {
        for (User u : seed.users) if (u.phone.equals(phone)) return u;
        return null;
    }

    Assignment assignment(long id) {
        for (Assignment a : seed.assignments) if (a.id == id) return a;
        throw new Fail(404, "no such assignment");
    }

    private Assignment owned(User u, long id) {
        Assignment a = assignment(id);
        if (a.user_id != u.id) throw new Fail(404, "no such assignment");
        return a;
    }

    Assignment ownedByClaim(User u, int claimId) {
        for (Assignment a : seed.assignments) {
            if (a.claim != null && a.claim.id == claimId && a.user_id == u.id) return a;
        }
        throw new Fail(404, "no such claim");
    }

    private Assignment byCode(String code) {
        for (Assignment a : seed.assignments) {
            if (code != null && a.activation_code != null && a.activation_code.equalsIgnoreCase(code)) return a;
        }
        throw new Fail(404, "invalid activation code");
    }

    private Assignment byEstimate(int estimateId) {
        for (Assignment a : seed.assignments) {
            if (a.claim != null && a.claim.estimate != null && a.claim.estimate.id == estimateId) return a;
        }
        throw new Fail(404, "no such estimate");
    }

    private Model.PhotoSet photoSet(int id) {
        for (Model.PhotoSet s : seed.photo_sets) if (s.id == id) return s;
        throw new IllegalStateException("seed names unknown photo set " + id);
    }

    private Model.Faq faq(int id) {
        for (Model.Faq f : seed.faqs) if (f.id == id) return f;
        return null;
    }

    private void moveTo(Assignment a, String code) {
        a.current_status_code = code;
        a.statuses.add(code);
    }

    private void issueToken(User u) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder t = new StringBuilder();
        for (byte b : bytes) t.append(String.format("%02x", b));
        u.authentication_token = t.toString();
        tokens.put(u.authentication_token, u.id);
    }

    private String randomCode(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        return b.toString();
    }

    private String pdfUrl(int estimateId) {
        return base + "/estimates/" + estimateId + ".pdf";
    }

    private JsonObject jsonBody(Req r) {
        try {
            return JsonParser.parseString(r.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "JSON object expected");
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(422, "number expected, got " + s);
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Ordered map from alternating keys and values; values may be null. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    Res json(Object body) {
        return Res.text(200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private Res ok() {
        return json(obj());
    }

    private Res page(String text) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + seed.provider.name
                + "</title></head><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
        return Res.text(200, "text/html; charset=utf-8", html);
    }

    private Res resource(String name) {
        try (InputStream in = Api.class.getResourceAsStream("/public/" + name)) {
            if (in == null) throw new Fail(404, "no such file");
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            return new Res(200, type, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
