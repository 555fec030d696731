/*
 * Holds a credential type and its raw bytes, and declares the Provider callback that native login
 * code uses to fetch a token for a uid and report the verification result.
 */
package com.renvaza;

public class Token {

    public enum Type {
        Overseas,
        Suncloud,
        Domestic
    }

    public Token(Type type, byte[] token) {
        this.type = type;
        this.token = token;
    }

    public Type getType() {
        return type;
    }

    public int getTypeIntValue() {
        // The value is the position in Type, so Overseas is 0, Suncloud is 1 and Domestic is 2,
        // and reordering the constants changes what is sent.
        return type.ordinal();
    }

    public byte[] getToken() {
        // Returns the stored array itself, so changes to it alter the token.
        return token;
    }

    public interface Provider {
        Token getToken(long uid);
        void onTokenVerifyComplete(long uid, Code code);
    }

    private Type type;
    private byte[] token;
}
