// Stand-in for the lucky-wheel library's point prize (com.lordavia.lib.award.prize), which is not
// available here.
package com.lordavia.lib.award.prize;

/**
 * The wheel's point prize: it carries no data of its own.
 */
public class WheelPointPrize {
}
