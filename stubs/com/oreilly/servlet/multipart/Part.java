// Replacement of cos (com.oreilly.servlet.multipart, servlets.com:cos): one part of a multipart/form-data request.
// cos is built on javax.servlet and cannot serve this jakarta code; FormScope does the parsing.
package com.oreilly.servlet.multipart;

public abstract class Part {
    private final String name;

    public Part(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean isFile();
}
