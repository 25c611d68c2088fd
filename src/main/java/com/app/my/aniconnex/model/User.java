/*
 * Backendless user subclass that adds no behaviour, only shared constants: default placeholder
 * values, where profile images are stored and their file extension, and property keys used on user
 * records.
 */
package com.app.my.aniconnex.model;

import com.backendless.BackendlessUser;

public class User extends BackendlessUser {
    public static final String DEFAULT_EMAIL_VALUE = "null@null.com";
    public static final String DEFAULT_STRING_VALUE = "null";
    public static final String PROFILE_DIRECTORY_NAME = "profileimgs";
    public static final String PROFILE_IMAGE_TYPE = ".jpeg";
    /**
     * These three strings are the names under which the status, profile image address and username
     * are stored as user properties.
     */
    public static final String USER_STATUS_KEY = "status";
    public static final String USER_PROFILE_URL_KEY = "profileUrl";
    public static final String USER_USERNAME_KEY = "username";

}
