/*
 * Holds one platform's entry from the latest-version JSON list. Each entry has a stable and an
 * experimental version string, with a download URL for each, and Jackson fills it through the
 * setters.
 */
package norravio.client.upgrade;

import org.codehaus.jackson.annotate.JsonProperty;

public final class LatestVersionInfo {
    private String OS_;
    private String stVer_;
    private String exVer_;
    private String stUrl_;
    private String exUrl_;

    /**
     * The explicit name keeps the JSON key "OS". Jackson's default bean naming would map getOS and
     * setOS to "os".
     */
    @JsonProperty("OS")
    public String getOS() {
        return OS_;
    }

    @JsonProperty("OS")
    public void setOS(String OS) {
        OS_ = OS;
    }

    public String getStVer() {
        return stVer_;
    }

    public void setStVer(String stVer) {
        stVer_ = stVer;
    }

    public String getExVer() {
        return exVer_;
    }

    public void setExVer(String exVer) {
        exVer_ = exVer;
    }

    public String getStUrl() {
        return stUrl_;
    }

    public void setStUrl(String stUrl) {
        stUrl_ = stUrl;
    }

    public String getExUrl() {
        return exUrl_;
    }

    public void setExUrl(String exUrl) {
        exUrl_ = exUrl;
    }
}
