/* Stand-in for the Mimopay payment SDK's callback interface (not served by any registry). */
package com.mimopay;

import java.util.ArrayList;

public interface MimopayInterface {
	void onReturn(String aStatus, ArrayList<String> aParams);
}
