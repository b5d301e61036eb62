package app.cloudconfig.adapter;

import com.heytap.nearx.cloudconfig.anotation.FieldIndex;

// A row of the area-host config: a country, its config server host and domain; level 1 when matched, 2 when derived.
public final class AreaHost {
    /**
     * FieldIndex fills fields 1 to 3 from the config row. level has no index, so only the
     * four-argument constructor or setLevel sets it.
     */
    @FieldIndex(index = 1)
    private String countryCode = "";
    @FieldIndex(index = 2)
    private String resolvedHost = "";
    @FieldIndex(index = 3)
    private String domain = "";
    private int level;

    /**
     * The no-argument form keeps every string field "" rather than null.
     */
    public AreaHost() {
    }

    public AreaHost(String countryCode, String resolvedHost, String domain, int level) {
        this.countryCode = countryCode;
        this.resolvedHost = resolvedHost;
        this.domain = domain;
        this.level = level;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getResolvedHost() {
        return resolvedHost;
    }

    public String getDomain() {
        return domain;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
