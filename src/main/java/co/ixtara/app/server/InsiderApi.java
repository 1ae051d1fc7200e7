package co.ixtara.app.server;

import co.ixtara.app.server.data.DataPreferencesAttributes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Insider consent service, which can't be reached here: the user's consents are
 * kept in the app, in memory for the life of the process, keyed by e-mail and in the attribute
 * form the service answers with (c_jr_personalized_mc_optin, c_jr_adv_3p_optin).
 */
public class InsiderApi {

    private static final Map<String, JSONObject> sProfiles = new HashMap<>();

    /**
     * Stores the consents of the user: personalised marketing communications and third-party
     * advertising, with the time they were given. Returns true once stored.
     */
    public static synchronized boolean upsertUser(String email, String mobile, boolean personalizedMarketing,
                                                  boolean advertising, long timeMillis) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("email", email);
            attributes.put("phone_number", mobile);
            attributes.put("c_jr_personalized_mc_optin", personalizedMarketing);
            attributes.put("c_jr_adv_3p_optin", advertising);
            attributes.put("updated_at", timeMillis);
        } catch (JSONException e) {
            return false;
        }
        sProfiles.put(email, attributes);
        return true;
    }

    /**
     * The consents stored for the user, or null when none were given yet.
     */
    public static synchronized DataPreferencesAttributes getInsiderProfile(String email) {
        JSONObject attributes = sProfiles.get(email);
        return attributes == null ? null : new DataPreferencesAttributes(attributes);
    }
}
