/* Stand-in for Google+ (not served by Maven Central): the signed-in person, as Plus.PeopleApi gives it. */
package com.google.android.gms.plus.model.people;

public interface Person {
	String getDisplayName();
}
