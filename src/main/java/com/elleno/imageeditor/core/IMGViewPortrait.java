/*
 * Abstracts a view's position, scale, rotation, pivot and size, so editor code can move, scale and
 * rotate an element through getters and setters.
 */
package com.elleno.imageeditor.core;

public interface IMGViewPortrait {

    void setX(float x);

    void setY(float y);

    float getX();

    float getY();

    void setScaleX(float scaleX);

    float getScaleX();

    void setScaleY(float scaleY);

    float getScaleY();

    void setScale(float scale);

    void addScale(float scale);

    float getScale();

    float getPivotX();

    float getPivotY();

    int getWidth();

    int getHeight();

    void setRotation(float angle);

    float getRotation();
}
