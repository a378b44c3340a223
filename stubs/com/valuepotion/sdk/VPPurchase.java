/* Stand-in for the ValuePotion SDK (not served by Maven Central): a purchase an ad asks for; the
 * stand-in never makes one. */
package com.valuepotion.sdk;

public class VPPurchase {
}
