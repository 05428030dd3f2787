/*
 * Servlet filter that lets a request through only if it is an OPTIONS call, a same-origin call
 * from a signed-in session, or a correctly signed call. doFilter tries excludeAbleRequest first,
 * then verifyAuthCode. verifyAuthCode checks the Timestamp header's age, then verifyAPIKey hashes
 * Customer-Key, Timestamp and a decrypted API key with SHA-512 and compares the result with the
 * Authorization header. Any rejection or thrown error becomes a 403 plain-text response, and the
 * chain is not called.
 */
package com.calsator.filter;

import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.crypto.hash.Sha512Hash;

public class APIFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger(APIFilter.class.getName());
    /** How far the Timestamp header may lie from this server's clock, so a captured signature soon expires. */
    private static final long TIMESTAMP_VALIDITY_MILLIS = 5 * 60 * 1000L;


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * @param customerKey
     * @param timestamp
     * @param apiHashString (we receive in headers)
     * @return true if apiHashString equals sha512(customerKey + timestamp + apiKey),
     * or sha512 over the numeric sum of customerKey and timestamp followed by apiKey
     */
    private static Boolean verifyAPIKey(String customerKey, String timestamp, String apiHashString) {
        LOGGER.debug("CORSFilter verifyAPIKey Customer: " + customerKey + " Timestamp: " + timestamp);

        // A null or non-digit Customer-Key fails at once, which also keeps Long.valueOf below from
        // seeing non-digits.
        if (NumberUtils.isDigits(customerKey)) {
            String encryptionKey = EncryptionUtils.loadKey();
            // The API key is stored encrypted in the customer.api.key property and is decrypted on
            // every call.
            String apiKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.api.key"),
                    encryptionKey);
            String stringToHash = customerKey + timestamp + apiKey;
            // The numbers are added, not joined: customer 12 and timestamp 1000 hash "1012"+apiKey
            // rather than "121000"+apiKey. A Customer-Key too long for a long makes Long.valueOf
            // throw, which doFilter turns into a 403.
            String stringToHash2 = Long.valueOf(customerKey) + Long.valueOf(timestamp) + apiKey;
            String hashValue = new Sha512Hash(stringToHash).toHex().toLowerCase();

            // The comparison ignores case, so upper-case hex in the header also matches.
            if (StringUtils.equalsIgnoreCase(hashValue, apiHashString)) {
                return true;
            }

            String hashValue2 = new Sha512Hash(stringToHash2).toHex().toLowerCase();
            return StringUtils.equalsIgnoreCase(apiHashString, hashValue2);
        }
        return Boolean.FALSE;
    }

    @Override
    public void destroy() {
    }

    private static boolean excludeAbleRequest(HttpServletRequest request) {
        // Built from the request scheme plus the client-sent Host header, so it is compared with
        // Origin as plain text.
        String serverOrigin = request.getScheme() + "://" + request.getHeader("Host");

        // Origin and Host are set by the client, so a same-origin call passes only from a signed-in console session.
        boolean callFromSameOrigin = request.getHeader("Host") != null &&
                request.getSession(false) != null && request.getSession(false).getAttribute("username") != null &&
                StringUtils.isNotBlank(request.getHeader("Origin")) &&
                request.getHeader("Origin").equals(serverOrigin);
        // OPTIONS preflight requests pass without any header check.
        return request.getMethod().equalsIgnoreCase("OPTIONS") || callFromSameOrigin;
    }

    private static void buildErrorResponse(Throwable t, HttpServletResponse response) throws IOException, ServletException {
        // A null exception message prints as "null" after the prefix.
        buildResponse(response, HttpServletResponse.SC_FORBIDDEN, t.getMessage());
    }

    /**
     * resetBuffer drops any buffered body but keeps the headers, and the writer is left open for
     * the container.
     */
    private static void buildResponse(HttpServletResponse response, int sc, String message) throws IOException, ServletException {
        response.setStatus(sc);
        response.resetBuffer();
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.println("API Authorization: " + message);

    }

    /**
     * Verifies that the Authorization header matches the hash built from the Customer-Key and Timestamp headers
     * and that the Timestamp lies within TIMESTAMP_VALIDITY_MILLIS of now.
     *
     * @param request
     * @return true if the request is authorized
     */
    public Boolean verifyAuthCode(HttpServletRequest request) {
        String customerKey = request.getHeader("Customer-Key");
        String timestampInMillisString = request.getHeader("Timestamp");
        String authorization = request.getHeader("Authorization");

        // A blank Authorization, a non-digit Timestamp, or a Timestamp more than 300000 ms from
        // now in either direction fails before any hashing. A digit string beyond long range makes
        // parseLong throw, and doFilter answers that with a 403.
        if (StringUtils.isNotBlank(authorization) && NumberUtils.isDigits(timestampInMillisString)
                && Math.abs(System.currentTimeMillis() - Long.parseLong(timestampInMillisString)) <= TIMESTAMP_VALIDITY_MILLIS) {
            Boolean isAuthorized = verifyAPIKey(customerKey, timestampInMillisString, authorization);

            if (!isAuthorized) {
                LOGGER.debug("AuthCode denied & API Key Invalid: " + request.getHeader("Timestamp") + " Customer-Key: " + request.getHeader("Customer-Key"));
            }

            LOGGER.debug("AuthCode is correct: " + request.getHeader("Timestamp") + " Customer-Key: " + request.getHeader("Customer-Key"));
            return isAuthorized;
        }

        LOGGER.debug("verifyAuthCode FAILED: Timestamp: " + request.getHeader("Timestamp") + " Customer-Key: " + request.getHeader("Customer-Key"));
        return Boolean.FALSE;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // Everything here, including the rejection below and exceptions from later filters in the
        // chain, ends in the catch, which sends a 403 carrying the exception message.
        try {
            LOGGER.debug("API FILTER called");
            // excludeAbleRequest is evaluated first, so the signature check runs only when it
            // returns false.
            if (excludeAbleRequest(request) || verifyAuthCode(request)) {
                LOGGER.debug("excludeAbleRequest {}", excludeAbleRequest(request));
                filterChain.doFilter(servletRequest, servletResponse);
            } else
                throw new Exception("Incorrect header.");
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            buildErrorResponse(t, response);
        }
    }
}
