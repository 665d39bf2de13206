// Stand-in for the link-preview library's result object (what TextCrawler found on a page).
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's SourceContent also carries a description and a canonical URL; this stub has
 * neither.
 */
public class SourceContent {
    private String url = "";
    private String finalUrl = "";
    private String title = "";
    private final List<String> images = new ArrayList<>();

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getFinalUrl() { return finalUrl; }
    public void setFinalUrl(String finalUrl) { this.finalUrl = finalUrl; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public List<String> getImages() { return images; }
}
