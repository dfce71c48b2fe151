/*
 * A callback contract: for each action an experience triggers, the SDK calls the one matching
 * method with that action's data as strings, and the implementation decides how to carry it out.
 */
package com.priralin.sdk;

/**
 * Receives the actions triggered by the experiences (links, profiles, calls, messages, contacts,
 * files and custom schemes). {@link PriraLinDefaultActionListener} handles each one by default.
 */
public interface PriraLinActionListener {

    void onOpenUrlInBrowser(String url, boolean asExternalApp);

    void onOpenFacebookProfile(String profile);

    void onOpenInstagramProfile(String profile);

    void onOpenTwitterProfile(String profile);

    void onCallPhoneNumber(String phoneNumber);

    void onSendSMS(String phoneNumber, String message);

    void onOpenAppStore(String androidAppId, String androidAppUrl);

    /**
     * Every contact field arrives as its own string parameter, so adding or reordering one changes
     * the signature that each implementation, PriraLinDefaultActionListener included, must follow.
     */
    void onAddContact(String name, String lastName, String phone, String company, String job, String email, String address, String webPage, String skype);

    void onSendWhatsapp(String prefilledPhoneNumber, String whatsappText);

    void onSendEmail(String emailAddress, String emailSubject, String emailText);

    void onProcessFile(String url, String downloadedFilePath);

    /**
     * Payload and position both arrive as JSON text, left for the implementation to parse.
     */
    void onProcessCustomSchema(String jsonPayload, String jsonPosition);

    void onPostInFacebook(String pageId, String imageUrl, String text, String linkUrl, String linkCaption, String linkDescription);

    void onPostInTwitter(String twitterProfile, String tweetText);

    void onTwitterFollow(String twitterProfile);

    void onLikeFacebookPage(String pageId);
}
