/*
 * Lists the playback speed choices, each pairing a spoken label with a rate multiplier where 1 is
 * normal; the SLOW factors drop by 0.2 per step and the FAST factors rise by 0.5.
 */
package com.elvator.music;

public enum PlaySpeed {

    NORMAL("正常", 1f),
    SLOW_1("慢速0.5", 0.8f),
    SLOW_2("慢速1.0", 0.6f),
    SLOW_3("慢速1.5", 0.4f),
    SLOW_4("慢速2.0", 0.2f),
    FAST_1("快速0.5",1.5f),
    FAST_2("快速1.0", 2f),
    FAST_3("快速1.5", 2.5f),
    FAST_4("快速2.0", 3f);

    private final String name;
    private final float speed;

    PlaySpeed(String name, float speed) {
        this.name = name;
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public String getName() {
        return name;
    }
}
