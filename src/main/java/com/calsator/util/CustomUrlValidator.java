/*
 * Validates URLs against the given schemes with local hosts allowed, and accepts any authority
 * ending in ".local" outright, skipping UrlValidator's host checks for it.
 */
package com.calsator.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;

public class CustomUrlValidator extends UrlValidator {

    public CustomUrlValidator(String[] schemes) {
        super(schemes, ALLOW_LOCAL_URLS);
    }

    @Override
    protected boolean isValidAuthority(String authority) {
        if (StringUtils.isBlank(authority)) {
            return false;
        } else if (authority.trim().toLowerCase().endsWith(".local")) {
            return true;
        }

        return super.isValidAuthority(authority);
    }

}
