/*
 * Stand-in for the maker's licence verifier, whose licence format and keys can't be had here.
 * It refuses every licence: no key, file or setting passes it.
 */
package com.sybeto.jdf.supporter;

import java.io.File;

public class LicenseCheck {

	private String errorMsg;

	public LicenseCheck(String clientName, File license) {
		if (license == null || !license.exists())
			errorMsg = "ER0101#License file not found";
		else
			errorMsg = "ER0102#License is not valid for " + clientName;
	}

	public boolean checkLicense() {
		return false;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
