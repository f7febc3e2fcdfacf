/*
 * Lists the ways a station can play; STREAM is the only one.
 */
package com.fennenix.maneledemanele;

/**
 * How a station plays its tracks.
 */
public enum PlayerType {
	STREAM
}
