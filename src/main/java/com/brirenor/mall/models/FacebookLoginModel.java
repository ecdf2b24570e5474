/*
 * Holds the Graph API /me reply as public fields named exactly like its JSON keys. The profile
 * picture sits two levels down, picture then data, where data gives the image url, its width and
 * height, and whether it is the default silhouette.
 */
package com.brirenor.mall.models;

/**
 * The Graph API /me reply for the fields LoginActivity asks for. email is null when the user
 * did not grant it.
 */
public class FacebookLoginModel {

    public String id;
    public String name;
    public String first_name;
    public String last_name;
    public String email;
    public String gender;
    public String locale;
    public String link;
    public PictureModel picture;

    public class PictureModel {

        public DataModel data;

    }

    public class DataModel {

        public String url;
        public int width;
        public int height;
        public boolean is_silhouette;

    }

}
