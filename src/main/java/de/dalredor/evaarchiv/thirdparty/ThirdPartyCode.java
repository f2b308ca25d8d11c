/*
 * Describes one bundled third-party component. Its name is fixed at construction, while version,
 * vendor, URI and License are set afterwards through setters, and the authors are added to the
 * list returned by getAuthors.
 */
package de.dalredor.evaarchiv.thirdparty;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Eine mitgelieferte Bibliothek/Komponente eines Dritten (eine Zeile der ThirdPartyTable).
 */
public class ThirdPartyCode {

    public ThirdPartyCode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * The live list; callers add the authors to it.
     */
    public List<String> getAuthors() {
        return authors;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    private final String name;
    /**
     * Version, vendor, uri and license stay null until their setters are called, unlike License,
     * whose optional strings default to "".
     */
    private String version;
    private String vendor;
    /**
     * Created empty and never reassigned, so getAuthors never returns null and always hands out
     * this same list.
     */
    private final List<String> authors = new ArrayList<>();
    private URI uri;
    private License license;
}
