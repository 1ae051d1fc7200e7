package co.ixtara.app.server.data;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * One entry of assets/all_countries.json, read with Gson: the country's names, its ISO region
 * code (e.g. "SA", the default region for parsing a local number), its dial code with the
 * leading "+" (e.g. "+966") and its flag emoji. Two entries are equal when region and dial code
 * match, so a country listed twice is kept once.
 */
public class CountryCode {

    @SerializedName("name")
    private String name;

    @SerializedName("name_ar")
    private String nameAr;

    @SerializedName("code")
    private String code;

    @SerializedName("dial_code")
    private String dialCode;

    @SerializedName("flag")
    private String flag;

    public String getName() {
        return name;
    }

    public String getNameAr() {
        return nameAr;
    }

    public String getCode() {
        return code;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getFlag() {
        return flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CountryCode)) return false;
        CountryCode that = (CountryCode) o;
        return Objects.equals(code, that.code) && Objects.equals(dialCode, that.dialCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, dialCode);
    }
}
