/*
 * STREAM is the only constant, so valueOf accepts no other stored name.
 */
package com.dorvavex.kubarmu;

/**
 * How tracks are played; stored by name in the podcast preferences.
 */
enum PlayerType {
    STREAM
}
