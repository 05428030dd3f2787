/*
 * Lets a request through to its action only when the session holds a non-null "username" entry,
 * and otherwise returns the LOGIN result without invoking the action.
 */
package com.calsator.action;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;

import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationInterceptor implements Interceptor {
    static final Logger LOGGER= LogManager.getLogger(AuthenticationInterceptor.class);
    @Override
    public void destroy() {
        LOGGER.debug("AuthenticationInterceptor destroy");
    }

    @Override
    public void init() {
        LOGGER.debug("AuthenticationInterceptor init");
    }

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        Map<String, Object> session=invocation.getInvocationContext().getSession();
        // ObjectUtils.equals with null is true only for a null value, so any stored object, even
        // an empty string, counts as logged in.
        if(ObjectUtils.equals(session.get("username"),null)){
            System.out.println("Redirecting to login");
            return "LOGIN";
        }
        else
            return invocation.invoke();
    }
}
