package com.fennenix.maneledemanele;

/**
 * The stations' pending-binding slot for the audio cache: declared and cleared when the cache
 * service disconnects. No member of it is used.
 */
class AudioCacheBinding {
}
