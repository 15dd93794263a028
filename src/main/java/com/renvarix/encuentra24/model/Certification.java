package com.renvarix.encuentra24.model;

/**
 * The content shown for an ad certified by an inspection or valuation company: a title, an HTML
 * text and an image link (JSON keys "title", "contenttext", "imagelink").
 */
public class Certification extends FeatureSample {

    public Certification() {
    }

    public Certification(String title, String contenttext, String imagelink) {
        super(title, contenttext, imagelink);
    }
}
