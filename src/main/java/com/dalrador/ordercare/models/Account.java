/*
 * Gson-mapped user account with its group, its profile and the clients that profile can switch
 * between. The helpers read the nested objects null-safely and return "" or false when any link in
 * the chain is missing. profile.client is the active client that most helpers report on, and
 * setActiveClientWithSlug changes which element of profile.clients that is.
 */
package com.dalrador.ordercare.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Account {
    public int id;
    public String username;

    public String email;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    public Group group;
    public Profile profile;

    public Account() {
    }

    /**
     * True only when a group slug is present and is not "administrators"; a missing group or slug
     * counts as invalid.
     */
    public boolean isValidAccount() {
        return (group != null && group.slug != null && !group.slug.equals("administrators"));
    }

    public String getClientSlug() {
        if (profile != null && profile.client != null) {
            return profile.client.slug;
        }
        return "";
    }

    /**
     * Makes the first element of clients whose slug matches the active client. With no match, or
     * when profile, client or clients is null, the active client stays as it was. Each listed
     * client's slug must be non-null, because equals is called on it.
     */
    public void setActiveClientWithSlug(String slug) {
        if (profile != null && profile.client != null && profile.clients != null) {
            for (Profile.Client c : profile.clients) {
                if (c.slug.equals(slug)) {
                    profile.client = c;
                    break;
                }
            }
        }
    }

    public String getClientName() {
        if (profile != null && profile.client != null) {
            return profile.client.name;
        }
        return "";
    }

    public String getGroupSlug() {
        if (group != null) {
            // Can still return null when the group exists but its slug was absent.
            return group.slug;
        }
        return "";
    }

    public boolean hasClientLogo() {
        return (profile != null && profile.client != null && profile.client.logo != null && profile.client.logo.urls != null);
    }

    public String getClientLogo() {
        // Returns the original-size URL, which can itself be null, because hasClientLogo checks
        // only that urls exists.
        return hasClientLogo() ? profile.client.logo.urls.original : "";
    }

    /**
     * Defaults to false when no profile was loaded.
     */
    public boolean getEnableNotifications() {
        return profile != null ? profile.enableNotifications : false;
    }

    /**
     * Needs a non-null profile; unlike the getter, it has no null check.
     */
    public void setEnableNotifications(boolean enableNotifications) {
        profile.enableNotifications = enableNotifications;
    }

    /**
     * An empty phone number counts as no call support, so "" from the server hides it the same way
     * null does.
     */
    public boolean hasClientCallSupport() {
        return (profile != null && profile.client != null && profile.client.contact != null
                && profile.client.contact.phoneNumber != null && !profile.client.contact.phoneNumber.equals(""));
    }

    /**
     * Returns "" whenever hasClientCallSupport is false.
     */
    public String getClientCallSupport() {
        return hasClientCallSupport() ? profile.client.contact.phoneNumber : "";
    }

    public boolean hasClientEmailSupport() {
        // Email support comes from the server's has_email flag alone; no address is read here.
        return (profile != null && profile.client != null && profile.client.contact != null && profile.client.contact.hasEmail);
    }

    public class Group {
        public String name;
        public String slug;

        public Group() {
        }
    }

    public class Profile {
        /**
         * The active client that the Account getters read; clients holds every client the account
         * can switch to.
         */
        public Client client;
        public List<Client> clients;

        @SerializedName("fax_number")
        public String faxNumber;

        @SerializedName("mobile_number")
        public String mobileNumber;

        @SerializedName("phone_number")
        public String phoneNumber;

        @SerializedName("enable_notifications")
        public boolean enableNotifications;

        @SerializedName("is_superuser")
        public boolean isSuperuser;

        @SerializedName("staff_type")
        public StaffType staffType;

        public class StaffType {
            public int id;
            public String name;

            public StaffType() {
            }
        }

        public class Client {
            public Contact contact;
            public int id;
            public Logo logo;
            public String name;
            public String slug;

            public Client() {
            }

            public class Contact {
                @SerializedName("has_email")
                public boolean hasEmail;

                public Hours hours;

                @SerializedName("page_copy")
                public String pageCopy;

                @SerializedName("phone_number")
                public String phoneNumber;

                @SerializedName("toll_free_phone_number")
                public String tollFreePhoneNumber;

                public Contact() {
                }

                public class Hours {
                    public String friday;
                    public String monday;
                    public String saturday;
                    public String sunday;
                    public String thursday;
                    public String tuesday;
                    public String wednesday;

                    public Hours() {
                    }
                }
            }

            public class Logo {
                public Urls urls;

                public Logo() {
                }

                public class Urls {
                    public String original;
                    public String scaled;

                    public Urls() {
                    }
                }
            }
        }
    }
}
