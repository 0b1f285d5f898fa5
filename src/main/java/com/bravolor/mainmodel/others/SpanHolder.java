/*
 * Records one span object together with its start and end offsets and its flags.
 */
package com.bravolor.mainmodel.others;

public class SpanHolder {
    public int start, end, flag;
    public final Object span;

    public SpanHolder(int s, int e, int f, Object sp) {
        this.start = s;
        this.end = e;
        this.flag = f;
        this.span = sp;
    }
}
