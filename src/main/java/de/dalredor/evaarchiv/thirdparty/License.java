package de.dalredor.evaarchiv.thirdparty;

import java.net.URL;

/**
 * Die Lizenz einer Bibliothek/Komponente eines Dritten. Abkürzung und Version sind "", solange
 * sie nicht gesetzt werden.
 */
public class License {

    public License(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The licence text (a resource under /licenses/), null if it is missing.
     */
    public void setUrl(URL url) {
        this.url = url;
    }

    private final String name;
    private String abbreviation = "";
    private String version = "";
    private URL url;
}
