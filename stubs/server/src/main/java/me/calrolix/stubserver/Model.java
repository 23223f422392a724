// Stand-in for the app's REST server (the real server can't be had here): the data it keeps,
// loaded from seed.json on the classpath. Field names are the seed's (and mostly the wire's) names.
package me.calrolix.stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Model {
    private Model() {}

    static final class Seed {
        Provider provider;
        List<KeyPair> provider_keys = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<PhotoSet> photo_sets = new ArrayList<>();
        List<Faq> faqs = new ArrayList<>();
        List<Assignment> assignments = new ArrayList<>();
    }

    /** Sent as is inside {"provider":...}. */
    static final class Provider {
        int id;
        String name, phone, code, carrier_phone;
        int max_photos, additional_photo_count;
        List<Map<String, String>> client_application_strings = new ArrayList<>();
    }

    static final class KeyPair {
        String key, secret;
    }

    static final class User {
        long id;
        String username = "", email = "", phone = "", password = "";
        String reset_password_token = "", device_token = "", push_notification_token = "", authentication_token = "";
        boolean send_text_message, send_push_notification, send_email;
        /** Set once the reset token has been used to log in; the user's JSON then carries the token. */
        boolean reset_used_at_login;
    }

    static final class Overlay {
        long id;
        String title, description, image;
    }

    static final class PhotoSet {
        int id, sequence;
        String category, title, description;
        List<Overlay> overlays = new ArrayList<>();
    }

    static final class Faq {
        int id;
        String title, description;
    }

    /** Vehicle, Estimate, Rating and Claim are sent as is (Gson names are the wire names). */
    static final class Vehicle {
        String vin;
        Integer year;
        String make, model, trim;
    }

    static final class Estimate {
        int id;
        double amount;
        String pdf_raw_url;
        Map<String, Boolean> settlement_options = new LinkedHashMap<>();
    }

    static final class Rating {
        Integer rating, calrolix_rating, photos_rating;
        String comments;
        Boolean nps_rating;
        String updated_at;
    }

    static final class Claim {
        int id;
        String type = "", claim_number = "", platform_type = "", platform_version = "", status = "";
        String comments = "", prepayment_amount = "";
        Vehicle vehicle;
        Estimate estimate;
        Rating rating;
        int zip_code;
        boolean lien;
        int provider_id, contact_phone;
        String created_at = "", updated_at = "";
        int vehicle_type_id;
        boolean can_view_estimate;
    }

    static final class Assignment {
        long id;
        String claim_number = "", created_at = "", full_vehicle = "", current_status_code;
        String activation_code, owner_name = "", owner_phone = "";
        /** 0 = not linked to a user yet. */
        long user_id;
        boolean photos_rating;
        /** Server-side only: the VIN check answers vin_not_required. */
        boolean vin_not_required;
        /** Status codes in the order reached. */
        List<String> statuses = new ArrayList<>();
        List<Integer> initial_photo_sets = new ArrayList<>(), requested_photo_sets = new ArrayList<>(),
                special_photo_sets = new ArrayList<>();
        Claim claim;
        /** FAQ id to rating; null = initialised but not rated. */
        Map<Integer, Boolean> faq_ratings = new LinkedHashMap<>();
    }

    /** A photo record: created by claims/{id}/photos, bytes from the upload, confirmed by photos/{id}. */
    static final class Photo {
        int id, claimId, setId;
        long overlayId;
        String key, state = "created";
        byte[] bytes;
    }

    static Seed load() {
        try (InputStream in = Model.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the classpath");
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, Seed.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
