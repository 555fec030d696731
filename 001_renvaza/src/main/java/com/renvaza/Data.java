/*
 * Pairs a protocol name with a byte payload, kept by reference; the example sends proto "text"
 * with UTF-8 bytes.
 */
package com.renvaza;

public class Data {

    public Data(String proto, byte[] data) {
        this.proto = proto;
        this.data = data;
    }

    public String getProto() {
        return proto;
    }

    public byte[] getData() {
        return data;
    }

    private String proto;
    private byte[] data;
}
