/*
 * Lets an OkHttp Cookie go through Java serialization. Both fields are transient, so default
 * serialization skips them. writeObject streams the cookie's parts one value at a time, and
 * readObject rebuilds a fresh Cookie from those values into decodedCookie. getCookie then prefers
 * the rebuilt cookie over the constructor's one.
 */
package com.fenrivel.hulovpn.http.cookiestore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

public class SerializableOkHttpCookies implements Serializable {

    private static final long serialVersionUID = -8037134595332649387L;
    private final transient Cookie cookie;
    private transient Cookie decodedCookie;

    public SerializableOkHttpCookies(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Reads values in the same order writeObject writes them, so the two methods must be changed
     * together.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();

        Cookie.Builder builder = new Cookie.Builder();
        builder = builder.name(name);
        builder = builder.value(value);
        builder = builder.expiresAt(expiresAt);
        // Host-only cookies go through hostOnlyDomain so the rebuilt cookie keeps matching only
        // that exact host, not its subdomains.
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
        builder = builder.path(path);
        builder = secure ? builder.secure() : builder;
        builder = httpOnly ? builder.httpOnly() : builder;
        decodedCookie = builder.build();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }

    /**
     * After deserialization the final cookie field is null, since transient fields are not
     * restored, so the rebuilt decodedCookie is returned instead.
     */
    public Cookie getCookie() {
        Cookie bestCookie = this.cookie;
        if (decodedCookie != null) {
            bestCookie = decodedCookie;
        }
        return bestCookie;
    }
}
