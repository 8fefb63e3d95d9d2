package com.galsavan.superrecord.bean;

/**
 * Size and top-left position of a floating control on screen, in px; all start at 0.
 */
public class FloatQuad {
    private float width;
    private float height;
    private float x;
    private float y;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
