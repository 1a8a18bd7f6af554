package com.zenrotro.mailtask.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Smtp implements Parcelable, Comparable<Smtp> {
    public static final Creator<Smtp> CREATOR = new Creator<Smtp>() {
        @Override
        public Smtp createFromParcel(Parcel in) {
            return new Smtp(in);
        }

        @Override
        public Smtp[] newArray(int size) {
            return new Smtp[size];
        }
    };
    private SecurityType security = SecurityType.NONE;
    private int port = 0;
    private String username = "";
    private String password = "";
    private String host = "";
    private String name = "";
    private String email = "";

    public Smtp() {
    }

    public void deserialize(String serialized, int version) {
        String[] fields = serialized.split("\u0007", -1);

        if (fields.length != 7)
            throw new IllegalArgumentException("Malformed file");

        try {
            security = SecurityType.valueOf(fields[0]);
            port = Integer.parseInt(fields[1]);
            username = fields[2];
            password = fields[3];
            host = fields[4];
            name = fields[5];
            email = fields[6];
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    public void setEmail(String email) {
        if (!TextUtils.isEmpty(email))
            this.email = email;
    }

    public void setName(String name) {
        if (!TextUtils.isEmpty(name))
            this.name = name;
    }

    public void setHost(String host) {
        if (!TextUtils.isEmpty(host))
            this.host = host;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(port);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(host);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(security.name());
    }

    protected Smtp(Parcel in) {
        port = in.readInt();
        username = in.readString();
        password = in.readString();
        host = in.readString();
        name = in.readString();
        email = in.readString();
        security = SecurityType.valueOf(in.readString());
    }

    @Override
    public int compareTo(Smtp another) {
        return name.compareTo(another.name);
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public SecurityType getSecurity() {
        return security;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String serialize() {
        return security.toString() + "\u0007" + port + "\u0007" + username + "\u0007" + password + "\u0007" + host + "\u0007" + name + "\u0007" + email;
    }

    public void setPassword(String password) {
        if (password != null)
            this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSecurity(SecurityType security) {
        this.security = security;
    }

    public void setUsername(String username) {
        if (username != null)
            this.username = username;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum SecurityType {
        NONE,
        SSL,
        STARTTLS;
    }
}
