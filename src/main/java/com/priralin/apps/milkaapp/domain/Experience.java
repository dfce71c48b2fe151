/*
 * Holds one experience's id, title, subtitle, thumbnail URL, draft flag, favorite flag and last
 * scan time. It is built either from an SDK COAExperienceInfo or from a JSONObject, and toJSON
 * writes it back out. toJSON writes the same keys the JSON constructor reads, so a saved object
 * reads back with the same field values. On read, only id and title are required; every other
 * field falls back to a default. The last scan time is stored in JSON as epoch milliseconds.
 */
package com.priralin.apps.milkaapp.domain;

import com.priralin.sdk.COAExperienceInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents a model for a Milka Augmented Reality Experience.
 */
public class Experience {

    /**
     * Keys shared by the JSON constructor and toJSON; renaming one stops data stored under the old
     * key from being read back.
     */
    private static final String JSON_EXPERIENCE_ID = "id";
    private static final String JSON_EXPERIENCE_TITLE = "title";
    private static final String JSON_EXPERIENCE_SUBTITLE = "subtitle";
    private static final String JSON_EXPERIENCE_THUMBNAIL = "thumbnail_url";
    private static final String JSON_EXPERIENCE_LAST_SCAN_DATE = "lastScanDate";
    private static final String JSON_EXPERIENCE_FAVORITE = "favorite";
    private static final String JSON_EXPERIENCE_DRAFT = "draft";

    private String id;
    private String title;
    //This mainly represents when users last scanned this COA Template
    private Date lastScanDate;
    private boolean favorite;
    private String subtitle;
    private String thumbnailUrl;
    private boolean draft;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Date getLastScanDate() {
        return lastScanDate;
    }

    /**
     * Stamps the current time; it is kept only in this object until toJSON serializes it.
     */
    public void updateLastScanDate() {
        this.lastScanDate = new Date();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isDraft() {
        return draft;
    }

    /**
     * Copies the SDK fields directly; favorite starts false and the scan time is now, so a new
     * experience counts as just scanned.
     */
    public Experience(COAExperienceInfo experienceDetail) {

        this.id = experienceDetail.id;
        this.title = experienceDetail.title;
        this.subtitle = experienceDetail.subtitle;
        this.lastScanDate = new Date();
        this.favorite = false; //Initially not set as favorite
        this.thumbnailUrl = experienceDetail.thumbnailUrl;
        this.draft = experienceDetail.draft;
    }

    /**
     * id and title are required: getString throws JSONException if either is missing. Every other
     * field keeps its default when its key is absent: subtitle and thumbnail stay null, and draft
     * and favorite stay false.
     */
    public Experience(JSONObject dataJson) throws JSONException {

        this.id = dataJson.getString(JSON_EXPERIENCE_ID);
        this.title = dataJson.getString(JSON_EXPERIENCE_TITLE);
        // The default is set before the optional key is checked, so stored entries without
        // lastScanDate read as scanned at load time.
        this.lastScanDate = new Date();
        this.favorite = false;

        if (dataJson.has(JSON_EXPERIENCE_SUBTITLE))
            this.subtitle = dataJson.getString(JSON_EXPERIENCE_SUBTITLE);

        if (dataJson.has(JSON_EXPERIENCE_THUMBNAIL))
            this.thumbnailUrl = dataJson.getString(JSON_EXPERIENCE_THUMBNAIL);

        // The stored value is epoch milliseconds, the same unit toJSON writes with getTime; for
        // example, 1000 becomes one second after the epoch.
        if (dataJson.has(JSON_EXPERIENCE_LAST_SCAN_DATE))
            this.lastScanDate = new Date(dataJson.getLong(JSON_EXPERIENCE_LAST_SCAN_DATE));

        if (dataJson.has(JSON_EXPERIENCE_FAVORITE))
            this.favorite = dataJson.getBoolean(JSON_EXPERIENCE_FAVORITE);

        if (dataJson.has(JSON_EXPERIENCE_DRAFT))
            this.draft = dataJson.getBoolean(JSON_EXPERIENCE_DRAFT);

    }

    public JSONObject toJSON() throws JSONException {

        JSONObject json = new JSONObject();
        json.put(JSON_EXPERIENCE_ID, getId());
        json.put(JSON_EXPERIENCE_TITLE, getTitle());
        json.put(JSON_EXPERIENCE_SUBTITLE, getSubtitle());
        json.put(JSON_EXPERIENCE_THUMBNAIL, getThumbnailUrl());
        // getLastScanDate is not null here, because both constructors assign lastScanDate.
        json.put(JSON_EXPERIENCE_LAST_SCAN_DATE, getLastScanDate().getTime());
        json.put(JSON_EXPERIENCE_FAVORITE, isFavorite());
        json.put(JSON_EXPERIENCE_DRAFT, isDraft());

        return json;

    }

}
