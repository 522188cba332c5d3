package com.brisabex.realityvision.android.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named server profile with a configuration URI, an external flag and an optional username. It
 * can be parceled between components. The creator must read the fields in the same order
 * writeToParcel writes them: name, external flag as an int, URI, then username.
 */
public class ConnectionProfile implements Parcelable {

        public static final Parcelable.Creator<ConnectionProfile> CREATOR = new Parcelable.Creator<ConnectionProfile>() {

            @Override
            public ConnectionProfile createFromParcel(Parcel source) {
                String name = source.readString();
                // The flag is written as 1 or 0; any positive int reads back as true.
                boolean external = (source.readInt() > 0);
                Uri url = source.readParcelable(Uri.class.getClassLoader());
                String username = source.readString();

                return new ConnectionProfile(name, external, url, username);
            }

            @Override
            public ConnectionProfile[] newArray(int size) {
                return new ConnectionProfile[size];
            }
        };

        private String name;
        private boolean external;
        private Uri url;
        private String username;

        /**
         * Profiles built with this constructor keep a null username, which writeToParcel and the
         * creator pass through as null.
         */
        public ConnectionProfile(String name, boolean external, Uri url) {
            this.name = name;
            this.external = external;
            this.url = url;
        }

        public ConnectionProfile(String name, boolean external, Uri url, String username) {
            this(name, external, url);
            this.username = username;
        }

        public String getName() {
            return name;
        }

        public boolean isExternal() {
            return external;
        }

        public Uri getConfigurationUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof ConnectionProfile) {
                ConnectionProfile cp = (ConnectionProfile)o;

                // Two profiles are equal when name, external flag and URI match; the username is
                // not compared. Name and URI must be non-null on this instance.
                if (this.name.equals(cp.name) &&
                    (this.external == cp.external) &&
                    this.url.equals(cp.url)) {

                    result = true;
                }
            }

            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt((external) ? 1 : 0);
            dest.writeParcelable(url, flags);
            dest.writeString(username);
        }
    }
