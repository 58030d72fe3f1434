package com.telbevik.gururandhawasongs;

/**
 * How the player gets its tracks.
 */
public enum PlayerType { STREAM }
