/*
 * Lists four cloud regions, each pairing a lowercase zone name with the login endpoint URL for
 * that region, and exposes only these fixed values.
 */
package com.calsator.util;

public enum CloudZone {
    INDIA("india", "https://login-in.examplecloud.example/moas"),
    USA("usa", "https://login.examplecloud.example/moas"),
    EUROPE("europe", "https://login-eu.examplecloud.example/moas"),
    AUSTRALIA("australia", "https://login-au.examplecloud.example/moas");

    private final String name;
    private final String url;

    CloudZone(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
