/* Stand-in for the Facebook SDK's SessionDefaultAudience (not served by any registry): who sees what
 * the app publishes. */
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
