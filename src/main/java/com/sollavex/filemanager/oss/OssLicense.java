package com.sollavex.filemanager.oss;

/**
 * One open-source library shown on the licences screen: its name and the address of its licence
 * text. Entries sort by name, ignoring case.
 */
public class OssLicense implements Comparable<OssLicense> {

    private final String name;
    private final String url;

    public OssLicense(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(OssLicense other) {
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
