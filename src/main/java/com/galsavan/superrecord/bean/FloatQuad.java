package com.galsavan.superrecord.bean;

/**
 * Four unnamed float slots, all starting at 0 and never checked against each other; the filling
 * code decides what each position means.
 */
public class FloatQuad {
    private float first;
    private float second;
    private float third;
    private float fourth;

    public float getFirst() {
        return first;
    }

    public void setFirst(float first) {
        this.first = first;
    }

    public float getSecond() {
        return second;
    }

    public void setSecond(float second) {
        this.second = second;
    }

    public float getThird() {
        return third;
    }

    public void setThird(float third) {
        this.third = third;
    }

    public float getFourth() {
        return fourth;
    }

    public void setFourth(float fourth) {
        this.fourth = fourth;
    }
}
