// Stand-in for the lucky-wheel library's song prize (com.lordavia.lib.award.prize), which is not
// available here.
package com.lordavia.lib.award.prize;

/**
 * The wheel's song prize: it carries no data of its own.
 */
public class WheelSongPrize {
}
