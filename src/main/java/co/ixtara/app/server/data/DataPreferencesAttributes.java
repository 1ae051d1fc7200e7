/*
 * Holds two boolean opt-in flags read from a JSON object, with getters, setters and a toString
 * that prints the values under their JSON key names.
 */
package co.ixtara.app.server.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPreferencesAttributes {
    private boolean advertisingAndTargeting;
    private boolean personalizedMC;

    /**
     * Both keys must be present and readable as booleans: getBoolean throws JSONException
     * otherwise, and that is rethrown as an unchecked RuntimeException, so the constructor never
     * returns a partly filled object.
     */
    public DataPreferencesAttributes(JSONObject data) {
        try {
            advertisingAndTargeting =  data.getBoolean("c_jr_adv_3p_optin");
            personalizedMC = data.getBoolean("c_jr_personalized_mc_optin");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isAdvertisingAndTargeting() {
        return advertisingAndTargeting;
    }

    public void setAdvertisingAndTargeting(boolean advertisingAndTargeting) {
        this.advertisingAndTargeting = advertisingAndTargeting;
    }

    public boolean isPersonalizedMC() {
        return personalizedMC;
    }

    public void setPersonalizedMC(boolean personalizedMC) {
        this.personalizedMC = personalizedMC;
    }

    @Override
    public String toString() {
        return "Attributes{" +
                "c_jr_adv_3p_optin=" + advertisingAndTargeting +
                ", c_jr_personalized_mc_optin=" + personalizedMC +
                '}';
    }
}
