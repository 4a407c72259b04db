package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the old JSSE provider class that has left the JDK. It carries the name of the
 * JDK's own TLS provider, "SunJSSE", so Security.addProvider finds that name already installed
 * and keeps the JDK's provider, which does the real HTTPS work.
 */
public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", "1.0", "Stand-in naming the JDK's own TLS provider");
    }
}
