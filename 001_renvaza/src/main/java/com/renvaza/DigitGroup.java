/*
 * Names a numeric group by two longs, type and id; the example prints DigitGroup(1, 2) as 1/2.
 */
package com.renvaza;

public class DigitGroup {

    public DigitGroup(long type, long id) {
        this.type = type;
        this.id = id;
    }

    public long getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    private long type;
    private long id;
}
