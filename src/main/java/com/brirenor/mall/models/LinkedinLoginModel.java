/*
 * Holds a LinkedIn profile: name, email, picture and profile links, headline, location with a
 * country code, and a pictureUrls list.
 */
package com.brirenor.mall.models;

import java.util.List;

public class LinkedinLoginModel {

    public String id;
    public String firstName;
    public String lastName;
    public String emailAddress;
    public String pictureUrl;
    public String publicProfileUrl;
    public String headline;
    public LocationModel location;
    public PictureUrlsModel pictureUrls;

    public class PictureUrlsModel {

        /**
         * _total is an int count kept beside the values list.
         */
        public int _total;
        public List<String> values;

    }

    public class LocationModel {

        public String name;
        public CountryModel country;

    }

    public class CountryModel {

        public String code;

    }

}
