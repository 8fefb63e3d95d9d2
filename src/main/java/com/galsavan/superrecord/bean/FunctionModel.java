/*
 * Pairs a drawable resource id with a function name for one entry, built either empty and filled
 * through setters or with both values at once; it implements Serializable, so both fields are
 * written with it.
 */
package com.galsavan.superrecord.bean;

import java.io.Serializable;

public class FunctionModel implements Serializable {

    private int drawableRes;
    private String functionName;

    public FunctionModel() {
    }

    public FunctionModel(int drawableRes, String functionName) {
        this.drawableRes = drawableRes;
        this.functionName = functionName;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public String getFunctionName() {
        return functionName;
    }


    public void setDrawableRes(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
}
