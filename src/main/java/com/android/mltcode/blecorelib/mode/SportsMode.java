package com.android.mltcode.blecorelib.mode;

/**
 * Sports Type
 */
public enum SportsMode {
    /**
     * These constants have no explicit codes. Their only numbers are their ordinals, which change
     * if entries are inserted or reordered.
     */
    WALK,//walk
    RUNNING,//running
    RIDING,//riding
    MOUNTAINEERING,//mountaineering
    TENNIS,//tennis
    DANCING,//dancing
    SKIPPING_ROPE,//skipping rope
    TREADMILL,//treadmill
    BASKETBALL,//basketball
    BADMINTON,//badminton
    FITNESS,//fitness
    SPINNING_BIKE,//spinning bike
    FOOTBALL,//football
    YOGA,//yoga
    TABLE_TENNIS_BALL,//TABLE_TENNIS_BALL
    JUMPING_JACK,//JUMPING_JACK
    CLIMBING,//CLIMBING
    SWIMMING,//SWIMMING
    ROWING,//ROWING
    SKATING,//SKATING
    ALPINESKIING,//ALPINESKIING
    ELLIPTICAL_TRAINING,//ELLIPTICAL TRAINING
    ROWING_MACHINE,//ROWING MACHINE
    SURFING,//SURFING
    BASEBALL,//BASEBALL
    RUGBY,//RUGBY
    CRICKET,
    VOLLEYBALL,
    ICE_HOCKEY,
    GOLF,
    BOXING,
    TAEKWONDO,
    KARATE,
    KICKING_BOXING,
    PADEL,
    JUDO,

    /**
     * The entries after the blank line are exercise types, appended after the ball and outdoor
     * sports.
     */
    SIT_UPS,//SIT UPS
    STRENGTH_TRAINING,//STRENGTH TRAINING
    CORE_TRAINING,//CORE_TRAINING
    HIIT,//HIIT
    PLANKING,//PLANKING
    PULL_UP,//PULL_UP
    PUSH_UP,//PUSH_UP
}
