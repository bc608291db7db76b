package com.lorlabex.tools;

/**
 * A view laid out for a design size, scaled to the screen.
 */
public interface ICalculateScale {

    float calculateScale();

    int realSize(float size);

    float realSizeF(float size);
}
