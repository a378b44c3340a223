/* Stand-in for the ValuePotion SDK (not served by Maven Central): a reward an ad grants; the
 * stand-in never grants one. */
package com.valuepotion.sdk;

public class VPReward {
}
